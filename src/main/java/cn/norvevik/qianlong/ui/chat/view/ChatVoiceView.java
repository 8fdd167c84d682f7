/*
 * Plays voice messages. The voice views live in the outer frame, so the content layout id is 0;
 * setup happens in initBaseViews and binding in bindSenderInfo. A tap stops playback or plays the
 * local file, first downloading it through FileCache when the path is empty or missing. Player
 * callbacks update msg.mark, save the message and drive the icon animation.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.util.FileCache;
import cn.norvevik.qianlong.util.VoicePlayer;
import cn.norvevik.qianlong.im.model.MsgObject;

import java.io.File;

public abstract class ChatVoiceView extends ChatView {

    private ImageView voiceIcon;
    private TextView durationText;
    private FrameLayout voiceContent;
    private AnimationDrawable voiceAnimation;
    private MsgObject.Voice voice;

    public ChatVoiceView(Context context) {
        super(context);
    }

    public ChatVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initBaseViews() {
        super.initBaseViews();
        this.voiceIcon = (ImageView) findViewById(R.id.voice);
        this.durationText = (TextView) findViewById(R.id.time);
        this.voiceContent = (FrameLayout) findViewById(R.id.content);

        voiceContent.setOnClickListener(new OnClickListener() {
            // Belongs to the single listener installed per view, so it carries over when the view
            // is rebound; only the player callbacks change it.
            boolean playing = false;

            @Override
            public void onClick(View v) {
                if (playing) {
                    VoicePlayer.getInstance().stop();
                } else {
                    // A non-empty filepath is not enough: the file must also exist on disk,
                    // otherwise the voice is fetched from voice.url.
                    boolean exist = !TextUtils.isEmpty(voice.filepath) && new File(voice.filepath).exists();
                    if (exist) {
                        // 播放
                        voiceContent.setTag(voice.filepath);
                        // The tag set just before this call records which file this view is
                        // playing; the callbacks compare against it.
                        VoicePlayer.getInstance().play(getContext(), voice.filepath, createPlayCallback(chatMsg));
                    } else {
                        // 下载
                        FileCache.getInstance().load(voice.url, createDownloadCallback(chatMsg));
                    }
                }
            }

            // Captures the message at tap time, so the callbacks save state on that message even
            // if the view is rebound during the download. A failed download is only logged.
            private FileCache.DownloadListener2 createDownloadCallback(final ChatMsg msg) {
                return new FileCache.DownloadListener2() {
                    @Override
                    public void onFailure(String url) {
                        Log.e(getClass().getSimpleName(), "下载语音时出错:" + url);
                    }

                    @Override
                    public void onSuccess(String url, File file) {
                        // The downloaded file's path replaces the tag, so the callbacks match the
                        // cached file rather than voice.filepath.
                        voiceContent.setTag(file.getAbsolutePath());
                        VoicePlayer.getInstance().play(getContext(), file.getAbsolutePath(), createPlayCallback(msg));
                    }
                };
            }

            private VoicePlayer.VoicePlayerListener createPlayCallback(final ChatMsg msg) {
                return new VoicePlayer.VoicePlayerListener() {
                    @Override
                    public void onStopped(String path) {
                        // A path other than the tagged one belongs to another bubble and is
                        // ignored. On stop, mark becomes 8 and is saved, and the icon returns to
                        // its first frame.
                        if (voiceContent.getTag().toString().equals(path)) {
                            playing = false;
                            msg.mark = 8;
                            msg.save();
                            voiceAnimation.stop();
                            voiceAnimation.selectDrawable(0);
                        }
                    }

                    @Override
                    public void onStarted(String path) {
                        // Mark 7 is what bindSenderInfo checks to restart the animation when the
                        // row is rebound during playback.
                        if (voiceContent.getTag().toString().equals(path)) {
                            playing = true;
                            msg.mark = 7;
                            msg.save();
                            voiceAnimation.start();
                        }
                    }
                };
            }
        });
    }


    /**
     * Returning 0 makes ChatView skip content inflation and bindContent, since everything needed
     * is in the outer frame.
     */
    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void bindContent(FrameLayout rootView) {
    }

    /**
     * Empty because all payload binding happens in bindSenderInfo, which setChatMsg calls first.
     */
    @Override
    protected void bindData(ChatMsg msg) {
    }



    @Override
    protected void bindSenderInfo(ChatMsg msg) {
        super.bindSenderInfo(msg);
        // Stored so the click listener can read filepath and url from it.
        MsgObject.Voice voice = GsonUtils.fromJson(msg.data, MsgObject.Voice.class);
        this.voice = voice;
        int uid = AccountStore.getInstance().getUserId();

        durationText.setText(voice.voilen + "''");
        // Once played, mark becomes 7 or 8, so the dot disappears on the next bind.
        if (msg.mark == 0 && msg.srcuid != uid) { // 未读和发送者不是自己
            durationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pic_me_red, 0);
        } else {
            durationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Fetched on every bind for the callbacks to use; the icon background must be an
        // AnimationDrawable or this cast throws.
        voiceAnimation = (AnimationDrawable) voiceIcon.getBackground();

        // For example, a message saved with mark 7 by onStarted animates again after scrolling
        // back, while any other mark shows frame 0.
        boolean isPlaying = msg.mark == 7;
        if (isPlaying) {
            voiceAnimation.start();
        } else {
            voiceAnimation.stop();
            voiceAnimation.selectDrawable(0);
        }
    }
}
