/*
 * Deletes one feed on the server with a DELETE call whose path holds the account's organization
 * and the feed id; no local data is touched here.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccountStore;

import retrofit.http.DELETE;
import retrofit.http.Path;

public class FeedDeleteRequest extends HttpRequest<FeedDeleteRequest.FeedDeleteResponse> {

	private final int feedId;




	public FeedDeleteRequest(int feedId) {
		this.feedId = feedId;
	}

	@Override
	protected FeedDeleteResponse prepareAndExecuteRequest() {
		final int orgId = AccountStore.getInstance().getOrgId();

		return getRestAdapter().create(FeedDeleteInterface.class).getResponse(feedId, orgId);
	}

	public interface FeedDeleteInterface {
		@DELETE("/publish/delete/{orgId}/{feedId}")
		FeedDeleteResponse getResponse(@Path("feedId") int feedId, @Path("orgId") int orgId);
	}

	public static class FeedDeleteResponse extends HttpResponse {


	}

}
