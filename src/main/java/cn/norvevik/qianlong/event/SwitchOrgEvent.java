/*
 * Switches org: sends a session sync, cancels all notifications, stops SessionService and the
 * heartbeat, then broadcasts EXIT and opens OrgWelcomeActivity with the org JSON under "json".
 * Unlike logout, it leaves AccountStore and AccessTokenStore untouched.
 */
package cn.norvevik.qianlong.event;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.norvevik.qianlong.im.command.push.SessionSyncCommand;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.ui.login.OrgWelcomeActivity;

/**
 * 切换组织事件，停止会话并打开组织欢迎界面
 * 
 */
public class SwitchOrgEvent {

	public final String orgJson;

	public SwitchOrgEvent(String json) {
		this.orgJson = json;
	}

	public void handleSwitchOrg(Context context) {
		// 会话同步
		new SessionSyncCommand().send();
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		nm.cancelAll();

		context.stopService(new Intent(context, SessionService.class));

		HeartbeatScheduler.stopHeartbeat(context);
				
		// sendBroadcastSync runs every receiver before it returns, so EXIT handling finishes
		// before the welcome activity is started.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("cn.norvevik.qianlong.action.EXIT"));

		Intent intent = new Intent(context, OrgWelcomeActivity.class);
		intent.putExtra("json", orgJson);
		// NEW_TASK allows starting from a non-Activity context, and CLEAR_TOP drops activities
		// above an existing OrgWelcomeActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
