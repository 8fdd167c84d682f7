package cn.norvevik.qianlong.login;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.norvevik.qianlong.AppTestBase;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Finding and clicking what the user sees: texts, buttons and the dialog on top. */
abstract class LoginFlowTestBase extends AppTestBase {

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The first view under root that shows the text (only clickable ones when clickable is set). */
    static View find(View root, String text, boolean clickable) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && (!clickable || root.hasOnClickListeners())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View button = find(root, text, true);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /** The content of the dialog fragment shown last, or null when none is shown. */
    static View dialog(FragmentActivity activity) {
        return dialog(activity, null);
    }

    /**
     * The content of the dialog fragment shown last of those that show the text (any, when null).
     * More than one may show: a request that a push overtakes brings its own dialog.
     */
    static View dialog(FragmentActivity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View d = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                if (text == null || find(d, text, false) != null) shown = d;
            }
        }
        return shown;
    }

    static boolean dialogShows(FragmentActivity activity, String text) {
        return dialog(activity, text) != null;
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
