/*
 * Summarises an organisation together with its most recent feed, for use in a list. fromCursor
 * builds these objects from a database Cursor by reading fixed column names, prefixed super_ for
 * the organisation and feed_ for the feed.
 */
package cn.norvevik.qianlong.entity;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class OrgFeed {
    public int orgId;
    public String orgIcon;
    public String orgName;
    public String orgBackgroundImage;

    public int lastFeedId;
    public int lastFeedType;
    public String lastFeedTitle;
    public String lastFeedContent;
    public String lastFeedLinkTitle;
    public String lastFeedLinkContent;
    public boolean hasImages;
    /**
     * fromCursor never sets pinned, so it stays false unless other code sets it. toString also
     * leaves it out.
     */
    public boolean pinned;

    @Override
    public String toString() {
        return "OrgFeed{" +
                "orgBackgroundImage='" + orgBackgroundImage + '\'' +
                ", orgIcon='" + orgIcon + '\'' +
                ", orgName='" + orgName + '\'' +
                ", lastFeedId=" + lastFeedId +
                ", lastFeedType=" + lastFeedType +
                ", lastFeedTitle='" + lastFeedTitle + '\'' +
                ", lastFeedContent='" + lastFeedContent + '\'' +
                ", lastFeedLinkTitle='" + lastFeedLinkTitle + '\'' +
                ", lastFeedLinkContent='" + lastFeedLinkContent + '\'' +
                ", hasImages=" + hasImages +
                ", orgId=" + orgId +
                '}';
    }

    /**
     * Reads forward from the cursor's current position to its end, one object per row. It never
     * closes or rewinds the cursor, so the caller owns it, and an empty result gives an empty
     * list.
     */
    public static List<OrgFeed> fromCursor(Cursor cursor) {
        List<OrgFeed> orgs = new ArrayList<OrgFeed>();
        while (cursor.moveToNext()) {
            OrgFeed f = new OrgFeed();
            // Every column named here must be in the query result, because getColumnIndex returns
            // -1 for an absent one.
            f.orgId = cursor.getInt(cursor.getColumnIndex("super_top_org_id"));
            f.orgIcon = cursor.getString(cursor.getColumnIndex("super_org_logo"));
            f.orgName = cursor.getString(cursor.getColumnIndex("super_org_name"));
            f.orgBackgroundImage = cursor.getString(cursor.getColumnIndex("super_org_banner"));
            f.lastFeedId = cursor.getInt(cursor.getColumnIndex("feed_feed_id"));
            f.lastFeedType = cursor.getInt(cursor.getColumnIndex("feed_type"));
            f.lastFeedTitle = cursor.getString(cursor.getColumnIndex("feed_title"));
            f.lastFeedContent = cursor.getString(cursor.getColumnIndex("feed_content"));
            f.lastFeedLinkTitle = cursor.getString(cursor.getColumnIndex("feed_link_title"));
            f.lastFeedLinkContent = cursor.getString(cursor.getColumnIndex("feed_link_desc"));
            // An image count of 3 gives true and 0 gives false, so only a positive count sets
            // hasImages.
            f.hasImages = cursor.getInt(cursor.getColumnIndex("feed_feed_image_count")) > 0;
            orgs.add(f);
        }
        return orgs;
    }
}
