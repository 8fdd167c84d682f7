/*
 * Fetches one feed's details with a synchronous FeedInfoRequest, handing both the feed id and the
 * isNewFeed flag to the request unchanged.
 */
package cn.norvevik.qianlong.jobs;

import cn.norvevik.qianlong.http.feed.FeedInfoRequest;

public class FetchFeedInfoJob extends FetchJob {
    private final int feedId;
    private final boolean isNewFeed;

    public FetchFeedInfoJob(int feedId, boolean isNewFeed) {
        this.feedId = feedId;
        this.isNewFeed = isNewFeed;
    }

    @Override
    public void onRun() throws Throwable {
        new FeedInfoRequest(feedId, isNewFeed).execute();
    }
}
