/*
 * Fetches the current user's feed list for the account's org and stores it in the local Feed
 * table. prepareAndExecuteRequest sends the optional type, paging values and the stored timestamp
 * under a token keyed by org alone, and always sends the org. onSuccess, in one transaction,
 * deletes feeds whose state is 1 and saves the rest. It adds a minimal User row for any author not
 * stored yet and records the final item's id as lastId. It saves the timestamp when the server
 * reports page 1.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.entity.FeedListResult;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class UserFeedListRequest extends HttpRequest<UserFeedListRequest.UserFeedListResponse> {


    private Integer type;
    /**
     * Captured when the request object is created, then reused for the token and the orgId query.
     */
    private int orgId = AccountStore.getInstance().getOrgId();
    private Integer pageNumber;
    private Integer pageSize;
    private Integer lastId;
    private String token;

    public UserFeedListRequest() {

    }

    public void setType(Integer type) {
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
    protected UserFeedListResponse prepareAndExecuteRequest() {
        int userId = AccountStore.getInstance().getUserId();
        // The type is not part of the token, so all types share one timestamp per org, e.g.
        // "FeedsInterface-5".
        token = "FeedsInterface-" + orgId;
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
        queries.put("orgId", String.valueOf(orgId));
        // Only the user goes in the path; the org travels as a query parameter.
        return getRestAdapter().create(UserFeedListInterface.class).getResponse(userId, queries);
    }

    @Override
    protected void onSuccess(final UserFeedListResponse response) {
        if (response.publishPages == null) {
            return;
        }

        List<Feed> feeds = response.publishPages.feeds;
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

                    feed.save();
                    User dbUser = new Select().from(User.class)
                            .where("user_user_id=?", feed.userId)
                            .executeSingle();

                    // Creates the author's User row only if none exists; a null gender becomes 0,
                    // and the org comes from the account.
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

                // The final item sets lastId even if it is sticky or deleted; an empty page leaves
                // lastId unset.
                if (i == feeds.size() - 1) {
                    response.lastId = feed.feedId;
                }
            }
            // The page is echoed only here, so a null publishPages or a failure leaves it unset.
            response.pageNumber = pageNumber;
            // Uses the server's page number; the timestamp is saved only for page 1.
            if (response.publishPages.pageNumber == 1) { // 先存时间片
                if (response.publishPages.feeds != null) {
                    Timestamp2.saveTimestamp(response.ts, token);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    protected void onFailure(UserFeedListResponse response) {
        super.onFailure(response);
    }

    public interface UserFeedListInterface {
        @GET("/feed/listv26/{userId}")
        UserFeedListResponse getResponse(@Path("userId") int userId, @QueryMap Map<String, String> queries);
    }

    public static class UserFeedListResponse extends PagingListResponse {
        public FeedListResult publishPages;
        public Long ts;
    }
}
