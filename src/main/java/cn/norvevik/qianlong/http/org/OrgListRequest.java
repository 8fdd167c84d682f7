/*
 * Fetches the organizations the current user has joined and mirrors them into the local database.
 * prepareAndExecuteRequest sends only the user id with an empty query map. onSuccess then works
 * through the orgs in one transaction: it stores each returned org, copies the feed tab names of
 * the account's current org into AccountStore, and removes orgs flagged with state 1. It finishes
 * by notifying observers of the org feed URI and recording the server timestamp.
 */
package cn.norvevik.qianlong.http.org;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GsonUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public class OrgListRequest extends HttpRequest<OrgListRequest.OrgListResponse> {
    private String token;

    @Override
    protected OrgListResponse prepareAndExecuteRequest() {
        int userId = AccountStore.getInstance().getUserId();
        // The token is the key under which the response timestamp is stored; it carries no org id,
        // so one timestamp covers every org in the list.
        token = "OrgListInterface-";
        Map<String, Object> params = new HashMap<>();
        if (Timestamp2.findTs(token) != null) {
            // the stored ts is not sent, so the full list is always requested
        }
        return getRestAdapter().create(OrgListInterface.class).getResponse(userId, params);
    }

    @Override
    protected void onSuccess(OrgListResponse orgListResponse) {
        List<SuperOrg> orgs = orgListResponse.orgs;
        if (orgs == null) {
            orgs = Collections.emptyList();
        }

        ActiveAndroid.beginTransaction();
        try {
            for (SuperOrg org : orgs) {
                // The org's own JSON form is kept on the org before it is saved.
                org.json = GsonUtils.toJson(org);

                // Only the org matching the account's current org id updates the feed tab names
                // held in AccountStore.
                if (org.orgId == AccountStore.getInstance().getOrgId()) {
                    AccountStore.getInstance().setFeedOrgTypeName(org.feedTabNameOrg);
                    AccountStore.getInstance().setFeedUserTypeName(org.feedTabNameUser);
                }

                org.save();
                // An org whose orgState or memberState is 1 is deleted right after its save, so it
                // is not left in the table.
                if (org.orgState == 1 || org.memberState == 1) {
                    org.delete();
                }
            }
            Cache.getContext().getContentResolver().notifyChange(SuperOrg.CONTENT_ORG_FEEDS_URI, null);
            Timestamp2.saveTimestamp(orgListResponse.ts, token);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            // If any step throws before setTransactionSuccessful, ending the transaction rolls
            // back the saves, the deletes and the timestamp write together.
            ActiveAndroid.endTransaction();
        }
    }

    public static interface OrgListInterface {

        @GET("/user/userJoinedOrgsV26")
        OrgListResponse getResponse(@Query("userId") int userId, @QueryMap Map<String, Object> params);
    }

    public static class OrgListResponse extends PagingListResponse {
        public List<SuperOrg> orgs;
        public long ts;
    }
}
