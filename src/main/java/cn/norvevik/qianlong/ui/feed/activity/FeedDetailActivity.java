/*
 * Hosts the feed detail fragment and makes the soft keyboard and an emoji panel take turns in the
 * same space under the edit box. A global layout listener on the content container infers keyboard
 * visibility and height from the visible window frame. The measured height is stored through
 * OrientationStore and used to size the panel, so switching between the two keeps the layout
 * steady. keyboardHeight (-1 means unknown), keyboardShown and emoPanelShown are shared by the
 * toggle methods. The soft input mode switches between pan and resize depending on whether a
 * height is known. Registered PanelToggleListener and EmojiClickListener objects hear of each
 * change. EmojiFragment callbacks edit the text field, and a FeedInfoResponse reporting state 1
 * closes the screen.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedInfoRequest;
import cn.norvevik.qianlong.session.OrientationStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.chat.EmojiFragment;
import cn.norvevik.qianlong.ui.feed.fragment.FeedDetailFragment;
import cn.norvevik.qianlong.util.DensityUtils;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class FeedDetailActivity extends LinkedBeActivity implements EmojiFragment.EmoticonCallback{
    private static final String TAG="FeedDetailActivity";
    private InputMethodManager inputMethodManager;

    /**
     * Measured keyboard height in px, or -1 when unknown; showEmoPanel, showKeyboard and
     * onKeyboardOpened all branch on the -1 case.
     */
    private int keyboardHeight=-1;
    /**
     * Smallest root-to-visible-frame difference seen so far, i.e. the space taken by system bars
     * without a keyboard.
     */
    private int baseHeight=-1;

    private FrameLayout emoPanel;
    private FrameLayout contentContainer;

    public boolean emoPanelShown;
    private boolean keyboardShown;
    private EditText editText;

    EmojiClickListener emojiListener;
    PanelToggleListener panelListener;
    private int feedId;
    private boolean showInputOnStart;

    private String pageName="FeedDetailPage";

    /**
     * Omits the show-input extra, so onCreate reads false for it.
     */
    public static Intent createIntent(Context context,int id){
        return new Intent(context,FeedDetailActivity.class)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", id);
    }

    public static void start(Context context,int feedId,boolean showInputOnStart){
        context.startActivity(new Intent(context,FeedDetailActivity.class)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID",feedId)
        .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_SHOW_INPUT_MOTHED",showInputOnStart));
    }

    public boolean isKeyboardShown(){
        return keyboardShown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        Intent intent=getIntent();
        feedId=intent.getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", -1);
        showInputOnStart=intent.getBooleanExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_SHOW_INPUT_MOTHED", false);
        Log.i("", "showInputMethod=" + showInputOnStart);
        // Set before setContentView so the keyboard opens with the window and the layout resizes
        // around it.
        if(showInputOnStart){
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setContentView(R.layout.activity_feed_detail);

        contentContainer=(FrameLayout)findViewById(R.id.fragment_container);
        ViewTreeObserver vto = contentContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(createLayoutListener());

        emoPanel=(FrameLayout)findViewById(R.id.fragment_holder);
        // Restores a height saved by an earlier onInputHeightMeasured so the panel has the right
        // size before any keyboard is measured.
        keyboardHeight=OrientationStore.getInstance().getSavedOrientation();
        if(keyboardHeight!=-1){
            setEmoPanelHeight(keyboardHeight);
        }

        IntentFilter filter=new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");

        registerReceiver(inputMethodReceiver,filter);
        inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        editText= (EditText)findViewById(R.id.edit);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if(savedInstanceState==null){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, createDetailFragment(), "detail")
                    .commit();
        }
    }

    public void onEmoIconClick(View view){
        // Toggles: with the panel hidden, the keyboard is closed and the panel shown; with it
        // shown, the keyboard is requested instead, and onKeyboardOpened then clears
        // emoPanelShown.
        if(!emoPanelShown){
            hideKeyboard();
            showEmoPanel();
        }else{
            showKeyboard();
        }
        if(emojiListener!=null){
            emojiListener.onEmoIconClick();
        }
    }

    public void onSendButtonClick(View view){

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity closes the panel first, then the keyboard, and the
        // event is consumed in either case.
        if(emoPanelShown){
            hideEmoPanel();
            return true;
        }else if(isKeyboardShown()){
            hideKeyboard();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void onEventMainThread(FeedInfoRequest.FeedInfoResponse res){
        // Only a successful response whose feed has state 1 closes the screen; errors and other
        // states are left to the fragment.
        if(res.errcode==0&&res.feed!=null&&res.feed.state==1){
            Toast.makeText(this, R.string.the_feed_is_deleted, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(inputMethodReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected Fragment createDetailFragment() {
        FeedDetailFragment fragment = new FeedDetailFragment();
        Bundle args = new Bundle();
        args.putInt("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feedId);
        args.putBoolean("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_SHOW_INPUT_MOTHED", showInputOnStart);
        fragment.setArguments(args);
        return fragment;
    }

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(){
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                contentContainer.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentContainer.getRootView().getHeight();

                // Example: root height 1920, visible frame 72..1848 gives 1920 - 1776 = 144, which
                // becomes baseHeight. With the keyboard up the frame is 72..1048, giving 944; that
                // is above 128dp (256px at density 2), so h = 944 - 144 = 800.
                int heightDifference = screenHeight - (r.bottom - r.top);

                // the smallest difference seen is taken as the height without keyboard
                if(baseHeight==-1){
                    baseHeight=heightDifference;
                }else if(baseHeight>heightDifference){
                    baseHeight=heightDifference;
                }

                if(heightDifference>DensityUtils.dpToPx(FeedDetailActivity.this,128)){
                    final int h= heightDifference-baseHeight;
                    if(h!=keyboardHeight){
                        // Deferred with a Handler so the panel's layout params are changed after
                        // the current layout pass instead of during it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                onInputHeightMeasured(h);
                            }
                        });
                    }
                    // The flags make the open and close callbacks fire once per transition, not on
                    // every layout pass.
                    if(!keyboardShown){
                        keyboardShown=true;
                        onKeyboardOpened();
                    }
                }else{
                    if(keyboardShown){
                        keyboardShown=false;
                        onKeyboardClosed();
                    }
                }
            }
        };
    }

    /**
     * Heights above 240dp are kept and saved. Anything smaller resets keyboardHeight to -1 and
     * gives the panel the 240dp minimum. At density 2, 800 is stored, while 300 yields a 480px
     * panel and no saved height.
     */
    public void onInputHeightMeasured(int height){
        Log.d(TAG,"onInputMethodHeightMeasured:"+height);
        final int mimH=DensityUtils.dpToPx(this,240);
        keyboardHeight=-1;
        if(height>mimH){
            keyboardHeight=height;
            setEmoPanelHeight(height);
            OrientationStore.getInstance().saveOrientation(height);
        }else{
            setEmoPanelHeight(mimH);
        }
    }

    private void setEmoPanelHeight(int height){
        // Only portrait resizes the panel. In landscape it keeps its current height. An unchanged
        // height requests no layout: a rejected height is measured again on every layout pass.
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT
                && emoPanel.getLayoutParams().height!=height) {
            ViewGroup.LayoutParams emoParams=emoPanel.getLayoutParams();
            emoParams.height=height;
            emoPanel.setLayoutParams(emoParams);
        }
    }

    protected void onKeyboardOpened(){
        // The keyboard replaces the panel, so the panel is no longer counted as shown.
        emoPanelShown=false;
        // With no usable measured height the panel cannot match the keyboard, so it is hidden
        // rather than left in place.
        if(keyboardHeight==-1){
            hideEmoPanel();
        }
        if(panelListener!=null){
            panelListener.onKeyboardShown();
        }
    }

    protected void onKeyboardClosed(){
        // When the keyboard closed because the emoji icon opened the panel, emoPanelShown is
        // already true and the panel stays.
        if(!emoPanelShown){
            hideEmoPanel();
        }
        if(panelListener!=null){
            panelListener.onKeyboardHidden();
        }
    }

    public void hideEmoPanel(){
        emoPanelShown=false;
        setAdjustResize();
        emoPanel.setVisibility(View.GONE);
        if(panelListener!=null){
            panelListener.onPanelHidden();
        }
    }

    public void showEmoPanel(){
        emoPanelShown=true;
        editText.requestFocus();
        // With a known height the panel already matches the keyboard, so pan mode keeps the window
        // from resizing as the keyboard comes and goes; without one, resize mode is used.
        if(keyboardHeight!=-1){
            setAdjustPan();
        }else{
            setAdjustResize();
        }
        emoPanel.setVisibility(View.VISIBLE);
        if(panelListener!=null){
            panelListener.onPanelShown();
        }
    }

    public void showKeyboard(){
        // Without a measured height the panel cannot stand in for the keyboard, so it is removed
        // first.
        if(keyboardHeight==-1){
            hideEmoPanel();
        }
        editText.requestFocus();
        Log.d(TAG,"showInputMethod:"+keyboardHeight);
        inputMethodManager.showSoftInput(editText, 0);
    }

    public void hideKeyboard(){
        Log.d(TAG,"hideInputMethod:"+keyboardHeight);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void setAdjustPan(){
        Log.d(TAG,"setSoftInputModeAdjustPan:"+keyboardHeight);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void setAdjustResize(){
        Log.d(TAG,"setSoftInputModeAdjustResize:"+keyboardHeight);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onBackPressed() {
        // A visible panel is closed instead of leaving the screen.
        if(emoPanel.getVisibility()== View.VISIBLE){
            setAdjustResize();
            hideEmoPanel();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    public void insertEmoticon(SpannableString text) {
        MobclickAgent.onEvent(this, "feed_detail_icon_send");
        // Inserts at the cursor, then places the cursor just after the inserted emoticon.
        int start = editText.getSelectionStart();
        Editable et = editText.getText();
        et.insert(start, text);
        editText.setText(et);
        editText.setSelection(start+text.length());
    }
    @Override
    public void onBackspace() {
        // Sends a DEL key-down to the field so it deletes one character before the cursor, as a
        // real backspace key would.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public void setPanelListener(PanelToggleListener panelListener){
        this.panelListener=panelListener;
    }

    public void setEmojiListener(EmojiClickListener listener){
        this.emojiListener=listener;
    }

    /**
     * A new input method may have a different height, so the stored height is dropped and the
     * keyboard is shown again to be measured anew.
     */
    private BroadcastReceiver inputMethodReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"inputMethodChangedReceiver");
            keyboardHeight=-1;
            hideEmoPanel();
            showKeyboard();
        }
    };

    public interface EmojiClickListener{
        public void onEmoIconClick();
    }

    public interface PanelToggleListener{
        public void onKeyboardShown();
        public void onKeyboardHidden();
        public void onPanelShown();
        public void onPanelHidden();
    }
}
