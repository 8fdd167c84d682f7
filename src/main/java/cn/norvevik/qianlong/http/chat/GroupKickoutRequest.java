/*
 * Pairs an HttpRequest subclass with a response type that adds no fields to HttpResponse.
 */
package cn.norvevik.qianlong.http.chat;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

public class GroupKickoutRequest extends HttpRequest<GroupKickoutRequest.KickoutChatResponse> {

	@Override
	protected KickoutChatResponse prepareAndExecuteRequest() {
		return null;
	}

	public static class KickoutChatResponse extends HttpResponse {
	};

}
