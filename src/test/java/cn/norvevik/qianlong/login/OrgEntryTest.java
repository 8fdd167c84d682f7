/*
 * Covers what follows a login: choosing an org in the picker, the org welcome screen with its
 * timeline and timer, entering the main screen, and completing the profile on the first entry.
 * Before each test the profile store is cleared and two bus listeners are registered. One keeps
 * the last login reply, whose org entries are handed to screens as JSON; the other counts the
 * profile requests posted. Screens are built with Robolectric controllers where a test must pause,
 * stop or destroy them, and stored rows are read with ActiveAndroid Select queries, polled with
 * await while requests finish.
 */
package cn.norvevik.qianlong.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.login.LoginRequest;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.model.Chat;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.ProfileStore;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.SplashActivity;
import cn.norvevik.qianlong.ui.login.CompleteProfileActivity;
import cn.norvevik.qianlong.ui.login.OrgSelectableActivity;
import cn.norvevik.qianlong.ui.login.OrgWelcomeActivity;
import cn.norvevik.qianlong.ui.view.LabelEditView;
import cn.norvevik.qianlong.util.GsonUtils;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking and entering an org, and completing the profile on the first entry. */
public class OrgEntryTest extends LoginFlowTestBase {

    /** Keeps the login reply that the login screen hands on. */
    public static class Logins {
        /**
         * Null until a login reply is posted; org() and the tests read it after signIn.
         */
        LoginRequest.LoginResponse last;

        public void onEvent(LoginRequest.LoginResponse response) {
            last = response;
        }
    }

    private final Logins logins = new Logins();

    /** Counts the profile requests that the app posts. */
    public static class ProfileRequests {
        /**
         * Each MeRequest posted on the bus adds one; the welcome test uses it to tell whether
         * entering ran once, twice or not at all.
         */
        int posted;

        public void onEvent(MeRequest request) {
            posted++;
        }
    }

    private final ProfileRequests profiles = new ProfileRequests();

    @Before
    public void catchLogins() {
        // Cleared first so that no profile left by an earlier test counts as stored.
        ProfileStore.getInstance().clear();
        EventBus.getDefault().register(logins);
        EventBus.getDefault().register(profiles);
    }

    /** The reply's entry for the org, as the org picker hands it to the welcome screen. */
    private LoginRequest.LoginResponse.Organization org(int orgId) {
        // Matched by id, not by position; an id absent from the reply fails the test instead of
        // returning null.
        for (LoginRequest.LoginResponse.Organization org : logins.last.organizations) {
            if (org.orgId == orgId) return org;
        }
        throw new AssertionError("no org " + orgId);
    }

    private static ActivityController<OrgWelcomeActivity> welcomeScreen(LoginRequest.LoginResponse.Organization org) {
        // setup() runs the activity through create, start and resume, so its views and its timer
        // are live once this returns.
        return Robolectric.buildActivity(OrgWelcomeActivity.class, new Intent().putExtra("json", GsonUtils.toJson(org))).setup();
    }

    private static OrgWelcomeActivity welcome(LoginRequest.LoginResponse.Organization org) {
        return welcomeScreen(org).get();
    }

    private static void tap(OrgWelcomeActivity welcome) {
        // Down and up share one down time and the up comes 10 ms later, giving a tap at point
        // 10,10 that the screen receives through onTouchEvent.
        long now = SystemClock.uptimeMillis();
        welcome.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        welcome.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void pickOrgAndEnterItWithCompleteProfile() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, -1);
        OrgSelectableActivity picker = launch(OrgSelectableActivity.class,
                new Intent().putExtra("json", GsonUtils.toJson(logins.last)));
        ListView list = (ListView) picker.findViewById(R.id.list);
        // The picker's order is read from the list itself: row 0 is clicked when it holds ORG,
        // otherwise row 1, the other of the two rows.
        int row = ((LoginRequest.LoginResponse.Organization) list.getItemAtPosition(0)).orgId == ORG ? 0 : 1;
        list.performItemClick(null, row, row);
        OrgWelcomeActivity welcome = follow(picker, OrgWelcomeActivity.class);
        // text1 shows the first timeline entry, ending with its description.
        assertTrue(((TextView) welcome.findViewById(R.id.text1)).getText().toString().endsWith("2015年 商会成立"));
        tap(welcome);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, unlike the peek used inside await.
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ORG, AccountStore.getInstance().getOrgId());
        assertEquals("千龙商会", AccountStore.getInstance().getOrgName());
        // Exactly one stored row for the user shows that entering stored no duplicate.
        assertEquals(1, new Select().from(User.class).where("user_user_id=?", ZHANG).count());
        // Orgs, chats and secretary feed posts load in the background after entering, so all of
        // them are polled in one condition.
        await(() -> new Select().from(SuperOrg.class).count() == 2 && new Select().from(Chat.class).count() > 0
                && new Select().from(Feed.class).where("feed_is_secretary_publish=1").count() > 0);
    }

    @Test
    public void firstEntryCompletesProfileWithAvatarAndFields() throws Exception {
        signIn("15000000004", "lina1234", -1);
        OrgWelcomeActivity welcome = welcome(logins.last.organizations.get(0));
        // Idling 2000 ms with no tap lets the welcome timer run out, which starts the next screen
        // on its own.
        idleFor(2000);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The intent that the welcome screen started is replayed into a controller, so the profile
        // screen gets the same extras and can be paused later.
        ActivityController<CompleteProfileActivity> controller = Robolectric.buildActivity(CompleteProfileActivity.class, next).setup();
        CompleteProfileActivity profile = controller.get();
        // The name field is a compound view; its inner text view is filled once the profile has
        // loaded.
        await(() -> "李娜".equals(((TextView) profile.findViewById(R.id.name).findViewById(R.id.text)).getText().toString()));
        awaitMembersStored();

        // The portrait stored before the change, so the test can tell when the upload has replaced
        // it.
        String seeded = me().portrait;
        // Clicking the portrait opens an option dialog; the list that is the parent of the item
        // found by its text gets row 1 clicked, which starts the gallery pick read next.
        profile.findViewById(R.id.portrait).performClick();
        ((ListView) find(dialog(profile), "选择照片", false).getParent()).performItemClick(null, 1, 1);
        File picture = new File(profile.getCacheDir(), "me.jpg");
        // A real 64 by 64 JPEG is written, so the returned uri points at a readable image file.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        // The gallery result hands back the file's uri; the screen then starts a crop whose output
        // extra names the file it expects, which the test writes before returning the crop result.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        // Pausing and resuming after the results, as when the screen comes back from another
        // activity, lets the upload go on and change the stored portrait.
        controller.pause().resume();
        await(() -> !seeded.equals(me().portrait));

        ((LabelEditView) profile.findViewById(R.id.email)).setText("lina@example.com");
        // Submitting opens main at once, while the email is saved asynchronously and polled
        // afterwards.
        click(profile.getWindow().getDecorView(), str(R.string.submit));
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        await(() -> "lina@example.com".equals(me().email));
    }

    @Test
    public void submitWithoutAStoredProfileStillEntersTheApp() throws Exception {
        signIn("15000000004", "lina1234", ORG);
        // The members request stores the member rows, including the signed-in user's row, which
        // me() finds once they are in.
        new OrgMemberRequest(ORG).post();
        await(() -> me() != null);
        // the members were fetched once, and her own row is gone since
        new Delete().from(User.class).where("user_user_id=?", AccountStore.getInstance().getUserId()).execute();
        CompleteProfileActivity profile = launch(CompleteProfileActivity.class, null);
        // With no stored profile for the user, submit must still open main.
        click(profile.getWindow().getDecorView(), str(R.string.submit));
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTimelineLongerThanTheWelcomeShowsItsFirstThreeEntries() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, -1);
        LoginRequest.LoginResponse.Organization org = org(ORG);
        // Adds entries for 2017 and 2018 after those already in the reply, making the timeline
        // longer than the three text slots.
        for (int year = 2017; year <= 2018; year++) {
            LoginRequest.LoginResponse.Timeline entry = new LoginRequest.LoginResponse.Timeline();
            // Each year adds 31536000000 ms, that is 365 days, so 2018 lies one such step after
            // 2017.
            entry.updatedTime = 1483228800000L + (year - 2017) * 31536000000L;
            entry.description = year + "年 大事";
            org.timeline.add(entry);
        }
        OrgWelcomeActivity welcome = welcome(org);
        // text3 ending with the 2017 entry means the third slot holds the first entry added here,
        // so the 2018 entry is left out.
        assertTrue(((TextView) welcome.findViewById(R.id.text3)).getText().toString().endsWith("2017年 大事"));
    }

    @Test
    public void welcomeEntersOnceAndNotWhenLeftBeforeItsTimer() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, -1);
        // This screen is left with back and destroyed before its timer fires, so no profile
        // request may follow.
        ActivityController<OrgWelcomeActivity> left = welcomeScreen(org(ORG));
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Idling past the timer after destroy checks that the pending timer had no effect.
        idleFor(2000);
        assertEquals(0, profiles.posted);

        OrgWelcomeActivity welcome = welcome(org(ORG));
        // The timer enters after 2000 ms; the tap that follows must not post a second profile
        // request, so the count stays at one.
        idleFor(2000);
        tap(welcome); // after the timer entered
        assertEquals(1, profiles.posted);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
    }

    @Test
    public void aProfileThatFailsToLoadSaysWhyAndTheNextTapStartsOver() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, -1);
        // The reply's own object is changed in place, so the welcome screen gets an org id the
        // server does not know.
        LoginRequest.LoginResponse.Organization gone = org(ORG);
        gone.orgId = 999; // removed on the server since the login
        OrgWelcomeActivity welcome = welcome(gone);
        tap(welcome);
        await(() -> dialogShows(welcome, "组织不存在"));
        // The failed load also signs the user out, leaving the id at -1.
        assertEquals(-1, AccountStore.getInstance().getUserId());
        // With the user signed out, the second tap starts over from the splash screen instead of
        // loading again.
        tap(welcome);
        assertEquals(SplashActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The stored row of the signed-in user, or null while the members are not stored.
     */
    private static User me() {
        return new Select().from(User.class).where("user_user_id=?", AccountStore.getInstance().getUserId()).executeSingle();
    }
}
