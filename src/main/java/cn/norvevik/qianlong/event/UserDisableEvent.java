/*
 * Handles a frozen account: cancels all notifications, stops the heartbeat and SessionService,
 * clears the stored account and access token, then sends the local ACCOUNT_FORBIDDEN broadcast.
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
 * 用户被冻结事件，清除登陆信息并发送账号禁用广播
 * 
 */
public class UserDisableEvent {

	/**
	 * There is no constructor; the creator sets this field, and it is sent unchanged, even if
	 * null, as the "message" extra.
	 */
	public String msg;

	public void handleUserDisable(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		nm.cancelAll();

		HeartbeatScheduler.stopHeartbeat(context);
		
		context.stopService(new Intent(context, SessionService.class));
		
		AccountStore.getInstance().clear();
		
		AccessTokenStore.getInstance().clear();
		
		Intent intent = new Intent("cn.norvevik.qianlong.action.ACCOUNT_FORBIDDEN");
		intent.putExtra("message", msg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	}

}
