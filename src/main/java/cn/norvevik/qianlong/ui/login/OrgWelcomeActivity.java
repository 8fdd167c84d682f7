/*
 * Shows a chosen organization's welcome page with its logo, a picture and up to three timeline
 * lines, then enters the app after a two-second delayed message or on a tap. Entering stores the
 * organization in AccountStore and loads the user's profile. Below SDK 11 it also loads the
 * organization, counts successful replies in completedCount and opens home only when every queued
 * request has succeeded; it then posts LoginSuccessEvent to close the login pages. From SDK 11 up,
 * a successful MeResponse opens home when isLoginComplete holds. A user id of -1 sends the user to
 * the splash screen, and a load error clears the user id and shows its message.
 */
package cn.norvevik.qianlong.ui.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.ProfileStore;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.feed.SecretaryFeedsRequest;
import cn.norvevik.qianlong.http.login.LoginRequest;
import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.http.other.WelcomeReqeust;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.SplashActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrgWelcomeActivity extends LinkedBeActivity {

	/**
	 * The only message handleMessage acts on. The pending message is removed on a tap and in
	 * onDestroy.
	 */
	private static final int MSG_ENTER = 0;
	GestureDetector gestureDetector;

	LoginRequest.LoginResponse.Organization organization;

	/**
	 * True from enterApp until a load fails. It lets handleLoadError act once, keeps taps from
	 * entering again, and below SDK 11 stops late successes from opening home.
	 */
	boolean loadingInProgress;

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and
	 * enterApp runs there when the message fires.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ENTER) {
				enterApp();
			}
		}
	};

	/**
	 * Filled only below SDK 11. checkAllLoaded compares its size with completedCount to know when
	 * all replies are in.
	 */
	List<HttpRequest<?>> pendingRequests = new ArrayList<HttpRequest<?>>();
	int completedCount = 0;

	@Override
	@TargetApi(19)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_org_welcome);
		
		organization = GsonUtils.fromJson(getIntent().getStringExtra("json"), LoginRequest.LoginResponse.Organization.class);
		Log.e(logTag, organization.toString());
		
		LoginRequest.LoginResponse.Welcome wel = organization.welcome;
		// A missing welcome block is replaced by an empty one, so the picture load below has an
		// object to read.
		if (wel == null) wel = new LoginRequest.LoginResponse.Welcome();
		
		TextView[] textViews = new TextView[3];
		textViews[0] = (TextView) findViewById(R.id.text1);
		textViews[1] = (TextView) findViewById(R.id.text2);
		textViews[2] = (TextView) findViewById(R.id.text3);
		
		// Without a timeline, all three text views are hidden. With one, views beyond the number
		// of entries keep their layout text.
		if (organization.timeline != null)
		{
			List<LoginRequest.LoginResponse.Timeline> timeline = organization.timeline;
			
			//时间轴按更新时间排序
			Collections.sort(timeline, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareTimeline((LoginRequest.LoginResponse.Timeline) lhs, (LoginRequest.LoginResponse.Timeline) rhs);
				}
				
				public int compareTimeline(LoginRequest.LoginResponse.Timeline lhs, LoginRequest.LoginResponse.Timeline rhs) {
					// Sorts in ascending updatedTime, so the earliest entries fill the three
					// views.
					return lhs.updatedTime.compareTo(rhs.updatedTime);
				}
			});
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			
			// Entries past the three views are not shown.
			final int count = Math.min(timeline.size(), textViews.length);
			for (int i = 0; i < count; i++) {
				// The formatted date and the description are joined with no separator.
				String text = String.format("%s%s",
						sdf.format(new Date(timeline.get(i).updatedTime)),
						timeline.get(i).description);
				textViews[i].setText(text);
			}
		}  
		else
		{
			for (TextView view : textViews)
			{
				view.setVisibility(View.GONE);
			}
		}
		
		ImageView logoImage = (ImageView) findViewById(R.id.logo);
		ImageLoader.getInstance().displayImage(organization.logo, logoImage,
				GenderUtils.DEFAULT_LOGO_OPTIONS);
		
		ImageView picImage = (ImageView) findViewById(R.id.image);
		// The welcome picture is cached on disk only. The bundled default picture stands in when
		// the URI is empty or loading fails.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.showImageForEmptyUri(R.drawable.lb_pic_welcome)
			.showImageOnFail(R.drawable.lb_pic_welcome)
			.build();
		ImageLoader.getInstance().displayImage(wel.image, picImage, options);
		
		EventBus.getDefault().register(this);
		// Enters automatically after 2000 ms unless a tap enters first and removes this message.
		uiHandler.sendEmptyMessageDelayed(MSG_ENTER, 2000);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap while the profile loads is ignored, so the app is entered once.
				if (!loadingInProgress) {
					uiHandler.removeMessages(MSG_ENTER);
					enterApp();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go only to the gesture detector, which acts on single taps here.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending message keeps enterApp from running after the activity is
		// destroyed.
		uiHandler.removeMessages(MSG_ENTER);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void enterApp() {
		int userId = AccountStore.getInstance().getUserId();
		// -1 means there is no logged-in user. handleLoadError also sets it, so entering again
		// after a failed load goes to the splash screen.
		if (userId == -1) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		} else {
			AccountStore.getInstance().setOrgId(organization.orgId);
			AccountStore.getInstance().setOrgName(organization.orgName);
			AccountStore.getInstance().setFeedOrgTypeName(organization.feedTabNameOrg);
			AccountStore.getInstance().setFeedUserTypeName(organization.feedTabNameUser);
			
			int version = Build.VERSION.SDK_INT;

			if (organization != null) {
				// The welcome request is posted on every entry, and no handler here reads its
				// reply.
				new WelcomeReqeust().post();
			}
			// Below SDK 11, the profile and organization requests are queued and a loading dialog
			// waits for all of them. From 11 up, only the profile is requested and no dialog is
			// shown.
			if (version < 11) {
				pendingRequests.add(new MeRequest());
				
				pendingRequests.add(new OrgRequest(organization.orgId));
				
				loadingInProgress = true;
				// Reset before posting so replies in this round are counted from zero.
				completedCount = 0;
				showLoadingDialog(getString(R.string.data_updating));
				for (HttpRequest<?> request : pendingRequests) {
					request.post();
				}
				Log.i(logTag, "Thread_id=" + Thread.currentThread().getId());
			} else {
				loadingInProgress = true;
				MeRequest request = new MeRequest();
				request.post();
			}
		}
	}

	public void onEventMainThread(OrgRequest.OrgResponse response) {
		// Organization replies count only on the older path; from SDK 11 up they are ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			onRequestResult(response);
		}
	}

	public void onEventMainThread(MeRequest.MeResponse response) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			onRequestResult(response);
		} else {
			// A success while isLoginComplete is false only clears loadingInProgress, so home does
			// not open.
			if (response.errcode == 0 && isLoginComplete()) {
				checkAllLoaded();
			} else if (response.errcode != 0) {
				handleLoadError(response.errmsg);
			} else {
				// Arrived while away: the next tap loads again.
				loadingInProgress = false;
			}
		}
	}

	/**
	 * Counts one success toward the queued total, or passes the error message on.
	 */
	private void onRequestResult(HttpResponse response) {
		if (response.errcode == 0) {
			completedCount++;
			checkAllLoaded();
		} else {
			handleLoadError(response.errmsg);
		}
	}

	private void checkAllLoaded() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Opens home when the count reaches the queue size. The loadingInProgress check keeps
			// an earlier failure in this round from being followed by a late success.
			if (pendingRequests.size() == completedCount && loadingInProgress) {
				dismissLoadingDialog();
				OrgMemberRequest request = new OrgMemberRequest(organization.orgId);
				request.post();
				openHome();
				EventBus.getDefault().post(new LoginSuccessEvent());
			}
		} else {
			// From SDK 11 up there is no counting: home opens at once and no LoginSuccessEvent is
			// posted here.
			openHome();
		}
	}

	private void openHome() {
		//预加载机构列表和秘书动态数据
		new OrgListRequest().post();
		new SecretaryFeedsRequest().post();
		
		//首次进入时打开完善资料页面
		if(!ProfileStore.getInstance().hadShowCompleteProfile()){
			// The flag is set before the activity starts, so the complete-profile page comes up on
			// only one entry.
			ProfileStore.getInstance().setHadShowCompleteProfile(true);
			Intent intent = new Intent(this, CompleteProfileActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	private void handleLoadError(String errorMessage) {
		// Returns at once if no load is in progress. Clearing the user id makes the next entry go
		// to the splash screen instead of loading again.
		if (!loadingInProgress) {
			return;
		}
		loadingInProgress = false;
		AccountStore.getInstance().setUserId(-1);
		showErrorDialog(errorMessage);
	}

	public void onEvent(LoginSuccessEvent event) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
