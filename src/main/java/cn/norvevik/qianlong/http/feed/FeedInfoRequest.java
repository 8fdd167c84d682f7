/*
 * Loads one feed by id and mirrors it into the local database in a transaction: a feed with state
 * 1 is removed with its RelativeEntry rows, any other feed is merged with locally held flags,
 * saved, and its author stored if missing. For a new feed, the previous latest feed of the same
 * group loses its last-feed flag. prepareAndExecuteRequest must run first, since it sets the token
 * onSuccess saves the timestamp under.
 */
package cn.norvevik.qianlong.http.feed;

import android.content.ContentResolver;
import android.content.Context;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class FeedInfoRequest extends HttpRequest<FeedInfoRequest.FeedInfoResponse> {

	private final int feedId;

	private Integer userId;

	/**
	 * Only when true are the last-feed flags moved to this feed.
	 */
	private boolean isNewFeed;

	private String token;




	public FeedInfoRequest(int feedId) {
		this.feedId = feedId;
	}

	public FeedInfoRequest(int feedId, boolean isNewFeed) {
		this.feedId = feedId;
		this.isNewFeed = isNewFeed;
	}

	@Override
	protected FeedInfoResponse prepareAndExecuteRequest() {
		userId = AccountStore.getInstance().getUserId();

		// Feed 7 and user 3 give the token FeedInfoInterface-7-3.
		token = FeedInfoInterface.class.getSimpleName() + "-" + feedId + "-" + userId;

		Map<String, String> params = new HashMap<String, String>();

		Long ts = Timestamp2.findTs(token);
		if (ts != null) {
		}
		if (userId != null) {
			params.put("userId", String.valueOf(userId));
		}

		FeedInfoInterface feedInfoInterface = getRestAdapter().create(FeedInfoInterface.class);
		return feedInfoInterface.getResponse(feedId, params);
	}

	@Override
	protected void onSuccess(FeedInfoResponse response) {
		// The timestamp is saved even when no feed comes back.
		final Feed feed = response.feed;
		if (feed == null) {
			Timestamp2.saveTimestamp(response.ts, token);
			return;
		}

		//操作数据库
		final int orgId = AccountStore.getInstance().getOrgId();

		ActiveAndroid.beginTransaction();

		try {
			if(feed.state == 1) {
				// 发布信息已删除 则移除该条发布信息并移除关联表信息
				new Delete().from(Feed.class).where("feed_feed_id=" + feed.feedId).execute();
				new Delete().from(RelativeEntry.class).where("r_feed_id=" + feed.feedId).execute();
			} else {
				Feed localFeed = new Select().from(Feed.class).where("feed_feed_id=" + feed.feedId).executeSingle();
				if (localFeed != null) {
					// These columns are copied from the local row, so the save keeps the local
					// values instead of the ones in the response.
					feed.isLastFeed = localFeed.isLastFeed;
					feed.isStick = localFeed.isStick;
					feed.expireTime = localFeed.expireTime;
					feed.isOrgPublish = localFeed.isOrgPublish;
					feed.isSecretaryPublish = localFeed.isSecretaryPublish;
				}

				// Three groups each keep their own latest feed: secretary posts, organization
				// posts and the rest; the matching group's flags are cleared before this feed gets
				// isLastFeed 1.
				if (feed.isSecretaryPublish == 1) {
					//小秘书发单独处理
					if (isNewFeed) {
						new Update(Feed.class).set("feed_is_last_feed=?", 0).where("feed_top_org_id=? and feed_is_secretary_publish=?", orgId, 1).execute();
						feed.isLastFeed = 1;
					}
					// In this branch the feed is stamped with the current organization, which the
					// clearing query above filters on.
					feed.orgId = orgId;
				} else if (feed.isOrgPublish.intValue() == 1) {
					//组织发布的消息单独处理
					if (isNewFeed) {
						new Update(Feed.class).set("feed_is_last_feed=?", 0).where("feed_top_org_id=? and feed_is_org_publish=?", orgId, 1).execute();
						feed.isLastFeed = 1;
					}
				} else {
					//处理最后消息
					if (isNewFeed) {
						// Types 8, 3 and 4 each form their own group and any other type maps to 0.
						// For type 3 the update matches feed_type=3; for type 5 it matches
						// feed_type not in (8, 3, 4).
						new Update(Feed.class).set("feed_is_last_feed=?", 0).where(getFeedTypeSelection(feed.type == 8 || feed.type == 3 || feed.type == 4 ? feed.type : 0)).execute();
						feed.isLastFeed = 1;
					}
				}
				feed.save();

				//查询发布组织用户
				User user = new Select().from(User.class).where("user_user_id=?", feed.userId).executeSingle();

				if (user == null) {
					user = new User();

					user.userId = feed.userId;
					user.portrait = feed.portrait;
					user.gender = feed.gender == null ? 0 : feed.gender;
					user.realname = feed.realname;
					user.topOrgId = AccountStore.getInstance().getOrgId();

					user.save();
				}

				Context context = Cache.getContext();
				ContentResolver contentResolver = context.getContentResolver();
				// Observers of the organization feed URI are told to reload; this happens inside
				// the transaction, before it commits.
				contentResolver.notifyChange(SuperOrg.CONTENT_ORG_FEEDS_URI, null);
			}

			// Reached for deleted feeds too, so both branches advance the timestamp.
			Timestamp2.saveTimestamp(response.ts, token);
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	private String getFeedTypeSelection(int feedType) {
		int orgId = AccountStore.getInstance().getOrgId();
		// Matches only rows of the current organization that are not org posts and are still
		// flagged last.
		String select = "feed_top_org_id= " + orgId + " and feed_is_org_publish=0 and feed_is_last_feed=1";
		if (feedType == 0) {
			return select + " and feed_type not in (8 , 3 ,4) ";
		}
		return select + " and feed_type=" + feedType;
	}

	public interface FeedInfoInterface {
		@GET("/feed/{feedId}")
		FeedInfoResponse getResponse(@Path("feedId") int feedId, @QueryMap Map<String, String> params);
	}

	public static class FeedInfoResponse extends HttpResponse {

		@SerializedName("publish")
		public Feed feed;

		public Long ts;

	}

}
