/*
 * Bottom action bar of a feed item with three controls: a comment count, a support count and an
 * operate button. The layout handles every click itself and forwards it, by view id, to one of
 * three optional listeners that are set separately. A control whose listener is null does nothing
 * when clicked. setFeed fills the bar from a Feed through FeedService and then applies the support
 * state, and other views restyle the operate button through getOperateButton.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

public class InteractiveLayout extends RelativeLayout implements View.OnClickListener {
    public interface InteractiveOperateListener {
        public void onSupportClick(View v);

        public void onExtraClick(View v);
    }

    public interface OperateClickListener {
        public void onOperateClick(View v);
    }

    public interface CommentClickListener {
        public void onCommentClick(View v);
    }


    private TextView commentButton;
    private TextView supportView;
    private Button operateButton;


    private InteractiveOperateListener interactiveListener;
    private CommentClickListener commentListener;
    private OperateClickListener operateListener;

    public InteractiveOperateListener getInteractiveListener() {
        return interactiveListener;
    }

    public void setOnInteractiveLayoutOperateListener(InteractiveOperateListener interactiveListener) {
        this.interactiveListener = interactiveListener;
    }

    public CommentClickListener getCommentListener() {
        return commentListener;
    }

    public void setCommentClickListener(CommentClickListener commentListener) {
        this.commentListener = commentListener;
    }

    public OperateClickListener getOperateListener() {
        return operateListener;
    }

    public void setOperateClickListener(OperateClickListener operateListener) {
        this.operateListener = operateListener;
    }

    public Button getOperateButton() {
        return operateButton;
    }

    public InteractiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public InteractiveLayout(Context context) {
        super(context);
        initView(context, null);
    }

    /**
     * Children are looked up after inflating into this layout. All three send their clicks to this
     * object, so onClick can switch on their ids.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_feed_interactive, this, true);
        commentButton = (TextView) findViewById(R.id.feed_comment_btn);
        supportView = (TextView) findViewById(R.id.btn_support);
        operateButton = (Button) findViewById(R.id.feed_operate_btn);

        supportView.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        operateButton.setOnClickListener(this);
    }

    public void setCommentCount(int count) {
        commentButton.setText(String.valueOf(count));
    }

    /**
     * Sets the selected state, the count text and one of two text colours. For example, like=true
     * with a count of 12 gives a selected view showing "12" in the lb_text_3790ed colour.
     */
    public void setSupportViewSelected(boolean like, int likeCount) {
        supportView.setSelected(like);
        supportView.setText(String.valueOf(likeCount));
        if (like) {
            supportView.setTextColor(getResources().getColor(R.color.lb_text_3790ed));
        } else {
            supportView.setTextColor(getResources().getColor(R.color.lb_text_a8a8a8));
        }
    }


    @Override
    public void onClick(View view) {
        // The ids match the three children wired in initView, and any other id is ignored. A
        // listener that is null at click time turns the click into a no-op.
        int id = view.getId();
        switch (id) {
            case R.id.feed_operate_btn:
                if (operateListener != null) {
                    operateListener.onOperateClick(view);
                }
                break;
            case R.id.btn_support:
                if (interactiveListener != null) {
                    interactiveListener.onSupportClick(view);
                }
                break;
            case R.id.feed_comment_btn:
                if (commentListener != null) {
                    // Runs only when a comment listener is set, immediately before that listener
                    // is notified, with the event name string as its argument.
                    com.umeng.analytics.b_2.b(getContext(), "feed_list_add_comment");
                    commentListener.onCommentClick(view);
                }
                break;

            default:
                break;
        }

    }

    /**
     * The FeedService binding runs first and the support state is applied after it, so the
     * selection and count set here are the last ones applied to the support view.
     */
    public void setFeed(Feed feed, int position) {
        FeedService.bindInteractiveLayout(getContext(), this, feed, position);
        
        // zan is a string flag: null becomes "false", and Boolean.parseBoolean yields true only
        // for "true" in any case, so "1" or "yes" show as not liked. A null favorCount shows as 0.
        String zan = feed.zan == null ? "false" : feed.zan;
        boolean zanState = Boolean.parseBoolean(zan);
        setSupportViewSelected(zanState, feed.favorCount == null ? 0 : feed.favorCount);
    }
}
