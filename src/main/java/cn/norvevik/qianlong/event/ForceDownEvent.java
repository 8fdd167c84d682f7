/*
 * Handles the session being kicked off: it cancels all notifications, stops the heartbeat and
 * SessionService, clears the stored account and access token, and only then sends the local
 * FORCE_DOWN broadcast.
 */
package cn.norvevik.qianlong.event;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;

/**
 * 会话被踢下线事件，清除登陆信息并发送强制下线广播
 * 
 */
public class ForceDownEvent {

	/**
	 * Set by whoever creates the event; passed unchanged, even if null, as the "message" extra.
	 */
	public String msg;

	public void handleForceDown(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		nm.cancelAll();

		HeartbeatScheduler.stopHeartbeat(context);

		context.stopService(new Intent(context, SessionService.class));
		
		AccountStore.getInstance().clear();
		
		AccessTokenStore.getInstance().clear();
		
		// Broadcast after the stores are cleared, so receivers see the signed-out state.
		Intent intent = new Intent("cn.norvevik.qianlong.action.FORCE_DOWN");
		intent.putExtra("message", msg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

}
