/*
 * Fetches a page of feeds the current user published and merges them into the local Feed table.
 * prepareAndExecuteRequest puts the optional ts, pageNumber, pageSize and type into the query. The
 * ts is read under a token built from the org and, when set, the type. onSuccess calls super
 * first, then works in one transaction: it deletes state-1 feeds and saves the others, keeping
 * flags from any stored copy. It saves the new ts only for page 1.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class MyFeedRequest extends HttpRequest<MyFeedRequest.MyFeedResponse> {

    /**
     * These fields are public, so callers can change them before the request runs.
     */
    public Integer type;
    public String token;
    public Integer pageNumber;
    public Integer pageSize;
    public MyFeedRequest(){}
    /**
     * Leaves type null, so the token has no type suffix and an all-types request keeps a sync
     * point of its own.
     */
    public MyFeedRequest(int pageNumber) {
    	this.pageNumber = pageNumber;
    }
    
    
    /**
     * 
     * @param type 拉取任务的类型
     */
    public MyFeedRequest(Integer type, int pageNumber, int pageSize) {
        this.type = type;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
    
    @Override
    protected MyFeedResponse prepareAndExecuteRequest() {
        MyFeedInterface intf = getRestAdapter().create(MyFeedInterface.class);
        int userId = AccountStore.getInstance().getUserId();
        int orgId = AccountStore.getInstance().getOrgId();
        // The timestamp is keyed by org and type, so each type keeps its own sync point.
        token = "MyFeedInterface" + "-" + orgId + (type != null ? "-" + type : "");
		Long lastTs = Timestamp2.findTs(token);
        
        // Retrofit turns each Object value into its string form for the query.
        Map<String, Object> params = new HashMap<String, Object>();
		if (lastTs != null) {
           // Unlike FeedsRequest, ts is sent on every page.
           params.put("ts", lastTs);
        }
 
        if (pageNumber != null) {
            params.put("pageNumber", pageNumber);
        }
        if (pageSize != null) {
            params.put("pageSize", pageSize);
        }

        if (type != null) {
            params.put("type", type);
        }
        return intf.getResponse(orgId, userId, params);
    }

    @Override
    protected void onSuccess(MyFeedResponse response) {
        super.onSuccess(response);
        if (null != response.myPublishPages) {
        	
            List<Feed> feeds = response.myPublishPages.feeds;
            if (feeds == null) {
                feeds = Collections.emptyList();
            }
            ActiveAndroid.beginTransaction();
            try {
                for (Feed feed : feeds) {
                    if(feed.state == 1){
                        FeedService.deleteFeed(feed.feedId);
                        continue;
                    }

                    // Looks up the stored copy by feed id so local state survives the save.
                    Feed newfeed = new Select().from(Feed.class).where("feed_feed_id=" + feed.feedId).executeSingle();

                    if(newfeed != null){
                        // Keeps isLastFeed, isStick, expireTime, isOrgPublish and
                        // isSecretaryPublish from the stored row. Saving this list then does not
                        // reset the latest-feed flags that FeedsRequest and LastFeedRequest
                        // maintain.
                        feed.isLastFeed = newfeed.isLastFeed;
                        feed.isStick = newfeed.isStick;
                        feed.expireTime = newfeed.expireTime;
                        feed.isOrgPublish = newfeed.isOrgPublish;
                        feed.isSecretaryPublish = newfeed.isSecretaryPublish;
                    }

                    feed.save();
                }
                // Only page 1 with a non-null list moves the sync point.
                if (response.myPublishPages.pageNumber == 1 && response.myPublishPages.feeds != null) {
                    Timestamp2.saveTimestamp(response.ts, token);
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public static interface MyFeedInterface {

        @GET("/feed/getmypublish/{orgId}/{userId}")
        public MyFeedResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, Object> params);
    }

    public static class MyFeedResponse extends HttpResponse {

        public Long ts;
        public MyFeedResponseBody myPublishPages;
    }


    /**
     * Paging envelope of the response; this class reads only pageNumber and feeds.
     */
    public class MyFeedResponseBody {

        public int pageNumber;
        public int pageSize;
        public int totalCount;
        public int firstResult;
        public int pages;
        public int nextPage;
        public int prevPage;

        @SerializedName("result")
        public List<Feed> feeds;
    }
}
