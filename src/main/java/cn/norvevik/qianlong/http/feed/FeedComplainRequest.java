/*
 * Reports a feed item with a multipart POST whose four text parts are the current user as fromId,
 * the target user, the feed id and the organization. Each value is turned into a string and
 * wrapped as a TypedString; the response carries nothing beyond the base HttpResponse.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccountStore;

import java.util.HashMap;
import java.util.Map;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PartMap;
import retrofit.mime.TypedString;

public class FeedComplainRequest extends HttpRequest<FeedComplainRequest.FeedComplainResponse> {

	public final int toId;

	public final int publishId;

	/**
	 * fromId and orgId are not assigned in this class; the values sent come from AccountStore
	 * instead.
	 */
	public int fromId;

	public int orgId;


	public FeedComplainRequest(int toId, int publishId) {
		this.toId = toId;
		this.publishId = publishId;
	}

	@Override
	protected FeedComplainResponse prepareAndExecuteRequest() {
		AccountStore accountStore = AccountStore.getInstance();

		Map<String, TypedString> params = new HashMap<String, TypedString>();
		params.put("fromId", new TypedString(String.valueOf(accountStore.getUserId())));
		params.put("toId", new TypedString(String.valueOf(toId)));
		params.put("publishId", new TypedString(String.valueOf(publishId)));
		params.put("orgId", new TypedString(String.valueOf(accountStore.getOrgId())));

		return getRestAdapter().create(FeedComplainInterface.class).getResponse(params);
	}


	public static class FeedComplainResponse extends HttpResponse {


	}

	public interface FeedComplainInterface {
		@Multipart
		@POST("/publish/complain")
		FeedComplainResponse getResponse(@PartMap Map<String, TypedString> params);
	}
}
