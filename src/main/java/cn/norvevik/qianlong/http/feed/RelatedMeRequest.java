/*
 * Fetches the entries related to the current user for the account's org and merges them into the
 * local RelativeEntry table. prepareAndExecuteRequest sends the stored timestamp plus optional
 * paging values and sets the token that onSuccess reuses. onSuccess updates existing entries in
 * place, matched by top org and comment id, so their isNew read flag is kept. New entries are
 * inserted as new, and entries whose comment or feed state is 1 are removed. All of this runs in
 * one transaction, and the timestamp is saved only for a non-empty first page.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class RelatedMeRequest extends HttpRequest<RelatedMeRequest.RelatedMeResponse> {


    /**
     * Left null by the no-argument constructor, in which case no paging parameters are sent.
     */
    private Integer pageNumber;
    private Integer pageSize;
    private String token;

    public RelatedMeRequest() {

    }

    public RelatedMeRequest(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public RelatedMeRequest(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @Override
    protected RelatedMeResponse prepareAndExecuteRequest() {
        int userId = AccountStore.getInstance().getUserId();
        int orgId = AccountStore.getInstance().getOrgId();
        // The token holds only the org, e.g. "RelatedMeInterface-7", so every page shares one
        // timestamp.
        token = RelatedMeInterface.class.getSimpleName() + "-" + orgId;
        Long ts = Timestamp2.findTs(token);
        // The timestamp goes in as a Long, while the paging values are put in as strings.
        Map<String, Object> queries = new HashMap<>();
        // Unlike the feed requests, the timestamp is sent on every page whenever one is stored.
        if (ts != null) {
            queries.put("ts", ts);
        }
        if (pageNumber != null) {
            queries.put("pageNumber", "" + pageNumber);
        }

        if (pageSize != null) {
            queries.put("pageSize", "" + pageSize);
        }

        return getRestAdapter().create(RelatedMeInterface.class).getResponse(orgId, userId, queries);
    }

    @Override
    protected void onSuccess(RelatedMeResponse response) {
        List<RelativeEntry> relativeEntries = response.list.result;
        if (relativeEntries == null) {
            relativeEntries = Collections.emptyList();
        }
        ActiveAndroid.beginTransaction();
        try {
            for (RelativeEntry relativeEntry : relativeEntries) {
                // Forces the account's org onto each entry so the lookup and the stored row both
                // use it.
                relativeEntry.topOrgId = AccountStore.getInstance().getOrgId();

                RelativeEntry dbRelativeEntry = new Select()
                        .from(RelativeEntry.class)
                        .where("r_top_org_id=? and r_comment_id=?"
                                , relativeEntry.topOrgId, relativeEntry.commentId)
                        .executeSingle();

                // An existing row keeps its own isNew, so a refresh does not mark read entries as
                // new again. Setting the id makes relativeEntry point at that same row.
                if (dbRelativeEntry != null) {
                    relativeEntry.isNew = dbRelativeEntry.isNew;
                    dbRelativeEntry.update(relativeEntry);
                    relativeEntry.setId(dbRelativeEntry.getId());

                } else {
                    // An entry seen for the first time is stored as new.
                    relativeEntry.isNew = 1;
                    relativeEntry.save();
                }

                // Runs after the save, so a state-1 entry is removed whether it was already stored
                // or was just inserted above.
                if (relativeEntry.commentState == 1 || relativeEntry.feedState == 1) {
                    if (dbRelativeEntry != null) {
                        dbRelativeEntry.delete();
                    } else {
                        relativeEntry.delete();
                    }
                }
            }

            // Both the server's page number and a non-empty result are required; an empty first
            // page keeps the old timestamp.
            if (relativeEntries.size() > 0 && response.list.pageNumber == 1) {
                Timestamp2.saveTimestamp(response.ts, token);
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public interface RelatedMeInterface {
        @GET("/feed/relativeposts/{orgId}/{userId}")
        RelatedMeResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, Object> queries);
    }

    public static class RelatedMeResponse extends HttpResponse {
        public RelatedMeResponseBody list;
        public Long ts;
    }

    /**
     * Server body holding the page number and the entries; onSuccess reads both.
     */
    public class RelatedMeResponseBody {
        public int pageNumber;
        public List<RelativeEntry> result;
    }

}
