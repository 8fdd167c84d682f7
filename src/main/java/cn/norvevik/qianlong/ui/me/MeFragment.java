/*
 * Runs the "me" tab. It inflates rows for the profile, the user's own feeds, items related to the
 * user, an invite action and an org list, and wires each click to an analytics event and an
 * activity or share. The screen fills only from local content-provider cursors: reloadData
 * restarts the loaders, and handleLoadFinished routes each cursor by loader id. On first creation
 * it also posts MeRequest and RelatedMeRequest. The EventBus registration lives from onCreateView
 * to onDestroyView. hasNewRelated carries the unread state of the newest related entry across
 * loads, so the feed notification is cancelled when that entry turns read.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.feed.RelatedMeRequest;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.http.user.SaveLiveAppInfoRequest;
import cn.norvevik.qianlong.model.Company;
import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.settings.activity.SettingActivity;
import cn.norvevik.qianlong.ui.share.WeiXinShare;
import cn.norvevik.qianlong.ui.view.ImageTitleView;
import cn.norvevik.qianlong.ui.view.OrgListHolderView;
import cn.norvevik.qianlong.ui.view.UserProfileView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = "MeFragment";
    /**
     * Loader ids used as switch keys in both onCreateLoader and handleLoadFinished; reloadData
     * restarts only LOADER_USER, LOADER_RELATED and LOADER_ORG.
     */
    private static final int LOADER_USER = 0;
    private static final int LOADER_COMPANY = 1;
    private static final int LOADER_RELATED = 3;
    /**
     * The same name goes to onPageStart and onPageEnd, so analytics can pair the resume and pause
     * of this page.
     */
    private String pageName = "MePage";
    private static final int LOADER_ORG = 4;

    private ImageTitleView pendingView;
    private ImageTitleView myStatusView;
    private OrgListHolderView orgListView;
    private User userInfo;
    /**
     * True when the related entry shown last was unread; compared with the next load to detect an
     * unread-to-read change.
     */
    private boolean hasNewRelated;
    private ImageTitleView relatedView;
    private ImageTitleView inviteView;
    private ImageTitleView extraView;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader built in onCreateLoader is a CursorLoader, so the raw data object can be
        // cast to Cursor.
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "onCreateView");
        View contentView = inflater.inflate(R.layout.layout_me, container, false);
        myStatusView = (ImageTitleView) contentView.findViewById(R.id.my_status);
        myStatusView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "me_my_feeds");
                MyFeedActivity.start(getActivity(), AccountStore.getInstance().getUserId());
            }
        });
        relatedView = (ImageTitleView) contentView.findViewById(R.id.my_refers);
        relatedView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "me_relate_me");
                Intent intent = new Intent(getActivity(), RelateToMeActivity.class);
                startActivity(intent);
            }
        });
        inviteView = (ImageTitleView) contentView.findViewById(R.id.invite);
        inviteView.setArrowVisible(false);
        inviteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the current account's user row from the local store so its realname can go
                // into the share title.
                User userInfo = User.findByUserId(AccountStore.getInstance().getUserId());
                WeiXinShareContent content = new WeiXinShareContent();
                content.setShareImage(new UMImage(getActivity(), R.drawable.ic_share_app));
                content.setShareContent(getString(R.string.app_share_content));
                content.setTitle(getString(R.string.app_share_title, userInfo.realname,
                        getString(R.string.app_name)));
                content.setTargetUrl(getString(R.string.app_share_url));
                WeiXinShare.share(getActivity(), content);
            }
        });
        orgListView = (OrgListHolderView) contentView.findViewById(R.id.org_holder);
        if (savedInstanceState == null) {
            // 只有在Fragment没有被销毁并重新实例化的情况下才进行数据刷新
            new MeRequest().post();
            new RelatedMeRequest().post();
        }
        // Paired with unregister in onDestroyView, so each created view holds exactly one
        // registration for onEventMainThread.
        EventBus.getDefault().register(this);

        // restartLoader is used rather than initLoader, so each new view queries again with the
        // current account's user and org ids.
        reloadData();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        pendingView = null;
        relatedView = null;
        myStatusView = null;
        orgListView = null;
        userInfo = null;
        super.onDestroyView();
    }

    /**
     * Receives save responses on the main thread. An errcode of 0 counts as success and posts
     * MeRequest again to refresh the profile; any other code only shows the failure toast.
     */
    public void onEventMainThread(SaveLiveAppInfoRequest.SaveLiveAppInfoResponce response) {
        if (response.errcode == 0) {
            Toast.makeText(this.getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
            new MeRequest().post();
        } else {
            Toast.makeText(this.getActivity(), R.string.save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void reloadData() {
        getLoaderManager().restartLoader(LOADER_USER, null, this);
        getLoaderManager().restartLoader(LOADER_RELATED, null, this);
        getLoaderManager().restartLoader(LOADER_ORG, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Activity-private preferences hold a one-time flag. The illustration child fragment is
        // added only while has_illustration is false, and the flag is then set so later launches
        // skip it.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (!prefs.getBoolean("has_illustration", false)) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.frame, IllustrationFragment.newInstance(R.drawable.illustration_me))
                    .commit();
            prefs.edit().putBoolean("has_illustration", true).commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        ((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_me);
        // Adds a settings item that always shows in the action bar. Its listener returns false, so
        // the click is not consumed and normal options-item handling still runs.
        menu.add(R.string.settings).setIcon(R.drawable.ico_setting)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        MobclickAgent.onEvent(getActivity(), "setting_start");
                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        startActivity(intent);
                        return false;
                    }
                })
                .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void showUserInfo(User userInfo) {
        // Looks the profile view up from getView each time rather than keeping a field, so it is
        // only valid while the view exists.
        final UserProfileView userProfileView = (UserProfileView) getView().findViewById(
                R.id.profile);
        userProfileView.setUserinfo(userInfo);

    }

    private void showCompanies(ArrayList<Company> list) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_USER:
                // Selects the local user row whose user_user_id equals the account's id; the id is
                // turned into a String for the selection argument.
                loader = new CursorLoader(getActivity(), ContentProvider
                        .createUri(User.class, null),
                        null, "user_user_id=?",
                        new String[]{AccountStore.getInstance().getUserId() + ""}, null);
                break;
            case LOADER_COMPANY:
                loader = new CursorLoader(getActivity(), ContentProvider.createUri(Company.class,
                        null),
                        null,
                        "company_user_id=? and company_org_id=?",
                        new String[]{AccountStore.getInstance().getUserId() + "",
                                AccountStore.getInstance().getOrgId() + ""}, null);
                break;

            case LOADER_RELATED:
                // The org id is concatenated into the selection. Appending "limit 1" to the sort
                // order means at most the newest related row is returned.
                loader = new CursorLoader(getActivity(), RelativeEntry.CONTENT_RELATED_URI,
                        RelativeEntry.RELATED_PROJECTION,
                        "r_top_org_id=" + AccountStore.getInstance().getOrgId(), null,
                        "r_update_time desc limit 1");
                break;
            case LOADER_ORG:
                // Loads every stored SuperOrg row with no filter or sort.
                loader = new CursorLoader(getActivity(), ContentProvider
                        .createUri(SuperOrg.class, null),
                        null, null, null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_USER:
                // Only the first row is read; an empty cursor leaves the profile view as it was.
                if (cursor.moveToFirst()) {
                    userInfo = new User();
                    userInfo.loadFromCursor(cursor);
                    showUserInfo(userInfo);
                }
                break;
            case LOADER_COMPANY:
                ArrayList<Company> list = new ArrayList<Company>();
                // At most one Company is added, taken from the first row.
                if (cursor.moveToFirst()) {
                    Company item = new Company();
                    item.loadFromCursor(cursor);
                    list.add(item);
                }
                showCompanies(list);
                break;
            // The unread flag of the newest entry drives three things together: the row's
            // indicator, the main activity's badge, and cancelling the notification.
            case LOADER_RELATED://首页显示一条
                if (cursor.moveToFirst()) {
                    RelativeEntry myRelated = new RelativeEntry();
                    myRelated.readFromCursor(cursor);
                    relatedView.setSubTitle(buildRelatedText(myRelated));
                    relatedView.setIndicatorVisible(myRelated.isNew == 1);//注意这里要用isnew状态
                    ((MainActivity) getActivity()).updateMeBadge(myRelated.isNew == 1);
                    // Cancels only on a change from unread to read. For example, hasNewRelated
                    // true and isNew 0 cancels, while false and isNew 0 does nothing.
                    if (myRelated.isNew != 1 && hasNewRelated) {
                        FeedService.cancelNotification(getActivity());
                    }
                    hasNewRelated = myRelated.isNew == 1;
                } else {
                    relatedView.setSubTitle("");
                    relatedView.setIndicatorVisible(false);
                    ((MainActivity) getActivity()).updateMeBadge(false);
                    hasNewRelated = false;
                }
                break;
            case LOADER_ORG:
                // Maps every cursor row to a SuperOrg and hands the whole list to the org holder
                // view.
                List<SuperOrg> orgList = SQLiteUtils.processCursor(SuperOrg.class, cursor);
                orgListView.setSuperOrgList(orgList);
                break;
        }
    }

    private String buildRelatedText(RelativeEntry myPending) {
        String relativeText = getString(R.string.relate_me_content, myPending.realname);
        // Comment type 4 shows the sender's realname followed by the entry's own content; every
        // other type uses the formatted relate_me_content string.
        if (myPending.commentType.intValue() == 4) {
            relativeText = myPending.realname + " " + myPending.content;
        }

        return relativeText;
    }

    /**
     * Nothing to release here, because each cursor is copied into model objects inside
     * handleLoadFinished and is never stored.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }
}
