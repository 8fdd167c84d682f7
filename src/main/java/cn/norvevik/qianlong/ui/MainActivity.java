/*
 * Main signed-in screen: when AccountStore has no user id it sends the user to SplashActivity and
 * finishes, otherwise it hosts four fragments in a pager kept in step with a TabWidget. On
 * Honeycomb and later it tracks whether organization and member data are present through three
 * flags. These flags are updated by onResumeFragments, by OrgRequest and OrgMemberRequest
 * responses delivered on EventBus, and by saved instance state. LoginSuccessEvent is posted once
 * both kinds of data are present and loginEventPosted is still false. Upgrade checks run at
 * creation on older devices, otherwise once org data is present, and again whenever the
 * "need_upgrade" preference changes.
 */
package cn.norvevik.qianlong.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.ui.chat.ChatListFragment;
import cn.norvevik.qianlong.ui.circle.CircleFragment;
import cn.norvevik.qianlong.ui.feed.fragment.NewFeedListFragment;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.me.MeFragment;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.widget.TabWidget;
import cn.norvevik.qianlong.widget.YQViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.jraf.android.backport.switchwidget.YQSwitch;

public class MainActivity extends LinkedBeActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Intent extra holding the tab index to open; the read default of -1 means the pager is left
     * where it is.
     */
    public static String fragmentIndexKey = "fragment_index";

    /**
     * Bundle keys under which the org loading flags survive activity recreation.
     */
    public static String hasOrgsKey = "HAS_ORGS";  
    public static String hasOrgMembersKey = "HAS_ORG_MEMBERS";
    public static String loadingOrgMembersKey = "LOADING_ORG_MEMBERS";
    public static String loginEventPostedKey = "LOGIN_EVENT_POSTED";

    /**
     * Passed with each request and compared against response.requestCode, so only responses to
     * these two requests change the flags.
     */
    public static String orgListRequestCode = "REQUEST_CODE_ORG_LIST";
    public static String memberListRequestCode = "REQUEST_CODE_MEMBER_LIST";
    boolean hasOrgs;
    boolean hasOrgMembers;
    /**
     * True from posting OrgMemberRequest until a successful response; while set, requestOrgData
     * neither re-reads local data nor posts another member request.
     */
    boolean loadingOrgMembers;
    /**
     * Guards LoginSuccessEvent so the onCreate, requestOrgData and response paths do not post it
     * again within this instance.
     */
    boolean loginEventPosted;


    MainPagerAdapter pagerAdapter;
    YQViewPager pager;
    TabWidget tabWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        AccountStore accountStore = AccountStore.getInstance();

        // A user id of -1 means nobody is signed in.
        if (accountStore.getUserId() != -1) {
            setContentView(R.layout.activity_main);
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            pager = (YQViewPager)findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            // With four pages, a limit of 3 keeps every fragment attached whichever tab is
            // current.
            pager.setOffscreenPageLimit(3);
            pager.setSlideEnable(false);
            // tabWidget is assigned a few lines below, before the setCurrentItem call in this
            // method that could fire this listener.
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

                @Override
                public void onPageSelected(int position) {
                    tabWidget.setCurrentTab(position);
                    updateActionBarForPage();
                }

            });

            tabWidget = (TabWidget) findViewById(R.id.tabs);
            updateChatBadge(0);
            tabWidget.setOnTabChangListener(new TabWidget.OnTabChangeListener() {

                @Override
                public void onTabChanged(int index) {
                    // Passing false jumps straight to the page without a scroll animation.
                    pager.setCurrentItem(index, false);
                }
            });

            tabWidget.setOnTabClickListener(new TabWidget.OnTabClickListener() {

                @Override
                public void onTabClick(View view) {
                    switch (view.getId()) {
                    case R.id.chat:
                        break;
                    }
                }
            });

            // A caller can open a given tab, e.g. extra 2 opens the third page, ChatListFragment.
            int savedFragmentIndex = getIntent().getIntExtra(fragmentIndexKey, -1);
            if (savedFragmentIndex != -1) {
                pager.setCurrentItem(savedFragmentIndex);
            }

            // Both registrations are undone in onDestroy.
            UpgradeStore.getInstance().registerListener(this);
            EventBus.getDefault().register(this);
            // Before Honeycomb no org data is loaded at all; only the upgrade check runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                checkUpgrade();
            } else {
                // loadingOrgMembers is forced false so requestOrgData may query and request member
                // data again in this instance.
                if (savedInstanceState != null) {
                    loadingOrgMembers = false;
                    hasOrgs = savedInstanceState.getBoolean(hasOrgsKey);
                    hasOrgMembers = savedInstanceState.getBoolean(hasOrgMembersKey);
                }
                // On a fresh start both flags are false, so nothing is posted here and
                // requestOrgData or a response posts the event later.
                if (hasOrgs || hasOrgMembers) {                
                    EventBus.getDefault().post(new LoginSuccessEvent());
                    loginEventPosted = true;
                } else {
                    loginEventPosted = false;
                }
            }

            // The feed-type switch lives in a custom action bar view, shown only while the first
            // page is current.
            View feedBar = LayoutInflater.from(this).inflate(R.layout.layout_feed_bar, null);
            YQSwitch switcher = (YQSwitch)feedBar.findViewById(R.id.feed_type_switch);
            FeedService.setSwitchTexts(switcher);
            ActionBar.LayoutParams feedBarParams = new ActionBar.LayoutParams(Gravity.CENTER);
            getSupportActionBar().setCustomView(feedBar, feedBarParams);
            getSupportActionBar().setDisplayShowCustomEnabled(pager.getCurrentItem() <= 0);
        } else {
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }
    
    //update text in the switch view
    public void onEventMainThread(OrgListRequest.OrgListResponse response) {
        // The custom view or the switch inside it may be missing, so both are checked before the
        // labels are refreshed.
        if (getSupportActionBar().getCustomView() != null) {
            YQSwitch yqs = (YQSwitch)getSupportActionBar().getCustomView().findViewById(R.id.feed_type_switch);
            if (yqs != null) {
                FeedService.setSwitchTexts(yqs);
            }
        }
    }

    /**
     * Builds each page from a class name; the array order fixes the tab indices: 0 feed, 1 circle,
     * 2 chat, 3 me. FragmentPagerAdapter calls getItem only when the fragment manager holds no
     * fragment for that position.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        String[] fragmentClassNames = new String[] {
                NewFeedListFragment.class.getName(),
                CircleFragment.class.getName(),
                ChatListFragment.class.getName(),
                MeFragment.class.getName()
        };

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return Fragment.instantiate(MainActivity.this, fragmentClassNames[position]);
        }

        @Override
        public int getCount() {
            return fragmentClassNames.length;
        }

    }

    /**
     * The circle tab shows only a flag, so any nonzero count, including a negative one, turns it
     * on.
     */
    public void updateCircleBadge(int count) {
        tabWidget.setCircleBadge(count != 0);
    }

    public void updateChatBadge(int count) {
        tabWidget.setChatBadge(count);
    }

    public void updateMeBadge(boolean hasNew) {
        tabWidget.setMeBadge(hasNew);
    }

    public void updateFeedBadge(boolean hasNew) {
        tabWidget.setFeedBadge(hasNew);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    /**
     * Uses the same page-0 rule as onCreate, then invalidates the options menu so it is rebuilt
     * for the new page.
     */
    public void updateActionBarForPage() {
        ActionBar bar = getSupportActionBar();
        if (pager.getCurrentItem() <= 0) {
            bar.setDisplayShowCustomEnabled(true);
        } else {
            bar.setDisplayShowCustomEnabled(false);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResumeFragments() {
        // Runs on every resume, so the org data check repeats each time the activity returns to
        // the foreground.
        super.onResumeFragments();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestOrgData();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent);
        int savedFragmentIndex = intent.getIntExtra(fragmentIndexKey, -1);
        if (savedFragmentIndex != -1) {
            pager.setCurrentItem(savedFragmentIndex);
        }
    }

    /**
     * Re-reads local data only while something is missing and no member request is outstanding. It
     * posts LoginSuccessEvent once both flags hold. Missing org data is requested behind a loading
     * dialog, while missing member data is requested in the background. For example, with an empty
     * local store both requests are posted and loadingOrgMembers becomes true. If the activity
     * resumes before either response arrives, the local re-read is skipped and OrgRequest is
     * posted again.
     */
    private void requestOrgData() {

        if (!hasOrgs || !hasOrgMembers) {
            if (!loadingOrgMembers) {
                hasOrgs = Organization.hasSelfOrSubOrgs();
                hasOrgMembers = OrgMember.hasAnyMembers();
            }
        }
        if (hasOrgs && hasOrgMembers && !loginEventPosted) {
            EventBus.getDefault().post(new LoginSuccessEvent());
            loginEventPosted = true;
        }

        int orgId = AccountStore.getInstance().getOrgId();
        if (!hasOrgs) {
            OrgRequest request = new OrgRequest(orgId, orgListRequestCode);
            request.post();
            String text = getString(R.string.data_updating);
            showCancelableLoadingDialog(text, false);
        } else {
            dismissLoadingDialog();
            // The upgrade check is deferred until org data is known to be present.
            checkUpgrade();
        }

        if (!hasOrgMembers && !loadingOrgMembers) {
            OrgMemberRequest request = new OrgMemberRequest(orgId, memberListRequestCode);
            request.post();
            loadingOrgMembers = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Flags are saved only on the versions where onCreate and onRestoreInstanceState read them
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            outState.putBoolean(hasOrgsKey, hasOrgs);
            outState.putBoolean(hasOrgMembersKey, hasOrgMembers);
            outState.putBoolean(loginEventPostedKey, loginEventPosted);
            outState.putBoolean(loadingOrgMembersKey, loadingOrgMembers);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate and before onResumeFragments, so requestOrgData sees these
        // restored values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hasOrgs = savedInstanceState.getBoolean(hasOrgsKey);
            hasOrgMembers = savedInstanceState.getBoolean(hasOrgMembersKey);
            loginEventPosted = savedInstanceState.getBoolean(loginEventPostedKey);
            loadingOrgMembers = false;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On errcode 0 it marks org data present, dismisses the loading dialog and posts the event if
     * members are already present. Any other errcode shows errmsg and finishes the activity.
     */
    public void onEventMainThread(OrgRequest.OrgResponse response) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (orgListRequestCode.equals(response.requestCode)) {
                if (response.errcode == 0) {
                    hasOrgs = true;
                } else {
                    CommonUtils.showToast(this, response.errmsg);
                    finish();
                }
                if (hasOrgs && isLoadingDialogShowing()) {
                    this.dismissLoadingDialog();
                }
                if (hasOrgs && hasOrgMembers && !loginEventPosted) {
                    EventBus.getDefault().post(new LoginSuccessEvent());
                    loginEventPosted = true;
                }
            }
        }
    }

    public void onEventMainThread(OrgMemberRequest.OrgMemberResponse response){
        Log.e(this.getClass().getSimpleName(), "OrgMemberResponse......");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (memberListRequestCode.equals(response.requestCode)) {
                // On failure loadingOrgMembers stays true, and the activity finishes after the
                // toast.
                if (response.errcode == 0) {
                    loadingOrgMembers = false;
                    hasOrgMembers = true;
                } else {
                    CommonUtils.showToast(this, response.errmsg);
                    finish();
                }
                if (hasOrgs && hasOrgMembers && !loginEventPosted) {
                    EventBus.getDefault().post(new LoginSuccessEvent());
                    loginEventPosted = true;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        UpgradeStore.getInstance().unregisterListener(this);
        EventBus.getDefault().unregister(this);

        // Clears the flags so nothing carries over to later use of this object.
        hasOrgs = false;
        hasOrgMembers = false;
        loginEventPosted = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its fragments stay alive.
        moveTaskToBack(true);
    }

    private void checkUpgrade() {
        if (UpgradeStore.getInstance().needsUpgrade()) {
            showUpgradeDialog(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "need_upgrade" key triggers a new check; other preference changes are ignored.
        if (key.equals("need_upgrade")) {
            checkUpgrade();
        }
    }

}
