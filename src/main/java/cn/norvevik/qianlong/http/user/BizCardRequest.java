/*
 * Fetches another member's business card within the current organisation and caches it locally.
 * prepareAndExecuteRequest sends a stored timestamp, keyed by the target user id, as ts when one
 * exists, along with the viewer's id. onSuccess saves the companies, upserts the profile, records
 * the new timestamp, updates the local greet status and saves related users.
 */
package cn.norvevik.qianlong.http.user;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Company;
import cn.norvevik.qianlong.model.PoleUser;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class BizCardRequest extends HttpRequest<BizCardRequest.BizCardResponse> {

    final int userId;
    private String token;

    public BizCardRequest(int userId) {
        this.userId = userId;
    }

    @Override
    protected BizCardResponse prepareAndExecuteRequest() {
        // There is one timestamp per target user, for example BizCardInterface-42, so cards for
        // different users refresh independently.
        token = "BizCardInterface-" + userId;

        int orgId = AccountStore.getInstance().getOrgId();

        Long ts = Timestamp2.findTs(token);
        Map<String, Object> map = new HashMap<>();
        // The first fetch for a user sends no ts parameter.
        if (ts != null) {
            map.put("ts", ts);
        }
        map.put("fromUserId", AccountStore.getInstance().getUserId());
        return getRestAdapter().create(BizCardInterface.class).getResponse(orgId, userId, map);
    }

    @Override
    protected void onSuccess(BizCardResponse response) {
        // A null list from the server is treated as empty.
        for (Company company : response.companies==null?Collections.<Company>emptyList():response.companies) {
            company.save();
        }
        if (response.userinfo!=null) {
            response.userinfo.certificated = response.certificated;
            response.userinfo.upsert();
            // The timestamp is saved only when a profile came back, so a reply without userinfo
            // keeps the old ts.
            Timestamp2.saveTimestamp(response.ts, token);
        }
        User user = new Select().from(User.class).where("user_user_id=?", userId).executeSingle();
        // isClicked is copied into greetStatus only if the user row exists locally after the
        // upsert above.
        if (user != null) {
            user.greetStatus = response.isClicked;
            user.save();
        }
        for (PoleUser user1 : response.openCompanyUsers==null?Collections.<PoleUser>emptyList():response.openCompanyUsers) {
            user1.save();
        }
    }

    public static class BizCardResponse extends HttpResponse {
        public boolean certificated;
        public List<Company> companies;
        public User userinfo;
        public Long ts;
        public int isClicked;
        public List<PoleUser> openCompanyUsers;
    }

    public interface BizCardInterface {
        @GET("/v2/member/card/{orgId}/{userId}")
        BizCardResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, Object> params);
    }
}
