/*
 * Checks how the feed publish screen gets the user's city. Robolectric only records the location
 * service start, so each test runs the service by hand from the recorded intent. The result shows
 * up in the screen's private city field and in the process-wide LocationHelper singleton. Tests
 * that expect failure set system properties under baidu.location before launching. Because the
 * helper is a singleton, its instance is reset along with those properties around every test.
 */
package cn.norvevik.qianlong.settings;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.norvevik.qianlong.lbs.LbsService;
import cn.norvevik.qianlong.lbs.LocationHelper;
import cn.norvevik.qianlong.ui.feed.activity.CommonContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedContentPublishActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AreaTest {

    /**
     * Runs both before and after each test, so no leftover property and no helper built earlier,
     * with an old address or a started client, carries into the next test.
     */
    @Before
    @After
    public void forgetLocation() throws Exception {
        System.clearProperty("baidu.location.type");
        System.clearProperty("baidu.location.city");
        // The singleton's static instance field is nulled through reflection, so getInstance
        // cannot return the previous test's object.
        Field helper = LocationHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** The publish screen asks for the location; the service the system would start runs. */
    private ServiceController<LbsService> locate(CommonContentPublishActivity publish) {
        // Robolectric records the service intent but does not start the service. The test checks
        // that the intent targets LbsService, then builds the service from that same intent,
        // creates it and delivers one start command with start id 1.
        Intent start = shadowOf(publish).getNextStartedService();
        assertEquals(LbsService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(LbsService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void thePublishScreenGetsTheCityWhereTheUserIs() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        CommonContentPublishActivity publish = launch(CommonContentPublishActivity.class,
                new Intent().putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", 1));
        ServiceController<LbsService> lbs = locate(publish);
        // Runs the work already due on the main looper, so the posted location result reaches the
        // screen before it is read.
        idleFor(0);

        // city is a private field declared in FeedContentPublishActivity. Reading it from the
        // launched screen through reflection works only because that screen is an instance of that
        // class.
        Field city = FeedContentPublishActivity.class.getDeclaredField("city");
        city.setAccessible(true);
        assertEquals("北京市", city.get(publish));
        // After a usable result the service must have stopped itself.
        assertTrue(shadowOf(lbs.get()).isStoppedBySelf());
        LocationHelper here = LocationHelper.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(39915000, here.getLatitudeE6());
        assertEquals("北京市东城区", here.getAddress());
    }

    @Test
    public void locatingGivesUpAfterFiveFailedTries() throws Exception {
        // With this location type set, every attempt is expected to fail.
        System.setProperty("baidu.location.type", "63");
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        CommonContentPublishActivity publish = launch(CommonContentPublishActivity.class,
                new Intent().putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", 1));
        ServiceController<LbsService> lbs = locate(publish);
        // The timing puts the give-up point between 19 s and 20 s of idle time: the service has
        // not stopped at 19 s and has stopped at 20 s.
        idleFor(19000);
        assertFalse(shadowOf(lbs.get()).isStoppedBySelf());
        idleFor(1000);

        assertTrue(shadowOf(lbs.get()).isStoppedBySelf());
        assertEquals("已尝试定位5次", ShadowToast.getTextOfLatestToast());
        // No attempt succeeded, so the city still holds the placeholder text shown while locating.
        assertEquals("定位中…", LocationHelper.getInstance(RuntimeEnvironment.getApplication()).getCity());
    }

    @Test
    public void locatingGivesUpAfterFiveFixesWithoutACity() throws Exception {
        // An empty city means each attempt returns a location but no city, which must also count
        // as a failed try.
        System.setProperty("baidu.location.city", "");
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        CommonContentPublishActivity publish = launch(CommonContentPublishActivity.class,
                new Intent().putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", 1));
        ServiceController<LbsService> lbs = locate(publish);
        idleFor(20000);

        assertTrue(shadowOf(lbs.get()).isStoppedBySelf());
        assertEquals("已尝试定位5次", ShadowToast.getTextOfLatestToast());
        // Giving up must stop the helper's location client as well as the service.
        assertFalse(LocationHelper.getInstance(RuntimeEnvironment.getApplication()).mLocationClient.isStarted());
    }
}
