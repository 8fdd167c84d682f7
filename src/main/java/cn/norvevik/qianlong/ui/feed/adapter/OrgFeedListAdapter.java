/*
 * Shows an organisation's feed items using the OrgFeedView row kinds: a feed with a link URL gets
 * the URL view, a feed of type 8 gets the party view, and any other feed gets the image-text view.
 * getItemViewType returns that kind, so a recycled view passed to getView was made for the same
 * kind of row. Each bind sets the feed and display mode, the add-comment listener and the action
 * buttons. It also forwards operate clicks to the optional OnOrgFeedClickListener.
 */
package cn.norvevik.qianlong.ui.feed.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.feed.view.InteractiveLayout;
import cn.norvevik.qianlong.ui.feed.view.OrgFeedImageTextView;
import cn.norvevik.qianlong.ui.feed.view.OrgFeedPartyView;
import cn.norvevik.qianlong.ui.feed.view.OrgFeedUrlView;
import cn.norvevik.qianlong.ui.feed.view.OrgFeedView;
import cn.norvevik.qianlong.widget.BaseListAdapter;

public class OrgFeedListAdapter extends BaseListAdapter<Feed> {
    private static final int TYPE_IMAGE_TEXT = 0;
    private static final int TYPE_PARTY = 1;
    private static final int TYPE_URL = 2;
    /**
     * Used as the view type count; it is above the highest type produced here (2), so every type
     * stays within the count the list expects.
     */
    private static final int TYPE_RESERVED = 4;
    private OnOrgFeedClickListener listener;
    private int displayMode;

    public OnOrgFeedClickListener getListener() {
        return listener;
    }

    public void setListener(OnOrgFeedClickListener listener) {
        this.listener = listener;
    }

    public OrgFeedListAdapter(Context context, int displayMode) {
        super(context);
        this.displayMode = displayMode;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_RESERVED;
    }

    @Override
    public int getItemViewType(int position) {
        return getFeedType(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Feed feed = getItem(position);
        // The cast below holds because createView returns only OrgFeedView instances, and a
        // recycled view comes from that same method.
        View view = convertView != null ? convertView : createView(position);

        OrgFeedView feedView = (OrgFeedView)view;
        feedView.setFeed(feed, displayMode);
        feedView.setFeedCommentListener(FeedService.createAddCommentListener(getContext(), feed));
        feedView.updateFeedActionButton(getContext(), feed, displayMode);
        // A fresh listener is set on each bind, so the feed it reports is the one this row now
        // shows, not one from an earlier use of the view.
        feedView.setFeedOpertateListener(new InteractiveLayout.OperateClickListener() {
            @Override
            public void onOperateClick(View view) {
                if (listener != null) {
                    listener.onOrgFeedClick(view, feed);
                }
            }
        });

        return view;
    }

    private View createView(int position) {
        OrgFeedView view;

        switch (getItemViewType(position)) {
        case TYPE_IMAGE_TEXT:
            view = new OrgFeedImageTextView(getContext());
            break;
        case TYPE_PARTY:
            view = new OrgFeedPartyView(getContext());
            break;
        case TYPE_URL:
            view = new OrgFeedUrlView(getContext());
            break;
        default:
            view = new OrgFeedPartyView(getContext());
            break;
        }

        return view;
    }

    /**
     * The link check is made before the type 8 check. For example, a type 8 feed with a non-empty
     * linkUrl becomes a URL row, and a feed with a null type is an image-text row even when it has
     * a link.
     */
    private int getFeedType(Feed feed) {
        int feedType = TYPE_IMAGE_TEXT;

        if (feed.type != null && !TextUtils.isEmpty(feed.linkUrl)) {
            feedType = TYPE_URL;
        } else if (feed.type != null && feed.type == 8) {
            feedType = TYPE_PARTY;
        }

        return feedType;
    }

    public interface OnOrgFeedClickListener{

        /**
         *
         * @param view 点击控件
         *
         * @param feed
         *            信息流
         */
        void onOrgFeedClick(View view, Feed feed);

    }

}
