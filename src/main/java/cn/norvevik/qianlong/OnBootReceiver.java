/*
 * Starts the heartbeat on any broadcast this receiver gets, as long as the stored account's user
 * id is positive; otherwise it does nothing.
 */
package cn.norvevik.qianlong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.session.AccountStore;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AccountStore store = AccountStore.getInstance();
        if (store.getUserId() > 0) {
            HeartbeatScheduler.startHeartbeat(context);
        }
    }
}
