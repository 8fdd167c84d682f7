/*
 * Shows a full-screen splash image and starts analytics. After 2000 ms it opens MainActivity and
 * posts LoginSuccessEvent if both a user id and an org id are stored, otherwise it opens
 * PlatformWelcomeActivity. Either way the splash activity finishes.
 */
package cn.norvevik.qianlong.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.ui.login.PlatformWelcomeActivity;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class SplashActivity extends Activity {
	ImageView splashView;
	AccountStore accountStore;
	/**
	 * Posts the delayed routing runnable; onDestroy clears it so leaving early does not open the
	 * next screen.
	 */
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		splashView = new ImageView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		splashView.setLayoutParams(params);
		splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		DensityUtils.setImageResource(splashView, R.drawable.splash);
		setContentView(splashView);
		
		accountStore = AccountStore.getInstance();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// -1 marks an unset id, and both ids must be set, whereas MainActivity checks only
				// the user id.
				if (accountStore.getUserId() != -1 && accountStore.getOrgId() != -1) {
					navigateToMain();
					EventBus.getDefault().post(new LoginSuccessEvent());
				} else {
					navigateToWelcome();
				}			
			}
		}, 2000);
		
		initAnalytics();
	}	
	
	private void initAnalytics() {        
		MobclickAgent.e(false);
		MobclickAgent.d(false);
		MobclickAgent.d(this);
    }

	protected void navigateToWelcome() {
		Intent register = new Intent(this, PlatformWelcomeActivity.class);
		startActivity(register);
		finish();
	}

	protected void navigateToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// A null token removes every pending callback and message on this handler.
		handler.removeCallbacksAndMessages(null);
		if(splashView != null) {
			DensityUtils.recycleImage(splashView);
			splashView = null;
		}
		super.onDestroy();
	}
}
