/*
 * Base for the settings tests. Its helpers find views by exact text with a depth-first walk, then
 * tap them as a plain click, a list item click, a menu item or a dialog button, or call a web
 * view's JavaScript bridge by reflection. Every tapping helper ends with idleFor(0), so work
 * posted by the click runs before the test's next line. online signs in, loads the org's members,
 * posts the login event and starts the IM session, in that order.
 */
package cn.norvevik.qianlong.settings;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Finds and taps what the user sees: views and dialog buttons by their text. */
abstract class AreaTest extends AppTestBase {
    /** Zhang signed in with the org's members stored, after the app's post-login start, IM connected. */
    void online() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        new OrgMemberRequest(ORG).execute();
        EventBus.getDefault().post(new LoginSuccessEvent());
        startSession(ZHANG);
    }

    static View find(View root, String text) {
        // Returns the first TextView whose whole text equals the given one, searching depth first;
        // contentEquals compares against the CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // Fails the test with the missing text in its message instead of a null dereference on the
        // click.
        assertNotNull("no view '" + text + "'", v);
        v.performClick();
        idleFor(0);
    }

    /** Calls the JS bridge of a web view as the page's script does. */
    static Object js(WebView web, String bridge, String method, Object... args) throws Exception {
        // Takes the object registered under the bridge name, then the first public method with
        // that name and argument count; overloads with equal counts are not told apart by type.
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Lets reflection call a public method even when the bridge class itself is not
                // public.
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                idleFor(0);
                return result;
            }
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    /** Taps the row or grid cell that shows the text, as its list's item click. */
    static void tapItem(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no item '" + text + "'", v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idleFor(0);
    }

    /** Taps the options-menu item with this title, as the action bar would. */
    static void tapMenu(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose title matches wins when titles repeat.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
                idleFor(0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The dialog the activity shows now, or null. */
    static Dialog dialog(FragmentActivity a) {
        // Looks through the support fragments for a DialogFragment whose dialog is showing; the
        // null check covers a manager with no fragment list.
        if (a.getSupportFragmentManager().getFragments() == null) return null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) return ((DialogFragment) f).getDialog();
        }
        return null;
    }

    static void tapDialog(FragmentActivity a, String text) {
        Dialog d = dialog(a);
        assertNotNull("no dialog", d);
        // Only the showing dialog's window is searched, so a button with the same text on the
        // activity is never tapped.
        View v = find(d.getWindow().getDecorView(), text);
        assertNotNull("no button '" + text + "'", v);
        v.performClick();
        idleFor(0);
    }
}
