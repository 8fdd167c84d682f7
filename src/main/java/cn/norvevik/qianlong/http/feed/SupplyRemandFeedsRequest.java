/*
 * Fetches a paged list of an owner member's feeds, as viewed by a visitor, and stores it in the
 * local Feed table. prepareAndExecuteRequest always sends the type, the account's org and the
 * visitor as fromId. It adds the stored timestamp, keyed by owner and type, unless paging by
 * lastId. onSuccess deletes feeds whose state is 1 and saves the rest in one transaction, skipping
 * sticky items on later pages. It saves the new timestamp when the server reports page 1. The
 * request's type is copied onto the response as feedType on both success and failure.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.entity.FeedListResult;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.activeandroid.ActiveAndroid;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class SupplyRemandFeedsRequest extends HttpRequest<SupplyRemandFeedsRequest.SupplyRemandFeedsResponse> {


    /**
     * A primitive, so the type query is always sent.
     */
    private final int type;
    /**
     * Fills the URL path and keys the timestamp token.
     */
    private final int ownnerId;
    /**
     * Sent as the fromId query parameter.
     */
    private final int visitorId;
    private Integer pageNumber;
    private Integer pageSize;
    private Integer lastId;
    private String token;

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setLastId(Integer lastId) {
        this.lastId = lastId;
    }

    public SupplyRemandFeedsRequest(int type, int ownnerId, int visitorId) {
        this.type = type;
        this.ownnerId = ownnerId;
        this.visitorId = visitorId;
    }

    @Override
    protected SupplyRemandFeedsResponse prepareAndExecuteRequest() {
        // Read from the account at call time, not at construction.
        int orgId = AccountStore.getInstance().getOrgId();
        // e.g. owner 42 and type 2 give "SupplyRemandFeedsInterface-42-2".
        token = SupplyRemandFeedsInterface.class.getSimpleName() + "-" + ownnerId + "-" + type;
        Long ts = Timestamp2.findTs(token);
        Map<String, String> queries = new HashMap<>();
        // The timestamp is skipped when paging by lastId.
        if (ts != null && null == lastId) {
            queries.put("ts", "" + ts);
        }
        if (pageNumber != null) {
            queries.put("pageNumber", "" + pageNumber);
        }
        if (pageSize != null) {
            queries.put("pageSize", "" + pageSize);
        }
        queries.put("type", "" + type);
        if (lastId != null) {
            queries.put("lastId", "" + lastId);
        }
        queries.put("orgId", String.valueOf(orgId));
        queries.put("fromId", String.valueOf(visitorId));
        return getRestAdapter().create(SupplyRemandFeedsInterface.class).getResponse(ownnerId, queries);
    }

    @Override
    protected void onSuccess(final SupplyRemandFeedsResponse response) {
        // A null myPages returns before feedType is set, so feedType stays at its default of 0.
        if (response.myPages == null) {
            return;
        }

        response.feedType = type;

        List<Feed> feeds = response.myPages.feeds;
        if (feeds == null) {
            feeds = Collections.emptyList();
        }

        ActiveAndroid.beginTransaction();
        try {

            for (int i = 0; i < feeds.size(); i++) {
                Feed feed = feeds.get(i);
                if (feed.state == 1) {
                    FeedService.deleteFeed(feed.feedId);
                } else {
                    // later pages skip pinned feeds entirely
                    if (pageNumber != null && pageNumber != 1 && feed.isStick == 1) {
                        // The continue also skips the lastId check below, so a sticky final item
                        // on a later page leaves lastId unset.
                        continue;
                    }
                    feed.save();
                }

                // On page 1, or when pageNumber is null, the final item always sets lastId, sticky
                // or deleted.
                if (i == feeds.size() - 1) {
                    response.lastId = feed.feedId;
                }
            }
            // Uses the server's page number, not the request's pageNumber.
            if (response.myPages.pageNumber == 1) { // 先存时间片
                if (response.myPages.feeds != null) {
                    Timestamp2.saveTimestamp(response.ts, token);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Sets feedType only, so the caller can tell which list failed.
     */
    @Override
    protected void onFailure(SupplyRemandFeedsResponse response) {
        response.feedType = type;
    }

    public interface SupplyRemandFeedsInterface {
        @GET("/v2/member/my/needsupply/{ownnerId}")
        SupplyRemandFeedsResponse getResponse(@Path("ownnerId") int ownnerId, @QueryMap Map<String, String> queries);
    }

    public static class SupplyRemandFeedsResponse extends HttpResponse {
        public FeedListResult myPages;
        public Long ts;
        public int feedType;
        public Integer lastId;
    }
}
