/*
 * Fetches the current user's own profile in their organisation and stores it locally.
 * prepareAndExecuteRequest sends a saved timestamp only after the complete-profile flag is set.
 * onSuccess saves the new timestamp, the companies, the upserted profile and related users, and
 * sets that flag once the profile has all the required details.
 */
package cn.norvevik.qianlong.http.user;

import android.text.TextUtils;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.ProfileStore;
import cn.norvevik.qianlong.model.Company;
import cn.norvevik.qianlong.model.PoleUser;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class MeRequest extends HttpRequest<MeRequest.MeResponse> {

    private String token;

    @Override
    protected MeResponse prepareAndExecuteRequest() {
        final int userId = AccountStore.getInstance().getUserId();
        final int orgId = AccountStore.getInstance().getOrgId();

        // The key includes the user id, so switching accounts does not reuse another user's
        // timestamp.
        token = "MeInterface-" + userId;
        Long ts = Timestamp2.findTs(token);

        Map<String, Object> map = new HashMap<>();
        // Each fetch omits ts until handleUserProfileInfo has found the profile complete.
        if (ts != null && ProfileStore.getInstance().hadShowCompleteProfile()) map.put("ts", ts);
        return getRestAdapter().create(MeInterface.class).getResponse(orgId, userId, map);
    }

    @Override
    protected void onSuccess(MeResponse response) {
        // Saved first, and even when userinfo is null, unlike BizCardRequest.
        Timestamp2.saveTimestamp(response.ts, token);
        for (Company company : response.companies==null?Collections.<Company>emptyList():response.companies) {
            company.save();
        }
        if (response.userinfo != null) {
            // certificated arrives at the top level of the response and is copied onto the user
            // before the upsert.
            response.userinfo.certificated = response.certificated;
            response.userinfo.upsert();

            handleUserProfileInfo(response.userinfo);
        }
        for (PoleUser user : response.openCompanyUsers==null?Collections.<PoleUser>emptyList():response.openCompanyUsers) {
            user.save();
        }
    }

    private void handleUserProfileInfo(User user) {
        // The flag is set once portrait, company name, title and email are all non-empty; nothing
        // here clears it.
        if (!ProfileStore.getInstance().hadShowCompleteProfile() && !TextUtils.isEmpty(user.portrait)
                && !TextUtils.isEmpty(user.companyName) && !TextUtils.isEmpty(user.companyTitle) && !TextUtils.isEmpty(user.email)) {
            ProfileStore.getInstance().setHadShowCompleteProfile(true);
        }
    }

    public static class MeResponse extends HttpResponse {
        public boolean certificated;
        public List<Company> companies;
        public User userinfo;
        public Long ts;
        public List<PoleUser> openCompanyUsers;
    }

    public interface MeInterface {
        @GET("/v2/member/{orgId}/{userId}")
        MeResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, Object> params);
    }

}
