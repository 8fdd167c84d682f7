/*
 * Shows the circle screen for one organization. It runs two cursor loaders through the same
 * callbacks: one checks whether the shown org has any child organizations, and the other counts
 * members flagged as new. handleLoadResult tells the results apart by loader id. The child-org
 * result decides which fragment fills org_layout, and the new-member count drives the banner and
 * the main screen's badge. topOrgId is resolved in onActivityCreated before the child-org loader
 * starts. The options menu then reads it for the action bar title and for the share content it
 * builds.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.share.WeiXinShare;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * Implements the raw LoaderCallbacks type, so results arrive as Object and onLoadFinished casts
 * them to Cursor.
 */
public class CircleFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks {

	private static final String TAG = "CircleFragment";

	private static final int LOADER_CHILD_ORGS = 0;
	private static final int LOADER_NEW_MEMBERS = 1;
	private FrameLayout noteLayout;
	private TextView noteView;
	/**
	 * 0 means not yet resolved; while it stays 0, onActivityCreated resolves it and starts the
	 * child-org loader.
	 */
	private int topOrgId;
	private String pageName = "CirclePage";

	/**
	 * The loader id selects the query; any id other than LOADER_NEW_MEMBERS gets the child-org
	 * query.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		// Filters by the account's own org id, not topOrgId, so the banner counts new members of
		// the account's org whichever org is shown; a row counts as new when om_is_new is 1.
		case LOADER_NEW_MEMBERS:
			return new CursorLoader(getActivity(),
					OrgMember.CONTENT_ORG_MEMBERS_URI,
					OrgMember.ORG_MEMBERS_PROJECTION, "om_top_org_id=? and om_is_new=?",
					new String[] { "" + AccountStore.getInstance().getOrgId(), "1" },
					"om_pinyin ASC");
		default:
			// 'limit 1' rides on the sort clause, so the query only has to show whether the shown
			// org has a child org.
			return new CursorLoader(getActivity(),
					ContentProvider.createUri(Organization.class, null), null,
					"o_parent_id=?",
					new String[] { "" + topOrgId }, "o_org_id limit 1");
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View fragmentView = inflater.inflate(R.layout.fragment_circle,
				container, false);

		noteLayout = (FrameLayout) fragmentView.findViewById(R.id.note);
		noteView = (TextView) fragmentView.findViewById(R.id.note_view);
		// Tapping the banner opens the list of new members.
		noteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NewOrgMemberActivity.class);
				startActivity(intent);
			}
		});
		return fragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.b_2.b(pageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.b_2.a(pageName);
	}

	private void updateNoteCount(int count) {
		// A count of 0 hides the banner; the badge is updated either way when the host is the main
		// screen (OrgActivity hosts this fragment too).
		if (count == 0) {
			noteLayout.setVisibility(View.GONE);
		} else {
			// The banner text is the new_member_count string formatted with the count.
			noteView.setText(getString(R.string.new_member_count, count));
			noteLayout.setVisibility(View.VISIBLE);
		}

		if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).updateCircleBadge(count);
	}

	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without this, onCreateOptionsMenu below is never called for this fragment.
		setHasOptionsMenu(true);

		if (topOrgId == 0) {
			// OrgActivity names the org to show; the main screen's tab gives none and shows the current one.
			Bundle args = getArguments();
			topOrgId = args != null && args.containsKey(OrgActivity.EXTRA_TOP_ORG_ID)
					? args.getInt(OrgActivity.EXTRA_TOP_ORG_ID) : AccountStore.getInstance().getOrgId();
			// The child-org query puts topOrgId in its selection args, so it can only start after
			// topOrgId is set.
			getLoaderManager().restartLoader(LOADER_CHILD_ORGS, null, this);
		}

		// restartLoader rather than initLoader, so the new-member count is queried again on each
		// onActivityCreated.
		getLoaderManager().restartLoader(LOADER_NEW_MEMBERS, null, this);
	}
	
	

	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater){
		SherlockFragmentActivity sfa= (SherlockFragmentActivity) getActivity();
		ActionBar actionbarVariable = sfa.getSupportActionBar();
		// For the account's own org the stored name is the title; for any other org it is read
		// from the SuperOrg row whose super_top_org_id equals topOrgId.
		actionbarVariable.setTitle(topOrgId == AccountStore.getInstance().getOrgId() ? AccountStore.getInstance().getOrgName()
				: new Select().from(SuperOrg.class).where("super_top_org_id=?", topOrgId).<SuperOrg>executeSingle().orgName);
		
		menu.add(R.string.search).setIcon(R.drawable.ico_chat_search)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						com.umeng.analytics.b_2.b(getActivity(),"circle_list_member_search");
						Intent intent = new Intent(getActivity(),
								SearchOrgMemberActivity.class);
						startActivity(intent);
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(R.string.share).setIcon(R.drawable.ico_share_normal)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Share content is built from the current user's row and the SuperOrg row
						// of the shown org.
						User user = new Select().from(User.class)
								.where("user_user_id=?", AccountStore.getInstance().getUserId())
								.executeSingle();
						
						SuperOrg superOrg = new Select().from(SuperOrg.class)
								.where("super_top_org_id=?", topOrgId)
								.executeSingle();
						
						String superOrgIntro = superOrg.intro;
						// An org without an intro falls back to the app's generic share text.
						if (TextUtils.isEmpty(superOrgIntro)) {
							superOrgIntro = getString(R.string.app_share_content);
						}

						WeiXinShareContent shareContent = new WeiXinShareContent();
						shareContent.setShareImage(new UMImage(getActivity(),
								superOrg.logo));
						shareContent.setShareContent(superOrgIntro);
						shareContent.setTitle(user.realname + "邀请您加入["
								+ superOrg.orgName + "]");
						// The target URL is the app_org_share_url string formatted with the org id
						// and the inviting user's id.
						shareContent.setTargetUrl(getString(
								R.string.app_org_share_url, superOrg.orgId,
								user.userId));
						WeiXinShare.share(getActivity(), shareContent);
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	

	/**
	 * Rows from the child-org query mean the org has sub-orgs, so OrgTreeFragment is shown; no
	 * rows means OrgMemberFragment lists members directly. Either one gets topOrgId under
	 * "top_org_id", the key OrgTreeFragment reads in its loader.
	 */
	public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == LOADER_NEW_MEMBERS) {
			int count = data.getCount();
			updateNoteCount(count);
		} else {
			Fragment f;
			if (data.moveToFirst()) {
				f = new OrgTreeFragment();
			} else {
				f = new OrgMemberFragment();
			}
			Bundle args = new Bundle();
			args.putInt("top_org_id", topOrgId);
			f.setArguments(args);
			// commitAllowingStateLoss lets the replace go through even when the load finishes
			// after the activity saved its state.
			getChildFragmentManager().beginTransaction()
					.replace(R.id.org_layout, f).commitAllowingStateLoss();
		}
	}

}
