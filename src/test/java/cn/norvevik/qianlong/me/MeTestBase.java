package cn.norvevik.qianlong.me;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;
import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccessTokenStore;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Zhang in org 1 with its members stored (as the main screen leaves them), optionally on IM. */
abstract class MeTestBase extends AppTestBase {
    static final int LINA = 10004, ZHAO = 10006;

    static void signInWithMembers() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        new OrgMemberRequest(ORG).post();
        await(() -> new Select().from(User.class).where("user_user_id=?", ZHAO).count() > 0);
    }

    /** Starts the IM session as the login does, and waits until the server has it online. */
    void online() throws Exception {
        EventBus.getDefault().post(new LoginSuccessEvent());
        startSession(ZHANG);
    }

    /** Taps the options-menu item with this title, as the action bar would. */
    static void tapMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                if (item.getActionView() != null) item.getActionView().performClick();
                else ((RoboMenuItem) item).click();
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** The visible texts of the activity's window, one a line. */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /** The texts of the dialog shown last, "" when none is showing. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** The window of the dialog shown last. */
    static View dialogWindow() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the text shown in the activity where a finger would: its nearest clickable holder. */
    static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    static void tapText(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view == null) fail("nothing to tap for " + text);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** The first view of this type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String api(String path) throws Exception {
        return api("GET", path, null);
    }

    /** A backend reply (path under the base URL, or a full URL) to the signed-in client; form is posted. */
    static String api(String method, String path, String form) throws Exception {
        URL url = new URL(path.startsWith("http") ? path : BackendServer.baseUrl() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + AccessTokenStore.getInstance().getToken().getAccessToken());
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
