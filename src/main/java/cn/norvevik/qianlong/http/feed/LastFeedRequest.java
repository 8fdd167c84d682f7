/*
 * Stores each feed that the latest-publish endpoint returns as the flagged latest row of its
 * group. prepareAndExecuteRequest sends the saved ts for a token keyed by org and user. onSuccess
 * works in one transaction: it skips feeds with state 1, clears isLastFeed on the feed's group,
 * and keeps locally held counters from any stored copy. It then saves the feed flagged as latest
 * and adds a missing User row. Last, it notifies observers of SuperOrg.CONTENT_ORG_FEEDS_URI and
 * saves the new ts.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * 获取所有类型 最近一个feed
 */
public class LastFeedRequest extends HttpRequest<LastFeedRequest.LastFeedResponse> {

	private boolean isNewFeed;

	public void setNewFeed(boolean isNewFeed) {
		this.isNewFeed = isNewFeed;
	}

	private final int orgId;
	private String token;

	public LastFeedRequest(int orgId) {
		super();
		this.orgId = orgId;
	}

	@Override
	protected LastFeedResponse prepareAndExecuteRequest() {
		LastFeedsInterface intf = getRestAdapter().create(LastFeedsInterface.class);

		int userId = AccountStore.getInstance().getUserId();
		// Keyed by org and user, so each account in an org keeps its own sync point.
		token = "LastFeedsInterface" + "-" + orgId + "-" + userId;
		Long lastTs = Timestamp2.findTs(token);
		Map<String, String> params = new HashMap<String, String>();

		if (lastTs != null ) {
			params.put("ts", "" + lastTs);
		}

		return intf.getResponse(orgId, userId, params);
	}

	@Override
	protected void onSuccess(LastFeedResponse response) {
		// A null list skips the whole step, including saving ts.
		if (null != response.feedList) {

			List<Feed> feedList = response.feedList;
			if (feedList == null) {
				feedList = Collections.emptyList();
			}

			ActiveAndroid.beginTransaction();
			try {
				for (Feed feed : feedList) {
                    if(feed.state == 1){
                        continue;
                    }
					// Org publishes share one group across all types. Personal feeds are grouped
					// by their exact type, so types outside 8, 3 and 4 are not merged as they are
					// in FeedsRequest.
					if (feed.isOrgPublish==1) {
						new Update(Feed.class)
								.set("feed_is_last_feed=?", 0)
								.where("feed_top_org_id=? and feed_is_org_publish=?", orgId, 1)
								.execute();
					} else {
						new Update(Feed.class)
								.set("feed_is_last_feed=?", 0)
								.where("feed_top_org_id=? and feed_type=? and feed_is_org_publish=?", orgId, feed.type, 0)
								.execute();
					}

					// Copies hehe, complain, joined and zan from the stored row so the save below
					// keeps those local values instead of the server's.
					Feed newfeed = new Select().from(Feed.class).where("feed_feed_id=?", feed.feedId).executeSingle();
					if(newfeed != null){
						feed.hehe = newfeed.hehe;
						feed.complain= newfeed.complain;
						feed.joined =newfeed.joined;
						feed.zan= newfeed.zan;
					}

					// Set after the group was cleared above, so the saved feed is the only flagged
					// row in its group.
					feed.isLastFeed = 1;
					feed.save();
                    User user = new Select().from(User.class).where("user_user_id=?", feed.userId).executeSingle();
                    if(user == null){
                        user = new User();
                        user.userId = feed.userId;
                        user.portrait = feed.portrait;
                        user.gender = feed.gender == null ? 0 : feed.gender;
                        user.realname = feed.realname;
                        user.topOrgId = AccountStore.getInstance().getOrgId();
                        user.save();
                    }
                   }
				Cache.getContext().getContentResolver().notifyChange(SuperOrg.CONTENT_ORG_FEEDS_URI, null);
				// Saved whenever the list is non-null, even if every feed in it was skipped.
				Timestamp2.saveTimestamp(response.ts, token);
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	public static interface LastFeedsInterface {

		@GET("/feed/getlatestpublish/{orgId}/{userId}")
		public LastFeedResponse getResponse(@Path("orgId") int orgId, @Path("userId") int userId, @QueryMap Map<String, String> params);

	}

	public static class LastFeedResponse extends HttpResponse {
		/**
		 * The JSON key "plist" maps onto this list.
		 */
		@SerializedName("plist")
		public List<Feed> feedList;

		public Long ts;
	}

}
