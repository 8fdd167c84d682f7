/*
 * Abstract frame that the feed rows and headers build on. Construction inflates the subclass's
 * layout into the frame, looks up the publisher, interaction and divider views, then calls
 * findViews. setFeed fills the shared rows and then calls bindFeed. updateOperateButton sets the
 * operate button from the author, a request id and the feed type. setFeedOpertateListener reads
 * that button's state, so it belongs after updateOperateButton.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.PersonInfoFormatter;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

/**
 * Base feed view.
 * 
 */
public abstract class FeedView extends FrameLayout {
    private static final String TAG = "FeedView";

    private PublisherLayout publisherLayout;
    private InteractiveLayout interactiveLayout;
    private View divider;

    // position of the current feed
    private int feedPosition;

    public int getFeedPosition() {
        return feedPosition;
    }

    public FeedView(Context context) {
        super(context);
        initViews();
    }

    /**
     * This runs inside the superclass constructor, before subclass fields are initialized, so a
     * subclass field with an explicit initializer would overwrite what findViews stored.
     */
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        publisherLayout = (PublisherLayout) findViewById(R.id.publisher_layout);
        interactiveLayout = (InteractiveLayout) findViewById(R.id.interactive_layout);
        // The divider may be missing from a subclass layout, which is why setFeed checks it for
        // null.
        divider = findViewById(R.id.divider);
        findViews();
    }

    public FeedView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public void setFeed(Feed feed,int position) {
        this.feedPosition = position;
        // When either flag is 1, the publisher row and divider are hidden and the publisher layout
        // is not bound at all.
        if (feed.isOrgPublish == 1 || feed.isSecretaryPublish == 1) {
            // organization and secretary posts hide the publisher
            publisherLayout.setVisibility(GONE);
            if (divider != null) {
                divider.setVisibility(GONE);
            }
        } else {
        	publisherLayout.setVisibility(VISIBLE);
            if (divider != null) {
                divider.setVisibility(VISIBLE);
            }
            publisherLayout.setFeed(feed,position);
        }

        // The interaction row and the subclass binding run for every feed, after the publisher
        // decision.
        interactiveLayout.setFeed(feed,position);
        bindFeed(feed);
    }

    public void setFeedCommentListener(InteractiveLayout.CommentClickListener commentListener) {
        interactiveLayout.setCommentClickListener(commentListener);
    }

    public void setFeedOpertateListener(InteractiveLayout.OperateClickListener operateClickListener) {
        // A disabled or non-visible operate button gets a null listener, so this depends on the
        // state updateOperateButton left.
        if (!interactiveLayout.getOperateButton().isEnabled()
                || interactiveLayout.getOperateButton().getVisibility() != View.VISIBLE) {
            operateClickListener = null;
        }
        interactiveLayout.setOperateClickListener(operateClickListener);
    }

    public void updateOperateButton(Context context, Feed feed, int requestId) {
        // For the current user's own feed, the button shows as an enabled delete icon only when
        // requestId is 6002; otherwise it is hidden and disabled.
        if (PersonInfoFormatter.isCurrentUser(feed.userId)) {
            // is self feed
            if (requestId == 6002) {
                interactiveLayout.getOperateButton().setVisibility(View.VISIBLE);
                interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.ico_feed_delete);
                interactiveLayout.getOperateButton().setEnabled(true);
            } else {
                interactiveLayout.getOperateButton().setVisibility(View.GONE);
                interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.lb_btn_light);
                interactiveLayout.getOperateButton().setEnabled(false);
            }
        } else {
            interactiveLayout.getOperateButton().setVisibility(View.VISIBLE);
            interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.lb_btn_light);
            interactiveLayout.getOperateButton().setEnabled(true);
			// A null joined value is written back to the feed as "false"; parseBoolean is true
			// only for "true", ignoring case.
			feed.joined = (feed.joined == null ? "false" : feed.joined);
			boolean isJoined = Boolean.parseBoolean(feed.joined);
            // For type 8, expiry is checked first, so a joined but expired feed shows the expired
            // text.
            if (feed.type == 8) {
                if (FeedService.isExpired(feed)) {
                    interactiveLayout.getOperateButton()
                            .setTextColor(context.getResources().getColor(R.color.lb_text_cccccc));
                    interactiveLayout.getOperateButton().setText(
                            context.getString(R.string.outmoded_already));
                    interactiveLayout.getOperateButton().setEnabled(false);
                } else if (isJoined) {
                    interactiveLayout.getOperateButton()
                            .setTextColor(context.getResources().getColor(R.color.lb_text_cccccc));
                    interactiveLayout.getOperateButton().setText(
                            context.getString(R.string.join_already));
                    interactiveLayout.getOperateButton().setEnabled(false);
                } else if (!isJoined) {
                    interactiveLayout.getOperateButton()
                            .setTextColor(context.getResources().getColor(R.color.lb_text_theme));
                    // The join text is formatted with the length of joinedUserList, so three
                    // entries give 3; the button stays enabled from the reset above.
                    interactiveLayout.getOperateButton().setText(context.getString(R.string.feed_operate_join,
                    		feed.joinedUserList.length));
                }
            } else if (feed.type == 3 || feed.type == 4) {
                // Types 3 and 4 share one branch and differ only in label; when joined the button
                // is disabled, otherwise it stays enabled from the reset above.
                String operate = "";
                if (feed.type == 4) {
                    operate = context.getString(R.string.feed_operate_have);
                } else if (feed.type == 3) {
                    operate = context.getString(R.string.feed_operate_want);
                }
                interactiveLayout.getOperateButton().setText(
                        operate);
                if (isJoined) {
                    interactiveLayout.getOperateButton()
                            .setTextColor(context.getResources().getColor(R.color.lb_text_cccccc));
                    interactiveLayout.getOperateButton().setEnabled(false);
                } else if (!isJoined) {
                    interactiveLayout.getOperateButton()
                            .setTextColor(context.getResources().getColor(R.color.lb_text_theme));
                }
            } else {
                // Any other type hides and disables the button, which also makes
                // setFeedOpertateListener drop its listener.
                interactiveLayout.getOperateButton().setVisibility(View.GONE);
                interactiveLayout.getOperateButton().setEnabled(false);
            }
        }
    }

    protected abstract void findViews();

    protected abstract void bindFeed(Feed feed);

    protected abstract int getLayoutId();

    /**
     * @param state notify the feed view,current feed state.
     */
    public void onFeedStateChanged(boolean state, int requestId) {
    }
}
