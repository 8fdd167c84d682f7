/*
 * Checks the app's broadcast receivers under Robolectric. A boot-completed broadcast schedules a
 * repeating alarm only when someone is signed in. Firing that alarm starts the session service
 * with its heartbeat action. An input-method-changed broadcast resets the stored orientation to
 * -1.
 */
package cn.norvevik.qianlong.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.session.OrientationStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AreaTest {

    /**
     * Shadow of the application's AlarmManager, used to read what the receivers scheduled.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // The main looper is idled so the receivers have run before the caller asserts.
        idleFor(0);
    }

    @Test
    public void afterBootTheHeartbeatAlarmWakesTheSession() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The heartbeat alarm repeats every 30000 ms, which is 30 seconds.
        assertEquals(30000, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent does what the alarm firing would do. Idling then lets
        // the resulting service start be recorded.
        alarm.operation.send();
        idleFor(0);
        Intent beat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SessionService.class.getName(), beat.getComponent().getClassName());
        assertEquals(SessionService.ACTION_HEARTBEAT, beat.getAction());

        // Any saved value other than -1 works here; the input-method broadcast must reset it.
        OrientationStore.getInstance().saveOrientation(420);
        broadcast(Intent.ACTION_INPUT_METHOD_CHANGED);
        assertEquals(-1, OrientationStore.getInstance().getSavedOrientation());
    }

    @Test
    public void aBootWithNobodySignedInSchedulesNothing() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarms().getNextScheduledAlarm());
    }
}
