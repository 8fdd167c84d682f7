/*
 * Sends one operation on an emoticon packet for the current user as a form-encoded PUT. On success
 * it posts EmoMeRequest, so the user's packet list is synced again. That sync enqueues downloads
 * for packets with status 1 and drops the download records of the others.
 */
package cn.norvevik.qianlong.http.emo;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;

public class EmoOpsRequest extends HttpRequest<EmoOpsRequest.EmoOpsResponse> {

	/**
	 * These are values for ops; the constructor passes any int through unchanged.
	 */
	public static final int OPS_DOWNLOAD = 1;
	public static final int OPS_DELETE = 2;
	
	public EmoOpsRequest(int packetId, int ops) {
		this.packetId = packetId;
		this.ops = ops;
	}
	private final int packetId;
	private final int ops;

	@Override
	protected EmoOpsResponse prepareAndExecuteRequest() {
		int userId = AccountStore.getInstance().getUserId();
		EmoOpsInterface emoInfoInterface = getRestAdapter().create(EmoOpsInterface.class);
		return emoInfoInterface.getResponse(userId, packetId, ops);
	}
	
	@Override
	protected void onSuccess(EmoOpsResponse response) {
		new EmoMeRequest().post();
	}

	public interface EmoOpsInterface {

		/**
		 * emoticon operation
		 */
		@FormUrlEncoded
		@PUT("/emoticon/ops")
		EmoOpsResponse getResponse(@Field("userId") int userId, @Field("packetId") int packetId, @Field("ops") int ops);
	}

	public static class EmoOpsResponse extends HttpResponse {
	}


}
