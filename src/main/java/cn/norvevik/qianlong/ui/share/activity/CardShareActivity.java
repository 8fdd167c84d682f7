/*
 * Share sheet for a card: it builds three targets (in-app chat, WeChat friend, WeChat Moments)
 * over one shared WebPageMsgObject, and closes itself from the cancel button or the blank area.
 * ShareActivity supplies the paging grid, tap handling and exit animation; this subclass only
 * fills the hooks that ShareActivity calls during onCreate.
 */
package cn.norvevik.qianlong.ui.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.share.ShareItem;
import cn.norvevik.qianlong.ui.share.inapp.ChatShareItem;
import cn.norvevik.qianlong.ui.share.item.WeixinCircleShareViewItem;
import cn.norvevik.qianlong.ui.share.item.WeixinShareViewItem;
import cn.norvevik.qianlong.ui.share.message.WebPageMsgObject;

import java.util.ArrayList;
import java.util.List;

public class CardShareActivity extends ShareActivity implements View.OnClickListener {

    private Button cancelButton;
    private View blankView;

    @Override
    protected int getLayoutResId() {
        // Reuses the live-app sheet layout, so that layout must contain the cancel_share and
        // blank_view ids that initViews looks up.
        return R.layout.activity_share_liveapp;
    }

    @Override
    protected void initViews() {
        cancelButton = (Button) findViewById(R.id.cancel_share);
        cancelButton.setOnClickListener(this);
        blankView = findViewById(R.id.blank_view);
        blankView.setOnClickListener(this);
    }

    @Override
    protected List<ShareItem> createShareItems() {
        // The whole extras bundle becomes the message arguments, matching createIntent, which
        // copies the caller's bundle straight into the extras rather than nesting it.
        Bundle arguments = getIntent().getExtras();
        WebPageMsgObject msgObject = new WebPageMsgObject();
        msgObject.setArguments(arguments);
        List<ShareItem> items = new ArrayList<ShareItem>();

        // The order of adding sets the grid order: chat first, then WeChat friend, then Moments.
        // All three read the same msgObject.
        ChatShareItem mChatItem = new ChatShareItem();
        mChatItem.iconResId = R.drawable.lb_btn_share_linkedbe_chat;
        mChatItem.title = getString(R.string.share_linkedbe_chat);
        mChatItem.bundleProvider = msgObject;
        mChatItem.eventName = "share_card_to_yq_chat";
        items.add(mChatItem);

        WeixinShareViewItem mWeiXinItem = new WeixinShareViewItem(this);
        mWeiXinItem.iconResId = R.drawable.lb_btn_share_weixin;
        mWeiXinItem.title = getString(R.string.share_weixin_freind);
        mWeiXinItem.bundleProvider = msgObject;
        mWeiXinItem.eventName = "share_card_to_wx";
        items.add(mWeiXinItem);

        WeixinCircleShareViewItem mWxFriendItem = new WeixinCircleShareViewItem(this);
        mWxFriendItem.iconResId = R.drawable.lb_btn_share_weixin_circle;
        mWxFriendItem.title = getString(R.string.share_weixin_circle);
        mWxFriendItem.bundleProvider = msgObject;
        mWxFriendItem.eventName = "share_card_to_wx_circle";
        items.add(mWxFriendItem);

        return items;
    }

    @Override
    public void onClick(View v) {
        // Tapping outside the sheet and pressing cancel both close it with the slide-out
        // animation; any other view id is ignored.
        switch (v.getId()) {
            case R.id.blank_view:
                finishWithAnimation();
                break;
            case R.id.cancel_share:
                finishWithAnimation();
                break;
        }
    }

    /**
     * The arguments bundle becomes the activity's extras and is read back as-is by
     * createShareItems.
     */
    public static Intent createIntent(Context context, Bundle arguments) {
        return new Intent(context, CardShareActivity.class).putExtras(arguments);
    }

}
