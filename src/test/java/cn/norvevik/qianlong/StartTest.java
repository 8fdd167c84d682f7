/*
 * Checks the splash screen's delayed hand-off. After two seconds of looper time with nobody logged
 * in, it starts the welcome screen and finishes itself; a splash destroyed before that delay
 * starts nothing.
 */
package cn.norvevik.qianlong;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.norvevik.qianlong.ui.SplashActivity;
import cn.norvevik.qianlong.ui.login.PlatformWelcomeActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensWelcomeWhenNobodyIsLoggedIn() {
        assertNotNull(LBApplication.getInstance().getJobManager());
        SplashActivity splash = launch(SplashActivity.class, null);
        // Two seconds of looper time is enough for the splash delay to elapse.
        idleFor(2000);
        PlatformWelcomeActivity welcome = follow(splash, PlatformWelcomeActivity.class);
        assertTrue(splash.isFinishing());
        assertNotNull(welcome.findViewById(R.id.slider));
    }

    @Test
    public void splashLeftBeforeItsDelayOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, null).setup();
        // The splash is destroyed before the looper runs, so the pending start must be dropped
        // together with the activity.
        controller.pause().stop().destroy();
        idleFor(2000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
