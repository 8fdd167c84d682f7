/*
 * Share sheet for a feed post, with Weibo, WeChat friend and WeChat Moments targets over one
 * WebPageMsgObject, plus a button to complain about the post. The post id and publisher id arrive
 * as intent extras set by createIntent and are kept in fields for the complaint. A tap on the
 * complain button opens a confirm dialog. d posts a FeedComplainRequest and closes the sheet only
 * when both ids are non-zero.
 */
package cn.norvevik.qianlong.ui.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import b.a.a.a.a.k;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedComplainRequest;
import cn.norvevik.qianlong.ui.share.ShareItem;
import cn.norvevik.qianlong.ui.share.item.WeixinCircleShareViewItem;
import cn.norvevik.qianlong.ui.share.item.WeixinShareViewItem;
import cn.norvevik.qianlong.ui.share.item.WeiboShareViewItem;
import cn.norvevik.qianlong.ui.share.message.WebPageMsgObject;

import java.util.ArrayList;
import java.util.List;

public class FeedShareActivity extends ShareActivity implements View.OnClickListener,
        k {
    /**
     * Both key strings carry the LiveAppShareActivity prefix, and EXTRA_SHARE_INFO has the very
     * same value as LiveAppShareActivity.EXTRA_SHARE_INFO.
     */
    public static final String EXTRA_SHARE_OBJECT_TYPE = "cn.norvevik.qianlong.ui.share.activity.LiveAppShareActivity.EXTRA_SHARE_OBJECT_TYPE";
    public static final String EXTRA_SHARE_INFO = "cn.norvevik.qianlong.ui.share.activity.LiveAppShareActivity.EXTRA_SHARE_INFO";
    private Button mCancelButton;
    private View mBlankView;
    private Button mComplainButton;

    private boolean mIsComplained;
    private int mFeedId;
    private int mFeedPublisherId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_share_feed;
    }

    @Override
    protected void initViews() {
        mCancelButton = (Button) findViewById(R.id.cancel_share);
        mCancelButton.setOnClickListener(this);
        mBlankView = findViewById(R.id.blank_view);
        mBlankView.setOnClickListener(this);
        mComplainButton = (Button) findViewById(R.id.complain_feed);
        // The flag comes from the extra that createIntent fills from isLinkType.
        mIsComplained = getIntent().getBooleanExtra(
                "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TYPE", false);
        // When the flag is set, the button is drawn in its pressed style with the
        // already-complained text and gets no click listener, so no dialog can be opened from it.
        if (mIsComplained) {
            mComplainButton.setBackgroundResource(R.drawable.lb_btn_dark_overlay_pressed);
            mComplainButton.setText(R.string.feed_complain_already);
        } else {
            mComplainButton.setOnClickListener(this);
        }
    }

    @Override
    protected List<ShareItem> createShareItems() {
        // These reads run before initViews, since ShareActivity.onCreate calls createShareItems
        // first; a missing extra leaves the id at 0.
        mFeedId = getIntent().getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", 0);
        mFeedPublisherId = getIntent().getIntExtra(
                "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_PUBLISHER_ID", 0);
        Log.d(TAG, "mIsComplained=" + mIsComplained);
        // A zero id is only logged, not rejected: the sheet still opens, and d later declines to
        // send a complaint.
        if (mFeedId == 0) {
            Log.e(TAG, "mFeedId 不能为空...");
        }
        Log.d(TAG, "mFeedPublisherId=" + mFeedPublisherId);
        if (mFeedPublisherId == 0) {
            Log.e(TAG, "mFeedPublisherId 不能为空...");
        }
        // The share data is a bundle nested under EXTRA_SHARE_INFO, not the top-level extras.
        Bundle shareInfo = getIntent().getBundleExtra(EXTRA_SHARE_INFO);
        WebPageMsgObject msgObject = new WebPageMsgObject();
        msgObject.parseArguments(shareInfo);
        List<ShareItem> items = new ArrayList<ShareItem>();

        // Weibo comes first in the grid. ShareActivity keeps the sheet open after a Weibo tap and
        // closes it for the other two targets.
        WeiboShareViewItem mWeiBoItem = new WeiboShareViewItem(this);
        mWeiBoItem.iconResId = R.drawable.lb_btn_share_weibo;
        mWeiBoItem.title = getString(R.string.share_weibo);
        mWeiBoItem.bundleProvider = msgObject;
        mWeiBoItem.eventName = "share_feed_to_sina_weibo";
        items.add(mWeiBoItem);

        WeixinShareViewItem mWeiXinItem = new WeixinShareViewItem(this);
        mWeiXinItem.iconResId = R.drawable.lb_btn_share_weixin;
        mWeiXinItem.title = getString(R.string.share_weixin_freind);
        mWeiXinItem.bundleProvider = msgObject;
        mWeiXinItem.eventName = "share_feed_to_wx";
        items.add(mWeiXinItem);

        WeixinCircleShareViewItem mWxFriendItem = new WeixinCircleShareViewItem(this);
        mWxFriendItem.iconResId = R.drawable.lb_btn_share_weixin_circle;
        mWxFriendItem.title = getString(R.string.share_weixin_circle);
        mWxFriendItem.bundleProvider = msgObject;
        mWxFriendItem.eventName = "share_feed_to_wx_circle";
        items.add(mWxFriendItem);

        return items;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blank_view:
                finishWithAnimation();
                break;
            case R.id.complain_feed:
                showComplainDialog();
                break;
            case R.id.cancel_share:
                finishWithAnimation();
                break;
        }
    }

    /**
     * Builds and shows a dialog with the confirm question, a title, and confirm and cancel
     * buttons, using this activity's support fragment manager.
     */
    private void showComplainDialog() {
        String message = getString(R.string.feed_complain_confirm);
        o.a_2 dialogBuilder =
                o.a(this, getSupportFragmentManager())
                        .a((CharSequence) message)
                        .b(R.string.dialog_title).a(9007);
        dialogBuilder.c(getString(R.string.confirm)).d(getString(R.string.cancel)).c();
    }

    /**
     * Packs the share bundle under EXTRA_SHARE_INFO, and puts the feed id, publisher id and link
     * flag under the FeedConstants-named keys that initViews and createShareItems read back.
     */
    public static Intent createIntent(Context mContext, Bundle shareInfo, int feedId,
            int feedPublisherId, boolean isLinkType) {
        return new Intent(mContext, FeedShareActivity.class).putExtra(
                EXTRA_SHARE_INFO, shareInfo)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feedId)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_PUBLISHER_ID", feedPublisherId)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TYPE", isLinkType);
    }

    @Override
    public void d(int requestCode) {
        // Both ids must be non-zero; with either at 0, nothing is sent and the sheet stays open.
        // Otherwise the complaint request is posted and the sheet closes right after post() is
        // called.
        if (mFeedId != 0 && mFeedPublisherId != 0) {
            FeedComplainRequest request = new FeedComplainRequest(mFeedPublisherId, mFeedId);
            request.post();
            finishWithAnimation();
        }
    }

    @Override
    public void e(int requestCode) {

    }

    @Override
    public void f(int requestCode) {

    }

}
