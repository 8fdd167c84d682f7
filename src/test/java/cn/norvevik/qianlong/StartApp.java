/*
 * Walks the app from its splash screen without touching anything. For each screen it prints the
 * visible texts, runs the main looper for three seconds, and then builds the next started
 * activity, if there is one, as the current screen. The walk ends when a screen starts nothing or
 * after ten screens.
 */
package cn.norvevik.qianlong;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the backend replacement on 127.0.0.1, then the app from its launcher,
 * printing each screen it reaches. Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        BackendServer.start();
        Activity activity = Robolectric.buildActivity(cn.norvevik.qianlong.ui.SplashActivity.class).setup().get();
        // The ten-screen cap stops screens that keep starting each other from looping forever.
        for (int screens = 0; screens < 10; screens++) {
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("SCREEN " + activity.getClass().getName() + texts);
            // Three seconds of looper time lets delayed starts, such as the splash timer, fire
            // before the next activity is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent's component class name is turned back into a class so that Robolectric
            // can build it with the same intent.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void collectTexts(View view, StringBuilder out) {
        // A hidden or gone view is skipped along with its whole subtree, so only what would be on
        // screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out so the output lists only real labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  text: ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
