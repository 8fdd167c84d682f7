/*
 * Records microphone audio to an AMR file through one shared MediaRecorder and reports start,
 * progress, finish and discard to a Callback on the main thread. start builds the recorder and
 * launches a java.util.Timer. On each tick the timer adds to the elapsed time, posts progress, and
 * calls stop itself once the time limit is passed. start, stop, discard and the timer task all
 * lock this same instance, so recorder, timer and elapsedMillis only change under that one lock.
 * Calling start again first discards any recording that is still running.
 */
package cn.norvevik.qianlong.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.norvevik.qianlong.LBApplication;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音录制器（对MediaRecorder的封装）
 */
public class VoiceRecorder {

    private static final String TAG = "VoiceRecorder";

    /**
     * 开始
     */
    private static final int MSG_START = 1;
    /**
     * 正常录制完成
     */
    private static final int MSG_FINISH = 2;
    /**
     * 录制进度
     */
    private static final int MSG_PROGRESS = 3;
    /**
     * 录制被丢弃，中间文件被删除
     */
    private static final int MSG_DISCARD = 4;

    private static final String FILE_EXTENSION = ".amr";
    /**
     * 100ms回调一次
     */
    private static final int TIMER_INTERVAL_MS = 100;
    /**
     * 最长录音时间
     */
    private static final int MAX_DURATION_SECONDS = 59;

    /**
     * Each recording is written here, named with start's clock time in milliseconds plus .amr.
     */
    private static final File recordDir = StorageUtils.getVoicesDir(LBApplication.instance);

    private static final VoiceRecorder INSTANCE = new VoiceRecorder();

    /**
     * The handler reads this field when it handles a message, not when the message is posted, so a
     * message still queued when start replaces the callback goes to the new one.
     */
    private Callback callback;

    private MediaRecorder recorder;
    private File outputFile;
    /**
     * This only advances in the timer task, by 100 per tick, and start resets it to 0.
     */
    private int elapsedMillis = 0;
    private Timer timer;

    /**
     * Because it uses the main looper, callbacks run on the UI thread no matter which thread
     * posted. Unknown what values are ignored, yet each message still counts as handled.
     */
    private Handler handler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_START:
                            callback.onStart();
                            break;
                        case MSG_FINISH:
                            callback.onFinished((String) msg.obj, msg.arg1);
                            break;
                        case MSG_PROGRESS:
                            callback.onProgress(msg.arg1, msg.arg2);
                            break;
                        case MSG_DISCARD:
                            callback.onDiscard();
                            break;
                    }
                    return true;
                }
            });

    public static VoiceRecorder getInstance() {
        return INSTANCE;
    }

    private VoiceRecorder() {
    }

    /**
     * 开始录音
     */
    public synchronized void start(Callback callback) {
        Log.d(TAG, "start");

        // A live recording is stopped and released, and its file deleted, before the new one
        // begins.
        if (recorder != null) {
            discard();
        }
        this.callback = callback;
        elapsedMillis = 0;
        outputFile = new File(recordDir, System.currentTimeMillis() + FILE_EXTENSION);
        recorder = new MediaRecorder();
        // 语音录制参数
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioEncodingBitRate(64);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        // MSG_START is posted before prepare, so onStart can still arrive when prepare then fails.
        Message.obtain(handler, MSG_START).sendToTarget();
        try {
            recorder.prepare();
        } catch (Exception e) {
            // On a failed prepare the recorder is released and nulled, so later stop or discard
            // calls skip it, and the error reaches the caller unchecked.
            recorder.release();
            recorder = null;
            throw new RuntimeException(e);
        }
        recorder.start();
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, so it takes the same lock as start, stop
                // and discard.
                synchronized (VoiceRecorder.this) {
                    // A tick that arrives after stop or discard has cleared recorder does nothing.
                    if (recorder == null) {
                        return;
                    }
                    elapsedMillis += TIMER_INTERVAL_MS;
                    // The first run has no delay, so elapsedMillis is already 100 on the first
                    // tick; at 59900 ms progress still posts, and at 60000 ms 60 > 59 and stop
                    // runs.
                    if ((elapsedMillis / 1000) > MAX_DURATION_SECONDS) {
                        // stop cancels this Timer from inside its own task; Timer.cancel lets the
                        // current run finish and runs nothing more.
                        stop();
                    } else {
                        // arg1 is whole seconds; arg2 is the peak amplitude since the previous
                        // getMaxAmplitude call.
                        Message.obtain(handler, MSG_PROGRESS,
                                elapsedMillis / 1000, recorder.getMaxAmplitude()).sendToTarget();
                    }
                }
            }
        }, 0, TIMER_INTERVAL_MS);
    }

    /**
     * 丢弃
     */
    public synchronized void discard() {
        Log.d(TAG, "discard");
        // The timer is cancelled first so no later tick touches the recorder.
        cancelTimer();
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            // MSG_DISCARD is posted only when a recording was live.
            Message.obtain(handler, MSG_DISCARD).sendToTarget();
        }
        // The file is deleted even when no recorder is live, so calling discard after stop removes
        // the finished file.
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }

    public synchronized void stop() {
        Log.d(TAG, "stop");
        cancelTimer();
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            // Length is whole seconds by integer division, e.g. 3450 ms reports 3; the file is
            // kept.
            Message.obtain(handler, MSG_FINISH, elapsedMillis / 1000, 0, outputFile.getAbsolutePath())
                    .sendToTarget();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 回调
     */
    public interface Callback {

        void onStart();

        /**
         * Both values are those posted by the timer task on each tick.
         */
        void onProgress(int seconds, int amplitude);

        /**
         * @param file    文件路径
         * @param seconds 语音长度（秒）
         */
        void onFinished(String file, int seconds);

        void onDiscard();
    }

}
