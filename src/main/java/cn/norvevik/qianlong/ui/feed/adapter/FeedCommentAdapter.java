/*
 * Binds comments into list rows: each row shows the poster's portrait and credit, user name,
 * relative creation time and a content line whose wording depends on the comment type. getView
 * inflates a row only when no recycled view is given and keeps its child views in a
 * CommentViewHolder stored as the view's tag. On every call it sets the row background by position
 * parity and then calls bindComment. Because rows are reused, bindComment rewrites every field,
 * including the click listener. In the shown branches, the content line's left icon is either set
 * or cleared.
 */
package cn.norvevik.qianlong.ui.feed.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Comment;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.TimeFormatUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

public class FeedCommentAdapter extends BaseListAdapter<Comment> {
    
    public FeedCommentAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CommentViewHolder viewHolder;
        final Comment comment = getItem(position);

        // With no recycled view, the layout is inflated against the parent with attachToRoot false
        // so the list attaches it itself. The holder saved as the tag lets later reuses skip the
        // findViewById lookups.
        if (convertView == null) {
            viewHolder = new CommentViewHolder();
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.adapter_feed_comment, parent,  false);
            viewHolder.portrait = (PortraitView)convertView.findViewById(R.id.comment_user_portrait);
            viewHolder.userName = (TextView)convertView.findViewById(R.id.comment_user_name);
            viewHolder.time = (TextView)convertView.findViewById(R.id.comment_time);
            viewHolder.content = (TextView)convertView.findViewById(R.id.comment_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }
        
        // The background and content are set on every call, not only on inflation, because a
        // recycled view may come from a row of the other parity or with other content.
        setItemBackground(convertView, position);
        bindComment(viewHolder, comment);
        
        return convertView;
    }
    
    /**
     * Even positions get the light background and odd ones the dark one. For example, position 3
     * gives 3 % 2 = 1, so that row is dark.
     */
    private void setItemBackground(View view, int position) {
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.lb_listview_background_light);
        } else {
            view.setBackgroundResource(R.drawable.lb_listview_background_dark);
        }
    }
    
    private void bindComment(CommentViewHolder viewHolder, final Comment comment) {
        viewHolder.portrait.setPortrait(comment.fromPortrait, GenderUtils.getPortraitOptions(comment.fromGender));
        viewHolder.portrait.setCredit(comment.fromCredit);
        // A new listener is set on each bind, so the comment it captures is the one for this row
        // and not for the row the view last showed.
        viewHolder.portrait.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				com.umeng.analytics.MobclickAgent.onEvent(getContext(), "feed_detail_comment_portrait");
				CardActivity.start(getContext(), comment.fromUserId);
			}
		});
        // A null user name becomes an empty string, so a reused view does not keep the previous
        // name.
        viewHolder.userName.setText(comment.fromUsername == null ? "" : comment.fromUsername);
        viewHolder.time.setText(TimeFormatUtils.formatRelativeTime(comment.createdTime));
        
        // With no commentType the content text and its icon are cleared and the method returns
        // here, so the row does not keep whatever the reused view last showed.
        if (comment.commentType == null) {
            viewHolder.content.setText("");
            viewHolder.content.setCompoundDrawables(null, null, null, null);
            return;
        }
        
        // Types 1 and 2 show a fixed string resource and icon instead of the comment's own
        // content.
        if (comment.commentType == 1 
                || comment.commentType == 2) {
            String contentStr = comment.commentType == 1
                    ? getContext().getString(R.string.comment_support)
                    : getContext().getString(R.string.comment_hehe);
            int imageId = comment.commentType == 1
                    ? R.drawable.ico_feed_top
                    : R.drawable.ico_feed_hehe;
            viewHolder.content.setText(contentStr);
            
            if (imageId != 0) {
                // 获取图片
                Drawable image = getContext().getResources().getDrawable(imageId);
                // setCompoundDrawables draws the drawable at its current bounds, so the bounds are
                // set to the minimum size first; without them the icon would have no size.
                image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
                viewHolder.content.setCompoundDrawables(image, null, null, null);
            }
        } else if (comment.commentType == 3) {
            String nameStr = getContext().getResources().getString(
                    R.string.reply_who, comment.toUsername);
            String commentStr = (nameStr + (comment.content == null ? "" : comment.content));
            viewHolder.content.setText(EmoticonUtils.buildEmoticonText(getContext(), commentStr));
            viewHolder.content.setCompoundDrawables(null, null, null, null);
        } else if (comment.parentCommentId == null) {
            viewHolder.content.setText(comment.content == null ? ""
                : EmoticonUtils.buildEmoticonText(getContext(), comment.content));
            viewHolder.content.setCompoundDrawables(null, null, null, null);
        } else {
            String nameStr = getContext().getResources().getString(
                    R.string.hint_comment_reply, comment.toUsername);
            String commentStr = (nameStr + (comment.content == null ? "" : comment.content));
            viewHolder.content.setText(EmoticonUtils.buildEmoticonText(getContext(), commentStr));
            viewHolder.content.setCompoundDrawables(null, null, null, null);
        }
    }
    
    /**
     * Holds the row's child views so a recycled row can be rebound without searching its view tree
     * again.
     */
    private class CommentViewHolder {
        PortraitView portrait;
        TextView userName;
        TextView time;
        TextView content;
    }
}
