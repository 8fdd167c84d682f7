/*
 * Turns any broadcast it receives into a heartbeat: startHeartbeat takes the shared wake lock,
 * then starts SessionService with ACTION_HEARTBEAT.
 */
package cn.norvevik.qianlong.im.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.norvevik.qianlong.model.ImLog;

/**
 * 心跳接收器
 */
public class HeartbeatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ImLog.info("HeartbeatReceiver#onReceive");
        SessionService.startHeartbeat(context, "HeartbeatReceiver");
    }
}
