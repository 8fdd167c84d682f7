/*
 * Builds IM messages from a feed and sends them to its author or group, and adds the current
 * account to a group. Every method is static and keeps no state. The three reply senders fill a
 * message object the same way: the feed id, the content or a summary, the first picture URL (or an
 * empty string when picList is null), and a reply text from resources. Each then hands the object
 * to a chat or party command.
 */
package cn.norvevik.qianlong.ui.feed.util;

import android.content.Context;
import android.util.Log;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.im.command.chat.ChatSendCommand;
import cn.norvevik.qianlong.im.command.chat.ChatStatusCommand;
import cn.norvevik.qianlong.im.command.chat.PartyMemberAddCommand;
import cn.norvevik.qianlong.im.command.chat.PartyMsgCommand;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.session.AccountStore;

import java.util.ArrayList;

/**
 * Sends feed replies and group joins through IM commands.
 */
public class FeedNavigator {

    public static void sendWantReply(Context context, Feed feed) {
        // Only user levels 1 and 3 get a supply message; for any other level nothing is sent and
        // only the level is logged.
        int userType = FeedService.getUserLevel(feed.userId);
        Log.d("FeedService", "userType=" + userType);
        if (userType == 1
                || userType == 3) {

            ChatSendCommand<ChatStatusCommand.ChatStatusResponse> supplyChatSenderCommand = new ChatStatusCommand();
            MsgObject.Supply supply = new MsgObject.Supply();
            supply.id = feed.feedId;
            supply.cont = feed.content;
            supply.tbdesc = "";
            supply.tburl = feed.picList == null ? "" : feed.picList[0];
            supply.txt = context.getResources().getString(R.string.feed_want_reply_content);
            supplyChatSenderCommand.sendSupply(feed.userId, supply);
        }
    }

    /**
     * Unlike sendWantReply, this sends a demand message without checking the author's level.
     */
    public static void sendHaveReply(Context context, Feed feed) {
        ChatSendCommand<ChatStatusCommand.ChatStatusResponse> demandChatSenderCommand = new ChatStatusCommand();
        MsgObject.Demand demand = new MsgObject.Demand();
        demand.id = feed.feedId;
        demand.cont = feed.content;
        demand.tbdesc = "";
        demand.tburl = feed.picList == null ? "" : feed.picList[0];
        demand.txt = context.getResources().getString(R.string.feed_have_reply_content);
        demandChatSenderCommand.sendDemand(feed.userId, demand);
    }

    public static void addSelfToGroup(long groupId) {
        PartyMemberAddCommand memberAddCommand = new PartyMemberAddCommand();
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        // addMembers takes a list, so the current account's id is wrapped in a one-element list.
        userIds.add(AccountStore.getInstance().getUserId());
        memberAddCommand.addMembers(userIds, groupId);
    }

    public static void sendPartyReply(Context context, Feed feed) {
        PartyMsgCommand partyMsgCommand = new PartyMsgCommand();
        // The party message carries a summary built by FeedService rather than the raw content,
        // and it goes to feed.groupId, not to the author.
        String feedContent = FeedService.buildFeedSummary(feed);

        MsgObject.Party party = new MsgObject.Party();
        party.cont = feedContent;
        party.txt = context.getResources().getString(R.string.feed_party_reply_content);
        party.id = feed.feedId;
        party.tburl = feed.picList == null ? "" : feed.picList[0];
        partyMsgCommand.sendPartyMsg(feed.groupId, party);
    }
}
