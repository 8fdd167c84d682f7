/*
 * Base for feed item views that share an InteractiveLayout action bar and differ in their body
 * layout. Construction inflates the subclass layout from getLayoutId, finds the action bar by id,
 * and then lets the subclass find its own children in onInitViews. setFeed binds the action bar
 * before the body. updateFeedActionButton sets the operate button's look and enabled state, and
 * setFeedOpertateListener reads that state, so it must be called afterwards to attach or drop the
 * operate listener.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.PersonInfoFormatter;

public abstract class OrgFeedView extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = "OrgFeedView";

    /**
     * Every subclass layout must contain this view under the interactive_layout id, because the
     * public methods here dereference it.
     */
    private InteractiveLayout interactiveLayout;
    private int feedPosition;

    public int getFeedPosition() {
        return feedPosition;
    }

    public OrgFeedView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Runs from the superclass constructor, before the subclass constructor body and its field
     * initializers. Subclass fields assigned in onInitViews must therefore have no explicit
     * initializer, or that initializer would reset them after this call.
     */
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        interactiveLayout = (InteractiveLayout) findViewById(R.id.interactive_layout);
        onInitViews();
    }

    public OrgFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected abstract void onInitViews();

    protected abstract void bindFeed(Feed feed);

    protected abstract int getLayoutId();

    /**
     * position is kept for getFeedPosition and passed on to the action bar.
     */
    public void setFeed(Feed feed, int position) {
        this.feedPosition =  position;
        interactiveLayout.setFeed(feed, position);
        bindFeed(feed);
    }

    public void onSupportSelectedChanged(boolean like, int size) {
        // Override me.
    }

    public void setFeedCommentListener(InteractiveLayout.CommentClickListener clickListener) {
        interactiveLayout.setCommentClickListener(clickListener);
    }

    /**
     * Attaches the listener only when the operate button is both enabled and visible at this
     * moment, and clears it otherwise. For example, a joined party feed has a disabled button, so
     * it gets no operate listener even if one is passed.
     */
    public void setFeedOpertateListener(InteractiveLayout.OperateClickListener operateListener) {
        if (interactiveLayout.getOperateButton().isEnabled() && interactiveLayout.getOperateButton().getVisibility() == View.VISIBLE) {
            interactiveLayout.setOperateClickListener(operateListener);
        } else {
            interactiveLayout.setOperateClickListener(null);
        }
    }

    /**
     * Sets the operate button from two inputs: whether the feed belongs to the current user, and
     * whether authority equals 6002. Own feed with 6002: visible, enabled, delete icon. Own feed
     * otherwise: hidden and disabled. Someone else's feed with 6002: hidden but enabled, with the
     * delete icon. Someone else's feed otherwise: visible and enabled, with text chosen by type.
     */
    public void updateFeedActionButton(Context ctx, Feed feed, int authority) {
        if (PersonInfoFormatter.isCurrentUser(feed.userId)) {
            if (authority == 6002) {
                interactiveLayout.getOperateButton().setVisibility(View.VISIBLE);
                interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.ico_feed_delete);
                interactiveLayout.getOperateButton().setEnabled(true);
            } else {
                interactiveLayout.getOperateButton().setVisibility(View.GONE);
                interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.lb_btn_light);
                interactiveLayout.getOperateButton().setEnabled(false);
            }
        } else {
            if (authority == 6002) {
                interactiveLayout.getOperateButton().setVisibility(View.GONE);
                interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.ico_feed_delete);
                interactiveLayout.getOperateButton().setEnabled(true);
            } else {
                interactiveLayout.getOperateButton().setVisibility(View.VISIBLE);
                interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.lb_btn_light);
                interactiveLayout.getOperateButton().setEnabled(true);
                // Writes the normalized flag back into the feed, so a null joined becomes "false"
                // on the model itself; only "true" in any case counts as joined.
                feed.joined = feed.joined == null ? "false" : feed.joined;
                boolean joined = Boolean.parseBoolean(feed.joined);
                // type 8: party, 4: demand, 3: supply
                if (feed.type == 8) {
                    // Expiry is checked before joined, so an expired party shows the outmoded text
                    // even if the user joined. In the not-joined branch the button stays enabled
                    // from above, and its text is formatted with the number of joined users.
                    if (FeedService.isExpired(feed)) {
                        interactiveLayout.getOperateButton().setTextColor(ctx.getResources().getColor(R.color.lb_text_cccccc));
                        interactiveLayout.getOperateButton().setText(ctx.getString(R.string.outmoded_already));
                        interactiveLayout.getOperateButton().setEnabled(false);
                    } else if (joined) {
                        interactiveLayout.getOperateButton().setTextColor(ctx.getResources().getColor(R.color.lb_text_cccccc));
                        interactiveLayout.getOperateButton().setText(ctx.getString(R.string.join_already));
                        interactiveLayout.getOperateButton().setEnabled(false);
                    } else if (!joined) {
                        interactiveLayout.getOperateButton().setTextColor(ctx.getResources().getColor(R.color.lb_text_theme));
                        interactiveLayout.getOperateButton().setText(ctx.getString(R.string.feed_operate_join, feed.joinedUserList.length));
                    }
                } else if (feed.type == 4 || feed.type == 3) {
                    // Type 4 shows the "have" text and type 3 the "want" text. A joined user gets
                    // the grey colour and a disabled button; otherwise the button keeps the theme
                    // colour and stays enabled.
                    String text = "";
                    if (feed.type == 4) {
                        text = ctx.getString(R.string.feed_operate_have);
                    } else if (feed.type == 3) {
                        text = ctx.getString(R.string.feed_operate_want);
                    }
                    interactiveLayout.getOperateButton().setText(text);
                    if (joined) {
                        interactiveLayout.getOperateButton().setTextColor(ctx.getResources().getColor(R.color.lb_text_cccccc));
                        interactiveLayout.getOperateButton().setEnabled(false);
                    } else if (!joined) {
                        interactiveLayout.getOperateButton().setTextColor(ctx.getResources().getColor(R.color.lb_text_theme));
                    }
                } else {
                    // Other types get no text and the detail background, which replaces the one
                    // set above.
                    interactiveLayout.getOperateButton().setText("");
                    interactiveLayout.getOperateButton().setBackgroundResource(R.drawable.lb_bg_feed_detail);
                }
            }
        }
    }
}
