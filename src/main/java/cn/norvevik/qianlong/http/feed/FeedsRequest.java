/*
 * Fetches a page of the organisation's feeds and mirrors it into the local ActiveAndroid tables.
 * prepareAndExecuteRequest builds the query and sets a token keyed by org and type; onSuccess
 * later reads that token, so both must run in that order on the same instance. Under that token,
 * Timestamp2 stores a "ts" value that is sent for incremental loads. onSuccess, in one
 * transaction, deletes feeds marked state 1 and saves the others, adding a User row for authors
 * not yet stored. It also moves the isLastFeed flag so each group keeps one latest row. Types 8, 3
 * and 4 are groups of their own; every other type shares group 0.
 */
package cn.norvevik.qianlong.http.feed;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.entity.FeedListResult;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.PagingListResponse;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class FeedsRequest extends HttpRequest<FeedsRequest.FeedsResponse> {

    private String token;
    private Integer pageNumber;
    private Integer pageSize;
    private Integer type;
    private Integer lastId;
    /**
     * Read from AccountStore when the request is built, not when it runs.
     */
    private int orgId;

    public FeedsRequest() {
        this.orgId = AccountStore.getInstance().getOrgId();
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
    protected FeedsResponse prepareAndExecuteRequest() {
        OrgFeedsInterface intf = getRestAdapter().create(OrgFeedsInterface.class);

        int userId = AccountStore.getInstance().getUserId();
        // Example: org 12 and type 3 give "FeedsInterface-12-3"; a null type gives
        // "FeedsInterface-12-null".
        token = "FeedsInterface" + "-" + orgId + "-" + type;
        Long lastTs = Timestamp2.findTs(token);
        Map<String, String> params = new HashMap<String, String>();

        // Requests that page by lastId never send ts.
        if (lastTs != null && lastId == null) {
           params.put("ts", "" + lastTs);
        }
        if (pageNumber != null) {
            params.put("pageNumber", "" + pageNumber);//用于分页
        }
        if (pageSize != null) {
            params.put("pageSize", "" + pageSize);
        }
        if (type != null) {
            params.put("type", "" + type);
        }
        if (lastId != null) {
            params.put("lastId", "" + lastId);
        }
        params.put("orgId", String.valueOf(orgId));
        return intf.getResponse(userId, params);
    }

	@Override
	protected void onSuccess(FeedsResponse response) {
		
		if(null!=response.publishPages){	
            List<Feed> feeds = response.publishPages.feeds;

            if (feeds == null) {
                feeds = Collections.emptyList();
            }
            
            ActiveAndroid.beginTransaction();
            try {
            	
            	// Each value starts as the createdTime of the row now flagged last for that group,
            	// or 0 if there is none.
            	long infoLastTime = getFeedLastCreateTimeByType(8 /*info*/);
            	long requestLastTime = getFeedLastCreateTimeByType(3 /*requests*/);
            	long complainLastTime = getFeedLastCreateTimeByType(4 /*complain*/);
            	long publishLastTime = getFeedLastCreateTimeByType(0 /*publish*/);

	            for (int i=0; i<feeds.size(); i++) {
	            	Feed feed = feeds.get(i);
                    // State 1 means the feed is removed locally and not saved. It can still supply
                    // lastId below.
                    if(feed.state == 1){
                        FeedService.deleteFeed(feed.feedId);
                    }else{
                        switch (feed.type) {
                            case 8: {
                                infoLastTime = handleInfoFeed(feed, infoLastTime);
                                break;
                            }
                            case 3: {
                                requestLastTime = handleRequestsFeed(feed, requestLastTime);
                                break;
	                    	}
                            case 4: {
                                complainLastTime = handleComplainFeed(feed, complainLastTime);
                                break;
                            }
                            default:
                                publishLastTime = handleOtherTypePublishFeed(feed, publishLastTime);
                        }
                        feed.save();
                        // A User row is created only when none exists; existing users are not
                        // updated from the feed.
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
                    // lastId is the feedId of the last list element, even if that feed was
                    // deleted.
                    if (i == feeds.size()-1) {
                        response.lastId = feed.feedId;
                    }
                    
                }
	            
	            response.pageNumber = this.pageNumber;
	            // The sync timestamp advances only on page 1 with a non-null list, so later pages
	            // never move it.
	            if (response.publishPages.pageNumber == 1 && response.publishPages.feeds != null) {
	                Timestamp2.saveTimestamp(response.ts, token);
	            }
                // Without this call, endTransaction rolls back every delete, update and save
                // above.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
            	ActiveAndroid.endTransaction();
            }			
		}
	}

	/**
	 * 获取对应feed类型中最后一条的创建时间
	 */
	private long getFeedLastCreateTimeByType(int feedType) {
		long publishLastTime = 0;
		// executeSingle returns one matching row; the flag is meant to sit on a single row per
		// group.
		Feed f = new Select().from(Feed.class).where(getFeedTypeSelection(feedType)).executeSingle();
		if (f != null) {
			publishLastTime = f.createdTime;
		}
		return publishLastTime;
	}

	private String getFeedTypeSelection(int feedType) {
		// Only personal feeds (feed_is_org_publish=0) take part in these groups.
		String selection = "feed_top_org_id= " + orgId + " and feed_is_org_publish=0 and feed_is_last_feed=1";
		// 多个无关的类型放到0的类型里
		if (feedType == 0) {
			selection += " and feed_type not in (8 , 3 ,4) ";
		} else {
			selection += " and feed_type=" + feedType;
		}
		return selection;
	}

	private long handleComplainFeed(Feed feed, long complainLastTime) {
		// Only page 1, or a request with no page, can move the flag; later pages always clear it.
		// With >=, a tie goes to the later feed in the list. Example: stored 1000 and incoming
		// 1200 clears the group, flags the incoming feed and returns 1200. Incoming 900 leaves the
		// feed's parsed flag as it is.
		if (pageNumber == null || pageNumber == 1) {
			if (feed.createdTime >= complainLastTime) {
				complainLastTime = feed.createdTime;
				new Update(Feed.class)
						.set("feed_is_last_feed=?", 0)
						.where(getFeedTypeSelection(feed.type)).execute();
				feed.isLastFeed = 1;
			}
		} else {
			feed.isLastFeed = 0;
		}
		return complainLastTime;
	}

	/**
	 * Same rule as handleComplainFeed, applied to type 3.
	 */
	private long handleRequestsFeed(Feed feed, long requestLastTime) {
		if (pageNumber == null || pageNumber == 1) {
			if (feed.createdTime >= requestLastTime) {
				requestLastTime = feed.createdTime;
				new Update(Feed.class)
						.set("feed_is_last_feed=?", 0)
						.where(getFeedTypeSelection(feed.type)).execute();
				feed.isLastFeed = 1;
			}
		} else {
			feed.isLastFeed = 0;
		}
		return requestLastTime;
	}

	/**
	 * Same rule as handleComplainFeed, applied to type 8.
	 */
	private long handleInfoFeed(Feed feed, long infoLastTime) {
		if (pageNumber == null || pageNumber == 1) {
			if (feed.createdTime >= infoLastTime) {
				infoLastTime = feed.createdTime;
				new Update(Feed.class)
						.set("feed_is_last_feed=?", 0)
						.where(getFeedTypeSelection(feed.type)).execute();
				feed.isLastFeed = 1;
			}
		} else {
			feed.isLastFeed = 0;
		}
		return infoLastTime;
	}

	/**
	 * Same rule for all remaining types. The clearing update selects the whole group 0.
	 */
	private long handleOtherTypePublishFeed(Feed feed, long publishLastTime) {
		//判断最后时间，更新最后feed
		if (pageNumber == null || pageNumber == 1) {
			if (feed.createdTime >= publishLastTime) {
				publishLastTime = feed.createdTime;
				//清除第一条是最后一条标记
				new Update(Feed.class)
						.set("feed_is_last_feed=?", 0)
						.where(getFeedTypeSelection(0))
						.execute();
				feed.isLastFeed = 1;
			}
		} else {
			feed.isLastFeed = 0;
		}
		return publishLastTime;
	}

	public static interface OrgFeedsInterface {

		@GET("/feed/list/{userId}")
		public FeedsResponse getResponse(@Path("userId") int userId, @QueryMap Map<String, String> params);
	}

	/**
	 * ts is the server's sync point, which onSuccess saves only for page 1.
	 */
	public static class FeedsResponse extends PagingListResponse {
		public Long ts;
		public FeedListResult publishPages;
	}
}
