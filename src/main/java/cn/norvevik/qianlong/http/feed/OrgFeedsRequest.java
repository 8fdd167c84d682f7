/*
 * Fetches one organization's published feeds from the server and copies them into the local
 * ActiveAndroid database. prepareAndExecuteRequest builds the query from the paging fields and a
 * stored timestamp. It also sets token, which onSuccess later reads to save the server's new
 * timestamp, so it must run first. onSuccess works inside one transaction. It deletes feeds whose
 * state is 1 and saves the rest as org publishes. It keeps at most one "last feed" row per org,
 * clears older sticky flags on the first page, adds missing authors as User rows and notifies
 * observers of the org feeds URI.
 */
package cn.norvevik.qianlong.http.feed;

import android.content.ContentResolver;
import android.content.Context;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.model.User;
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

public class OrgFeedsRequest extends HttpRequest<OrgFeedsRequest.OrgFeedsResponse> {


    /**
     * Null means no type filter: the type query is then left out, and the token holds the text
     * "null".
     */
    private final Integer type;
    private final int orgId;
    private Integer pageNumber;
    private Integer pageSize;
    /**
     * When set, the request pages by lastId, and the stored timestamp is not sent.
     */
    private Integer lastId;
    /**
     * Written by prepareAndExecuteRequest and read by onSuccess; it keys this list's timestamp in
     * Timestamp2.
     */
    private String token;

    public OrgFeedsRequest(int orgId) {
        this(orgId, null);
    }

    public OrgFeedsRequest(int orgId, Integer type) {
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
    protected OrgFeedsResponse prepareAndExecuteRequest() {
        // The URL path, the timestamp token and the rows queried and marked in onSuccess all use
        // the orgId passed to the constructor.
        int orgId = this.orgId;
        int userId = AccountStore.getInstance().getUserId();
        // The token is built from the org and the type, so each pair has its own timestamp, e.g.
        // org 12 with no type gives "OrgFeedsInterface-12-null".
        token = OrgFeedsInterface.class.getSimpleName() + "-" + orgId + "-" + type;
        Long ts = Timestamp2.findTs(token);
        Map<String, String> queries = new HashMap<>();
        // The timestamp is sent only on a fetch that is not paged by lastId; a lastId page never
        // carries it.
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

        // Blocking Retrofit call; orgId and userId fill the two path segments and the map adds the
        // optional query parameters.
        return getRestAdapter().create(OrgFeedsInterface.class).getResponse(orgId, userId, queries);
    }

    @Override
    protected void onSuccess(final OrgFeedsResponse response) {
        // Returning here skips the transaction and also leaves the response's pageNumber and type
        // unset.
        if (response.publishPages == null) {
            return;
        }

        List<Feed> feeds = response.publishPages.feeds;
        if (feeds == null) {
            feeds = Collections.emptyList();
        }


        // Deletes, flag updates and inserts commit together; if anything throws before
        // setTransactionSuccessful, endTransaction in the finally block rolls it all back.
        ActiveAndroid.beginTransaction();
        try {
            long lastFeedTime = 0;
            // Seeds lastFeedTime with the creation time of the row now flagged as this org's last
            // feed, or 0 if there is none.
            Feed oldLastFeed = new Select().from(Feed.class)
                    .where("feed_top_org_id=? and feed_is_org_publish=? and feed_is_last_feed=?"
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
                        // Example: the stored last feed is at 100 and the page holds times 120,
                        // 90, 130. Item 120 takes the flag, 90 is skipped, and 130 clears 120's
                        // saved flag and takes it. With >=, an equal time moves the flag to the
                        // later item.
                        if (feed.createdTime >= lastFeedTime) {
                            lastFeedTime = feed.createdTime;

                            new Update(Feed.class)
                                    .set("feed_is_last_feed=?", 0)
                                    .where("feed_top_org_id=? and feed_is_org_publish=? and feed_is_last_feed=?"
                                            , orgId, 1, 1).execute();

                            feed.isLastFeed = 1;
                        }
                    } else {
                        // Items on later pages are never the last feed, even if they are newer.
                        feed.isLastFeed = 0;
                    }

                    if (pageNumber == null || pageNumber == 1) {
                        // A sticky item on the first page first clears the stick flag on every row
                        // of this org; the filter does not check the publish kind.
                        if (feed.isStick == 1) {
                            new Update(Feed.class).set("feed_is_stick=?", 0)
                                    .where("feed_top_org_id = ? and feed_is_stick = ? "
                                            , orgId, 1)
                                    .execute();
                        }
                    }
                    // Marks the row as an org publish, which the last-feed query above filters on.
                    feed.isOrgPublish = 1;
                    feed.save();

                    // Adds a minimal User row from the feed's author fields only when none exists
                    // yet. A null gender becomes 0, and topOrgId comes from the account, not from
                    // this request's orgId.
                    User dbUser = new Select().from(User.class)
                            .where("user_user_id=?", feed.userId)
                            .executeSingle();

                    if (dbUser == null) {
                        User user = new User();
                        user.userId = feed.userId;
                        user.portrait = feed.portrait;
                        user.gender = feed.gender == null ? 0 : feed.gender;
                        user.realname = feed.realname;
                        user.topOrgId = AccountStore.getInstance().getOrgId();
                        user.save();
                    }
                }

                // Only the final two items are checked, and the later one wins unless it is
                // sticky. With 5 feeds where index 4 is sticky, lastId becomes index 3's feedId.
                // Deleted items count too, and an empty page leaves lastId untouched.
                if (i >= feeds.size() - 2 && feed.isStick != 1) {
                    response.lastId = feed.feedId;
                }
            }


            Context context = Cache.getContext();
            ContentResolver cr = context.getContentResolver();

            // Sent for every successful page, even an empty one, and before the transaction ends.
            cr.notifyChange(SuperOrg.CONTENT_ORG_FEEDS_URI, null);
            // The timestamp is saved only when pageNumber is exactly 1, so a null pageNumber
            // updates the flags but stores no timestamp.
            if (pageNumber != null && pageNumber == 1) { // 先存时间片
                if (response.publishPages.feeds != null) {
                    Timestamp2.saveTimestamp(response.ts, token);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Echoes the request's page and type so the caller can tell which list and page this
        // result belongs to.
        response.pageNumber = pageNumber;
        response.type = type;
    }

    @Override
    protected void onFailure(OrgFeedsResponse response) {
        response.pageNumber = pageNumber;
        response.type = type;
        super.onFailure(response);
    }

    public interface OrgFeedsInterface {
        @GET("/orgpublish/list/{orgId}/{userId}")
        OrgFeedsResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, String> queries);
    }

    /**
     * type is overwritten from the request in onSuccess and onFailure.
     */
    public static class OrgFeedsResponse extends PagingListResponse {
        public FeedListResult publishPages;
        public Long ts;
        public Integer type;
    }
}
