/*
 * Base for feed screens that reply to feeds and post or delete comments, then react to the results
 * that arrive as EventBus events. The fragment is registered on the default bus from
 * onActivityCreated until onDestroyView. Subclasses supply getRequestCode and getFeedItem.
 * Outgoing requests are tagged with the request code, and handlers drop responses whose code
 * differs, so only the screen that asked reacts. For each response type, the main-thread handler
 * shows a toast and the background-thread handler updates stored feed state through FeedService.
 * Replies follow this path: the listener from createInteractiveListener calls showReplyDialog,
 * which picks a confirm text and dialog id. d then posts the matching request, and the response
 * comes back to the FeedResponseRequestResponse handler.
 */
package cn.norvevik.qianlong.ui.feed.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import b.a.a.a.a.k;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.FeedDeleteEvent;
import cn.norvevik.qianlong.event.PartyMemberAddedEvent;
import cn.norvevik.qianlong.http.feed.CommentDeleteRequest;
import cn.norvevik.qianlong.http.feed.CommentPostRequest;
import cn.norvevik.qianlong.http.feed.CommentsRequest;
import cn.norvevik.qianlong.http.feed.FeedDeleteRequest;
import cn.norvevik.qianlong.http.feed.FeedInfoRequest;
import cn.norvevik.qianlong.http.feed.FeedResponseRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedNavigator;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.feed.view.InteractiveLayout;
import cn.norvevik.qianlong.util.CommonUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public abstract class BaseFeedFragment extends SherlockFragment implements k {

    public BaseFeedFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The check keeps a single registration when onActivityCreated runs again for the same
        // fragment instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops events from reaching a fragment whose views are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void e(int dialogId) {
    }

    @Override
    public void f(int dialogId) {

    }

    /**
     * This code tags requests sent from d and is compared against every response's requestCode.
     */
    public abstract int getRequestCode();

    public abstract Feed getFeedItem();

    public void onEventMainThread(FeedResponseRequest.FeedResponseRequestResponse response) {
        // Stacked detail screens share a request code, so their feed id tells which one the reply
        // is for.
        if (response.requestCode == getRequestCode()
                && (getFeedItem() == null || getFeedItem().feedId == response.feedId)) {
            if (response.errcode == 0) {
                // A success whose type is null returns before both the toast and the joined-state
                // update.
                if (response.type == null) {
                    return;
                }
                CommonUtils.showToast(getActivity(), getString(R.string.response_success));
                // Types 3 and 4 send their reply cards. Type 8 joins the group only when
                // isSecretaryPublish is 0. Every successful type then marks the feed as joined.
                if (response.type == 3) {
                    FeedNavigator.sendHaveReply(getActivity(), getFeedItem());
                } else if (response.type == 4) {
                    FeedNavigator.sendWantReply(getActivity(), getFeedItem());
                } else if (response.type == 8) {
                    if (getFeedItem().isSecretaryPublish == 0) {
                        FeedNavigator.addSelfToGroup(getFeedItem().groupId);
                    }
                }
                FeedService.updateFeedJoinedState(getActivity(), getFeedItem(), true);

            } else if (TextUtils.isEmpty(response.errmsg)) {
                CommonUtils.showToast(getActivity(), getString(R.string.response_failure));
            } else {
                CommonUtils.showToast(getActivity(), response.errmsg);
            }
        }
    }

    /**
     * This runs together with the main-thread handler for the same event. This side acts only on
     * success with a feed present and the fragment resumed.
     */
    public void onEventBackgroundThread(PartyMemberAddedEvent event) {
        if (event.success && getFeedItem() != null && isResumed()) {
            event.handlePartyMemberAdded(getActivity(), getFeedItem(), getRequestCode());
        }
    }

    public void onEventMainThread(PartyMemberAddedEvent event) {
        // A failure toast is shown only when the fragment is resumed, and successes are left to
        // the background handler.
        if (event.success || !isResumed()) {
            return;
        }
        CommonUtils.showToast(getActivity(),getString(R.string.response_failure));
    }

    public void onEventMainThread(CommentDeleteRequest.CommentDeleteResponse response) {
        if (response.requestCode == getRequestCode()) {
            if (response.errcode == 0) {
                CommonUtils.showToast(getActivity(), getString(R.string.response_success));
            } else {
                // Only a null message falls back to the comment-failure string, so an empty
                // message is shown as it is.
                if (response.errmsg != null) {
                    CommonUtils.showToast(getActivity(), response.errmsg);
                } else {
                    CommonUtils.showToast(getActivity(), getString(R.string.feed_comment_failure));
                }
            }
        }
    }

    /**
     * Comment type 2 clears the hehe state and type 1 clears the support state. Every successful
     * deletion for this request code then notifies listeners with the comment id.
     */
    public void onEventBackgroundThread(CommentDeleteRequest.CommentDeleteResponse response) {
        if (response.errcode == 0 && response.requestCode == getRequestCode()) {
            if (response.commentType == 2) {
                FeedService.updateFeedHeheState(getActivity(), response.feedId, false);
            } else if (response.commentType == 1) {
                FeedService.updateFeedSupportState(getActivity(), response.feedId, false);
            }
            FeedService.notifyCommentsChanged(getActivity(), response.commentId);
        }
    }

    public void onEventMainThread(CommentPostRequest.CommentPostResponse response) {
        if (response.requestCode == getRequestCode()) {
            if (response.errcode == 0) {
                CommonUtils.showToast(getActivity(), getString(R.string.response_success));
            } else {
                if (response.errmsg != null) {
                    CommonUtils.showToast(getActivity(), response.errmsg);
                } else {
                    CommonUtils.showToast(getActivity(), getString(R.string.feed_comment_failure));
                }
            }
        }
    }

    /**
     * After a successful post, type 2 sets the hehe state and type 1 sets the support state. Any
     * other type re-fetches the feed's comments with a CommentsRequest.
     */
    public void onEventBackgroundThread(CommentPostRequest.CommentPostResponse response) {
        if (response.requestCode == getRequestCode() && response.errcode == 0) {
            if (response.commentType == 2) {
                FeedService.updateFeedHeheState(getActivity(), response.feedId, true);
            } else if (response.commentType == 1) {
                FeedService.updateFeedSupportState(getActivity(), response.feedId, true);
            } else {
                new CommentsRequest(response.feedId).post();
            }
        }
    }

    /**
     * This handler has no request-code check, so every registered fragment calls deleteFeed for
     * each FeedDeleteEvent.
     */
    public void onEventBackgroundThread(FeedDeleteEvent event) {
        event.deleteFeed(getActivity());
    }

    /**
     * The listener captures the feed passed in, not getFeedItem(), so each list row replies about
     * its own feed.
     */
    protected InteractiveLayout.OperateClickListener createInteractiveListener(final Feed feed) {
        return new InteractiveLayout.OperateClickListener() {
            @Override
            public void onOperateClick(View v) {
                showReplyDialog(feed);
            }
        };
    }

    /**
     * Feed types map to dialog ids as follows: 3 to 9003, 4 to 9002 and 8 to 9001. For example, a
     * type 4 feed from a user shows the want-reply text with their realname under id 9002. Any
     * other type leaves content empty and dialogId null, so no dialog opens.
     */
    protected void showReplyDialog(Feed feed) {
        String content = "";
        Integer dialogId = null;
        if (feed.type == 3) {
            content = getString(R.string.feed_have_reply, feed.realname);
            dialogId = 9003;
        } else if (feed.type == 4) {
            content = getString(R.string.feed_want_reply, feed.realname);
            dialogId = 9002;
        } else if (feed.type == 8) {
            content = getString(R.string.feed_party_reply, feed.realname);
            dialogId = 9001;
        }
        if (!TextUtils.isEmpty(content) && dialogId != null) {
            FeedService.showConfirmDialog(getActivity(), this, getFragmentManager(), content, dialogId);
        }
    }

    /**
     * Each branch acts on getFeedItem(), not on the feed passed to showReplyDialog.
     */
    @Override
    public void d(int dialogId) {
        if (dialogId == 9004) {
            if (getFeedItem() != null) {
                new FeedDeleteRequest(getFeedItem().feedId).post();
            }
            return;
        } else if (dialogId == 9003 || dialogId == 9002) {
            if (getFeedItem() != null) {
                if (dialogId == 9003) {
                    MobclickAgent.onEvent(getActivity(), "feed_operate_have_reply");
                }
                if (dialogId == 9002) {
                    MobclickAgent.onEvent(getActivity(), "feed_operate_want_reply");
                }
                new FeedResponseRequest(getFeedItem().feedId, getFeedItem().type, getRequestCode()).post();
            }
            return;
        } else if (dialogId == 9001) {
            // When isSecretaryPublish is 1, the reply is posted directly. Otherwise a missing or
            // zero groupId triggers a FeedInfoRequest instead of a reply, and any other groupId
            // posts the reply. The join-party event is logged on all three paths.
            if (getFeedItem().isSecretaryPublish == 1) {
                new FeedResponseRequest(getFeedItem().feedId, getFeedItem().type, getRequestCode()).post();
            } else {
                Long groupId = getFeedItem().groupId;
                // The null test must come first, because comparing the Long to 0 unboxes it.
                if (groupId == null || groupId == 0) {
                    // The feed id is narrowed to int for this request.
                    new FeedInfoRequest(getFeedItem().feedId.intValue()).post();
                } else {
                    new FeedResponseRequest(getFeedItem().feedId, getFeedItem().type, getRequestCode()).post();
                }
            }
            MobclickAgent.onEvent(getActivity(), "feed_operate_join_party");
        }
    }

    /**
     * The dialog is built with id 9005, which this class's d has no branch for.
     */
    protected void showFeedDeletedDialog() {
        o.a(getActivity(), getActivity().getSupportFragmentManager())
                .a((CharSequence) getString(R.string.curr_feed_deleted_tip))
                .b(R.string.dialog_title)
                .c(getString(R.string.confirm))
                .a(this, 9005)
                .c();
    }

    /**
     * The menu is built from the feed_comment_context_menu array under the delete-comment string,
     * with commentPosition and this fragment handed to the builder.
     */
    protected void showCommentContextMenu(final int commentPosition) {
        b.a.a.a.a.d.a(getActivity(), getFragmentManager())
                .b(getString(R.string.delete_feed_comment))
                .d(R.array.feed_comment_context_menu).c(true)
                .b(commentPosition).a(this, 0)
                .a("feed_comment_context_menu").e();
    }

}
