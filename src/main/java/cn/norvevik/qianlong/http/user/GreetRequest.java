/*
 * Posts a greeting from the current user to another member at /member/intendtoknow and, when it
 * succeeds, fetches that member's business card again.
 */
package cn.norvevik.qianlong.http.user;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class GreetRequest extends HttpRequest<GreetRequest.GreetResponse> {

    private final int toId;

    public GreetRequest(int toId) {
        this.toId = toId;
    }

    @Override
    protected GreetResponse prepareAndExecuteRequest() {
        GreetInterface gi = getRestAdapter().create(GreetInterface.class);

        int userId = AccountStore.getInstance().getUserId();
        int orgId =AccountStore.getInstance().getOrgId();

        // The current org id fills both fromOrgId and toOrgId, so both sides are sent as the
        // viewer's organisation.
        return gi.getResponse(userId, toId, orgId, orgId);
    }

    @Override
    protected void onSuccess(GreetResponse response) {
        if (response.errcode == 0) {
            // A follow-up BizCardRequest refreshes the target's card, which carries the greet
            // status back as isClicked.
            new BizCardRequest(toId).post();
        }
    }

    public static class GreetResponse extends HttpResponse {
    }

    public interface GreetInterface {

        @FormUrlEncoded
        @POST("/member/intendtoknow")
        GreetResponse getResponse(@Field("fromId") int fromId, @Field("toId") int toId, @Field("fromOrgId") int fromOrgId,
                                  @Field("toOrgId") int toOrgId);
    }

}
