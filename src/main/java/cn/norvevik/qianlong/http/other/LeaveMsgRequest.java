/*
 * Sends a text message to the server with a PUT form request and, when the server reports success,
 * keeps a local copy as a Message2 row.
 */
package cn.norvevik.qianlong.http.other;

import cn.norvevik.qianlong.model.Message2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;

/**
 * Description:  留言
 */
public class LeaveMsgRequest extends HttpRequest<LeaveMsgRequest.LeaveMsgResponse> {
    private final String content;

    public LeaveMsgRequest(String content) {
        this.content = content;
    }

    @Override
    protected LeaveMsgResponse prepareAndExecuteRequest() {
        return getRestAdapter().create(LeaveMsgInterface.class).getResponse(content);
    }

    @Override
    protected void onSuccess(LeaveMsgResponse response) {
        // Only errcode 0 saves the local copy; any other code leaves local storage unchanged.
        if (response.errcode == 0) {
            Message2 message = new Message2();
            // The timestamp is the device clock in milliseconds when the response is handled, not
            // a time from the server.
            message.timestamp = System.currentTimeMillis();
            message.content = content;
            message.save();
        }
    }

    public static class LeaveMsgResponse extends HttpResponse {
    }

    public interface LeaveMsgInterface {
        @PUT("/system/leavemessage")
        @FormUrlEncoded
        public LeaveMsgResponse getResponse(@Field("content") String content);
    }
}
