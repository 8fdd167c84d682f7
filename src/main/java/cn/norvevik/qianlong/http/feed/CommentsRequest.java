/*
 * Fetches a page of comments for one feed, sending the last saved timestamp for that org and feed,
 * then stores the comments and any unknown authors or recipients locally inside one transaction.
 * prepareAndExecuteRequest must run before onSuccess, because it sets the token under which
 * onSuccess saves the new timestamp.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.Comment;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class CommentsRequest extends HttpRequest<CommentsRequest.CommentsResponse> {

	private final int feedId;

	private Integer pageSize;

	private Integer pageNumber;

	/**
	 * Key for the stored timestamp, built from the interface name, orgId and feedId: orgId 12 and
	 * feedId 345 give CommentsInterface-12-345.
	 */
	private String token;




	public CommentsRequest(int feedId) {
		this.feedId = feedId;
	}


	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	protected CommentsResponse prepareAndExecuteRequest() {
		final int orgId = AccountStore.getInstance().getOrgId();

		token = CommentsInterface.class.getSimpleName() + "-" + orgId + "-" + feedId;

		Map<String, Object> params = new HashMap<String, Object>();
		Long ts = Timestamp2.findTs(token);
		// With no stored timestamp no ts parameter goes out; the paging parameters are likewise
		// sent only when set.
		if (ts != null) {
			params.put("ts", ts);
		}
		if (pageNumber != null) {
			params.put("pageNumber", pageNumber);
		}
		if (pageSize != null) {
			params.put("pageSize", pageSize);
		}

		CommentsInterface commentsInterface = getRestAdapter().create(CommentsInterface.class);
		return commentsInterface.getResponse(orgId, feedId, params);
	}

	@Override
	protected void onSuccess(CommentsResponse response) {

		List<Comment> comments = response.comments;
		// A null list is treated as empty, so the loop does nothing.
		if (comments == null) {
			comments = Collections.emptyList();
		}

		ActiveAndroid.beginTransaction();

		try {
			for (Comment comment : comments) {
				// Each comment is saved first; if its state is 1, the rows with that comment id
				// are deleted right after, so removed comments end up absent locally.
				comment.save();

				if(comment.commentState.intValue() == 1) {
					new Delete().from(Comment.class).where("comment_comment_id=" + comment.commentId).execute();
				}

				//查询评论的用户
				User commentUser = new Select().from(User.class).where("user_user_id=?", comment.fromUserId).executeSingle();
				// A User row is created only when none exists; an existing one is left as is, even
				// if the comment carries a different portrait or name.
				if(commentUser == null) {
					commentUser = new User();
					commentUser.userId = comment.fromUserId;
					commentUser.portrait = comment.fromPortrait;
					// A missing gender becomes 0.
					commentUser.gender = comment.fromGender == null ? 0 : comment.fromGender;
					commentUser.realname = comment.fromUsername;
					commentUser.topOrgId = AccountStore.getInstance().getOrgId();

					commentUser.save();
				}
				//查询被评论的用户
				User replyUser = new Select().from(User.class).where("user_user_id=?", comment.toUserId).executeSingle();
				// The same lookup is done for the recipient, using the to fields.
				if(replyUser == null) {
					replyUser = new User();
					replyUser.userId = comment.toUserId;
					replyUser.portrait = comment.toProtrait;
					replyUser.gender = comment.toGender == null ? 0 : comment.toGender;
					replyUser.realname = comment.toUsername;
					replyUser.topOrgId = AccountStore.getInstance().getOrgId();

					replyUser.save();
				}
			}

			// An exception anywhere in the loop skips this line, so endTransaction discards all
			// writes.
			// The timestamp only advances when comments came back, so an empty reply never moves it.
			if(response.comments != null && response.comments.size() > 0) {
				Timestamp2.saveTimestamp(response.ts, token);
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	public interface CommentsInterface {
		@GET("/publish/comment/list/{orgId}/{feedId}")
		CommentsResponse getResponse(@Path("orgId") int orgId, @Path("feedId") int feedId, @QueryMap Map<String, Object> params);
	}


	public static class CommentsResponse extends HttpResponse {


		public List<Comment> comments;

		public Integer pageNumber;

		public Integer pageSize;

		public Integer pages;

		public Integer totalCount;

		public Long ts;

	}

}
