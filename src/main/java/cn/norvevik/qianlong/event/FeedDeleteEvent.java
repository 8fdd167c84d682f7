/*
 * Holds a feed id and deletes that feed through FeedService, skipping id 0.
 */
package cn.norvevik.qianlong.event;

import android.content.Context;

import cn.norvevik.qianlong.ui.feed.util.FeedService;

public class FeedDeleteEvent {

	public int fid;

	public FeedDeleteEvent(int fid) {
		this.fid = fid;
	}
	
	public void deleteFeed(Context context) {
		if(fid != 0) {
			FeedService.deleteFeedInTransaction(context, fid);
		}
	}
}
