/*
 * Share sheet for a live app, with four targets (in-app chat, in-app feed link, WeChat friend,
 * WeChat Moments) built over one WebPageMsgObject taken from a bundle nested in the intent. Cancel
 * and the blank area both close the sheet through ShareActivity's exit animation.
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
import cn.norvevik.qianlong.ui.share.inapp.FeedLinkShareItem;
import cn.norvevik.qianlong.ui.share.item.WeixinCircleShareViewItem;
import cn.norvevik.qianlong.ui.share.item.WeixinShareViewItem;
import cn.norvevik.qianlong.ui.share.message.WebPageMsgObject;

import java.util.ArrayList;
import java.util.List;

public class LiveAppShareActivity extends ShareActivity implements View.OnClickListener {
    /**
     * Key under which createIntent nests the share bundle and createShareItems reads it back;
     * FeedShareActivity uses the same string.
     */
    public static final String EXTRA_SHARE_INFO = "cn.norvevik.qianlong.ui.share.activity.LiveAppShareActivity.EXTRA_SHARE_INFO";
    private Button mCancelButton;
    private View mBlankView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_share_liveapp;
    }

    @Override
    protected void initViews() {
        mCancelButton = (Button) findViewById(R.id.cancel_share);
        mCancelButton.setOnClickListener(this);
        mBlankView = findViewById(R.id.blank_view);
        mBlankView.setOnClickListener(this);
    }

    @Override
    protected List<ShareItem> createShareItems() {
        // Unlike CardShareActivity, the arguments come from the nested bundle, not from the
        // top-level extras.
        Bundle shareInfo = getIntent().getBundleExtra(EXTRA_SHARE_INFO);
        WebPageMsgObject msgObject = new WebPageMsgObject();
        msgObject.setArguments(shareInfo);
        List<ShareItem> items = new ArrayList<ShareItem>();

        // Both in-app items come first. They extend LinkedBeShareItem and open screens inside the
        // app rather than calling an outside platform.
        ChatShareItem mChatItem = new ChatShareItem();
        mChatItem.iconResId = R.drawable.lb_btn_share_linkedbe_chat;
        mChatItem.title = getString(R.string.share_linkedbe_chat);
        mChatItem.bundleProvider = msgObject;
        mChatItem.eventName = "share_liveapp_to_yq_chat";
        items.add(mChatItem);

        // Its performShare starts nothing when the publish screen returns no intent for these
        // arguments.
        FeedLinkShareItem mLinkFeedItem = new FeedLinkShareItem();
        mLinkFeedItem.iconResId = R.drawable.lb_btn_share_linkedbe_feed;
        mLinkFeedItem.title = getString(R.string.share_linkedbe_feed);
        mLinkFeedItem.bundleProvider = msgObject;
        mLinkFeedItem.eventName = "share_liveapp_to_yq_feed";
        items.add(mLinkFeedItem);

        // As with every non-Weibo item here, a tap runs performShare and then ShareActivity closes
        // the sheet.
        WeixinShareViewItem mWeiXinItem = new WeixinShareViewItem(this);
        mWeiXinItem.iconResId = R.drawable.lb_btn_share_weixin;
        mWeiXinItem.title = getString(R.string.share_weixin_freind);
        mWeiXinItem.bundleProvider = msgObject;
        mWeiXinItem.eventName = "share_liveapp_to_wx";
        items.add(mWeiXinItem);

        WeixinCircleShareViewItem mWxFriendItem = new WeixinCircleShareViewItem(this);
        mWxFriendItem.iconResId = R.drawable.lb_btn_share_weixin_circle;
        mWxFriendItem.title = getString(R.string.share_weixin_circle);
        mWxFriendItem.bundleProvider = msgObject;
        mWxFriendItem.eventName = "share_liveapp_to_wx_circle";
        items.add(mWxFriendItem);

        return items;
    }

    @Override
    public void onClick(View v) {
        // blank_view and cancel_share lead to the same exit; any other view id is ignored.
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
     * The caller's bundle is nested under EXTRA_SHARE_INFO rather than merged into the extras.
     */
    public static Intent createIntent(Context mContext, Bundle shareInfo) {
        return new Intent(mContext, LiveAppShareActivity.class).putExtra(
                EXTRA_SHARE_INFO, shareInfo);
    }

}
