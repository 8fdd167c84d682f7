/*
 * Runs one chat screen, chosen by a chat id and a chat type taken from the launching intent: it
 * pages that chat's stored messages into a list, sends text, image, voice, emoticon, link and card
 * messages, and keeps a draft per chat. Database changes reach it through content observers, which
 * restart the message loader so the list refreshes. A layout listener measures the soft keyboard
 * and sizes the emoticon/plugin panel to match, and switches the window between pan and resize
 * modes as the panel and keyboard trade places. reloadConversation must run before any loader or
 * observer work, because it sets chatId, chatType and user, which every query reads.
 */
package cn.norvevik.qianlong.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.im.command.chat.ChatSendCommand;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.Emoticon;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.ChatDraftStore;
import cn.norvevik.qianlong.session.OrientationStore;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.util.VoicePlayer;
import cn.norvevik.qianlong.event.ChatMsgReadEvent;
import cn.norvevik.qianlong.event.EnterConversationEvent;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.SplashActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Besides loader callbacks, it takes emoticon insert/backspace/select callbacks from the emoticon
 * fragments and proximity readings for voice playback routing.
 */
public class ConversationActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks,
        b.a.a.a.a.f, EmojiFragment.EmoticonCallback, EmoticonFragment.OnEmoticonSelectedListener, SensorEventListener {
    public static final String TAG = ConversationActivity.class.getSimpleName();
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_CHAT_TYPE = "chat_type";
    /**
     * Number of newest messages loaded when a chat is opened; pageLimit is reset to it on every
     * conversation switch.
     */
    private static final int DEFAULT_PAGE_SIZE = 30;
    /**
     * Step added to pageLimit on each pull-to-refresh; it is also the threshold that decides
     * whether older messages may still exist.
     */
    private static final int PAGE_SIZE = 20;
    private long chatId;
    private int chatType;
    private int userId;
    private long topOrgId;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    PtrFrameLayout refreshLayout;
    boolean loadingMore;
    boolean hasMoreMsgs;
    private ListView listView;
    private ChatMessageAdapter adapter;
    private RelativeLayout rootLayout;
    private InputLayout inputLayout;
    private RecordLayout recordLayout;
    private EditText inputEditText;
    /**
     * Measured keyboard height in pixels, or -1 while unknown; -1 makes the panel code fall back
     * to resize mode and hide the panel when the keyboard appears.
     */
    private int keyboardHeight = -1;
    /**
     * Smallest visible-frame height difference seen so far, i.e. the part of the screen covered
     * when no keyboard is up; -1 until the first layout pass.
     */
    private int minLayoutHeight = -1;
    FrameLayout fragmentHolder;
    Fragment emoticonFragment;
    Fragment pluginFragment;
    InputMethodManager inputMethodManager;
    private String title = "聊天";
    /**
     * Reused buffer, ordered oldest first, that is refilled from each message cursor before being
     * copied into the adapter.
     */
    private List<ChatMsg> messages = new ArrayList<>();
    private BroadcastReceiver inputMethodReceiver;
    ContentObserver chatMsgObserver;
    ContentObserver groupNameObserver;
    private final int LOADER_CHAT_INFO = 1;
    private final int LOADER_CHAT_MSGS = 2;
    private final int LOADER_VOICE_MSGS = 3;
    private String pageName = "ChatDetailPage";
    /**
     * Row limit appended to the message query's ORDER BY clause; it grows by PAGE_SIZE per pull
     * and is reset by the message observer to cover every shown message.
     */
    int pageLimit = DEFAULT_PAGE_SIZE;
    User user;

    /**
     * With CLEAR_TOP plus SINGLE_TOP, an existing instance at the top of the stack gets
     * onNewIntent instead of a new instance, so reloadConversation must tolerate being called
     * again with new extras.
     */
    public static void start(Activity activity, long chatId, int chatType) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra(EXTRA_CHAT_ID, chatId);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * A user id of -1 from AccountStore sends the user to SplashActivity; otherwise the
     * conversation state is loaded, the views are wired, and the saved keyboard height is applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.topOrgId = AccountStore.getInstance().getOrgId();
        this.userId = AccountStore.getInstance().getUserId();
        if (this.userId == -1) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        // Runs before setContentView; it only touches the action bar, the database, the loaders
        // and observers, not the list or input views.
        reloadConversation();
        setContentView(R.layout.activity_conversation);
        rootLayout = (RelativeLayout) findViewById(R.id.topmost_view);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(createLayoutListener());
        recordLayout = (RecordLayout) findViewById(R.id.record_layout);
        inputLayout = (InputLayout) findViewById(R.id.input_layout);
        inputEditText = inputLayout.getEditText();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //ptr
        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        // The pull-down header on top of the list is what triggers loading older messages, not
        // refreshing new ones.
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dpToPx(this, 15), 0, DensityUtils.dpToPx(this, 10));
        header.setPtrFrameLayout(refreshLayout);
        // Keeps the spinner visible for at least 500 ms so a fast local query does not just
        // flicker it.
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPinContent(true);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when the list is scrolled to its top and the last page
                // did not show that history is exhausted.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header)
                        && hasMoreMsgs;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // loadingMore tells onChatMsgsLoaded to close the header and keep the scroll
                // position; the restarted query then returns 20 more rows, e.g. 30 becomes 50.
                loadingMore = true;
                //加载更多消息
                pageLimit += PAGE_SIZE;
                getSupportLoaderManager().restartLoader(LOADER_CHAT_MSGS, null, ConversationActivity.this);
            }
        });
        //listview
        listView = (ListView) findViewById(R.id.listView);
        // TRANSCRIPT_MODE_NORMAL scrolls to new bottom items only when the list is already at the
        // bottom.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        final GestureDetector gestureDetector = new GestureDetector(this, createGestureListener());
        gestureDetector.setIsLongpressEnabled(true);
        // The detector sees every touch, but returning false leaves scrolling and item clicks to
        // the list itself.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        //inputMethod listener
        fragmentHolder = (FrameLayout) findViewById(R.id.fragment_holder);
        // The fragments are looked up by tag from the inflated layout; the show/hide panel methods
        // assume both exist.
        emoticonFragment = getSupportFragmentManager().findFragmentByTag("emoticon");
        pluginFragment = getSupportFragmentManager().findFragmentByTag("plugin");
        // Despite the store's method names, this reads back the keyboard height saved by
        // onKeyboardHeightMeasured, so the panel can be sized before the keyboard is first
        // measured in this session.
        keyboardHeight = OrientationStore.getInstance().getSavedOrientation();
        if (keyboardHeight != -1) {
            applyKeyboardHeight(keyboardHeight);
        }
        // A different keyboard may have a different height, so a change resets the known height,
        // closes the panels and reopens the keyboard to be measured again.
        IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        inputMethodReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "inputMethodChangedReceiver");
                keyboardHeight = -1;
                hideEmoticonAndPlugin();
                showInputMethod();
            }
        };
        registerReceiver(inputMethodReceiver, filter);

        //物理距离感受器
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // May be null on devices without a proximity sensor; it is registered in onResume and read
        // in onSensorChanged.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public void onAttachedToWindow() {
        Log.e(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    /**
     * setIntent must come first, because reloadConversation reads its extras from getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");
        setIntent(intent);
        reloadConversation();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP
     */
    @SuppressLint("NewApi")
    protected void reloadConversation() {
        // Reads the chat id and type from the current intent and does nothing if they match the
        // chat already shown, so onNewIntent with the same extras keeps list, paging and observers
        // as they are.
        Intent intent = getIntent();
        long chatId = intent.getLongExtra(EXTRA_CHAT_ID, -1);
        int chatType = intent.getIntExtra(EXTRA_CHAT_TYPE, -1);
        // The fields start at 0, so the first call always gets past this check unless the extras
        // are literally 0 and 0.
        if (chatId == this.chatId && chatType == this.chatType) {
            return;
        }
        this.chatId = chatId;
        this.chatType = chatType;
        // Either extra missing, left at its -1 default, is a caller error and throws.
        if (chatId == -1 || chatType == -1) {
            throw new IllegalArgumentException("请传递chat_id和chat_type");
        }
        // 1: 单聊
        if (chatType == 1) {
            // For a single chat the peer is looked up by chatId, and the result is kept in user
            // for the title, the menu and the message query.
            user = new Select().from(User.class).where("user_user_id=?", chatId).executeSingle();
            if (user == null) {
                // With no matching user, the chat row and all its messages are deleted locally
                // before the screen closes.
                new Delete().from(Chat.class).where("chat_chat_id=? and chat_chat_type=?", chatId, chatType).execute();
                new Delete().from(ChatMsg.class).where("msg_chat_id=? and msg_chat_type=?", chatId, chatType).execute();
                Toast.makeText(this, "该用户已经不存在", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // The menu depends on chatType and user, so it is rebuilt for the new chat.
        supportInvalidateOptionsMenu();
        EventBus.getDefault().post(new EnterConversationEvent(chatId, chatType));
        EventBus.getDefault().post(new ChatMsgReadEvent(chatId, chatType));
        refreshTitle();
        // Paging restarts at the first page for the new chat, and pulling is allowed again until a
        // short page proves otherwise.
        pageLimit = DEFAULT_PAGE_SIZE;
        hasMoreMsgs = true;
        // restartLoader, not initLoader, so a loader left from the previous chat is replaced by
        // one with the new selection.
        getSupportLoaderManager().restartLoader(LOADER_CHAT_MSGS, null, ConversationActivity.this);
        getSupportLoaderManager().restartLoader(LOADER_VOICE_MSGS, null, ConversationActivity.this);

        // 2: 群聊
        if (chatType == 2) {
            // Only group chats watch GroupInfo, to keep the title in step with renames; switching
            // to a single chat drops the old watcher.
            if (groupNameObserver != null) {
                getContentResolver().unregisterContentObserver(groupNameObserver);
            }
            groupNameObserver = createGroupNameObserver();
            getContentResolver().registerContentObserver(ContentProvider.createUri(GroupInfo.class, null), true, groupNameObserver);
        } else if (groupNameObserver != null) {
            getContentResolver().unregisterContentObserver(groupNameObserver);
            groupNameObserver = null;
        }

        // The old message observer is replaced on each switch; it is registered for descendant
        // URIs, so a change to any message row restarts the message loader.
        if (chatMsgObserver != null) {
            getContentResolver().unregisterContentObserver(chatMsgObserver);
        }
        chatMsgObserver = createChatMsgObserver();
        getContentResolver().registerContentObserver(ContentProvider.createUri(ChatMsg.class, null), true, chatMsgObserver);

    }

    /**
     * Before reloading, it widens pageLimit to the number of rows with _id at or above the oldest
     * shown message, so loaded history is kept and new rows are added. Example: oldest shown id
     * 100 with 30 rows shown, two new messages arrive, count gives 32 and the reload returns all
     * 32.
     */
    private ContentObserver createChatMsgObserver() {
        return new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (adapter != null && adapter.getCount() > 0) {
                    ChatMsg msg = adapter.getItem(0);
                    long id = msg.getId();
                    int count;
                    // This where clause must match the one in onCreateLoader for LOADER_CHAT_MSGS,
                    // with the org filter dropped in the same case, or the count and the loaded
                    // page would disagree.
                    if (1 == chatType && user != null && 2 == user.level) {
                        count = new Select().from(ChatMsg.class).where("msg_chat_type=? and msg_chat_id=? and chatmsgs._id>=?", chatType, chatId, id).count();
                    } else {
                        count = new Select().from(ChatMsg.class).where("msg_chat_type=? and msg_chat_id=? and chatmsgs.msg_top_org_id=? and chatmsgs._id>=?", chatType, chatId, topOrgId, id).count();
                    }
                    pageLimit = count;
                }
                getSupportLoaderManager().restartLoader(LOADER_CHAT_MSGS, null, ConversationActivity.this);
            }
        };
    }

    /**
     * Rereads the group name on any GroupInfo change and updates both the stored title and the
     * action bar.
     */
    private ContentObserver createGroupNameObserver() {
        return new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                title = queryGroupName();
                getSupportActionBar().setTitle(title);
            }
        };
    }

    /**
     * Single chats use the peer's real name and group chats the stored group name; otherwise, or
     * if the user row is missing, the default title stays.
     */
    private void refreshTitle() {
        String title = "聊天";
        if (chatType == 1) {
            if (user != null) {
                title = user.realname;
            } else {
                Log.e(TAG, "没有查找到相关的用户数据:uid-" + chatId + " type-" + chatType);
            }
        } else if (chatType == 2) {
            title = queryGroupName();
        }
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    /**
     * Falls back to the localized default group name when no GroupInfo row matches chatId.
     */
    private String queryGroupName() {
        GroupInfo info = new Select().from(GroupInfo.class).where("g_group_id=?", chatId).executeSingle();
        return info != null ? info.groupName : getString(R.string.group_chat_default_name);
    }

    /**
     * Single chats get the add-member action only when the peer's level is 3; group chats always
     * get the group-info action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (chatType == 1) {
            if (user == null) {
                return super.onCreateOptionsMenu(menu);
            }
            if (user.level != 3) {
                return super.onCreateOptionsMenu(menu);
            }
        }
        MenuItem menuItem = menu.add(chatType == 2 ? R.string.group_info : R.string.add_member);
        menuItem.setIcon(R.drawable.ico_chat_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (chatType == 2) {
                    MobclickAgent.onEvent(ConversationActivity.this, "chat_detail_info");
                    Intent intent = new Intent(ConversationActivity.this, GroupInfoActivity.class);
                    intent.putExtra("group_id", chatId);
                    startActivity(intent);
                } else if (chatType == 1) {
                    // The chat's two participants are passed as existing members so the picker can
                    // start a group with them.
                    ArrayList<Integer> exists = new ArrayList<>();
                    exists.add(userId);
                    // Goes through a String to turn the long chatId into an Integer; a chatId
                    // outside int range makes this throw NumberFormatException.
                    exists.add(Integer.valueOf("" + chatId));
                    Intent intent = new Intent(ConversationActivity.this, GroupMemberAddActivity.class);
                    intent.putIntegerArrayListExtra("exist_uids", exists);
                    intent.putExtra("include_exist", true);
                    startActivity(intent);
                }
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The proximity listener is active only while the screen is in the foreground and is removed
     * again in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
        restoreDraft();
    }

    private void restoreDraft() {
        // Drafts are keyed by chatId alone; emoticon codes in the stored text are turned back into
        // image spans.
        String draft = ChatDraftStore.getInstance().getDraft(chatId);
        // An empty stored draft clears the current input text.
        if (!TextUtils.isEmpty(draft)) {
            SpannableString spannableString = EmoticonUtils.buildEmoticonText(this, draft);
            inputEditText.setText(spannableString);
        } else {
            inputEditText.setText("");
        }
    }

    /**
     * Marks the chat read again on leaving, then stores or clears the draft for the chat currently
     * shown.
     */
    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        EventBus.getDefault().post(new ChatMsgReadEvent(chatId, chatType));
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
        // 保存草稿
        saveDraft();
    }

    private void saveDraft() {
        // Whitespace-only input clears the stored draft; otherwise the untrimmed text is saved.
        if (!TextUtils.isEmpty(inputEditText.getText()) && !TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
            ChatDraftStore.getInstance().saveDraft(chatId, inputEditText.getText().toString());
        } else {
            ChatDraftStore.getInstance().clearDraft(chatId);
        }
    }

    /**
     * Audio state is saved on start and restored in onStop after playback is stopped, so routing
     * changes made for voice messages do not outlast the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        VoicePlayer.getInstance().saveAudioState();
    }

    @Override
    protected void onStop() {
        VoicePlayer.getInstance().stop();
        VoicePlayer.getInstance().restoreAudioState();
        super.onStop();
    }

    /**
     * inputMethodReceiver is set only when onCreate gets past the login check, so it also guards
     * posting the leave event.
     */
    @Override
    protected void onDestroy() {
        if (inputMethodReceiver != null) {
            EventBus.getDefault().post(new EnterConversationEvent(-1, -1));
            unregisterReceiver(inputMethodReceiver);
        }
        if (groupNameObserver != null) {
            getContentResolver().unregisterContentObserver(groupNameObserver);
        }
        if (chatMsgObserver != null) {
            getContentResolver().unregisterContentObserver(chatMsgObserver);
        }
        super.onDestroy();
    }

    /**
     * Back first closes an open emoticon or plugin panel and only leaves the screen when no panel
     * is showing.
     */
    @Override
    public void onBackPressed() {
        if (fragmentHolder.getVisibility() == View.VISIBLE) {
            setSoftInputModeAdjustResize();
            hideEmoticonAndPlugin();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When this screen is the only activity in its task, as after a launch with NEW_TASK from
     * outside, MainActivity is started so closing the chat does not leave the app.
     */
    @Override
    public void finish() {
        if (isTaskRoot() && this.userId != -1) {
            Log.i(TAG, "is the root task");
            startActivity(new Intent(ConversationActivity.this, MainActivity.class));
        }
        super.finish();
    }

    /**
     * Finds the list position of the pressed message view and passes it, with the chat title and
     * the context menu entries, to the dialog builder.
     */
    public void showContextMenu(View view) {
        int pos = listView.getPositionForView(view);
        b.a.a.a.a.d.a(this, getSupportFragmentManager())
                .b(title)
                .d(R.array.conversation_context_menu)
                .c(true)
                .b(pos)
                .a("wechat_context_menu")
                .e();
    }

    /**
     * Looks up the message at the given list position, parses its JSON data as a text message and
     * copies its txt to the clipboard; which is ignored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void a(int position, int which) {
        // 菜单的请求码即消息所在位置
        ChatMsg chatMsg = (ChatMsg) listView.getItemAtPosition(position);
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Assumes the message is a text message; the parse result and its txt are used without
        // checks.
        MsgObject.Text text = GsonUtils.fromJson(chatMsg.data, MsgObject.Text.class);
        cm.setText(text.txt);
    }

    /**
     * Each case builds a CursorLoader over the chat tables with selection arguments formatted as
     * strings.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            // Selects the Chat rows for this chat id within the current top-level org.
            case LOADER_CHAT_INFO:
                loader = new CursorLoader(
                        this,
                        ContentProvider.createUri(Chat.class, null),
                        null,
                        "chat_chat_id=? and chats.chat_top_org_id=?",
                        new String[]{
                                "" + chatId,
                                "" + topOrgId},
                        null);
                break;
            // The sort clause carries a LIMIT, so the query returns the newest pageLimit rows,
            // newest first; onChatMsgsLoaded reverses them.
            case LOADER_CHAT_MSGS:
                // When the single-chat peer has level 2 the org filter is dropped; the count in
                // createChatMsgObserver follows the same split.
                if (1 == chatType && user != null && 2 == user.level) {
                    loader = new CursorLoader(
                            this,
                            ChatMsg.CONTENT_CHAT_MSGS_URI,
                            ChatMsg.CHAT_MSGS_PROJECTION,
                            "msg_chat_type=? and msg_chat_id=?",
                            new String[]{
                                    "" + chatType,
                                    "" + chatId},
                            "chatmsgs._id DESC limit " + pageLimit);
                } else {
                    loader = new CursorLoader(
                            this,
                            ChatMsg.CONTENT_CHAT_MSGS_URI,
                            ChatMsg.CHAT_MSGS_PROJECTION,
                            "msg_chat_type=? and msg_chat_id=? and chatmsgs.msg_top_org_id=?",
                            new String[]{
                                    "" + chatType,
                                    "" + chatId,
                                    "" + topOrgId},
                            "chatmsgs._id DESC limit " + pageLimit);
                }
                break;
            // Pending voice-type messages of this chat, oldest first; onChatMsgsLoaded handles
            // only the first row of this cursor.
            case LOADER_VOICE_MSGS:
                loader = new CursorLoader(
                        this,
                        ChatMsg.CONTENT_CHAT_MSGS_URI,
                        ChatMsg.CHAT_MSGS_PROJECTION,
                        "msg_chat_type=? and msg_chat_id=? and chatmsgs.msg_top_org_id=? and chatmsgs.msg_objtype=? and chatmsgs.msg_mark=?",
                        new String[]{
                                "" + chatType,
                                "" + chatId,
                                "" + topOrgId,
                                "13",//语音播放消息
                                "0"},//待播放
                        "chatmsgs._id ASC");
        }
        return loader;
    }

    /**
     * Callbacks are untyped, so the data is cast to a Cursor here for both message loaders.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onChatMsgsLoaded(loader, (Cursor) data);
    }

    /**
     * Turns a loader's cursor into list contents or, for the voice loader, into one greeting
     * toast.
     */
    public void onChatMsgsLoaded(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_CHAT_MSGS:
                messages.clear();
                // Walking the newest-first cursor from its end fills messages oldest first, the
                // order the list shows top to bottom.
                if (data.moveToLast()) {
                    do {
                        ChatMsg e = new ChatMsg();
                        e.loadFromCursor(data);
                        messages.add(e);
                    } while (data.moveToPrevious());
                }
                // The first load creates the adapter and jumps to the newest message at the
                // bottom.
                if (adapter == null) {
                    adapter = new ChatMessageAdapter(this);
                    adapter.addAll(messages);
                    listView.setAdapter(adapter);
                    listView.setSelection(listView.getCount() - 1);
                    // Fewer than 20 rows on the first page means there is no more history to pull.
                    hasMoreMsgs = adapter.getCount() >= PAGE_SIZE;
                } else {
                    // loadedCount is how many older rows this reload added. Example: 30 shown, a
                    // pull raises the limit to 50 and 50 rows come back, so loadedCount is 20.
                    int lastCount = adapter.getCount();
                    int loadedCount = messages.size() - lastCount;
                    adapter.setNotifyOnChange(false);
                    adapter.clear();
                    adapter.addAll(messages);
                    adapter.notifyDataSetChanged();
                    // setSelection(loadedCount - 1) puts the last of the older rows at the top, so
                    // the message that was on top stays just below it; with 20 added, row 19 is
                    // selected.
                    if (loadingMore) {
                        //加载更多
                        refreshLayout.refreshComplete();
                        loadingMore = false;
                        //设置加载后对应的位置
                        listView.setSelection(loadedCount - 1);

                        // A pull that adds fewer than 20 rows, e.g. 12, shows that history ran
                        // out, so pulling is disabled.
                        if (loadedCount < PAGE_SIZE) {
                            hasMoreMsgs = false;
                        }
                    }
                }
                // The loader is destroyed once read; later loads come only from restartLoader
                // calls in the pull handler, the message observer and reloadConversation.
                getSupportLoaderManager().destroyLoader(LOADER_CHAT_MSGS);
                break;
            case LOADER_VOICE_MSGS:
                // Only the first pending voice row is handled per delivery.
                if (data.moveToNext()) {
                    ChatMsg e = new ChatMsg();
                    e.loadFromCursor(data);
                    handleGreetMsg(e);
                }
                break;
        }
    }

    /**
     * Shows the greeting text from the message's JSON data as an image toast, then marks the row
     * with msg_mark 4 so the voice query no longer matches it.
     */
    private void handleGreetMsg(final ChatMsg chatMsg) {
        final MsgObject.Greet greet = GsonUtils.fromJson(chatMsg.data, MsgObject.Greet.class);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showImageToast(ConversationActivity.this, R.drawable.pic_chat_invitation, greet.txt);
            }
        });
        //标记为已播放的
        new Update(ChatMsg.class).set("msg_mark=?", 4).where("_id=?", chatMsg.getId()).execute();
        // The change notification also fires this screen's message observer, which reloads the
        // visible list.
        Cache.getContext().getContentResolver().notifyChange(ChatMsg.CONTENT_CHAT_MSGS_URI, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * On every layout pass, the covered height is the root view height minus the visible frame
     * height, and the smallest value seen is taken as the no-keyboard baseline. Example: root 1920
     * px, visible 1845 px gives 75 px baseline; visible 1065 px gives 855 px covered, so the
     * keyboard height is 855 - 75 = 780 px.
     */
    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                rootLayout.getWindowVisibleDisplayFrame(r);
                // getWindowVisibleDisplayFrame fills r with the part of the window not covered by
                // system bars or the keyboard.
                int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                //初始化软键盘最小高度
                if (minLayoutHeight == -1) {
                    // The first layout pass sets the baseline; later passes only lower it.
                    minLayoutHeight = heightDiff;
                } else {
                    if (minLayoutHeight > heightDiff) {
                        minLayoutHeight = heightDiff;
                    }
                }
                // A covered height above 128 dp counts as the keyboard being up, and anything
                // smaller as bars only.
                if (heightDiff > DensityUtils.dpToPx(ConversationActivity.this, 128)) {
                    //软键盘高度
                    final int imeHeight = heightDiff - minLayoutHeight;
                    // A changed measurement is handed on through a posted runnable, so resizing
                    // the panel does not run inside the layout pass that measured it.
                    if (imeHeight != keyboardHeight) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                onKeyboardHeightMeasured(imeHeight);
                            }
                        });
                    }
                    // keyboardShown turns the per-pass checks into single shown and hidden
                    // transitions.
                    if (!keyboardShown) {
                        keyboardShown = true;
                        onKeyboardShown();
                    }
                } else {
                    if (keyboardShown) {
                        keyboardShown = false;
                        onKeyboardHidden();
                    }
                }
            }
        };
    }

    /**
     * Heights above 240 dp are stored in keyboardHeight and persisted; smaller readings still size
     * the panel to 240 dp but leave keyboardHeight at -1. Example: at 3 px per dp the floor is 720
     * px, so 780 px is kept and 600 px is not.
     */
    public void onKeyboardHeightMeasured(int imeHeight) {
        Log.d(TAG, "onInputMethodHeightMeasured:" + imeHeight);
        int minHeight = DensityUtils.dpToPx(this, 240);
        keyboardHeight = -1;
        if (imeHeight > minHeight) {
            keyboardHeight = imeHeight;
            applyKeyboardHeight(imeHeight);
            OrientationStore.getInstance().saveOrientation(imeHeight);
        } else {
            applyKeyboardHeight(minHeight);
        }
    }

    /**
     * Only portrait changes the panel height, so in landscape the holder keeps its layout height.
     */
    private void applyKeyboardHeight(int imeHeight) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.LayoutParams params = fragmentHolder.getLayoutParams();
            params.height = imeHeight;
            fragmentHolder.setLayoutParams(params);
            // The list is laid out again because the panel below it changed height.
            listView.requestLayout();
        }
    }

    /**
     * A single tap on the message list closes any panel and the keyboard.
     */
    private GestureDetector.OnGestureListener createGestureListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is required for the detector to report the following
            // single tap.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                hideEmoticonAndPlugin();
                hideInputMethod();
                return true;
            }

        };
    }

    /**
     * Set by the show-panel methods just before the keyboard is dismissed, so the keyboard-hidden
     * callback knows a panel is taking its place.
     */
    boolean emoticonShown;
    boolean pluginShown;
    boolean keyboardShown;

    /**
     * When the keyboard appears it replaces any panel; with an unknown height the panel cannot
     * match it, so it is hidden outright.
     */
    protected void onKeyboardShown() {
        emoticonShown = false;
        pluginShown = false;
        if (keyboardHeight == -1) {
            hideEmoticonAndPlugin();
        }
    }

    /**
     * Leaves the holder visible when the keyboard closed because a panel was requested.
     */
    protected void onKeyboardHidden() {
        if (!emoticonShown && !pluginShown) {
            hideEmoticonAndPlugin();
        }
    }

    /**
     * Switches from voice recording back to text entry and opens the keyboard in resize mode.
     */
    void showInputLayout() {
        Log.d(TAG, "showInputLayout");
        inputLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.GONE);
        setSoftInputModeAdjustResize();
        showInputMethod();
    }

    /**
     * Shows text entry with the plugin panel instead of the keyboard.
     */
    void showInputLayoutOnly() {
        inputLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.GONE);
        showPluginLayout();
    }

    /**
     * Shows the recording bar and closes the keyboard, the panels and the text input.
     */
    void showRecordLayout() {
        MobclickAgent.onEvent(this, "chat_start_recording");
        Log.d(TAG, "showRecordLayout");
        hideInputMethod();
        recordLayout.setVisibility(View.VISIBLE);
        hideEmoticonAndPlugin();
        inputLayout.setVisibility(View.GONE);
    }

    /**
     * With a known keyboard height the window pans instead of resizing, so the panel, already
     * sized to the keyboard, takes its place without the list jumping; otherwise the window
     * resizes.
     */
    void showPluginLayout() {
        Log.d(TAG, "showPluginLayout");
        pluginShown = true;
        emoticonShown = false;
        if (keyboardHeight != -1) {
            setSoftInputModeAdjustPan();
        } else {
            setSoftInputModeAdjustResize();
        }

        // Clearing focus lets the keyboard stay down while the plugin panel is shown.
        inputEditText.clearFocus();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(emoticonFragment);
        transaction.show(pluginFragment);
        transaction.commit();
        // Running pending transactions at once means the right fragment is already showing when
        // the holder becomes visible.
        manager.executePendingTransactions();
        if (fragmentHolder.getVisibility() == View.GONE) {
            fragmentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same switching as showPluginLayout, but the text field keeps focus so emoticons go in at its
     * cursor.
     */
    void showEmoticonLayout() {
        Log.d(TAG, "showEmoticonLayout");
        emoticonShown = true;
        pluginShown = false;
        // insertEmoticon reads the selection of this field, so it needs focus.
        inputEditText.requestFocus();
        if (keyboardHeight != -1) {
            setSoftInputModeAdjustPan();
        } else {
            setSoftInputModeAdjustResize();
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(pluginFragment);
        transaction.show(emoticonFragment);
        transaction.commit();
        manager.executePendingTransactions();
        if (fragmentHolder.getVisibility() == View.GONE) {
            fragmentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both flags and resets the window to resize mode, so the keyboard's next appearance
     * shrinks the list.
     */
    void hideEmoticonAndPlugin() {
        Log.d(TAG, "hideEmoAndPluLayout");
        emoticonShown = false;
        pluginShown = false;
        setSoftInputModeAdjustResize();
        if (fragmentHolder.getVisibility() == View.VISIBLE) {
            fragmentHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Without a known height a panel cannot stand in for the keyboard, so any open panel is closed
     * first.
     */
    void showInputMethod() {
        if (keyboardHeight == -1) {
            hideEmoticonAndPlugin();
        }
        inputEditText.requestFocus();
        Log.d(TAG, "showInputMethod:" + keyboardHeight);
        inputMethodManager.showSoftInput(inputEditText, 0);
    }

    /**
     * Uses the text field's window token, so it works no matter which view has focus.
     */
    void hideInputMethod() {
        Log.d(TAG, "hideInputMethod:" + keyboardHeight);
        inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * SOFT_INPUT_STATE_UNCHANGED only changes the adjust mode and does not show or hide the
     * keyboard.
     */
    void setSoftInputModeAdjustPan() {
        Log.d(TAG, "setSoftInputModeAdjustPan:" + keyboardHeight);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    /**
     * Resize mode lets the keyboard shrink the layout, the normal state when no panel is swapped
     * with it.
     */
    void setSoftInputModeAdjustResize() {
        Log.d(TAG, "setSoftInputModeAdjustResize:" + keyboardHeight);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A reading within 3 units of the sensor's maximum range counts as nothing near, so audio goes
     * to the speaker; anything closer goes to the earpiece. Example: range 5 means readings of 2
     * or more use the speaker.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] >= proximitySensor.getMaximumRange() - 3) {
            VoicePlayer.getInstance().switchToSpeaker();
        } else {
            VoicePlayer.getInstance().switchToEarpiece();
        }
    }

    /**
     * 发文本消息
     */
    public void sendText() {
        // Whitespace-only input is refused with a toast; otherwise the untrimmed text is sent, the
        // field cleared and the list scrolled down.
        String text = inputEditText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(ConversationActivity.this, "请不要发送空字符", Toast.LENGTH_SHORT).show();
        } else {
            ChatSendCommand.create(chatType).sendText(chatId, text);
            inputEditText.setText("");
            scrollToBottom();
        }
    }

    /**
     * The scroll runs 100 ms later through the text field's message queue, and is skipped before
     * the adapter exists.
     */
    private void scrollToBottom() {
        if (adapter != null) {
            inputEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(listView.getCount() - 1);
                }
            }, 100L);
        }

    }

    /**
     * Sends a link message through the send command for the current chat type.
     */
    public void sendMsgWithTwoParts(String url, String title, String imgUrl, String desc) {
        ChatSendCommand.create(chatType).sendLink(chatId, title, url, imgUrl, desc);
    }

    /**
     * Sends a card message carrying a title, address, image, description and date.
     */
    public void sendTimedMsg(String title, String address, String imgUrl, String desc, long date) {
        ChatSendCommand.create(chatType).sendCard(chatId, title, address, imgUrl, desc, date);
    }

    /**
     * Sends one image message per map value, in the map's iteration order; keys are not used, and
     * the list scrolls once after all are sent.
     */
    public void sendMsgsFromMap(Map<String, String> selectedBitmaps) {
        for (String key : selectedBitmaps.keySet()) {
            ChatSendCommand.create(chatType).sendImage(chatId, selectedBitmaps.get(key));
        }
        scrollToBottom();
    }

    /**
     * 发语音消息
     *
     * @param file     文件
     * @param duration 播放时长
     */
    public void sendRecording(String file, int duration) {
        // Sends the recorded file with its duration as a voice message, then scrolls to the newest
        // entry.
        MobclickAgent.onEvent(this, "chat_detail_send_recording");
        ChatSendCommand.create(chatType).sendVoice(chatId, duration, file);
        scrollToBottom();
    }

    /**
     * 发表情消息
     */
    public void sendEmoticon(Emoticon emoticon) {
        // Sends the selected emoticon as a standalone message, not as text in the input field.
        MobclickAgent.onEvent(this, "chat_detail_emoticon_click");
        ChatSendCommand.create(chatType).sendEmoticon(chatId, emoticon);
        scrollToBottom();
    }

    /**
     * 显示重发对话框
     */
    public void showResendDialog(final ChatMsg chatMsg) {
        // Asks for confirmation; only the positive button resends the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.whether_send_again);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, createResendListener(chatMsg));
        builder.show();
    }

    /**
     * The listener resends the given message through the command for the current chat type.
     */
    private DialogInterface.OnClickListener createResendListener(final ChatMsg chatMsg) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatSendCommand.create(chatType).resendChatMsg(chatMsg);
            }
        };
    }


    /**
     * 插入表情
     */
    @Override
    public void insertEmoticon(SpannableString spannableString) {
        // Inserts the emoticon span at the cursor and moves the cursor past it. Example: cursor at
        // 3 and a span of length 4 leaves the cursor at 7.
        MobclickAgent.onEvent(this, "chat_detail_icon_click");
        int start = inputEditText.getSelectionStart();
        Editable ed = inputEditText.getText();
        // Editing the Editable and setting it back keeps the image spans intact.
        ed.insert(start, spannableString);
        inputEditText.setText(ed);
        inputEditText.setSelection(start + spannableString.length());
    }

    @Override
    public void onBackspace() {
        // A synthetic DEL key-down deletes like the keyboard's backspace, removing a whole
        // emoticon span.
        inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Emoticons picked from this fragment are sent right away instead of being inserted into the
     * text.
     */
    @Override
    public void onEmoticonSelected(Emoticon emoticon) {
        sendEmoticon(emoticon);
    }


}
