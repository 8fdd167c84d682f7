/*
 * Renders a shared-link feed card. The vertical LinearLayout inflates its child layout once at
 * construction and caches the child views; setFeedContent then fills them from a Feed each time
 * the card is bound. Binding sets the background, the relative publish time and the optional text.
 * It also fills a link preview (an image with a type-based placeholder, a title and a
 * description), binds the favor and comment counters through FeedService, and sets a click handler
 * on the link area that opens BrowserActivity with the feed's linkUrl. Every constructor runs
 * initView, so the cached views exist before any bind.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.facebook.drawee.view.SimpleDraweeView;

public class OrgUrlFeedLayout extends LinearLayout {

    private SimpleDraweeView image;
    private TextView feedText;
    private TextView linkTitle;
    private TextView linkDesc;
    private TextView publishTime;
    private TextView supportCount;
    private TextView commentCount;
    private View linkLayout;

    public OrgUrlFeedLayout(Context context) {
        super(context);
        initView();
    }

    public OrgUrlFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The three-argument LinearLayout constructor exists only from API 11, so the annotation keeps
     * lint from flagging it when the minimum SDK is lower.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public OrgUrlFeedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflates into this layout and caches the child lookups so later binds avoid repeated
     * findViewById calls. The rounded image hierarchy is applied once here rather than on each
     * bind.
     */
    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_org_url_feed, this);

        image = (SimpleDraweeView) findViewById(R.id.link_image);
        feedText = (TextView) findViewById(R.id.feed_text);
        linkTitle = (TextView) findViewById(R.id.link_title);
        linkDesc = (TextView) findViewById(R.id.link_desc);
        publishTime = (TextView) findViewById(R.id.feed_publish_time);
        supportCount = (TextView) findViewById(R.id.support_count);
        commentCount = (TextView) findViewById(R.id.comment_count);

        linkLayout = findViewById(R.id.layout_url_link);

        FrescoUtils.setRoundedHierarchy(getResources(), image);
    }

    /**
     * A null feed leaves every view as it was, so a recycled card would keep its previous content.
     * showFunction is only passed through to FeedService.bindFavorCount.
     */
    public void setFeedContent(final Feed feed, boolean isWhiteBg, int showFunction) {
        if (feed != null) {
            setBackgroundByFeedType(isWhiteBg);
            publishTime.setText(FeedService.formatRelativeTime(feed.createdTime));

            if (!TextUtils.isEmpty(feed.content)) {
                feedText.setVisibility(View.VISIBLE);
                feedText.setText(FeedService.nullToEmpty(feed.content));
            } else {
                feedText.setVisibility(View.GONE);
            }

            // An empty or missing linkImage leaves the Uri null, so the loader shows the
            // placeholder chosen from feed.type instead.
            Uri linkImageUri = null;
            if (!TextUtils.isEmpty(feed.linkImage)) {
                linkImageUri = Uri.parse(feed.linkImage);
            }
            FrescoUtils.loadImageWithPlaceholder(image, linkImageUri,
                    FrescoUtils.getTypeDrawable(getResources(), feed.type));

            // An empty title or description clears that text view.
            if (!TextUtils.isEmpty(feed.linkTitle)) {
                linkTitle.setText(feed.linkTitle);
            } else {
                linkTitle.setText("");
            }

            if (!TextUtils.isEmpty(feed.linkDesc)) {
                linkDesc.setText(feed.linkDesc);
            } else {
                linkDesc.setText("");
            }

            FeedService.bindFavorCount(supportCount, feed, showFunction);
            FeedService.bindCommentButton(commentCount, feed);

            // The listener is replaced on every bind and captures this call's feed, so a recycled
            // card opens the link of the feed it currently shows.
            linkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feed != null) {
                        Intent intent = new Intent(getContext(), BrowserActivity.class);
                        intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", feed.linkUrl);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * true selects the white card background and false the default one; the caller decides through
     * the isWhiteBg argument of setFeedContent.
     */
    public void setBackgroundByFeedType(boolean isWhite) {
        if (isWhite) {
            setBackgroundResource(R.drawable.lb_bg_feed_white);
        } else {
            setBackgroundResource(R.drawable.lb_bg_feed_default);
        }
    }
}
