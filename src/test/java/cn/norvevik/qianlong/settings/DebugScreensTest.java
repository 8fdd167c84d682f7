/*
 * Exercises the debug screens with a signed-in user. The test screen's two buttons must fill the
 * local store with exactly two organisations and the user's own record. The log screen must list
 * stored IM log rows, hide the info row once level E is picked from its menu, and empty the table
 * from its clear item. The private helper writes the log rows straight to the database, so the
 * screen shows only what the test seeded.
 */
package cn.norvevik.qianlong.settings;

import com.activeandroid.query.Select;

import org.junit.Test;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ImLog;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.IMLogActivity;
import cn.norvevik.qianlong.ui.TestActivity;
import cn.norvevik.qianlong.ui.UiTestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class DebugScreensTest extends AreaTest {

    @Test
    public void theTestScreenReloadsDataAndTheLogScreenFiltersAndClears() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        TestActivity test = launch(TestActivity.class, null);
        tap(test, "加载组织列表");
        tap(test, "我的资料");
        // The data arrives after the taps return, so the test waits until the count is exactly 2
        // and the user row exists instead of asserting at once.
        await(() -> new Select().from(SuperOrg.class).count() == 2 && User.findByUserId(ZHANG) != null);
        assertNotNull(launch(UiTestActivity.class, null).findViewById(R.id.org_name));

        log("connected", ImLog.TYPE_I);
        log("socket closed", ImLog.TYPE_E);
        IMLogActivity logs = launch(IMLogActivity.class, null);
        await(() -> find(logs.getWindow().getDecorView(), "connected") != null);
        tapMenu(logs, "日志级别 E");
        // Waiting for the info row to disappear shows the level filter has applied before the
        // error row is checked.
        await(() -> find(logs.getWindow().getDecorView(), "connected") == null);
        assertNotNull(find(logs.getWindow().getDecorView(), "socket closed"));
        tapMenu(logs, "清除IM日志");
        assertEquals(0, new Select().from(ImLog.class).count());
    }

    /**
     * Saves one log row stamped with the current time; type takes one of the ImLog TYPE constants,
     * which the level menu filters on.
     */
    private static void log(String info, int type) {
        ImLog row = new ImLog();
        row.info = info;
        row.type = type;
        row.time = System.currentTimeMillis();
        row.save();
    }
}
