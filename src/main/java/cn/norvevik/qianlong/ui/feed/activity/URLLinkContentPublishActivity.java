/*
 * Lets the user share a web link to the feed with optional text of their own. createIntent copies
 * the link's title, URL, image and description from share extras into feed extras, and initData
 * reads them back into fields. The screen shows the image, a type-based placeholder and the title,
 * and buildPostRequest sends the typed text with the link details. When the post result arrives,
 * success shows a toast, refreshes the user's feeds and closes the screen. Failure shows a message
 * and calls onPublishFailed.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedPostRequest;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.CommonUtils;

import com.facebook.drawee.view.SimpleDraweeView;

public class URLLinkContentPublishActivity extends FeedContentPublishActivity {

    private static final String TAG = "URLLinkContentPublishActivity";

    /**
     * extras must not be null. A key missing from it gives a null string, which is passed on as a
     * null extra and later reads back as null in initData.
     */
    public static Intent createIntent(Context context, int type, Bundle extras) {
        String title = extras.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE");
        String url = extras.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL");
        String img = extras.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE");
        String desc = extras.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC");
        return new Intent(context, URLLinkContentPublishActivity.class)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", type)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TITLE", title)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_URL", url)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_IMAGE", img)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_DESC", desc);

    }

    /**
     * These hold the values read in initData and may be null when the starting intent lacked them.
     */
    protected String linkTitle;
    protected String linkUrl;
    protected String linkImageUrl;
    protected String linkDesc;

    protected EditText contentEditText;
    protected TextView linkDescView;
    protected TextView linkTitleView;
    protected SimpleDraweeView linkImageView;

    @Override
    public void e(int dialogId) {

    }

    @Override
    public void f(int dialogId) {

    }

    /**
     * Only id 9006 closes the screen. Any other id is ignored, just as e and f ignore every id.
     */
    @Override
    public void d(int dialogId) {
        if (dialogId == 9006) {
            finish();
            return;
        }
    }

    protected Intent intent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_url_link_content_publish;
    }

    @Override
    protected void initData() {
        super.initData();
        linkTitle = getIntent().getStringExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_TITLE");
        linkUrl = getIntent().getStringExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_URL");
        linkImageUrl = getIntent().getStringExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_IMAGE");
        linkDesc = getIntent().getStringExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_LINK_DESC");
        // feedType falls back to 0 when the intent carries no type.
        feedType = getIntent().getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", 0);
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentEditText = (EditText) findViewById(R.id.text);
        linkImageView = (SimpleDraweeView) findViewById(R.id.link_image);
        linkDescView = (TextView) findViewById(R.id.link_desc);
        linkTitleView = (TextView) findViewById(R.id.link_title);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // setFilters replaces any filters already on the field with this one length cap, whose
        // limit comes from the feed_text_max_size resource.
        contentEditText.setFilters(new InputFilter[]{
                createLengthFilter(getResources().getInteger(R.integer.feed_text_max_size))
        });
    }

    /**
     * This needs the fields set in initData and the views found in initViews, because it
     * dereferences both.
     */
    @Override
    protected void initAfterListeners() {
        super.initAfterListeners();
        // A null or empty image URL becomes Uri.EMPTY instead of being parsed, so only the
        // placeholder drawable chosen for feedType is shown.
        FrescoUtils.loadImageWithPlaceholder(linkImageView,
                TextUtils.isEmpty(linkImageUrl) ? Uri.EMPTY : Uri.parse(linkImageUrl),
                FrescoUtils.getTypeDrawable(getResources(), feedType));
        // The title is shown only when it has text after trimming. For example, "  " hides the
        // view, while " News " is shown untrimmed.
        if (linkTitle != null && !TextUtils.isEmpty(linkTitle.trim())) {
            linkTitleView.setText(linkTitle);
            linkTitleView.setVisibility(View.VISIBLE);
        } else {
            linkTitleView.setVisibility(View.GONE);
        }
        linkDescView.setText(linkDesc);
    }

    @Override
    protected void loadContent() {
        setHintText(getString(R.string.hint_publish_image_text));
        // Only type 2 sets a screen title here, and other types leave the title untouched.
        switch (feedType) {
            case 2:
                setTitle(this.getString(R.string.what_feed, getString(R.string.feed_title_liveapp)));
                break;
        }

    }

    protected void setHintText(String txt) {
        contentEditText.setHint(txt);
    }

    /**
     * A blank entry such as "   " gives null, so the request carries no content. Otherwise the
     * text is returned untrimmed.
     */
    protected String getContentText() {
        String text = contentEditText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return null;
        }
        return text;
    }

    @Override
    public void onEventMainThread(FeedPostRequest.FeedPostResponse response) {
        if (response.errcode == 0) {
            CommonUtils.showToast(this, getString(R.string.share_success));
            FeedService.requestUserFeeds(null);
            finish();
        } else {
            // An empty server message is replaced with the generic failure string, so the toast is
            // never blank.
            if (TextUtils.isEmpty(response.errmsg)) {
                response.errmsg = getString(R.string.share_failure);
            }
            CommonUtils.showToast(this, response.errmsg);
            onPublishFailed();
        }
    }

    /**
     * This always returns true, so a post goes out even with no text, and the link details are
     * sent on their own.
     */
    @Override
    protected boolean isContentValid() {
        return true;
    }

    @Override
    protected FeedPostRequest buildPostRequest() {
        FeedPostRequest request = new FeedPostRequest(feedType);
        request.setContent(getContentText());
        // The link fields are passed exactly as read from the intent, including any nulls.
        request.setURLLinkInfo(linkTitle, linkUrl, linkDesc, linkImageUrl);
        return request;
    }

    /**
     * Returning false means this screen never reports unsaved edits.
     */
    @Override
    protected boolean hasUnsavedContent() {
        return false;
    }

}
