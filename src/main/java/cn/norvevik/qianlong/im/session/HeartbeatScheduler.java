package cn.norvevik.qianlong.im.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

/**
 * Hands IM requests to SessionService over the EventBus, and keeps the heartbeat alarm that wakes
 * HeartbeatReceiver.
 */
public class HeartbeatScheduler {
    /**
     * Matches SessionService's writer-idle time and the server's heartbeat step of 30 s.
     */
    private static final long HEARTBEAT_INTERVAL_MILLIS = 30 * 1000;

    private static final HeartbeatScheduler INSTANCE = new HeartbeatScheduler();

    public static HeartbeatScheduler getInstance() {
        return INSTANCE;
    }

    private HeartbeatScheduler() {}

    /**
     * SessionService receives request commands on its background thread. While no service is
     * subscribed, LBApplication starts it and posts the command again.
     */
    public void post(Object command) {
        EventBus.getDefault().post(command);
    }

    public static void startHeartbeat(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MILLIS,
                HEARTBEAT_INTERVAL_MILLIS, createIntent(context));
    }

    public static void stopHeartbeat(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createIntent(context));
    }

    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, HeartbeatReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
