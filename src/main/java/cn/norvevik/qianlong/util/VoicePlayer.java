/*
 * Plays one voice file at a time through a single MediaPlayer and reports start and stop to a
 * listener. play stops any current playback before preparing a new player on the remembered stream
 * type. Completion or stop releases the player and calls onStopped. switchToEarpiece and
 * switchToSpeaker change the audio routing and, if a player exists, restart the current file on
 * the matching stream; the earpiece restart waits one second, and stop cancels that wait.
 * restoreAudioState reapplies what saveAudioState last recorded, so save must come first.
 */
package cn.norvevik.qianlong.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.norvevik.qianlong.LBApplication;

import java.io.File;
import java.io.IOException;

/**
 *
 * 播放语音工具类, 管理LBApplication scope.
 *
 */
public class VoicePlayer {
    private static final String TAG = "VoicePlayer";

    private static final VoicePlayer INSTANCE = new VoicePlayer();

    public static VoicePlayer getInstance() {
        return INSTANCE;
    }

    private VoicePlayer() {}

    private MediaPlayer player;

    private String currentPath;

    private VoicePlayerListener listener;

    private int streamType = AudioManager.STREAM_MUSIC;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void play(Context context, String path, VoicePlayerListener listener) {
        Log.d(TAG, "start");
        if (player != null) {
            // Stopping first calls onStopped on the previous listener with the old path, before
            // the new listener replaces it.
            stop();
        }
        this.listener = listener;
        player = new MediaPlayer();
        player.setAudioStreamType(streamType);
        try {
            player.setDataSource(context, Uri.fromFile(new File(path)));
            // prepare is synchronous, so an unreadable file fails here, before start is reached.
            player.prepare();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            player.release();
            player = null;
        }
        // player is null if the file cannot be opened. No onStarted is sent and currentPath
        // keeps its old value.
        if (player == null) {
            Toast.makeText(context, "该文件已损坏，无法播放", Toast.LENGTH_SHORT).show();
        } else {
            player.setOnCompletionListener(createCompletionListener());
            // The listener must be non-null once the file opens, since onStarted here and
            // onStopped later are called on it without a check.
            listener.onStarted(path);
            currentPath = path;
            player.start();
        }
    }

    private MediaPlayer.OnCompletionListener createCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        };
    }

    public void stop() {
        Log.d(TAG, "stop");
        // Clears the delayed replay queued by switchToEarpiece, so stopping within that second
        // prevents the restart.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            // onStopped fires only when a player existed, so a second stop in a row does nothing.
            listener.onStopped(currentPath);
        }
    }

    private AudioManager audioManager = (AudioManager) LBApplication.instance.getSystemService(Context.AUDIO_SERVICE);

    public void switchToEarpiece() {
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(false);
            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // streamType is kept, so later play calls also use the call stream until
                // switchToSpeaker sets it back.
                streamType = AudioManager.STREAM_VOICE_CALL;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The replay starts the current file from the beginning. play's own stop
                        // sends onStopped, followed by onStarted again.
                        play(LBApplication.instance, currentPath, listener);
                    }
                }, 1000);
            }
        }
    }

    public void switchToSpeaker() {
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                streamType = AudioManager.STREAM_MUSIC;
                // Unlike the earpiece case, the restart on the speaker happens at once, with no
                // delay.
                play(LBApplication.instance, currentPath, listener);
            }
        }
    }



    /**
     * These hold 0 and false until saveAudioState runs, and restoreAudioState applies them as they
     * are.
     */
    int savedMode;
    int savedRingerMode;
    boolean savedSpeakerphone;

    public void saveAudioState() {
        savedMode = audioManager.getMode();
        savedRingerMode = audioManager.getRingerMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
    }
    public void restoreAudioState() {
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        audioManager.setRingerMode(savedRingerMode);
    }


    public interface VoicePlayerListener {
        void onStarted(String path);
        void onStopped(String path);
    }
}
