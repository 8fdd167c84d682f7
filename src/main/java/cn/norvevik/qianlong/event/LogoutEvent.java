/*
 * Logs the user out: clears the image loader's memory cache and the ActiveAndroid cache, posts the
 * logout request and sends a session sync, cancels all notifications, and stops SessionService and
 * the heartbeat. It then clears the stored account and access token and broadcasts EXIT locally.
 */
package cn.norvevik.qianlong.event;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.norvevik.qianlong.http.login.LogoutRequest;
import cn.norvevik.qianlong.im.command.push.SessionSyncCommand;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.ActiveAndroid;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 注销用户事件，清除登陆信息并发送退出广播
 * 
 */
public class LogoutEvent {

	public void handleLogout(Context context) {
		ImageLoader.getInstance().clearMemoryCache();
		ActiveAndroid.clearCache();
		
		// Both the logout request and the session sync are issued before AccountStore and
		// AccessTokenStore are cleared below.
		new LogoutRequest().post();

		// 会话同步
		new SessionSyncCommand().send();
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		nm.cancelAll();
		
		context.stopService(new Intent(context, SessionService.class));

		HeartbeatScheduler.stopHeartbeat(context);
		
		AccountStore.getInstance().clear();
		
		AccessTokenStore.getInstance().clear();

		// Sent last, after every local sign-out step has run.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cn.norvevik.qianlong.action.EXIT"));
	}
}
