/*
 * Shows feed items as rows of three kinds: a feed with a link URL uses the URL view, a feed of
 * type 8 uses the party view, and any other feed uses the image-text view. getItemViewType reports
 * that kind, so a recycled view passed back to getView was made for the same kind of row. getView
 * rebinds the feed and display mode, the add-comment listener and the operate buttons. It also
 * forwards operate clicks to the optional OnFeedClickListener.
 */
package cn.norvevik.qianlong.ui.feed.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.feed.view.FeedImageTextView;
import cn.norvevik.qianlong.ui.feed.view.FeedPartyView;
import cn.norvevik.qianlong.ui.feed.view.FeedUrlView;
import cn.norvevik.qianlong.ui.feed.view.FeedView;
import cn.norvevik.qianlong.ui.feed.view.InteractiveLayout;
import cn.norvevik.qianlong.widget.BaseListAdapter;

public class FeedListAdapter extends BaseListAdapter<Feed> {
    private static final int TYPE_IMAGE_TEXT = 0;
    private static final int TYPE_PARTY = 1;
    private static final int TYPE_URL = 2;
    /**
     * Returned as the view type count; it is larger than the highest type produced here (2), which
     * keeps every type within the count the list expects.
     */
    private static final int TYPE_RESERVED = 4;
    private OnFeedClickListener listener;
    private int displayMode;

    public OnFeedClickListener getListener() {
        return listener;
    }

    public void setListener(OnFeedClickListener listener) {
        this.listener = listener;
    }

    public FeedListAdapter(Context context, int displayMode) {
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
        // The cast below relies on every view made by createView being a FeedView.
        View view = convertView != null ? convertView : createView(position);

        FeedView feedView = (FeedView)view;
        feedView.setFeed(feed, displayMode);
        feedView.setFeedCommentListener(FeedService.createAddCommentListener(getContext(), feed));
        feedView.updateOperateButton(getContext(), feed, displayMode);
        // The listener is replaced on each bind, so the feed it reports is the one this row
        // currently shows.
        feedView.setFeedOpertateListener(new InteractiveLayout.OperateClickListener() {
            @Override
            public void onOperateClick(View view) {
                if (listener != null) {
                    listener.onFeedClick(view, feed);
                }
            }
        });

        return view;
    }
    
    private View createView(int position) {
        View view;
        
        switch (getItemViewType(position)) {
        case TYPE_IMAGE_TEXT:
            view = new FeedImageTextView(getContext());
            break;
        case TYPE_PARTY:
            view = new FeedPartyView(getContext());
            break;
        case TYPE_URL:
            view = new FeedUrlView(getContext());
            break;
        default:
            view = new FeedPartyView(getContext());
            break;
        }
        
        return view;
    }
    
    /**
     * The link check comes first. For example, a type 8 feed with a non-empty linkUrl gets the URL
     * row, and a feed with a null type always gets the image-text row, even when it has a link.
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

    public interface OnFeedClickListener{

        /**
         *
         * @param view 点击控件
         *
         * @param feed
         *            信息流
         */
        void onFeedClick(View view, Feed feed);

    }

}
