/*
 * Exercises FeedDetailActivity under Robolectric against the in-process BackendServer. It covers
 * comments and emoticons, deleting a comment and the feed, joining a party, wanting a supply,
 * participants and live photos, likes, and feeds deleted while on screen. detailScreen builds the
 * activity for a feed id and returns once the comment list has its adapter, so tests start from a
 * loaded screen. comment finds a comment's row by its text, and sentMessages counts chat messages
 * stored with status 3. Several tests drive the controller's lifecycle (pause, stop, restart,
 * recreate) around a camera result or a confirmed dialog to check the work is neither lost nor
 * left showing.
 */
package cn.norvevik.qianlong.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.FeedDeleteEvent;
import cn.norvevik.qianlong.http.feed.FeedLiveImagesPostRequest;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.Comment;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.ui.feed.activity.FeedPartyLiveImageListActivity;
import cn.norvevik.qianlong.ui.feed.activity.PartyParticipatorListActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedDetailTest extends FeedTestBase {

    static FeedDetailActivity detail(int feedId) throws Exception {
        return detailScreen(feedId).get();
    }

    /**
     * setup runs create, start, postCreate, resume and visible; the controller itself is returned
     * so tests can drive the later lifecycle.
     */
    static ActivityController<FeedDetailActivity> detailScreen(int feedId) throws Exception {
        ActivityController<FeedDetailActivity> screen = Robolectric.buildActivity(FeedDetailActivity.class,
                FeedDetailActivity.createIntent(RuntimeEnvironment.getApplication(), feedId)).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.comment_list);
        // The adapter is only set once the detail has loaded, hence the wait.
        await(() -> list.getAdapter() != null);
        return screen;
    }

    /** The position of the comment with this text in the list shown, or -1. */
    static int comment(FeedDetailActivity a, String text) {
        ListView list = (ListView) a.findViewById(R.id.comment_list);
        // The loop also visits rows that are not Comment objects, which are skipped; only an exact
        // content match counts.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Comment && text.equals(((Comment) item).content)) return i;
        }
        return -1;
    }

    @Test
    public void readsCommentsThenCommentsDeletesTheCommentAndTheFeed() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        FeedDetailActivity a = detail(2);
        await(() -> comment(a, "恭喜张总！") > 0);
        a.onEmoIconClick(null);
        idleFor(100);
        // The first emoticon in the panel's grid is picked; it lands in the edit field as the
        // bracketed code seen in the expected text, ahead of the typed words.
        find(a.findViewById(R.id.fragment_holder), GridView.class, null).performItemClick(null, 0, 0);
        ((TextView) a.findViewById(R.id.edit)).append("谢谢大家");
        a.findViewById(R.id.send).performClick();
        await(() -> comment(a, "[微笑]谢谢大家") > 0);
        int pos = comment(a, "[微笑]谢谢大家");
        ListView list = (ListView) a.findViewById(R.id.comment_list);
        list.performItemClick(null, pos, pos); // the first tap closes the emoticon panel
        list.performItemClick(null, pos, pos);
        // The first item of the dialog the tap opens removes the comment, which then leaves the
        // list.
        dialogItem(0);
        await(() -> comment(a, "[微笑]谢谢大家") < 0);
        // Confirming the operate button's dialog deletes feed 2: the screen finishes and the local
        // Feed row is removed.
        a.findViewById(R.id.feed_operate_btn).performClick();
        dialogButton(a.getString(R.string.confirm));
        await(a::isFinishing);
        await(() -> new Select().from(Feed.class).where("feed_feed_id=2").count() == 0);
    }

    private static long sentMessages(long chatId, int objtype) {
        // Counts stored messages in one chat with the given objtype and status 3.
        return new Select().from(ChatMsg.class).where("msg_chat_id=? and msg_objtype=? and msg_status=3", chatId, objtype).count();
    }

    @Test
    public void joiningPartyAddsMeToItsGroupAndPostsThePartyCard() throws Exception {
        online("18600000005", "wang1234", WANG);
        FeedDetailActivity a = detail(5);
        Button join = (Button) a.findViewById(R.id.feed_operate_btn);
        // While not joined, the join label is formatted with the count 1.
        await(() -> a.getString(R.string.feed_operate_join, 1).equals(join.getText().toString()));
        join.performClick();
        dialogButton(a.getString(R.string.confirm));
        // The party's group id comes from the stored Feed row; one message of objtype 7 with
        // status 3 must appear in that chat.
        long group = new Select().from(Feed.class).where("feed_feed_id=5").<Feed>executeSingle().groupId;
        await(() -> sentMessages(group, 7) == 1);
        // After joining, the label changes and the button stays disabled.
        await(() -> a.getString(R.string.join_already).equals(join.getText().toString()));
        assertFalse(join.isEnabled());
    }

    @Test
    public void wantingASupplySendsTheCardToItsAuthor() throws Exception {
        online(ZHANG_MOBILE, ZHANG_PASSWORD, ZHANG);
        FeedDetailActivity a = detail(3);
        Button want = (Button) a.findViewById(R.id.feed_operate_btn);
        await(() -> a.getString(R.string.feed_operate_want).equals(want.getText().toString()));
        want.performClick();
        // Lets the dialog show before its text is checked for the supply author's name.
        idleFor(0);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, a.getString(R.string.feed_have_reply, "李娜")));
        dialogButton(a.getString(R.string.confirm));
        // One objtype-6 message with status 3 goes to the author's chat, and then the button is
        // disabled.
        await(() -> sentMessages(LINA, 6) == 1);
        await(() -> !want.isEnabled());
    }

    @Test
    public void partyShowsItsParticipantsAndTakesLivePhotosFromThoseWhoJoined() throws Exception {
        signIn("15000000004", "lina1234", ORG);
        // Loads the org's members locally, since the participant list yields OrgMember items.
        new OrgMemberRequest(ORG).post();
        FeedDetailActivity a = detail(5);
        Button count = (Button) a.findViewById(R.id.count);
        // The count button shows one participant, and the list it opens holds LINA alone.
        await(() -> "1".equals(count.getText().toString()));
        count.performClick();
        PartyParticipatorListActivity people = next(a, PartyParticipatorListActivity.class);
        ListView list = (ListView) people.findViewById(R.id.list);
        await(() -> list.getCount() == 1);
        assertEquals(LINA, (int) ((OrgMember) list.getItemAtPosition(0)).userId);
        a.findViewById(R.id.rl_more_live_images).performClick();
        FeedPartyLiveImageListActivity live = next(a, FeedPartyLiveImageListActivity.class);
        GridView grid = (GridView) live.findViewById(R.id.list);
        await(() -> grid.getAdapter() != null);
        // Position 0 of the grid is the camera cell; its view is built from the adapter so the
        // click receives a real view.
        View camera = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(camera, 0, 0);
        dialogItem(0);
        Intent capture = shadowOf(live).getNextStartedActivity();
        // The capture intent names the output file through EXTRA_OUTPUT; an image is written there
        // before the result is delivered, as a camera would.
        writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(live).receiveResult(capture, Activity.RESULT_OK, null);
        // Two cells after upload, the camera cell and the new photo, with the success toast shown.
        await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(live.getString(R.string.live_images_upload_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKeyboardHeightTooSmallToKeepIsMeasuredAgainWithoutANewLayout() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        FeedDetailActivity a = detail(2);
        View window = a.getWindow().getDecorView();
        // what each layout pass posts while the keyboard measures at most 240dp
        a.onInputHeightMeasured(100);
        idleFor(100);
        assertFalse(window.isLayoutRequested());
        a.onInputHeightMeasured(100);
        assertFalse(window.isLayoutRequested());
    }

    @Test
    public void likeTogglesTheCount() throws Exception {
        signIn("15000000004", "lina1234", ORG);
        FeedDetailActivity a = detail(2);
        TextView like = (TextView) a.findViewById(R.id.btn_support);
        // LINA's like takes the count from 1 to 2, selects the button and stores one type-1
        // comment from LINA; the second tap restores the count and selection.
        await(() -> "1".equals(like.getText().toString()));
        like.performClick();
        await(() -> "2".equals(like.getText().toString()) && like.isSelected()
                && new Select().from(Comment.class).where("comment_comment_type=1 and comment_from_user_id=?", LINA).count() == 1);
        like.performClick();
        await(() -> "1".equals(like.getText().toString()) && !like.isSelected());
    }

    @Test
    public void commentOnAFeedDeletedMeanwhileShowsWhyAndFreesSend() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        FeedDetailActivity a = detail(2);
        await(() -> comment(a, "恭喜张总！") > 0);
        // Deletes feed 2 directly on the server with the signed-in user's bearer token, leaving
        // the app's local copy stale.
        HttpURLConnection deleted = (HttpURLConnection) new URL(BackendServer.baseUrl() + "publish/delete/1/2").openConnection();
        deleted.setRequestMethod("DELETE");
        deleted.setRequestProperty("Authorization", "Bearer " + AccessTokenStore.getInstance().getToken().getAccessToken());
        assertEquals(200, deleted.getResponseCode());
        type(a, R.id.edit, "还在吗");
        View send = a.findViewById(R.id.send);
        send.performClick();
        // Send is disabled while the comment request is in flight, then the server's reason is
        // toasted and send is enabled again.
        assertFalse(send.isEnabled());
        await(() -> "动态已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(send.isEnabled());
    }

    @Test
    public void feedDeletedBeforeItsDetailLoadedSaysSoAndCloses() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        ActivityController<FeedDetailActivity> screen = Robolectric.buildActivity(FeedDetailActivity.class,
                FeedDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 3)).create().start().resume();
        FeedDetailActivity a = screen.get();
        // the notice that the IM push of a deleted feed posts, before the feed's row is read
        EventBus.getDefault().post(new FeedDeleteEvent(3));
        screen.visible();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        dialogButton(a.getString(R.string.confirm));
        assertTrue(a.isFinishing());
    }

    /** Public so that EventBus may call it: counts the live-image upload replies. */
    public static final class Uploads {
        /**
         * volatile because EventBus increments it on a background thread while await reads it on
         * the test thread.
         */
        volatile int count;

        /**
         * EventBus calls a method of this name on a background thread for each posted event of the
         * parameter's type.
         */
        public void onEventBackgroundThread(FeedLiveImagesPostRequest.FeedLiveImagesPostResponse response) {
            count++;
        }
    }

    /** Takes a live photo of party 5 from its detail screen and returns the camera's intent, its file written. */
    private static Intent takeLivePhoto(FeedDetailActivity a) throws Exception {
        Button take = (Button) a.findViewById(R.id.take_photo);
        // The take-photo button is awaited until enabled before the tap, and the first dialog item
        // starts the capture.
        await(take::isEnabled);
        take.performClick();
        dialogItem(0);
        // As in the grid test, the file named by EXTRA_OUTPUT is written so the result finds an
        // image.
        Intent capture = shadowOf(a).getNextStartedActivity();
        writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        return capture;
    }

    @Test
    public void liveUploadEndingWhileAwayLeavesNoProgressOnReturn() throws Exception {
        signIn("15000000004", "lina1234", ORG);
        ActivityController<FeedDetailActivity> screen = detailScreen(5);
        FeedDetailActivity a = screen.get();
        Intent capture = takeLivePhoto(a);
        Uploads uploads = new Uploads();
        // Registered before the screen stops, so the upload reply is counted whatever state the
        // screen is in.
        EventBus.getDefault().register(uploads);
        screen.pause().stop();
        // The camera result arrives while the screen is stopped; it is then restarted, resumed and
        // paused again before the upload ends.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        screen.restart().resume().pause();
        await(() -> uploads.count == 1);
        // Posted tasks run both while paused and after resume; a progress dialog left over from
        // the upload must not be showing afterwards.
        idleFor(0);
        screen.resume();
        idleFor(0);
        EventBus.getDefault().unregister(uploads);
        assertFalse(a.isLoadingDialogShowing());
    }

    @Test
    public void livePhotoTakenWhileTheDetailWasRecreatedIsUploaded() throws Exception {
        signIn("15000000004", "lina1234", ORG);
        ActivityController<FeedDetailActivity> screen = detailScreen(5);
        Intent capture = takeLivePhoto(screen.get());
        // recreate replaces the activity, so screen.get() now returns the new instance, which
        // receives the result and must still upload.
        screen.recreate();
        shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> screen.get().getString(R.string.live_images_upload_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wantConfirmedJustBeforeLeavingStillSendsTheCardAndMarksTheFeed() throws Exception {
        online(ZHANG_MOBILE, ZHANG_PASSWORD, ZHANG);
        ActivityController<FeedDetailActivity> screen = detailScreen(3);
        FeedDetailActivity a = screen.get();
        Button want = (Button) a.findViewById(R.id.feed_operate_btn);
        await(() -> a.getString(R.string.feed_operate_want).equals(want.getText().toString()));
        want.performClick();
        idleFor(0);
        // Confirms by clicking the dialog's button found by its text, then pauses at once; the
        // card must still be sent and the stored Feed marked joined.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, a.getString(R.string.confirm)).performClick();
        screen.pause();
        await(() -> sentMessages(LINA, 6) == 1);
        await(() -> "true".equals(new Select().from(Feed.class).where("feed_feed_id=3").<Feed>executeSingle().joined));
    }
}
