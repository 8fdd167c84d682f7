/*
 * Row summarising an organisation's most recent feed: its icon (loaded through the Universal Image
 * Loader with the org icon options), its name, a feed type label, a preview text and a pinned
 * badge. Everything is filled in setOrgFeed, which leaves the row untouched when passed null.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.entity.OrgFeed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.GenderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class OrgLastFeedView extends RelativeLayout {

    private ImageView orgIconView;
    private TextView orgNameView;
    private TextView feedTypeNameView;
    private TextView lastFeedContentView;
    private View badgeView;

    public OrgLastFeedView(Context context) {
        super(context);
        initView();
    }

    public OrgLastFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OrgLastFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_org_last_feed, this, true);
        orgIconView = (ImageView) findViewById(R.id.org_icon);
        orgNameView = (TextView) findViewById(R.id.org_name);
        feedTypeNameView = (TextView) findViewById(R.id.feed_type_name);
        badgeView = findViewById(R.id.badge);
        lastFeedContentView = (TextView) findViewById(R.id.last_feed_content);
    }

    public void setOrgFeed(OrgFeed orgFeed) {
        if (orgFeed != null) {
            ImageLoader.getInstance().displayImage(orgFeed.orgIcon, orgIconView, GenderUtils.ORG_ICON_OPTIONS);
            orgNameView.setText(FeedService.nullToEmpty(orgFeed.orgName));
            // A type of 0 hides the label but keeps its space; any other value is turned into a
            // name by FeedService.
            if (orgFeed.lastFeedType == 0) {
                feedTypeNameView.setVisibility(View.INVISIBLE);
            } else {
                feedTypeNameView.setVisibility(View.VISIBLE);
                feedTypeNameView.setText(FeedService.getFeedTypeName(getContext(), orgFeed.lastFeedType));
            }
            // The preview falls back in order: content, then link title, then link content, and
            // the first non-empty one wins. A feed with both content and a link title therefore
            // shows the content. When all three are empty the view keeps its space but turns
            // INVISIBLE, and its previous text stays set.
            if (!TextUtils.isEmpty(orgFeed.lastFeedContent)) {
                lastFeedContentView.setVisibility(View.VISIBLE);
                lastFeedContentView.setText(FeedService.nullToEmpty(orgFeed.lastFeedContent));
            } else if (!TextUtils.isEmpty(orgFeed.lastFeedLinkTitle)) {
                lastFeedContentView.setVisibility(View.VISIBLE);
                lastFeedContentView.setText(FeedService.nullToEmpty(orgFeed.lastFeedLinkTitle));
            } else if (!TextUtils.isEmpty(orgFeed.lastFeedLinkContent)) {
                lastFeedContentView.setVisibility(View.VISIBLE);
                lastFeedContentView.setText(FeedService.nullToEmpty(orgFeed.lastFeedLinkContent));
            } else {
                lastFeedContentView.setVisibility(View.INVISIBLE);
            }

            // The badge collapses when the feed is not pinned, unlike the two text views above,
            // which only turn invisible.
            if (orgFeed.pinned) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

}
