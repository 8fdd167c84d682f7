/*
 * Shows one user's business card and the actions on it (share, greet, chat, certification, feed,
 * edit). onCreate reads the user id from the intent, reads the cached User row, posts a
 * BizCardRequest on first creation only, and starts two cursor loaders. Each loaded user row
 * rebinds the title, card, detail and toolbar views. Responses arrive as EventBus events on the
 * main thread, so the activity registers in onCreate and unregisters in onDestroy. Sharing runs in
 * two steps: onShareClick packs the card fields for CardShareActivity, and a later onNewIntent
 * carrying a web target URL opens CardShareDialog, which sends the card and an optional comment to
 * a chat.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.a.b_2;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Company;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.ShareUrls;
import cn.norvevik.qianlong.event.ShareEvent;
import cn.norvevik.qianlong.http.user.BizCardRequest;
import cn.norvevik.qianlong.http.user.CertificationRequest;
import cn.norvevik.qianlong.http.user.GreetRequest;
import cn.norvevik.qianlong.im.command.chat.ChatSendCommand;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.share.activity.CardShareActivity;
import cn.norvevik.qianlong.ui.view.CardToolbar;
import cn.norvevik.qianlong.ui.view.CardView;
import cn.norvevik.qianlong.ui.view.DetailInfoView;
import cn.norvevik.qianlong.ui.view.ImageTitleView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class CardActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Read with a default of -1, so a missing extra makes every user and company query match no
	 * row and leaves userInfo null.
	 */
	public static final String EXTRA_USER_ID = "user_id";
	
	/**
	 * The EXTRA_CARD_* keys are written by onShareClick and read back by CardShareDialog from its
	 * arguments; EXTRA_CARD_GRADER carries the gender int.
	 */
	public static final String EXTRA_CARD_NAME = "card_name";//名片昵称
	public static final String EXTRA_CARD_TITLE = "card_title";//名片职位
	public static final String EXTRA_CARD_COMPANY = "card_company";//名片单位介绍
	public static final String EXTRA_CARD_UID = "card_uid";//名片的UID
	public static final String EXTRA_CARD_PORTRAIT = "card_portrait";//名片头像url路径
	public static final String EXTRA_CARD_GRADER = "card_grader";//名片的性别
	
	/**
	 * Loader ids; handleLoadResult switches on them to tell the two cursors apart.
	 */
	private static final int LOADER_USER_CARD = 0;
	private static final int LOADER_COMPANY = 1;
	
	/**
	 * Starts as the intent's id and is overwritten with the loaded user's userId.
	 */
	int cardUserId;
	/**
	 * Starts as the account's org id and becomes the loaded user's topOrgId; onShareClick uses it
	 * to build the share URL.
	 */
	int orgId;
	/**
	 * Stays null until a matching row exists locally; handlers that read it check for null first.
	 */
	User userInfo;
	
	private TextView titleView;
	/**
	 * Set when a CertificationRequest is posted; while true, onCertificationClick posts nothing
	 * more.
	 */
	boolean certificating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cardUserId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
		orgId = AccountStore.getInstance().getOrgId();
		// Queried synchronously, before the loaders deliver, so showIllustration can check the
		// user's state during onCreate.
		userInfo = new Select().from(User.class).where("user_user_id=?",cardUserId).executeSingle();
		setContentView(R.layout.layout_card);
		// Registered before the request is posted so its response event is not missed.
		EventBus.getDefault().register(this);
		// Runs only on a fresh start, not on recreation after a configuration change; the user
		// loader shows whatever row is stored.
		if(savedInstanceState == null) {
			new BizCardRequest(cardUserId).post();
		}
		initActionBar();
		restartLoaders();
		showIllustration();
	}
	
	private void initActionBar() {
		View customView = LayoutInflater.from(this).inflate(R.layout.layout_card_bar, null);
		titleView = (TextView) customView.findViewById(R.id.bar_title);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.CENTER);
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getSupportActionBar().setCustomView(customView, layoutParams);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle("返回");
	}
	
	private void updateStatusTitle(){
		ImageTitleView statusTitle = (ImageTitleView) findViewById(R.id.his_status);
		// For your own card the title is "my feed". For another user, gender 0 gives "his" and any
		// other value gives "her".
		if(AccountStore.getInstance().getUserId() == userInfo.userId){
			statusTitle.setTitle("我的动态");
		}else{
			if(userInfo.gender == 0){
				//男
				statusTitle.setTitle("他的动态");
			}else{
				//女
				statusTitle.setTitle("她的动态");
			}
		}
	}
	
	private void showIllustration() {
		// Shows only on another user's card whose state is 2. The preference flag then limits it
		// to once per install of this activity's preferences.
		if(cardUserId != AccountStore.getInstance().getUserId() && userInfo != null && userInfo.state != null && userInfo.state == 2) {
			// getPreferences(0) opens this activity's own private preference file.
			SharedPreferences prefs = getPreferences(0);
			if(!prefs.getBoolean("has_illustration", false)) {
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, IllustrationFragment.newInstance(R.drawable.illustration_card), "illustration").commit();
				// Stored right after the fragment is added, so later visits skip the illustration.
				prefs.edit().putBoolean("has_illustration", true).commit();
			}
		}
	}
	
	private void restartLoaders() {
		// restartLoader drops any earlier loader with the same id, so both queries run again with
		// the current cardUserId.
		getSupportLoaderManager().restartLoader(LOADER_USER_CARD, null, this);
		getSupportLoaderManager().restartLoader(LOADER_COMPANY,  null, this);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	public void onEventMainThread(BizCardRequest.BizCardResponse response){
		// Only failures are reported; a successful refresh reaches the views through the user
		// loader.
		if(response.errcode != 0){
			CommonUtils.showToast(this, getString(R.string.update_data_fail));
		}
	}
	
	public static void start(Context context, int userId) {
		Intent intent = new Intent(context, CardActivity.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		context.startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		
		menu.add(R.string.share).setIcon(R.drawable.lb_ico_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The menu path passes a null View; onShareClick never reads its argument.
				onShareClick(null);
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader =  null;
		switch(id) {
		case LOADER_USER_CARD:
			// A URI from ContentProvider.createUri lets the CursorLoader observe the User table
			// and deliver a new cursor when it changes.
			loader = new CursorLoader(this, ContentProvider.createUri(User.class, null),
				null, "user_user_id=?", new String[]{cardUserId + ""}, null);
			break;
		case LOADER_COMPANY:
			// Filters by the account's org id, not by the orgId field that the user load updates.
			loader = new CursorLoader(this, ContentProvider.createUri(Company.class, null), null, 
					"company_user_id=? and company_org_id=?", new String[]{"" + cardUserId, "" + AccountStore.getInstance().getOrgId()}, null
				);
			break;
		}
		return loader;
	}
	
	public void onLoadFinished(Loader loader, Cursor cursor) {
		handleLoadResult(loader, cursor);
	}
	
	public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_USER_CARD:
			// An empty cursor changes nothing, so the views keep their previous content.
			if(cursor.moveToFirst()) {
				User user = new User();
				user.loadFromCursor(cursor);
				userInfo = user;
				// For example, a stored row with userId 42 and topOrgId 7 sets cardUserId to 42
				// and orgId to 7, and the share URL then uses (7, 42).
				cardUserId = user.userId;
				orgId = user.topOrgId;
				updateStatusTitle();
				bindCardView(user);
				bindDetailInfo(user);
				// The toolbar is made visible only for state 2; any other state leaves it as the
				// layout set it.
				if(user.state != null && user.state == 2) bindToolbar(user);
			}
			
			
			break;
		case LOADER_COMPANY:
			// Only the first row is read, so the list holds zero or one company.
			ArrayList<Company> companies = new ArrayList<Company>();
			if(cursor.moveToFirst()) {
				Company company = new Company();
				company.loadFromCursor(cursor);
				companies.add(company);
			}
			onLoadCompanies(companies);
			break;
		}
		
	}



	/**
	 * Nothing to release: handleLoadResult copies the row into new objects and keeps no cursor.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}
	
	private void bindCardView(User user) {
		titleView.setText(user.realname);
		((CardView) findViewById(R.id.card)).setUserinfo(user);
	}
	
	private void bindDetailInfo(User user) {
		((DetailInfoView) findViewById(R.id.detail_info)).setUserinfo(user);
	}
	
	private void bindToolbar(User user) {
		CardToolbar toolbar = (CardToolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setUserinfo(user);
	}
	
	private void onLoadCompanies(ArrayList<Company> companies) {
	}
	
	public void onCertificationClick(View v) {
		// Acts only on a loaded, uncertificated user. On your own card with infoPercent other than
		// 100, it goes to the o chain with the information tips strings instead of posting.
		if(userInfo != null && !userInfo.certificated) {
			if(cardUserId == AccountStore.getInstance().getUserId() && 
					((User) new Select().from(User.class).where("user_user_id=?", "" + AccountStore.getInstance().getUserId()).executeSingle()).infoPercent != 100) {
				o.a(this, getSupportFragmentManager())
				.b(R.string.information_tips)
				.c(R.string.certification_tips)
				.d(R.string.comfirm)
				.c();
			} else if(!certificating) {
				certificating = true;
				new CertificationRequest(cardUserId).post();
			}
		}
	}
	
	public void onFeedClick(View v) {
		// A userId of 0 is treated as not loaded.
		if(userInfo != null && userInfo.userId != 0) MyFeedActivity.start(this, userInfo.userId);
	}
	
	public void onEditInfoClick(View v) {
        MobclickAgent.b(this, "card_self_info_edit");
		startActivity(new Intent(this, EditInfoActivity.class));
	}
	
	public void onShareClick(View v) {
		if (userInfo != null) {
			
			//构造用户名片数据
			Bundle shareData = new Bundle();
			shareData.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE", userInfo.portrait);
			shareData.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE", "来自云圈的名片");
			
			// For realname N, title T and company C the text is "[名片]N T\nC". An empty title gives
			// "[名片]N\nC", and both empty give "[名片]N".
			String desc = "[名片]" + userInfo.realname;
			if(!TextUtils.isEmpty(userInfo.companyTitle)) {
				desc += " " + userInfo.companyTitle;
			}
			if(!TextUtils.isEmpty(userInfo.companyName)) {
				desc += "\n" + userInfo.companyName;
			}
			shareData.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC", desc);
			shareData.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL", ShareUrls.getCardShareUrl(this, orgId, cardUserId));
			// Names this class as the target; onNewIntent reacts only to intents that carry
			// KEY_WEB_TARGET_URL.
			shareData.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TARGET_ACTIVITY", CardActivity.class.getName());
			
			// Plain copies of the card fields, which CardShareDialog reads from its arguments.
			shareData.putInt(EXTRA_CARD_UID, cardUserId);
			shareData.putString(EXTRA_CARD_COMPANY, userInfo.companyName);
			shareData.putString(EXTRA_CARD_TITLE, userInfo.companyTitle);
			shareData.putString(EXTRA_CARD_NAME, userInfo.realname);
			shareData.putString(EXTRA_CARD_PORTRAIT, userInfo.portrait);
			shareData.putInt(EXTRA_CARD_GRADER, userInfo.gender);
			startActivity(CardShareActivity.createIntent(this, shareData));
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Intents without a non-empty web target URL are ignored apart from super.
		if (!TextUtils.isEmpty(intent.getStringExtra("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL"))) {
			// Any dialog already tagged "share" is removed first, so only one is shown;
			// commitAllowingStateLoss tolerates an intent that arrives after state was saved.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("share");
			if(prev != null) {
				getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
			}
			
			CardShareDialog dialog = new CardShareDialog();
			// All extras are passed on, including share_chat_id and share_chat_type, which the
			// dialog needs to address the chat.
			dialog.setArguments(intent.getExtras());
			dialog.show(getSupportFragmentManager(), "share");
		}
	}
	
	/**
	 * Rebuilds its whole view from getArguments(), so a copy recreated by the fragment manager
	 * shows the same card.
	 */
	public static class CardShareDialog extends o {

		@Override
		protected b_2.a_2 a (b_2.a_2 helper) {
			
			Bundle data = getArguments();
			final String desc = data.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC");
			final String cardPortraitUrl = data.getString(EXTRA_CARD_PORTRAIT);
			final String cardUserName = data.getString(EXTRA_CARD_NAME);
			final String cardUserCompany = data.getString(EXTRA_CARD_COMPANY);
			final String cardUserTitle = data.getString(EXTRA_CARD_TITLE);
			final int cardUserUid = data.getInt(EXTRA_CARD_UID);
			final int cardUserGrader = data.getInt(EXTRA_CARD_GRADER);
			// Absent keys give 0 for both the chat id and the type.
			final long chatId = data.getLong("share_chat_id");
			final int chatType = data.getInt("share_chat_type");
			
			
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_card, null);
			
			final ImageView image = (ImageView) contentView.findViewById(R.id.image);
			final TextView info = (TextView) contentView.findViewById(R.id.detail);
			final EditText comment = (EditText) contentView.findViewById(R.id.comment);
			
			/**装载名片头像资源*/
			DisplayImageOptions options = GenderUtils.getPortraitOptions(cardUserGrader);
			ImageLoader.getInstance().displayImage(cardPortraitUrl, image, options);
			info.setText(desc);
			
			helper.a(contentView);
			helper.a(R.string.comfirm, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The card goes out as its own message. The comment is trimmed and, if
					// anything remains, sent as a second text message to the same chat.
					ChatSendCommand.create(chatType).shareCardToUser(chatId, cardUserName, 
							cardPortraitUrl, cardUserCompany, cardUserTitle, cardUserUid);
					//同时发送评论
					final String text = comment.getText().toString().trim();
					if(!TextUtils.isEmpty(text)) {
						ChatSendCommand.create(chatType).sendText(chatId, text);
					}
					
					// Dismisses even if state has already been saved.
					dismissAllowingStateLoss();
				}
			});
			
			helper.b(R.string.cancel, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
			
			return helper;
		}
		
	}
	
	/**
	 * 处理分享回调，提示结果给用户
	 */
	public void onEventMainThread(ShareEvent event) {
		// Status 2 shows success, status 3 shows failure, and any other status shows nothing.
		if (event.status == 2) {
			Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show();
		} else if (event.status == 3) {
			Toast.makeText(this, R.string.share_failure, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onEventMainThread(GreetRequest.GreetResponse response){
		// Failures show the server's errmsg; success is silent.
		if(response.errcode != 0){
			showMessage(response.errmsg);
		}
	}
	
	public void onGreetClick(View v){
        MobclickAgent.b(this, "card_greet");
        new GreetRequest(cardUserId).post();
	}
	
	public void onChatClick(View v){
        MobclickAgent.b(this, "card_chat");
        // Passes userInfo.userId, not cardUserId, so it needs a loaded user.
        ConversationActivity.start(this, userInfo.userId, 1);
	}
}
