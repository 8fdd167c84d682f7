/*
 * Posts a certification from the current user for another member, then marks that member as
 * certificated locally and raises its credit by one.
 */
package cn.norvevik.qianlong.http.user;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.query.Select;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class CertificationRequest extends HttpRequest<CertificationRequest.CertificationResponse> {

    private final int toId;

    public CertificationRequest(int toId) {
        this.toId = toId;
    }

    @Override
    protected CertificationResponse prepareAndExecuteRequest() {
        // fromId is always the logged-in user, read when the request is sent.
        int userId = AccountStore.getInstance().getUserId();
        return getRestAdapter().create(CertificationInterface.class).getResponse(userId, toId);
    }

    @Override
    protected void onSuccess(CertificationResponse response) {
        // Looks up the target by user_user_id; the change is made locally and saved through the
        // model.
        User user = new Select().from(User.class).where("user_user_id=?", toId).executeSingle();
        user.certificated = true;
        user.credit++;

        user.save();
    }

    public static class CertificationResponse extends HttpResponse {
    }

    public interface CertificationInterface {

        /**
         * Both ids are sent as form fields, not in the path.
         */
        @FormUrlEncoded
        @POST("/v2/member/certificate")
        CertificationResponse getResponse(@Field("fromId") int fromId, @Field("toId") int toId);
    }

}
