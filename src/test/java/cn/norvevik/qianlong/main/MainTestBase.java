/*
 * Shared base for the main-screen tests. signInTo and signInAs sign in through AppTestBase.
 * openMain then starts MainActivity and waits until the org tree and its members are stored. The
 * main and mainController fields hold that activity for the helpers and for closeMain, which ends
 * the session and tears the activity down after each test. The other helpers find fragments
 * through nested managers, click options-menu items, read the next started activity and collect
 * visible texts.
 */
package cn.norvevik.qianlong.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Zhang signed in and the main screen open with the org and its members loaded. */
abstract class MainTestBase extends AppTestBase {

    /**
     * Set by startMain, or directly by tests that build the activity themselves. closeMain reads
     * both.
     */
    MainActivity main;
    ActivityController<MainActivity> mainController;

    static void signInTo(int orgId) throws Exception {
        signInAs(ZHANG_MOBILE, ZHANG_PASSWORD, orgId);
    }

    static void signInAs(String mobile, String password, int orgId) throws Exception {
        // Acquiring and releasing a client for the app's authority makes sure its content provider
        // is created before the sign-in writes data.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("cn.norvevik.qianlong").release();
        signIn(mobile, password, orgId);
    }

    void openMain(Intent intent) throws Exception {
        signInTo(ORG);
        startMain(intent);
    }

    void startMain(Intent intent) throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        // Returns only once the org and member tables hold data, so a test may read them at once.
        await(() -> Organization.hasSelfOrSubOrgs() && OrgMember.hasAnyMembers());
    }

    /** Starts the session service that the login event asked for and waits until Zhang is online. */
    void online() throws Exception {
        startSession(ZHANG);
    }

    @After
    public void closeMain() {
        endSession();
        // Skips teardown when no activity was started or a test already destroyed it, so it is not
        // destroyed twice.
        if (mainController != null && !main.isDestroyed()) mainController.pause().stop().destroy();
    }

    /** The main screen's fragment of the given type, looked up through the nested managers. */
    <T extends Fragment> T fragment(Class<T> type) {
        // Throws rather than returning null, so a missing fragment fails with its type's name.
        T found = find(main.getSupportFragmentManager().getFragments(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // Null lists and null entries are skipped. Child managers are searched only for fragments
        // that are added.
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            T found = f == null ? null : type.isInstance(f) ? type.cast(f)
                    : f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks an item of the options menu that the current tab builds. */
    void clickMenu(String title) {
        RoboMenu menu = new RoboMenu(main);
        // The activity fills a fresh RoboMenu, so the items are the ones the current tab builds
        // now. The first title that matches is clicked.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static Intent nextStartedActivity() {
        // Each call takes one intent from the application's queue of started activities, so tests
        // read them in the order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts shown under a view, depth first. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
