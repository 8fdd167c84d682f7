/*
 * Drives ConversationActivity under Robolectric against the local backend. Each test brings Zhang
 * online through ChatTestBase.online(), often connects a Peer as Li Na, and then checks three
 * things: the row views the list adapter builds, the ChatMsg rows stored for the chat, and the
 * packets the peer receives. Delivery passes through the IM socket, the event bus and
 * SessionService's thread, so results land asynchronously, and most checks poll with await instead
 * of asserting at once. Every chat opened here uses chat type 1.
 */
package cn.norvevik.qianlong.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.im.command.chat.ChatSendCommand;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.ChatDraftStore;
import cn.norvevik.qianlong.ui.SplashActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.chat.PluginFragment;
import cn.norvevik.qianlong.util.TimeFormatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation screen, its bubbles and the rules of its time markers. */
public class ConversationTest extends ChatTestBase {

    /**
     * chatId is a long, so int uids such as LINA are widened before putExtra and stored as long
     * extras.
     */
    private static Intent chatWith(long chatId, int chatType) {
        return new Intent().putExtra(ConversationActivity.EXTRA_CHAT_ID, chatId).putExtra(ConversationActivity.EXTRA_CHAT_TYPE, chatType);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    /** The row views the conversation's adapter builds, oldest first. */
    private static List<View> rows(ConversationActivity a) {
        ListView list = list(a);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) views.add(list.getAdapter().getView(i, null, list));
        return views;
    }

    /**
     * Returns null for a chat with no stored rows, so await lambdas must test for null before
     * reading status.
     */
    private static ChatMsg last(long chatId) {
        List<ChatMsg> all = messages(chatId, 1);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void sendTextReceiveAnswerAndKeepTheDraft() throws Exception {
        online();
        Peer lina = peer(LINA);
        // setup() runs the whole create, start and resume cycle, so the title, the draft and the
        // list are ready when the next line reads them.
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, chatWith(LINA, 1)).setup();
        ConversationActivity conv = controller.get();
        assertEquals("李娜", conv.getSupportActionBar().getTitle());
        EditText edit = (EditText) conv.findViewById(R.id.edit);
        edit.setText("下午三点开会");
        conv.findViewById(R.id.send).performClick();
        // Sending clears the box at once, before any reply from the server.
        assertEquals("", edit.getText().toString());
        // Li Na's client gets the text in a command-9 packet; next() skips packets with other
        // codes and fails after 10 seconds.
        assertTrue(lina.next(9).getBodyString().contains("下午三点开会"));
        await(() -> last(LINA).status == ChatMsg.STATUS_DELIVERY);
        lina.chat(ZHANG, "{\"objtyp\":1,\"data\":{\"txttyp\":1,\"txt\":\"收到\"}}");
        // Three rows are expected: a time marker, Zhang's bubble and Li Na's reply. The class-name
        // check waits for the left-hand bubble itself, because the count alone could be reached
        // before that row is built.
        await(() -> list(conv).getCount() == 3 && rows(conv).get(2).getClass().getSimpleName().equals("ChatTextLeftView"));
        List<View> rows = rows(conv);
        assertEquals("ChatTimeView", rows.get(0).getClass().getSimpleName());
        assertEquals("下午三点开会", ((TextView) rows.get(1).findViewById(R.id.text)).getText().toString());
        assertEquals("收到", ((TextView) rows.get(2).findViewById(R.id.text)).getText().toString());

        // Text typed but not sent must survive destroying the screen and reappear on a fresh
        // launch of the same chat.
        edit.setText("还没写完");
        controller.pause().stop().destroy();
        ConversationActivity again = launch(ConversationActivity.class, chatWith(LINA, 1));
        assertEquals("还没写完", ((EditText) again.findViewById(R.id.edit)).getText().toString());
        assertEquals(ChatMsg.STATUS_READ, last(LINA).status); // read once the chat was open
    }

    @Test
    public void switchingChatsOnTheOpenScreenLeavesTheTextWithItsChat() throws Exception {
        online();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, chatWith(LINA, 1)).setup();
        EditText edit = (EditText) controller.get().findViewById(R.id.edit);
        edit.setText("给李娜的话");
        // newIntent on the open screen switches it to Wang's chat without recreating it, so the
        // same EditText is reused.
        controller.pause().newIntent(chatWith(WANG, 1)).resume();
        assertEquals("", edit.getText().toString());
        controller.pause().stop().destroy();
        // The text must be saved under Li Na only and not carried over into Wang's draft.
        assertNull(ChatDraftStore.getInstance().getDraft(WANG));
        assertEquals("给李娜的话", ChatDraftStore.getInstance().getDraft(LINA));
    }

    @Test
    public void aSignedOutStartOpensOnlyTheSplash() {
        // online() is never called here, so no account is signed in.
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, chatWith(LINA, 1));
        shadowOf(controller.get()).setIsTaskRoot(true);
        controller.create();
        // As task root with no account, create() sends the user to SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Nothing is started after the splash, so the screen does not also launch something of its
        // own.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aDraftStaysWithTheAccountThatWroteIt() throws Exception {
        online();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, chatWith(WANG, 1)).setup();
        ((EditText) controller.get().findViewById(R.id.edit)).setText("张伟的草稿");
        controller.pause().stop().destroy();
        // Zhang logs out and Li Na logs in on the same device
        AccountStore.getInstance().clear();
        // The new account signs in after clear(), so the draft store now answers for a different
        // user id.
        signIn("15000000004", "lina1234", ORG);
        ConversationActivity conv = launch(ConversationActivity.class, chatWith(WANG, 1));
        // Zhang's draft for Wang must not show up under Li Na's account.
        assertEquals("", ((EditText) conv.findViewById(R.id.edit)).getText().toString());
    }

    @Test
    public void imageAndVoiceAreUploadedBeforeTheyAreSent() throws Exception {
        online();
        Peer lina = peer(LINA);
        ConversationActivity conv = launch(ConversationActivity.class, chatWith(LINA, 1));
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        // Writes a real 64x48 JPEG so the upload gets decodable image data.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getAbsolutePath());
        Fragment plugin = conv.getSupportFragmentManager().findFragmentByTag("plugin");
        // Feeds the picked path to the plugin fragment as if the image picker had returned
        // RESULT_OK.
        plugin.onActivityResult(PluginFragment.REQUEST_PICK_IMAGE, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES", picked));
        String imageMsg = lina.next(9).getBodyString();
        // The body carries objtyp 2 and a URL on the local file server, which shows the file was
        // uploaded before the message went out.
        assertTrue(imageMsg, imageMsg.contains("\"objtyp\":2") && imageMsg.contains("http://127.0.0.1:18080/"));

        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.amr");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            // Only the header text marks the file as AMR; the bytes after it are not real audio,
            // since only the upload is checked.
            out.write("#!AMR\n0123456789".getBytes());
        }
        // The duration 3 passed here comes back as the string "3" in voilen.
        conv.sendRecording(voice.getAbsolutePath(), 3);
        String voiceMsg = lina.next(9).getBodyString();
        assertTrue(voiceMsg, voiceMsg.contains("\"objtyp\":4") && voiceMsg.contains("\"voilen\":\"3\"") && voiceMsg.contains("http://127.0.0.1:18080/"));
        // Both stored rows must reach delivery status before the rows are read, so the bubbles
        // show their final state.
        await(() -> messages(LINA, 1).stream().filter(m -> m.status == ChatMsg.STATUS_DELIVERY).count() == 2);
        // Row 0 is the single time marker, followed by the image and the voice bubbles.
        await(() -> list(conv).getCount() == 3);
        List<View> rows = rows(conv);
        assertEquals("ChatImageRightView", rows.get(1).getClass().getSimpleName());
        assertEquals("ChatVoiceRightView", rows.get(2).getClass().getSimpleName());
    }

    @Test
    public void aFailedMessageIsResentFromItsBubble() throws Exception {
        online();
        Peer lina = peer(LINA);
        ConversationActivity conv = launch(ConversationActivity.class, chatWith(LINA, 1));
        network(false);
        // The test waits until the backend sees Zhang offline, so the send below really fails
        // instead of racing the disconnect.
        await(() -> !backend.BackendServer.isOnline(ZHANG));
        ((EditText) conv.findViewById(R.id.edit)).setText("网络不好");
        conv.findViewById(R.id.send).performClick();
        // A send made while offline ends as STATUS_LOST.
        await(() -> last(LINA) != null && last(LINA).status == ChatMsg.STATUS_LOST);
        network(true);
        await(() -> backend.BackendServer.isOnline(ZHANG));
        // getChildCount is checked as well as the adapter count because getChildAt below needs a
        // laid-out child whose click listeners are wired.
        await(() -> list(conv).getCount() == 2 && list(conv).getChildCount() == 2);
        View bubble = list(conv).getChildAt(1);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.resend).getVisibility());
        bubble.findViewById(R.id.resend).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The resend button asks for confirmation first; only the positive button resends.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10); // the dialog hands the click on through the main looper
        assertTrue(lina.next(9).getBodyString().contains("网络不好"));
        await(() -> last(LINA).status == ChatMsg.STATUS_DELIVERY);
        assertEquals(2, messages(LINA, 1).size()); // the same row, not a second one
    }

    @Test
    public void longPressCopiesTheText() throws Exception {
        online();
        Peer lina = peer(LINA);
        // The message arrives before the screen opens, so the bubble is loaded from the database,
        // not pushed live.
        lina.chat(ZHANG, "{\"objtyp\":1,\"data\":{\"txttyp\":1,\"txt\":\"电话 13800000000\"}}");
        // Two rows: the time marker and the text.
        await(() -> messages(LINA, 1).size() == 2);
        ConversationActivity conv = launch(ConversationActivity.class, chatWith(LINA, 1));
        await(() -> list(conv).getChildCount() == 2);
        list(conv).getChildAt(1).findViewById(R.id.content).performLongClick();
        // Lets the context-menu DialogFragment's transaction commit so findFragmentByTag can find
        // it.
        idleFor(10);
        DialogFragment menu = (DialogFragment) conv.getSupportFragmentManager().findFragmentByTag("wechat_context_menu");
        // The menu's list is found by walking the dialog's view tree rather than by a view id.
        ListView items = findList(menu.getDialog().getWindow().getDecorView());
        // The first item is expected to be copy; the clipboard check below fails if it is not.
        items.performItemClick(items.getChildAt(0), 0, 0);
        ClipboardManager cm = (ClipboardManager) conv.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("电话 13800000000", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Depth-first search that returns the first ListView met, the view itself included, or null
     * when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void everyArrivingTypeHasItsBubble() throws Exception {
        online();
        Peer lina = peer(LINA);
        // One payload per arriving type. objtyp 99 stands for a type the app does not know, and it
        // must still get a row, ChatLowVersionView.
        String[] msgs = {
                "{\"objtyp\":1,\"data\":{\"txttyp\":1,\"txt\":\"文字\"}}",
                "{\"objtyp\":2,\"data\":{\"url\":\"files/seed-feed-1.jpg\",\"tburl\":\"files/seed-feed-1.jpg\",\"w\":120,\"h\":80}}",
                "{\"objtyp\":4,\"data\":{\"url\":\"files/v.amr\",\"voilen\":5}}",
                "{\"objtyp\":5,\"data\":{\"cont\":\"供应\",\"txt\":\"设计服务\",\"tburl\":\"\",\"tbdesc\":\"\",\"id\":3}}",
                "{\"objtyp\":6,\"data\":{\"cont\":\"需求\",\"txt\":\"物流\",\"tburl\":\"\",\"tbdesc\":\"\",\"id\":6}}",
                "{\"objtyp\":7,\"data\":{\"cont\":\"派对\",\"txt\":\"高尔夫\",\"tburl\":\"\",\"id\":5}}",
                "{\"objtyp\":8,\"data\":{\"eid\":101,\"title\":\"微笑\",\"path\":\"dragon\",\"tburl\":\"t.png\",\"emourl\":\"e.gif\"}}",
                "{\"objtyp\":9,\"data\":{\"txttyp\":1,\"txt\":\"提示\"}}",
                "{\"objtyp\":10,\"data\":{\"title\":\"链接\",\"url\":\"http://127.0.0.1:18080/page/intro\",\"txt\":\"介绍\",\"imgurl\":\"\"}}",
                "{\"objtyp\":11,\"data\":{\"gid\":9001,\"gname\":\"周末高尔夫聚会\",\"txt\":\"邀请你加入\"}}",
                "{\"objtyp\":12,\"data\":{\"coname\":\"强盛科技\",\"cotitle\":\"技术总监\",\"portrait\":\"\",\"realname\":\"王强\",\"uid\":10005,\"oid\":1}}",
                "{\"objtyp\":14,\"data\":{\"fid\":5,\"title\":\"周末高尔夫聚会\",\"txt\":\"来参加吧\",\"imgurl\":\"\"}}",
                "{\"objtyp\":99,\"data\":{\"txt\":\"新版本的消息\"}}"};
        for (String m : msgs) lina.chat(ZHANG, m);
        // 13 payloads plus one time marker make 14 stored rows, because all arrive within one
        // interval.
        await(() -> messages(LINA, 1).size() == msgs.length + 1);
        ConversationActivity conv = launch(ConversationActivity.class, chatWith(LINA, 1));
        List<String> classes = new ArrayList<>();
        for (View row : rows(conv)) classes.add(row.getClass().getSimpleName());
        // The order follows msgs. The objtyp 9 and 11 rows use views without a Left or Right side.
        assertEquals(java.util.Arrays.asList("ChatTimeView", "ChatTextLeftView", "ChatImageLeftView", "ChatVoiceLeftView",
                "ChatHaveLeftView", "ChatWantLeftView", "ChatPartyLeftView", "ChatAnimateLeftView", "ChatAdviceView",
                "ChatUrlLeftView", "ChatInvitationView", "ChatCardLeftView", "ChatPartyInvitationLeftView",
                "ChatLowVersionView"), classes);
    }

    @Test
    public void aGreetingIsShownOnceAndMarksOnlyItself() throws Exception {
        online();
        Peer lina = peer(LINA);
        // An invitation is sent first and a greeting after it, so the test can check that only the
        // greeting's mark changes.
        lina.chat(ZHANG, "{\"objtyp\":11,\"data\":{\"gid\":9001,\"gname\":\"周末高尔夫聚会\",\"txt\":\"邀请你加入\"}}");
        lina.chat(ZHANG, "{\"objtyp\":13,\"data\":{\"txt\":\"李娜想认识你\",\"uid\":10004}}");
        await(() -> messages(LINA, 1).size() == 3);
        launch(ConversationActivity.class, chatWith(LINA, 1));
        // Opening the chat changes the greeting's mark (row 2).
        await(() -> messages(LINA, 1).get(2).mark != ChatMsg.MARK_NORMAL);
        // Runs the loopers further so any repeated toast or extra mark change would show up before
        // the asserts.
        idleFor(100);
        assertEquals(ChatMsg.MARK_NORMAL, messages(LINA, 1).get(1).mark); // the invitation still waits for an answer
        // One toast means the greeting was shown once, not once per message or per load.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void timeMarkersSeparateMessagesMoreThanFiveMinutesApart() throws Exception {
        online();
        long t0 = 1_700_000_000_000L;
        // A chat's first message always gets a marker. A marker returned here is also stored, as
        // the two rows at the end show.
        assertTrue(ChatSendCommand.findTimeMarker(LINA, 1, t0) != null);
        // A gap of exactly INTERVAL gets no marker, so the gap must be strictly greater.
        assertNull(ChatSendCommand.findTimeMarker(LINA, 1, t0 + ChatSendCommand.INTERVAL));
        assertTrue(ChatSendCommand.findTimeMarker(WANG, 1, t0 + 1) != null); // every chat has its own
        // This is INTERVAL + 1 after t0 but only 1 after the previous call. A new marker here
        // shows the gap is measured from the last marker, not from the last message.
        assertTrue(ChatSendCommand.findTimeMarker(LINA, 1, t0 + ChatSendCommand.INTERVAL + 1) != null);
        // Only 1 ms after the new marker, so there is none.
        assertNull(ChatSendCommand.findTimeMarker(LINA, 1, t0 + ChatSendCommand.INTERVAL + 2));
        ConversationActivity conv = launch(ConversationActivity.class, chatWith(LINA, 1));
        await(() -> list(conv).getAdapter() != null);
        List<View> rows = rows(conv);
        // Only the two markers are stored for Li Na; findTimeMarker adds no message rows.
        assertEquals(2, rows.size());
        // The second row shows the later marker's time, formatted with its day.
        assertEquals(TimeFormatUtils.formatDisplayTimeWithDay(t0 + ChatSendCommand.INTERVAL + 1),
                ((TextView) rows.get(1).findViewById(R.id.text)).getText().toString());
    }
}
