package cn.norvevik.qianlong;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.UpgradeStore;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement on 127.0.0.1. The app keeps its
 * state in singletons that outlive one test's application, so each test leaves them empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Lets requests that earlier tests left running finish before this one starts. */
    @Before
    public void startBackend() throws Exception {
        awaitRequests();
        BackendServer.start();
        BackendServer.reset();
    }

    /**
     * UpgradeStore keeps the preferences of the JVM's first application, and with them the
     * listeners of main screens that earlier tests left open: those would take the upgrade prompt
     * (and clear its flag) before this test's screen or check. The upgrade flag that an earlier
     * test's login set is cleared too, or this test's check would not change it and no prompt
     * would show.
     */
    @Before
    public void dropStaleUpgradeListeners() throws Exception {
        Field field = UpgradeStore.class.getDeclaredField("prefs");
        field.setAccessible(true);
        Object prefs = field.get(UpgradeStore.getInstance());
        Field listeners = prefs.getClass().getDeclaredField("mListeners");
        listeners.setAccessible(true);
        synchronized (prefs) {
            ((Map<?, ?>) listeners.get(prefs)).clear();
        }
        UpgradeStore.getInstance().setNeedUpgrade(false);
    }

    /** Waits (15 s at most) until no request runs on the event bus's request threads. */
    private static void awaitRequests() throws Exception {
        Field pool = EventBusBuilder.class.getDeclaredField("DEFAULT_EXECUTOR_SERVICE");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(null);
        waitWhile(() -> requests.getActiveCount() > 0);
    }

    /** Waits while the app is busy, 15 s at most, without running the main looper or failing. */
    private static void waitWhile(Callable<Boolean> busy) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; busy.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    private ServiceController<SessionService> session;

    /** Starts the session service that the app asked for after login, as the system would, and waits until uid is online. */
    protected void startSession(int uid) throws Exception {
        Intent[] start = new Intent[1];
        await(() -> (start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && SessionService.class.getName().equals(start[0].getComponent().getClassName()));
        session = Robolectric.buildService(SessionService.class, start[0]).create().startCommand(0, 1);
        await(() -> BackendServer.isOnline(uid));
    }

    /** Stops the session service that startSession started, if it runs. */
    protected void endSession() {
        if (session != null) session.destroy();
        session = null;
    }

    @After
    public void clearAppState() throws Exception {
        endSession();
        // Jobs that server pushes queued run their requests on the job manager's threads: once the
        // account is cleared they would fail as unauthorised and log out the next test's user.
        waitWhile(() -> LBApplication.getInstance().getJobManager().count() > 0);
        // A request that began a transaction would end it on the next database, never on the one
        // that dispose closes, which then keeps its connection from every thread that waits for it.
        awaitRequests();
        AccountStore.getInstance().clear();
        AccessTokenStore.getInstance().clear();
        ActiveAndroid.dispose();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** A seeded member of org 1 (sub-org 11) and of org 2. */
    protected static final String ZHANG_MOBILE = "13900000003", ZHANG_PASSWORD = "zhang123";
    protected static final int ZHANG = 10003, ORG = 1;

    /** Logs in through the app's own requests (login, then token) and enters the given org. */
    protected static void signIn(String mobile, String password, int orgId) throws Exception {
        // An earlier sign-in's token must not pass for this one's.
        AccessTokenStore.getInstance().clear();
        new cn.norvevik.qianlong.http.login.LoginRequest(mobile, password).post();
        await(() -> AccessTokenStore.getInstance().getToken().isValid());
        AccountStore.getInstance().setOrgId(orgId);
    }

    /** Runs the main looper until the condition holds, while requests run on their own threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs what is due now; a list's endless smooth scroll can't keep it looping.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ZERO);
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Waits until the member refresh that a screen posts on its first resume is stored. That one
     * reads the whole list: stored after a change that the test makes next, it would put the rows
     * from before the change back, where the app's user would take longer than it to make one.
     */
    protected static void awaitMembersStored() throws Exception {
        await(() -> new Select().from(OrgMember.class).count() > 0);
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, launched as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return launch(expected, next);
    }
}
