/*
 * Refreshes the comments of one feed by running a synchronous CommentsRequest for the feed id
 * given at construction.
 */
package cn.norvevik.qianlong.jobs;

import cn.norvevik.qianlong.http.feed.CommentsRequest;

public class FetchCommentListJob extends FetchJob {
    private final int feedId;

    public FetchCommentListJob(int feedId) {
        this.feedId = feedId;
    }

    @Override
    public void onRun() throws Throwable {
        new CommentsRequest(feedId).execute();
    }
}
