/*
 * Builds rows that summarise an organisation's feed: background image, icon, name, a label for the
 * last feed's type, a one-line preview of the last feed and a pinned badge. getView inflates a row
 * and caches its child views in a MainViewHolder tag only when no recycled view is given. It then
 * always calls bindOrgFeed. Because rows are reused, bindOrgFeed sets the images, name and
 * visibility of each child every time, so no value is left over from the row the view last showed.
 */
package cn.norvevik.qianlong.ui.feed.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.entity.OrgFeed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.RoundedImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MainListAdapter extends BaseListAdapter<OrgFeed> {
    
    public MainListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainViewHolder viewHolder;
        OrgFeed orgFeed = getItem(position);

        // On first use the layout is inflated with attachToRoot false and its children are looked
        // up once. Reuses take them from the tag.
        if (convertView == null) {
            viewHolder = new MainViewHolder();
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.adapter_feed_main_list, parent, false);
            viewHolder.badge = (TextView)convertView.findViewById(R.id.badge);
            viewHolder.feedImage = (ImageView)convertView.findViewById(R.id.org_feed_image);
            viewHolder.orgIcon = (RoundedImageView)convertView.findViewById(R.id.org_icon);
            viewHolder.orgName = (TextView)convertView.findViewById(R.id.org_name);
            viewHolder.feedTypeName = (TextView)convertView.findViewById(R.id.feed_type_name);
            viewHolder.lastFeedContent = (TextView)convertView.findViewById(R.id.last_feed_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MainViewHolder) convertView.getTag();
        }

        bindOrgFeed(viewHolder, orgFeed);

        return convertView;
    }

    private void bindOrgFeed(MainViewHolder viewHolder, OrgFeed orgFeed) {
        // The background image is loaded with the loader's default options, while the icon uses
        // ORG_ICON_OPTIONS.
        ImageLoader.getInstance().displayImage(orgFeed.orgBackgroundImage, viewHolder.feedImage);
        ImageLoader.getInstance().displayImage(orgFeed.orgIcon, viewHolder.orgIcon, GenderUtils.ORG_ICON_OPTIONS);
        viewHolder.orgName.setText(FeedService.nullToEmpty(orgFeed.orgName));
        
        // A last feed type of 0 hides the type label but keeps its space (INVISIBLE), so the row
        // layout does not shift.
        if (orgFeed.lastFeedType == 0) {
            viewHolder.feedTypeName.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.feedTypeName.setVisibility(View.VISIBLE);
            viewHolder.feedTypeName.setText(
                    FeedService.getFeedTypeText(getContext(), orgFeed.lastFeedType));
        }
        
        // The preview uses the first non-empty value among the content, the link title and the
        // link content. If all three are empty but the feed has images, it shows the "[图片]"
        // marker; otherwise the preview is hidden. For example, empty content with a link title
        // shows the title.
        if (!TextUtils.isEmpty(orgFeed.lastFeedContent)) {
            viewHolder.lastFeedContent.setVisibility(View.VISIBLE);
            viewHolder.lastFeedContent
                    .setText(FeedService.nullToEmpty(orgFeed.lastFeedContent));
        } else if (!TextUtils.isEmpty(orgFeed.lastFeedLinkTitle)) {
            viewHolder.lastFeedContent.setVisibility(View.VISIBLE);
            viewHolder.lastFeedContent
                    .setText(FeedService.nullToEmpty(orgFeed.lastFeedLinkTitle));
        } else if (!TextUtils.isEmpty(orgFeed.lastFeedLinkContent)) {
            viewHolder.lastFeedContent.setVisibility(View.VISIBLE);
            viewHolder.lastFeedContent
                    .setText(FeedService.nullToEmpty(orgFeed.lastFeedLinkContent));
        } else if (orgFeed.hasImages) {
            viewHolder.lastFeedContent.setVisibility(View.VISIBLE);
            viewHolder.lastFeedContent.setText("[图片]");
        } else {
            viewHolder.lastFeedContent.setVisibility(View.INVISIBLE);
        }
        
        // A pinned feed shows the badge. Otherwise the badge is GONE and takes no space, unlike
        // the INVISIBLE fields above.
        if (orgFeed.pinned) {
            viewHolder.badge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badge.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Caches the row's child views so rebinding a recycled row needs no view lookups.
     */
    private class MainViewHolder {
        TextView badge;
        ImageView feedImage;
        RoundedImageView orgIcon;
        TextView orgName;
        TextView feedTypeName;
        TextView lastFeedContent;
    }
}
