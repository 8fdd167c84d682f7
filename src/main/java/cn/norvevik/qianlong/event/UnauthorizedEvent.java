/*
 * Handles an expired or invalid token. It cancels all notifications, stops the heartbeat and
 * SessionService, and clears the stored account and access token. It then broadcasts
 * INVALID_AUTHORIZATION locally with the error code and message.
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
 * token过期或无效的事件，clear session
 * 
 */
public class UnauthorizedEvent {
	/**
	 * Both values are copied unchanged into the "error_code" and "error_msg" extras.
	 */
	public int errcode;
	public String errmsg;
	
	public UnauthorizedEvent(int errcode, String errmsg) {
		this.errcode = errcode;
		this.errmsg = errmsg;
	}

	public void handleUnauthorized(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		nm.cancelAll();

		HeartbeatScheduler.stopHeartbeat(context);

		context.stopService(new Intent(context, SessionService.class));

		AccountStore.getInstance().clear();
		
		AccessTokenStore.getInstance().clear();

		// Broadcast only after the stores are cleared, so receivers see no session.
		Intent intent = new Intent("cn.norvevik.qianlong.action.INVALID_AUTHORIZATION");
		intent.putExtra("error_code", errcode);
		intent.putExtra("error_msg", errmsg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
