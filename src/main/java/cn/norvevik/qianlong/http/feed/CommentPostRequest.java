/*
 * Posts a new comment or a reply as a form-encoded request, taking the sender and organization
 * from AccountStore when it runs. handleResponse stamps the request's feed id, type and request
 * code onto the response before handing it to the base class.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccountStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class CommentPostRequest extends HttpRequest<CommentPostRequest.CommentPostResponse> {

	/**
	 * Boxed so it can be null; when null the commentId field is left out of the form.
	 */
	private final Integer commentId;

	private final String content;

	private final int feedId;

	private final int type;

	private final int toId;

	private int requestCode;




	public CommentPostRequest(int feedId, int type, int toId, Integer commentId, String content, int requestCode) {
		this.feedId = feedId;
		this.type = type;
		this.toId = toId;
		this.commentId = commentId;
		this.content = content;
		this.requestCode = requestCode;
	}

	@Override
	protected CommentPostResponse prepareAndExecuteRequest() {
		// Read when the request executes, not when it is constructed.
		final int userId = AccountStore.getInstance().getUserId();
		final int orgId = AccountStore.getInstance().getOrgId();

		// The keys are the form field names; fromId is the current user, not a constructor
		// argument.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("publishId", feedId);
		params.put("orgId", orgId);
		params.put("fromId", userId);
		params.put("type", type);
		params.put("toId", toId);
		if (commentId != null) {
			params.put("commentId", commentId);
		}
		params.put("content", content);

		CommentPostInterface commentPostInterface = getRestAdapter().create(CommentPostInterface.class);
		return commentPostInterface.getResponse(params);
	}

	@Override
	public void handleResponse(CommentPostResponse response) {
		// Only the feed id, type and requestCode are copied back, on failure too, so the caller
		// can tell its own response. The new comment's id is not set here.
		response.feedId = feedId;
		response.commentType = type;
		response.requestCode = requestCode;
		// Delegates only after the fields are set, so any handling in the base class already sees
		// them.
		super.handleResponse(response);
	}

	public interface CommentPostInterface {
		@FormUrlEncoded
		@POST("/publish/comment/add")
		CommentPostResponse getResponse(@FieldMap Map<String, Object> params);
	}



	public static class CommentPostResponse extends HttpResponse {

		public int feedId;

		public int commentType;

		public int requestCode;

	}

}
