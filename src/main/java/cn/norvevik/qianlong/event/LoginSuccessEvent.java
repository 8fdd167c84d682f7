/*
 * After login it logs once and posts ApnsRequest, OrgListRequest, GetSettingsRequest and
 * EmoMeRequest without waiting for their results. It also starts SessionService with action
 * "action_connect" and starts the heartbeat.
 */
package cn.norvevik.qianlong.event;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.norvevik.qianlong.http.emo.EmoMeRequest;
import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.http.other.ApnsRequest;
import cn.norvevik.qianlong.http.other.GetSettingsRequest;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.im.session.SessionService;

/**
 * 登陆成功事件
 * 
 */
public class LoginSuccessEvent {

	public void handleLoginSuccess(Context context) {
		Log.i(this.getClass().getSimpleName(), "LoginSuccess.............");
		
		new ApnsRequest().post();
		
		// 拉取Org列表
		new OrgListRequest().post();
		
		Intent intent = new Intent(context, SessionService.class);
		intent.setAction("action_connect");
		context.startService(intent);
		// Started right after the service start request, in the same call.
		HeartbeatScheduler.startHeartbeat(context);
		
		// 拉取开关设置项
		new GetSettingsRequest().post();

		new EmoMeRequest().post();
	}
}
