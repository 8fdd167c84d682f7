/*
 * Vertical card that renders one Feed. It sets the background by feed type and shows the relative
 * publish time, the text, and a row of rounded Fresco images built on each call. Party feeds (type
 * 8) also get their time and place, and the support and comment counts are bound through
 * FeedService. setFeedContent is the entry point; it calls setBackgroundByFeedType and
 * setImageContent, which can also be used on their own.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.widget.WeightLayout;

import com.facebook.drawee.view.SimpleDraweeView;

public class OrgFeedLayout extends LinearLayout {

    private TextView feedTextView;
    private TextView feedTimeView;
    private TextView feedAddressView;
    private TextView publishTimeView;
    private TextView supportCountView;
    private TextView commentCountView;
    private WeightLayout imagesHolder;
    private View partyInfoHolder;

    public OrgFeedLayout(Context context) {
        super(context);
        initView();
    }

    public OrgFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(11)
    public OrgFeedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // This two-argument inflate attaches the layout to this view because the root is non-null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_org_feed, this);

        feedTextView = (TextView) findViewById(R.id.feed_text);
        feedTimeView = (TextView) findViewById(R.id.feed_time);
        feedAddressView = (TextView) findViewById(R.id.feed_address);
        publishTimeView = (TextView) findViewById(R.id.feed_publish_time);
        supportCountView = (TextView) findViewById(R.id.support_count);
        commentCountView = (TextView) findViewById(R.id.comment_count);
        imagesHolder = (WeightLayout) findViewById(R.id.images_holder);
        partyInfoHolder = findViewById(R.id.holder_party_info);
    }

    /**
     * A null feed leaves every child as it was. position is passed only to FeedService for the
     * support count. showSummary matters only for feed types other than 8, 4 and 3, where it picks
     * the white background.
     */
    public void setFeedContent(Feed feed, boolean showSummary, int position) {
        if (feed != null) {
            setBackgroundByFeedType(feed.type, showSummary);

            publishTimeView.setText(FeedService.formatRelativeTime(feed.createdTime));

            if (!TextUtils.isEmpty(feed.content)) {
                feedTextView.setVisibility(View.VISIBLE);
                feedTextView.setText(FeedService.nullToEmpty(feed.content));
            } else {
                feedTextView.setVisibility(View.GONE);
            }

            setImageContent(feed.picList);

            // type 8: party
            if (8 == feed.type) {
                // Only party feeds fill the time range and location. For other types the holder is
                // hidden and its old texts are left in place.
                partyInfoHolder.setVisibility(View.VISIBLE);
                feedTimeView.setText(FeedService.formatTimeRange(feed.startTime, feed.endTime));
                feedAddressView.setText(feed.location);
            } else {
                partyInfoHolder.setVisibility(View.GONE);
            }

            FeedService.bindFavorCount(supportCountView, feed, position);
            FeedService.bindCommentButton(commentCountView, feed);
        }
    }


    /**
     * The background is cleared first and then one resource is chosen: type 8 gets the party
     * background, 4 the demand one and 3 the supply one. Any other type gets white when
     * whiteBackground is true and the default otherwise; for example, type 5 with true gives
     * lb_bg_feed_white.
     */
    public void setBackgroundByFeedType(int feedType, boolean whiteBackground) {
        setBackgroundDrawable(null);
        switch (feedType) {
            case 8:
                setBackgroundResource(R.drawable.lb_bg_feed_party);
                break;
            case 4:
                setBackgroundResource(R.drawable.lb_bg_feed_demand);
                break;
            case 3:
                setBackgroundResource(R.drawable.lb_bg_feed_supply);
                break;
            default:
                if (whiteBackground) {
                    setBackgroundResource(R.drawable.lb_bg_feed_white);
                } else {
                    setBackgroundResource(R.drawable.lb_bg_feed_default);
                }
        }
    }

    /**
     * Each call removes the old image views and adds a new SimpleDraweeView for each non-empty
     * URL, in list order; null or empty entries are skipped without leaving a gap. A list made
     * only of empty strings leaves the holder visible with no children.
     */
    public void setImageContent(String[] picList) {
        imagesHolder.removeAllViews();
        if (picList == null || picList.length == 0) {
            imagesHolder.setVisibility(View.GONE);
        } else {
            imagesHolder.setVisibility(View.VISIBLE);
            for (int i = 0; i < picList.length; ++i) {
                if (!TextUtils.isEmpty(picList[i])) {
                    SimpleDraweeView image = createImageView();
                    imagesHolder.addView(image);
                    FrescoUtils.loadImage(image, Uri.parse(picList[i]));
                }
            }
        }
    }

    /**
     * Each image view gets the rounded hierarchy from FrescoUtils before it is added to the
     * holder.
     */
    private SimpleDraweeView createImageView() {
        SimpleDraweeView view = new SimpleDraweeView(getContext());
        FrescoUtils.setRoundedHierarchy(getResources(), view);
        return view;
    }
}
