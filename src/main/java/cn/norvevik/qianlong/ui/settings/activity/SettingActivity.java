/*
 * Settings screen that mirrors three stored notification toggles and a contact-privacy toggle, and
 * links to feedback, version check, store rating, about and service-terms pages, plus logout.
 * Toggling a notification switch saves the value locally and sends it to the server. Toggling
 * privacy sends a profile edit and disables the switch until the matching MeEditResponse arrives
 * over EventBus, which needs the register call in onCreate and the unregister in onDestroy. Both
 * confirm dialogs report through onPositiveButtonClicked, told apart by their action ids, and the
 * update path hands a DownloadFile to UpdateService.
 */
package cn.norvevik.qianlong.ui.settings.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import thirdparty.android.lib.dialogs.simple.DialogBuilder;
import thirdparty.android.lib.dialogs.simple.DialogCallback;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.session.SecretaryStore;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.event.LogoutEvent;
import cn.norvevik.qianlong.http.other.ApnsRequest;
import cn.norvevik.qianlong.http.other.SettingsRequest;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.settings.service.UpdateService;

import com.activeandroid.query.Select;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingActivity extends LinkedBeActivity implements CompoundButton.OnCheckedChangeListener,DialogCallback {
	/**
	 * Action ids passed to setConfirmActionId and handed back as the argument of
	 * onPositiveButtonClicked.
	 */
	protected static final int EXIT_DIALOG_ID = 0;
	protected static final int UPDATE_DIALOG_ID = 1;


	Switch feedAlertSwitch;
	Switch commentAlertSwitch;
	Switch chatAlertSwitch;
	Switch shieldPhoneSwitch; //屏蔽手机号码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTitle(R.string.settings);
		
		// 商圈动态
		feedAlertSwitch = (Switch) findViewById(R.id.feed_alert);
		// A switch starts on only when the stored setting equals 1. The listener is attached after
		// setChecked so that restoring the state sends no request.
		feedAlertSwitch.setChecked(NotificationSettings.getInstance()
				.getSetting(2) == 1);
		feedAlertSwitch.setOnCheckedChangeListener(this);

		// 评论 回复
		commentAlertSwitch = (Switch) findViewById(R.id.comment_alert);
		commentAlertSwitch.setChecked(NotificationSettings.getInstance()
				.getSetting(3) == 1);
		commentAlertSwitch.setOnCheckedChangeListener(this);

		// 亲们聊天
		chatAlertSwitch = (Switch) findViewById(R.id.chat_alert);
		chatAlertSwitch.setChecked(NotificationSettings.getInstance()
				.getSetting(1) == 1);
		chatAlertSwitch.setOnCheckedChangeListener(this);

		//屏蔽联系方式
		shieldPhoneSwitch = (Switch) findViewById(R.id.shieldPhone);
		// The listener is attached only after the refresh, which itself detaches the listener
		// while it sets the state.
		refreshShieldPhone();
		shieldPhoneSwitch.setOnCheckedChangeListener(this);

		// 事件
		EventBus.getDefault().register(this);


		//通知apns请求
		new ApnsRequest().post();
	}

	private void refreshShieldPhone(){
		// Reads the locally stored row of the signed-in user.
		User user = new Select().from(User.class).where("user_user_id=?",AccountStore.getInstance().getUserId()).executeSingle();
		// The switch is on (number shown) when no row exists or when telShield is anything but 1.
		boolean isShow = user == null || user.telShield.intValue() != 1;
		// Detaching the listener keeps this programmatic setChecked from firing onCheckedChanged
		// and sending another edit request.
		shieldPhoneSwitch.setOnCheckedChangeListener(null);
		shieldPhoneSwitch.setChecked(isShow);
		shieldPhoneSwitch.setOnCheckedChangeListener(this);
	}

	public void onSuggestClick(View view) {
		MobclickAgent.onEvent(this, "setting_advice");
		
		ConversationActivity.start(this,SecretaryStore.getInstance().getSecretaryUid(), 1);
	}
	
	public void onCheckVersionClick(View view) {
		MobclickAgent.onEvent(this, "setting_new_version");
		int currentVersionCode = UpgradeStore.getInstance().getVersionCode();

		// The dialog appears only when the advertised upgrade version is strictly greater, e.g. 12
		// against 11. Equal versions show the up-to-date toast instead.
		if (UpgradeStore.getInstance().getUpgradeVersion() > currentVersionCode) {

			String tip = getString(R.string.upgrade_tip, UpgradeStore
					.getInstance().getUpgradeRemark());
			
			DialogBuilder
					.createBuilder(this, getSupportFragmentManager())
					.setTitle(R.string.upgrade_title)
					.setMessage(tip)
					.setPositiveButtonText(getString(R.string.upgrade_now))
					.setNegativeButtonText(getString(R.string.upgrade_next))
					.setConfirmActionId(UPDATE_DIALOG_ID)
					.show();
		} else {
			showToast(R.string.newest_tip);
		}
	}

	public void onGradeClick(View view) {
		MobclickAgent.onEvent(this, "setting_grade");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// One device brand gets its own store URI scheme and task flags; every other device uses
		// the market details URI.
		if ("samsung".equals(android.os.Build.BRAND)) {
			intent = new Intent();
			intent.setData(Uri.parse("samsungapps://ProductDetail/"
					+ getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		}
		// If no installed app handles the URI, startActivity throws and a toast is shown instead.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.showToast(this, getString(R.string.setting_message_alert));
		}
	}

	public void onAboutClick(View view) {
		MobclickAgent.onEvent(this, "settting_about");
		startActivity(new Intent(this, AboutUsActivity.class));
	}
	
	public void onContractClick(View view) {
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", getString(R.string.service_protocol));
		startActivity(intent);
	}

	public void onExitClick(View view) {
		DialogBuilder.createBuilder(this, getSupportFragmentManager())
				.setMessage(getString(R.string.confirm_exit))
				.setTitle(R.string.exit_confirm)
				.setPositiveButtonText(getString(R.string.confirm))
				.setNegativeButtonText(getString(R.string.cancel))
				.setConfirmActionId(EXIT_DIALOG_ID)
				.show();
	}


	@Override
	public void onPositiveButtonClicked(int type){
		switch (type) {
			case EXIT_DIALOG_ID:
				MobclickAgent.onEvent(this, "setting_exit");
				// This screen only posts LogoutEvent; the logout work happens in its EventBus
				// subscribers.
				EventBus.getDefault().post(new LogoutEvent());
				break;
			case UPDATE_DIALOG_ID:
					// 下载安装包并安装
					String url = UpgradeStore.getInstance().getUpgradeUrl();
					// Only a non-empty URL ending in .apk is downloaded; anything else shows the
					// failure toast.
					if( !TextUtils.isEmpty(url) && url.endsWith(".apk")){
						Intent downloadIntent = new Intent(this,UpdateService.class);
						UpdateService.DownloadFile downloadFile = new UpdateService.DownloadFile();
						String[] arr = url.split("/");
						// The base name is the last path segment up to its first dot, lower-cased
						// below. A URL ending in /App_2.apk gives app_2, and one ending in
						// /app.v2.apk gives app.
						String fileName = arr[ arr.length-1 ].split("\\.")[0];
						downloadFile.fileName = fileName.toLowerCase();
						downloadFile.fileUrl = UpgradeStore.getInstance().getUpgradeUrl();
						downloadFile.versionCode = UpgradeStore.getInstance().getUpgradeVersion();
						// The trailing slash matters because UpdateService builds the install URI
						// by plain concatenation of this path and the file name.
						downloadFile.fileSavePath = StorageUtils.getExternalOrCacheDir(LBApplication.instance,"download") + "/";
						downloadIntent.putExtra(UpdateService.EXTRA_DOWNLOAD,downloadFile);

						startService(downloadIntent);
					}else{
						CommonUtils.showToast(this,getString(R.string.download_failure));
					}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onNegativeButtonClicked(int action) {
	}
	
	@Override
	public void onNeutralButtonClicked(int action) {
	}

	public void onEventMainThread(MeEditRequest.MeEditResponse event) {
		// Re-enables the switch that onCheckedChanged disabled and resyncs it to the stored user
		// row, whether or not the edit succeeded.
		shieldPhoneSwitch.setEnabled(true);
		refreshShieldPhone();
		if(event.errcode != 0){
			Toast.makeText(SettingActivity.this, event.errmsg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {

		//用户手机屏蔽
		if(switchButton.getId() == R.id.shieldPhone){
			// Checked sends 0 and unchecked sends 1. This matches refreshShieldPhone, which treats
			// a stored 1 as unchecked.
			int isShow = shieldPhoneSwitch.isChecked() ? 0 : 1;
			new MeEditRequest("user_tel_private",isShow+"").post();
			// Stays disabled until the MeEditResponse handler runs, so the user can't toggle again
			// while the edit is pending.
			shieldPhoneSwitch.setEnabled(false);
			return ;
		}

		// Switch ids map to setting types (chat 1, feed 2, comment 3), the same keys read in
		// onCreate. Analytics events are logged only when a switch is turned off.
		int value = isChecked ? 1 : 0;
		int type=1;
		switch (switchButton.getId()) {
		case R.id.feed_alert:
			type = 2;
			if( value == 0 ){
				MobclickAgent.onEvent(this,"setting_feed_upgrade_off");
			}
			break;
		case R.id.comment_alert:
			type = 3;
			if( value == 0 ){
				MobclickAgent.onEvent(this, "setting_feed_reply_off");
			}
			break;
		case R.id.chat_alert:
			type = 1;
			if( value == 0 ){
				MobclickAgent.onEvent(this, "setting_chat_off");
			}
			break;

		default:
			break;
		}
		// The local copy is written whatever the server request later returns.
		NotificationSettings.getInstance().saveSetting(type, value);

		//设置请求
		new SettingsRequest(type, value).post();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
