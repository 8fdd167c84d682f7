/*
 * Deletes one comment on the server through a DELETE call keyed by the account's organization and
 * the comment id, then marks the matching local Comment row with state 1. onSuccess copies the
 * constructor arguments onto the response, so whoever receives it can tell which feed, comment,
 * type and request code it belongs to.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.Comment;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.query.Update;

import retrofit.http.DELETE;
import retrofit.http.Path;

public class CommentDeleteRequest extends HttpRequest<CommentDeleteRequest.CommentDeleteResponse> {

	private final int commentId;

	private final int feedId;

	private final int commentType;

	/**
	 * Left at 0 when the three-argument constructor is used.
	 */
	private int requestCode;




	public CommentDeleteRequest(int commentId, int feedId, int commentType, int requestCode) {
		this.commentId = commentId;
		this.feedId = feedId;
		this.commentType = commentType;
		this.requestCode = requestCode;
	}

	public CommentDeleteRequest(int commentId, int feedId, int commentType) {
		this.commentId = commentId;
		this.feedId = feedId;
		this.commentType = commentType;
	}

	@Override
	protected CommentDeleteResponse prepareAndExecuteRequest() {
		int orgId = AccountStore.getInstance().getOrgId();

		return getRestAdapter().create(CommentDeleteInterface.class).getResponse(orgId, commentId);
	}

	@Override
	protected void onSuccess(CommentDeleteResponse response) {
		response.feedId = feedId;
		response.commentId = commentId;
		response.commentType = commentType;
		response.requestCode = requestCode;

		// Only the local comment_comment_state column is set to 1; the row itself stays in the
		// table.
		new Update(Comment.class).set("comment_comment_state = ? ", 1).where("comment_comment_id=" + commentId).execute();
	}

	public interface CommentDeleteInterface {
		@DELETE("/publish/comment/delete/{orgId}/{commentId}")
		CommentDeleteResponse getResponse(@Path("orgId") int orgId, @Path("commentId") int commentId);
	}


	public static class CommentDeleteResponse extends HttpResponse {

		public int feedId;

		public int commentId;

		public int commentType;

		public int requestCode;

	}

}
