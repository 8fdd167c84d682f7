/*
 * Robolectric tests of the main screen as a whole. They cover the first load with an upgrade
 * check, tab selection from an intent extra, restoring a saved state while members load, and
 * closing when the org cannot be loaded. The last two tests build MainActivity themselves, without
 * the waits in startMain. Results are read from the fragment manager, the upgrade store, the event
 * bus and toasts.
 */
package cn.norvevik.qianlong.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Checkable;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.other.ApnsRequest;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.widget.TabWidget;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainShellTest extends MainTestBase {

    @Test
    public void firstLoadStoresOrgAndMembersThenChecksForUpgrade() throws Exception {
        // A previous run stored version 26; the server now offers 27.
        ApnsRequest.ApnsResponse.VersionInfo stored = new ApnsRequest.ApnsResponse.VersionInfo();
        stored.ver = 26;
        stored.url = "http://127.0.0.1:18080/files/qianlong_v26.apk";
        // Storing version 26 first lets the test see the stored upgrade version replaced by the
        // server's 27.
        UpgradeStore.getInstance().saveVersionInfo(stored);
        openMain(null);
        // The dialog fragment tagged "upgrade" appears once the check finds the newer version.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // One page for each of the four tabs.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(27, UpgradeStore.getInstance().getUpgradeVersion());
    }

    @Test
    public void notificationIndexSelectsTheTab() throws Exception {
        openMain(new Intent().putExtra(MainActivity.fragmentIndexKey, 3));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        TabWidget tabs = (TabWidget) main.findViewById(R.id.tabs);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(((Checkable) tabs.getChildAt(3)).isChecked());
        // With tab 3 selected, the DISPLAY_SHOW_CUSTOM flag is cleared from the action bar.
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        // newIntent hands a second index to the running activity. Pager and tab then switch to 2
        // without recreating the screen.
        mainController.newIntent(new Intent().putExtra(MainActivity.fragmentIndexKey, 2));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((Checkable) tabs.getChildAt(2)).isChecked());
    }

    /** Counts the login events that the main screen posts. */
    public static class Logins {
        /**
         * volatile so that await, polling on the test thread, sees increments made by the event
         * handler.
         */
        volatile int count;

        public void onEvent(LoginSuccessEvent event) {
            count++;
        }
    }

    @Test
    public void restoredWhileMembersWereLoadingItStillCompletesTheLogin() throws Exception {
        signInTo(ORG);
        Logins logins = new Logins();
        EventBus.getDefault().register(logins);
        // saved while the member request was running; that request died with the process
        Bundle saved = new Bundle();
        saved.putBoolean(MainActivity.loadingOrgMembersKey, true);
        // setup(saved) runs the lifecycle with the saved bundle. Exactly one login event must
        // still follow.
        mainController = Robolectric.buildActivity(MainActivity.class, null).setup(saved);
        main = mainController.get();
        await(() -> logins.count == 1);
    }

    @Test
    public void anOrgThatCannotBeLoadedShowsTheReasonAndClosesTheScreen() throws Exception {
        // The backend cannot load org 99.
        signInTo(99);
        mainController = Robolectric.buildActivity(MainActivity.class, null).setup();
        main = mainController.get();
        // Waits until the activity finishes itself, then checks the toast that gives the reason.
        await(main::isFinishing);
        assertEquals("组织不存在", ShadowToast.getTextOfLatestToast());
    }
}
