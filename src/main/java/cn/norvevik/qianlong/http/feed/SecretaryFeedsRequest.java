/*
 * Fetches one org's secretary feeds and copies them into the local Feed table. The shape is the
 * same as the org feed request: the query is built from paging fields and a stored timestamp, and
 * the token set there is used by onSuccess. Within one transaction, onSuccess deletes feeds whose
 * state is 1 and saves the rest flagged as secretary publishes for this org. It keeps one "last
 * feed" row per org and clears sticky flags on the first page. After the commit, observers of the
 * feeds URI are notified, and only when the page had items. Page and type are echoed back on
 * success and failure.
 */
package cn.norvevik.qianlong.http.feed;

import android.content.ContentResolver;
import android.content.Context;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.entity.FeedListResult;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class SecretaryFeedsRequest extends HttpRequest<SecretaryFeedsRequest.SecretaryFeedsResponse> {


    /**
     * Null means no type filter; the token then holds "null".
     */
    private final Integer type;
    private final int orgId;
    private Integer pageNumber;
    private Integer pageSize;
    private Integer lastId;
    private String token;

    public SecretaryFeedsRequest() {
        // The org is read from the account when the request is constructed, not when it runs.
        this(AccountStore.getInstance().getOrgId(), null);
    }

    public SecretaryFeedsRequest(int orgId) {
        this(orgId, null);
    }

    public SecretaryFeedsRequest(int orgId, Integer type) {
        this.orgId = orgId;
        this.type = type;
    }


    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setLastId(Integer lastId) {
        this.lastId = lastId;
    }


    @Override
    protected SecretaryFeedsResponse prepareAndExecuteRequest() {
        // This local copies the orgId field. The path, token and onSuccess all use the
        // constructor's orgId.
        int orgId = this.orgId;
        int userId = AccountStore.getInstance().getUserId();
        // Keyed by org and type, e.g. "SecretaryFeedsInterface-12-3", so each filter keeps its own
        // timestamp.
        token = SecretaryFeedsInterface.class.getSimpleName() + "-" + orgId + "-" + type;
        Long ts = Timestamp2.findTs(token);
        Map<String, String> queries = new HashMap<>();
        // The timestamp is left out when paging by lastId.
        if (ts != null && null == lastId) {
            queries.put("ts", "" + ts);
        }

        if (pageNumber != null) {
            queries.put("pageNumber", "" + pageNumber);
        }
        if (pageSize != null) {
            queries.put("pageSize", "" + pageSize);
        }
        if (type != null) {
            queries.put("type", "" + type);
        }
        if (lastId != null) {
            queries.put("lastId", "" + lastId);
        }
        return getRestAdapter().create(SecretaryFeedsInterface.class).getResponse(orgId, userId, queries);
    }

    @Override
    protected void onSuccess(final SecretaryFeedsResponse response) {
        if (response.publishPages == null) {
            return;
        }

        List<Feed> feeds = response.publishPages.feeds;
        if (feeds == null) {
            feeds = Collections.emptyList();
        }

        ActiveAndroid.beginTransaction();
        try {
            long lastFeedTime = 0;
            // Seeds lastFeedTime from the secretary feed now flagged as last for this org, or 0 if
            // there is none.
            Feed oldLastFeed = new Select().from(Feed.class)
                    .where("feed_top_org_id=? and feed_is_secretary_publish=? and feed_is_last_feed=?"
                            , orgId, 1, 1).executeSingle();
            if (oldLastFeed != null) {
                lastFeedTime = oldLastFeed.createdTime;
            }

            for (int i = 0; i < feeds.size(); i++) {
                Feed feed = feeds.get(i);

                if (feed.state == 1) {
                    FeedService.deleteFeed(feed.feedId);
                } else {

                    // 标识这是最新的动态,我们用来作时间片的
                    if (pageNumber == null || pageNumber == 1) {
                        // Example: a stored time of 100 and a page with times 120, 90, 130 leave
                        // only 130 flagged, because each new flag first clears the row flagged
                        // before it.
                        if (feed.createdTime >= lastFeedTime) {
                            lastFeedTime = feed.createdTime;

                            new Update(Feed.class)
                                    .set("feed_is_last_feed=?", 0)
                                    .where("feed_top_org_id=? and feed_is_secretary_publish=? and feed_is_last_feed=?"
                                            , orgId, 1, 1).execute();

                            feed.isLastFeed = 1;
                        }
                    } else {
                        // Later pages never take the last-feed flag.
                        feed.isLastFeed = 0;
                    }

                    if (pageNumber == null || pageNumber == 1) {
                        if (feed.isStick == 1) {
                            // This clears every sticky row of the org, whatever its publish kind.
                            new Update(Feed.class).set("feed_is_stick=?", 0)
                                    .where("feed_top_org_id = ? and feed_is_stick = ? "
                                            , orgId, 1)
                                    .execute();
                        }
                    }

                    // The row is tagged as a secretary publish for the request's org, which the
                    // last-feed queries filter on.
                    feed.isSecretaryPublish = 1;
                    feed.orgId = orgId;
                    feed.save();
                }


                // Only the final item qualifies, and only if it is not sticky. For 10 feeds with a
                // sticky tenth, lastId stays unset. A deleted final item still sets it.
                if (i >= feeds.size() - 1 && feed.isStick != 1) {
                    response.lastId = feed.feedId;
                }
            }
            // Saved only when pageNumber is exactly 1; a null pageNumber saves no timestamp.
            if (pageNumber != null && pageNumber == 1) { // 先存时间片
                if (response.publishPages.feeds != null) {
                    Timestamp2.saveTimestamp(response.ts, token);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Sent after the transaction has ended, and only if the page had items, including items
        // that were deleted.
        if (feeds.size() > 0) {
            Context context = Cache.getContext();
            ContentResolver cr = context.getContentResolver();

            cr.notifyChange(Feed.CONTENT_FEEDS_URI, null);
        }
        // Echoes page and type so the caller can match the result to its request.
        response.pageNumber = pageNumber;
        response.type = type;
    }

    @Override
    protected void onFailure(SecretaryFeedsResponse response) {
        response.pageNumber = pageNumber;
        response.type = type;
        super.onFailure(response);
    }

    public interface SecretaryFeedsInterface {
        @GET("/secretaryfeeds/list/{orgId}/{userId}")
        SecretaryFeedsResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, String> queries);
    }

    /**
     * type is filled from the request in onSuccess and onFailure.
     */
    public static class SecretaryFeedsResponse extends PagingListResponse {
        public FeedListResult publishPages;
        public Long ts;
        public Integer type;
    }
}
