package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * Sends the user's response (type) to the feed identified by feedId.
 */
public class FeedResponseRequest extends HttpRequest<FeedResponseRequest.FeedResponseRequestResponse> {

	private final int type;
    private final int requestCode;
    private final int feedId;

	
	/**
	 * 
	 * @param feedId 任务feed id
	 * @param type 响应状态
	 * @param requestCode 响应成功操作码
	 */
	public FeedResponseRequest(int feedId, int type, int requestCode) {
		this.feedId = feedId;
		this.type = type;
		this.requestCode = requestCode;
	}

	@Override
	protected FeedResponseRequestResponse prepareAndExecuteRequest() {
		FeedResponseInterface intf = getRestAdapter().create(FeedResponseInterface.class);
		
		Map<String, String> params = new HashMap<String, String>();
		int userId = AccountStore.getInstance().getUserId();
        params.put("publishId", String.valueOf(feedId));
        params.put("type", String.valueOf(type));
		return intf.getResponse(userId, params);
	}



    /**
     * Copies the request's feedId, type and requestCode onto the response, overwriting any values
     * parsed from the body, on failure too. This lets the handler tell which feed and action it
     * answers.
     */
    @Override
    public void handleResponse(FeedResponseRequestResponse response) {
        response.type = this.type;
        response.requestCode = this.requestCode;
        response.feedId = this.feedId;
        super.handleResponse(response);
    }

	public static interface FeedResponseInterface {

		/**
		 * userId goes in the path. publishId and type go in the query string.
		 */
		@GET("/publish/joingathering/{userId}")
		public FeedResponseRequestResponse getResponse(@Path("userId") int userId, @QueryMap Map<String, String> params);
	}

	public static class FeedResponseRequestResponse extends HttpResponse {
        public int feedId;
        public int requestCode;
		public Integer type;

	}
}
