package cn.norvevik.qianlong;

import org.junit.Test;

import cn.norvevik.qianlong.ui.SplashActivity;
import cn.norvevik.qianlong.ui.login.PlatformWelcomeActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensWelcomeWhenNobodyIsLoggedIn() {
        assertNotNull(LBApplication.getInstance().getJobManager());
        SplashActivity splash = launch(SplashActivity.class, null);
        idleFor(2000);
        PlatformWelcomeActivity welcome = follow(splash, PlatformWelcomeActivity.class);
        assertTrue(splash.isFinishing());
        assertNotNull(welcome.findViewById(R.id.slider));
    }
}
