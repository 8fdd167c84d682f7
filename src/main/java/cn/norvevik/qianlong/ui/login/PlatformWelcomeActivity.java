/*
 * Shows the platform welcome screen: a slider of five bundled pictures that cycles on its own,
 * plus buttons for invitation verification and login. Cycling starts in onResume and stops in
 * onPause, so it runs only while the screen is in front. The screen closes itself on
 * LoginSuccessEvent, which is why the registration in onCreate is undone in onDestroy.
 */
package cn.norvevik.qianlong.ui.login;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import cn.norvevik.qianlong.widget.SliderLayout;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * 欢迎页面
 */
public class PlatformWelcomeActivity extends LinkedBeActivity {

	SliderLayout sliderLayout;

	@Override
	@TargetApi(19)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From KitKat up, the status bar is made translucent so the slider can draw beneath it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_platform_welcome);
		sliderLayout = (SliderLayout) findViewById(R.id.slider);
		sliderLayout.setAdapter(new BannerPagerAdapter());
		sliderLayout.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sliderLayout.startAutoCycle();
	}

	@Override
	protected void onPause() {
		sliderLayout.stopAutoCycle();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onInviteClick(View v) {
		Intent intent = new Intent(this, InvitationVerifyActivity.class);
		startActivity(intent);
	}

	public void onLoginClick(View v) {
		// Records the analytics event before opening the login screen.
		MobclickAgent.onEvent(this, "login_start_login");
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	public void onEvent(LoginSuccessEvent event) {
		finish();
	}

	/**
	 * Creates one full-size, center-cropped ImageView per bundled picture when the pager asks for
	 * it, and frees it when the pager drops the page.
	 */
	private class BannerPagerAdapter extends PagerAdapter {

		private int[] bannerResIds = new int[] {
				R.drawable.platform_1,
				R.drawable.platform_2,
				R.drawable.platform_3,
				R.drawable.platform_4,
				R.drawable.platform_5
		};

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView, as returned by instantiateItem.
			return object == view;
		}

		@Override
		public int getCount() {
			return bannerResIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(PlatformWelcomeActivity.this);
			ViewGroup.LayoutParams layoutParams =
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
			//设置图像的宽高
			imageView.setLayoutParams(layoutParams);
			//设置图像缩放方式
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The position indexes bannerResIds directly, so it must stay below getCount().
			DensityUtils.setImageResource(imageView, bannerResIds[position]);
			//添加ImageView到ViewPager中
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only an ImageView has its image released, and that happens before it is removed from
			// the container.
			if (object instanceof ImageView) {
				DensityUtils.recycleImage((View)object);
			}
			container.removeView((View)object);
		}
	}
}
