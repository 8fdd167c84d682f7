package cn.norvevik.qianlong.event;

import android.content.Context;

import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedNavigator;

/**
 * Carries the result of adding party members; the handler posts the party reply to the feed's group.
 */
public class PartyMemberAddedEvent {

	public boolean success;

	public void handlePartyMemberAdded(Context context, Feed feed, int pos) {
		FeedNavigator.sendPartyReply(context, feed);
	}

}
