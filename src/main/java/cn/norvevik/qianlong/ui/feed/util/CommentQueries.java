/*
 * Looks up, through ActiveAndroid's Select, the stored Comment the signed-in user wrote on a given
 * feed in Comment.STATE_NOMAL state, with one method per comment type value, 2 and 1. Both methods
 * return null for a null or zero feed id without running a query. Otherwise executeSingle returns
 * one matching row, or null when none matches. The user id is read from AccountStore on every
 * call.
 */
package cn.norvevik.qianlong.ui.feed.util;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Comment;

import com.activeandroid.query.Select;

public class CommentQueries {

    /**
     * Matches type 2; the four placeholders bind, in order, feed id, type, state and user id.
     */
    public static Comment findCommentWithType2(Integer feedId) {
        Comment comment;
        if (feedId == null || feedId == 0) {
            comment = null;
        } else {
            comment = new Select().
                    from(Comment.class).
                    where(
                            "comment_feed_id = ? " +
                            " and comment_comment_type = ? " +
                            " and comment_comment_state = ? " +
                            " and comment_from_user_id = ?",
                            feedId,
                            2,
                            Comment.STATE_NOMAL,
                            AccountStore.getInstance().getUserId()).
                    executeSingle();
        }
        return comment;
    }   
    
    /**
     * Same query as findCommentWithType2, with type 1.
     */
    public static Comment findCommentWithType1(Integer feedId) {
        Comment comment;        
        if (feedId == null || feedId == 0) {
            comment = null;
        } else {
            comment = new Select().
                    from(Comment.class).
                    where(
                            "comment_feed_id = ? " +
                            " and comment_comment_type = ? " +
                            " and comment_comment_state = ? " +
                            " and comment_from_user_id = ?",
                            feedId,
                            1,
                            Comment.STATE_NOMAL,
                            AccountStore.getInstance().getUserId()).
                    executeSingle();
        }
        return comment;
    }   

}
