/*
 * Syncs the current user's privileges for the current organization incrementally.
 * prepareAndExecuteRequest builds a per-user, per-org token and sends the last timestamp stored
 * for it. onSuccess applies the returned changes and stores the new timestamp under the same
 * token. The token field is set in the first method and read in the second, so they must run in
 * that order on the same instance.
 */
package cn.norvevik.qianlong.http.other;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Privilege;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public class PrivilegesRequest extends HttpRequest<PrivilegesRequest.PrivilegesResponse> {

    private String token;

    @Override
    protected PrivilegesResponse prepareAndExecuteRequest() {
        int userId = AccountStore.getInstance().getUserId();
        int orgId = AccountStore.getInstance().getOrgId();
        // For example, user 5 in org 9 gives the token PrivilegesInterface-5-9.
        token = PrivilegesInterface.class.getSimpleName() + "-" + userId + "-" + orgId;
        Long ts = Timestamp2.findTs(token);
        Map<String, Object> map = new HashMap<>();
        // With no stored timestamp, the ts parameter is left out of the query entirely rather than
        // sent empty.
        if (ts != null) {
            map.put("ts", ts);
        }

        return getRestAdapter().create(PrivilegesInterface.class).getResponse(userId, orgId, map);
    }

    @Override
    protected void onSuccess(PrivilegesResponse response) {
        List<Privilege> privileges = response.privileges;
        if(privileges == null){
            privileges = Collections.emptyList();
        }
        ActiveAndroid.beginTransaction();
        try{
            // Rows flagged isDelete 1 are removed by privilege id; every other row is saved.
            for(Privilege privilege : privileges){
                if(privilege.isDelete == 1){
                    new Delete().from(Privilege.class).where("privilege_privilege_id=" + privilege.privilegeId)
                            .execute();
                }else{
                    privilege.save();
                }
            }
            // Deletes, saves and the new timestamp commit together. If any step throws,
            // endTransaction runs without success being set, so nothing is kept and the old
            // timestamp is sent next time.
            Timestamp2.saveTimestamp(response.ts, token);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static class PrivilegesResponse extends HttpResponse{
        public Long ts;
        public List<Privilege> privileges;
    }

    public interface PrivilegesInterface{
        @GET("/system/privilege")
        public PrivilegesResponse getResponse(@Query("userId")int userId, @Query("orgId")int orgId,
                @QueryMap Map<String, Object> options);
    }
}
