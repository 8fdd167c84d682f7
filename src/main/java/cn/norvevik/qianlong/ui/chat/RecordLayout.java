/*
 * Runs the hold-to-talk voice bar of the chat screen. It drives the shared VoiceRecorder instance
 * and passes keyboard and "more" taps back to the owning ConversationActivity. Pressing the record
 * button starts a recording. Lifting or cancelling the touch stops it, or discards it when the
 * finger has moved vertically more than the cancel distance. The recorder answers through the
 * Callback methods: they show or hide a dialog, refresh the volume icon and countdown hint on each
 * tick, and hand clips with a positive length to the activity for sending. The dialog and its
 * views are built once in the constructor and reused for every recording.
 */
package cn.norvevik.qianlong.ui.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.VoiceRecorder;

/**
 * 聊天窗口语音录制布局
 */
public class RecordLayout extends FrameLayout implements View.OnClickListener, View.OnTouchListener, VoiceRecorder.Callback {

    // 键盘
    private ImageView keyboardButton;
    // 更多
    private ImageView moreButton;
    // 录音按钮
    private Button recordButton;
    // 录音对话框
    private Dialog recordDialog;
    // 对话框视图
    private View dialogView;
    // 提示文本
    private TextView hintText;
    // 录音图标
    private ImageView voiceImage;

    // 震动时间
    private long[] vibratePattern = new long[]{100, 400};
    // 振幅步长
    private int amplitudeStep = 700;

    //取消录音距离
    private final int cancelDistance;
    //开始录音时手指位置Y坐标
    private int touchStartY;

    /**
     * Cast from the constructor's context, so this view only works when inflated inside a
     * ConversationActivity; any other host makes the constructor throw ClassCastException.
     */
    ConversationActivity activity;

    /**
     * The cancel distance is twice the device's scaled paging touch slop, so the swipe needed to
     * cancel scales with screen density.
     */
    public RecordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        //计算取消录音距离
        cancelDistance = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context)) * 2;
        activity = (ConversationActivity) context;
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.view_record_layout, this, true);
        //绑定控件
        keyboardButton = findViewById(R.id.keybord);
        moreButton = findViewById(R.id.more);
        recordButton = findViewById(R.id.record);
        //绑定事件监听
        keyboardButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        recordButton.setOnTouchListener(this);
        //录音对话框
        dialogView = LayoutInflater.from(context).inflate(R.layout.record_dialog_view, null);
        // One dialog is shown and dismissed for each recording; it cannot be closed by touching
        // outside it, so it only disappears through hideRecording.
        recordDialog = new Dialog(getContext(), R.style.LB_Dialog_Record);
        recordDialog.setContentView(dialogView);
        recordDialog.setCanceledOnTouchOutside(false);
        hintText = dialogView.findViewById(R.id.hint);
        voiceImage = dialogView.findViewById(R.id.image_voice);
    }

    @Override
    public void onClick(View v) {
        if (v == keyboardButton) {
            //切换到键盘
            activity.showInputLayout();
        } else if (v == moreButton) {
            //切换到更多
            activity.showInputLayoutOnly();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN remembers where the finger started and starts recording; the recorder
        // reports back through onStart, which opens the dialog.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = (int) event.getY();
                VoiceRecorder.getInstance().start(this);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only vertical movement counts. For example, with a cancel distance of 32 px,
                // lifting 40 px above the start discards the clip, while lifting 20 px away stops
                // and keeps it.
                if (Math.abs(event.getY() - touchStartY) > cancelDistance) {
                    VoiceRecorder.getInstance().discard();
                } else {
                    VoiceRecorder.getInstance().stop();
                }
                break;
            default:
                break;
        }
        // Returning false lets the Button's own touch handling run as well, which also keeps the
        // later events of the gesture reaching this listener.
        return false;
    }

    /**
     * 显示录音对话框
     */
    public void showRecording() {
        hintText.setText(R.string.chat_talk_cancel);
        recordButton.setText(R.string.chat_talk_end);
        recordButton.setBackgroundResource(R.drawable.voice_record_hand_pressed);
        recordDialog.show();
    }

    /**
     * 隐藏录音对话框
     */
    public void hideRecording() {
        recordDialog.dismiss();
        // The hint is reset here because onRecordTick may have replaced it with the countdown text
        // during the last recording.
        hintText.setText(R.string.chat_talk_cancel);
        recordButton.setText(R.string.chat_press_talk);
        recordButton.setBackgroundResource(R.drawable.voice_record_hand_normal);
    }

    @Override
    public void onStart() {
        showRecording();
    }

    @Override
    public void onFinished(String file, int second) {
        hideRecording();
        // A zero-second result is not sent; the user gets a "too short" toast and the file is
        // discarded through the recorder.
        if (second > 0) {
            activity.sendRecording(file, second);
        } else {
            Toast.makeText(getContext(), R.string.voice_too_short, Toast.LENGTH_SHORT).show();
            VoiceRecorder.getInstance().discard();
        }
    }

    @Override
    public void onProgress(int second, int value) {
        updateVolumeIcon(value);
        onRecordTick(second);
    }

    @Override
    public void onDiscard() {
        hideRecording();
    }

    /**
     * 录音计时
     *
     * @param second 录音秒数
     */
    private void onRecordTick(int second) {
        // From second 50 onward the hint shows the seconds left out of 60; for example, tick 53
        // shows 7.
        if (second >= 50) {
            int remain = 60 - second;
            hintText.setText(activity.getString(R.string.voice_record_remain_time, remain));
        }
        //录音剩余10秒震动提示
        if (second == 50) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    /**
     * 更新音量图标
     *
     * @param value 音量值
     */
    private void updateVolumeIcon(int value) {
        // The amplitude is divided into steps of 700 and turned into a rough decibel figure,
        // 20·log10(steps); every 4 dB moves up one icon. For example, 1400 gives 2 steps, 6 dB and
        // the second icon; 7000 gives 10 steps, 20 dB and the sixth icon; anything below 1400
        // stays on the first icon.
        int v = value / amplitudeStep;
        int db = 0;
        if (v > 1) {
            db = (int) (20 * Math.log10(v));
        }
        switch (db / 4) {
            case 0:
                voiceImage.setImageResource(R.drawable.ico_chat_point1);
                break;
            case 1:
                voiceImage.setImageResource(R.drawable.ico_chat_point2);
                break;
            case 2:
                voiceImage.setImageResource(R.drawable.ico_chat_point3);
                break;
            case 3:
                voiceImage.setImageResource(R.drawable.ico_chat_point4);
                break;
            case 4:
                voiceImage.setImageResource(R.drawable.ico_chat_point5);
                break;
            case 5:
                voiceImage.setImageResource(R.drawable.ico_chat_point6);
                break;
            // Six or more 4 dB bands, meaning 16 or more steps (24 dB), all share the last icon.
            default:
                voiceImage.setImageResource(R.drawable.ico_chat_point7);
                break;
        }
    }
}
