/*
 * Exercises the feed publishing screens end to end under Robolectric. Each test signs in, opens a
 * publisher (directly with a feed type code, or through a chooser or share sheet), fills its
 * fields with type() and presses the action-bar publish button. Screens started along the way are
 * followed with next(), and their results are handed back with result(), innermost screen first. A
 * success is checked by waiting for the publisher to finish and then reading the stored Feed row
 * found by its content. A refusal is checked through the latest toast and through the publisher
 * staying open.
 */
package cn.norvevik.qianlong.feed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ai.android.picker.NumberPicker;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.ui.feed.activity.AlbumListActivity;
import cn.norvevik.qianlong.ui.feed.activity.CommonContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedPublishTypeSelectActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedVisiableOrgSelectActivity;
import cn.norvevik.qianlong.ui.feed.activity.GalleryActivity;
import cn.norvevik.qianlong.ui.feed.activity.LocaleSetActivity;
import cn.norvevik.qianlong.ui.feed.activity.PartyContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.activity.PartyTimePickerActivity;
import cn.norvevik.qianlong.ui.feed.activity.SupplyRemandTypeSelectActivity;
import cn.norvevik.qianlong.ui.feed.activity.URLLinkContentPublishActivity;
import cn.norvevik.qianlong.ui.share.activity.LiveAppShareActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedPublishTest extends FeedTestBase {

    /**
     * Intent extra key under which open() passes the feed type code. The tests pass codes 1 and 8
     * through it.
     */
    private static final String TYPE = "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE";

    private static <T extends Activity> T open(Class<T> screen, int type) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(TYPE, type));
    }

    private static void publish(FeedContentPublishActivity a) {
        // The publish button sits in the action bar's custom view. The method idles after the
        // click so that work the click posted runs before the caller asserts.
        a.getSupportActionBar().getCustomView().findViewById(R.id.bar_publish).performClick();
        idleFor(0);
    }

    private static Feed stored(String content) throws Exception {
        // A lambda can only capture effectively final locals, so the row it finds is kept in a
        // one-element array. The condition both queries and assigns, so waiting stops at the first
        // non-null row, which is then returned.
        Feed[] f = new Feed[1];
        await(() -> (f[0] = new Select().from(Feed.class).where("feed_content=?", content).executeSingle()) != null);
        return f[0];
    }

    private static String toast() {
        // Only the newest toast is seen, so each check must come right after the action whose
        // message it expects.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void publishesImageTextFeedWithAnImageFromTheAlbum() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // Puts one image in the media store so the album screen has something to list.
        deviceImage("a.png");
        CommonContentPublishActivity a = open(CommonContentPublishActivity.class, 1);
        type(a, R.id.text, "新项目签约");
        a.findViewById(R.id.add_image).performClick();
        // Item 1 of the add-image dialog opens the album picker; the camera test uses item 0.
        dialogItem(1);
        AlbumListActivity album = next(a, AlbumListActivity.class);
        ((ListView) album.findViewById(R.id.list)).performItemClick(null, 0, 0);
        GalleryActivity gallery = next(album, GalleryActivity.class);
        GridView grid = (GridView) gallery.findViewById(R.id.list);
        // The tap goes to the image view of a cell that the adapter builds fresh for position 0,
        // not to a cell laid out on screen.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performClick();
        gallery.onCompleteSelect(null);
        // Results go back innermost first: the gallery's choice goes to the album screen, then the
        // album screen's result goes to the publisher.
        result(album, gallery);
        result(a, album);
        // The images row holds the chosen images plus one other child. The camera test's row drops
        // to 1 once its only photo is deleted, so 2 here means one image was added.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.images)).getChildCount());
        publish(a);
        await(a::isFinishing);
        Feed f = stored("新项目签约");
        assertEquals(1, (int) f.type);
        assertEquals(1, f.picList.length);
    }

    @Test
    public void emptyFeedIsRefusedAndTextIsCutAtItsLimit() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        CommonContentPublishActivity a = open(CommonContentPublishActivity.class, 1);
        type(a, R.id.title, "标题");
        // A text of only spaces counts as empty, so with a title but no image the publish is
        // refused with a toast.
        type(a, R.id.text, "   ");
        publish(a);
        assertEquals(a.getString(R.string.image_or_text_must_not_empty), toast());
        assertFalse(a.isFinishing());
        // Replacing the 40 null chars of a fresh array builds a 40-character title. The field
        // keeps only 30 characters, and a toast names the limit of 30.
        type(a, R.id.title, new String(new char[40]).replace('\0', '题'));
        assertEquals(30, ((EditText) a.findViewById(R.id.title)).length());
        assertEquals(a.getString(R.string.max_text_size_prompt, 30), toast());
        // 600 characters of body text are cut to 500; no toast is checked for this field.
        type(a, R.id.text, new String(new char[600]).replace('\0', '字'));
        assertEquals(500, ((EditText) a.findViewById(R.id.text)).length());
    }

    private static void nextMonthAndConfirm(Activity caller, PartyTimePickerActivity p) {
        // The picker is cast to the framework NumberPicker for its shadow, so it extends that
        // class. setValue alone does not call the change listener, so the test invokes the
        // listener by hand with the old and new values. The modulo wraps the month, so 11 becomes
        // 0.
        NumberPicker month = p.findViewById(R.id.party_month);
        int old = month.getValue();
        month.setValue((old + 1) % 12);
        shadowOf((android.widget.NumberPicker) month).getOnValueChangeListener().onValueChange(month, old, month.getValue());
        p.findViewById(R.id.confirm).performClick();
        // A valid pick finishes the picker, and its result is then handed back to the caller.
        assertTrue(p.isFinishing());
        result(caller, p);
    }

    @Test
    public void publishesPartyOnceTimesAndPlaceAreSet() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        PartyContentPublishActivity a = open(PartyContentPublishActivity.class, 8);
        type(a, R.id.text, "周末烧烤");
        // Publishing is tried after each step to show the order of the checks: start time, then
        // end time, then place. Each missing field gets its own toast once the earlier ones pass.
        publish(a);
        assertEquals(a.getString(R.string.party_start_time_null_tip), toast());
        a.findViewById(R.id.party_start_time).performClick();
        nextMonthAndConfirm(a, next(a, PartyTimePickerActivity.class));
        publish(a);
        assertEquals(a.getString(R.string.party_end_time_null_tip), toast());
        a.findViewById(R.id.party_end_time).performClick();
        // Confirming without a change leaves the end picker open; moving it one month later is
        // accepted.
        PartyTimePickerActivity end = next(a, PartyTimePickerActivity.class);
        end.findViewById(R.id.confirm).performClick(); // still at the start time
        assertFalse(end.isFinishing());
        nextMonthAndConfirm(a, end);
        publish(a);
        assertEquals(a.getString(R.string.party_locale_null_tip), toast());
        a.findViewById(R.id.party_adress).performClick();
        LocaleSetActivity place = next(a, LocaleSetActivity.class);
        type(place, R.id.party_adress, "朝阳公园");
        // The place screen's button is found through the window's decor view. Clicking it sends
        // the typed address back, which result() then delivers.
        place.getWindow().getDecorView().findViewById(R.id.button).performClick();
        result(a, place);
        publish(a);
        await(a::isFinishing);
        Feed f = stored("周末烧烤");
        assertEquals("朝阳公园", f.location);
        // The stored party keeps the typed place and times that run forward: the end is after the
        // start, and the start is after the current time.
        assertTrue(f.endTime > f.startTime && f.startTime > System.currentTimeMillis());
    }

    @Test
    public void publishesSharedLinkAsFeed() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        Bundle share = new Bundle();
        // The share bundle is keyed by these literal strings. It carries a title and a page
        // address, and the stored feed must keep both.
        share.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE", "行业报告");
        share.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL", "http://127.0.0.1:18080/page/report");
        LiveAppShareActivity sheet = launch(LiveAppShareActivity.class,
                LiveAppShareActivity.createIntent(RuntimeEnvironment.getApplication(), share));
        // find returns the first GridView in the sheet's view tree, and position 1 in that grid
        // opens the link publisher.
        GridView grid = find(sheet.getWindow().getDecorView(), GridView.class, null);
        grid.performItemClick(null, 1, 1);
        URLLinkContentPublishActivity a = next(sheet, URLLinkContentPublishActivity.class);
        type(a, R.id.text, "推荐阅读");
        publish(a);
        await(a::isFinishing);
        Feed f = stored("推荐阅读");
        assertEquals("行业报告", f.linkTitle);
        assertEquals("http://127.0.0.1:18080/page/report", f.linkUrl);
    }

    @Test
    public void publishesSupplyFromTheTypeChooserAndOpensDemand() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        FeedPublishTypeSelectActivity chooser = launch(FeedPublishTypeSelectActivity.class, null);
        // The supply choice finishes the chooser and opens the common publisher with the supply
        // hint in its text field.
        chooser.findViewById(R.id.feed_type_have).performClick();
        assertTrue(chooser.isFinishing());
        CommonContentPublishActivity a = next(chooser, CommonContentPublishActivity.class);
        assertEquals(a.getString(R.string.hint_publish_have), ((EditText) a.findViewById(R.id.text)).getHint().toString());
        type(a, R.id.text, "提供物流服务");
        publish(a);
        await(a::isFinishing);
        // The supply feed is stored with type code 3.
        assertEquals(3, (int) stored("提供物流服务").type);
        // The want choice on the second chooser opens the same publisher, this time with the
        // demand hint.
        SupplyRemandTypeSelectActivity other = launch(SupplyRemandTypeSelectActivity.class, null);
        other.findViewById(R.id.feed_type_want).performClick();
        CommonContentPublishActivity want = next(other, CommonContentPublishActivity.class);
        assertEquals(a.getString(R.string.hint_publish_want), ((EditText) want.findViewById(R.id.text)).getHint().toString());
    }

    @Test
    public void visibleOrgPickerReturnsTheCheckedSubOrg() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // The organization request must store two child orgs under parent id 1 before the picker
        // opens; the picker then lists 3 rows.
        new OrgRequest(ORG).post();
        await(() -> new Select().from(Organization.class).where("o_parent_id=1").count() == 2);
        FeedVisiableOrgSelectActivity a = launch(FeedVisiableOrgSelectActivity.class,
                FeedVisiableOrgSelectActivity.createIntent(RuntimeEnvironment.getApplication(), null));
        ListView list = (ListView) a.findViewById(R.id.listView);
        await(() -> list.getCount() == 3);
        // Row 1 is clicked with a view built by the adapter, and the confirm button returns the
        // selection as ContentValues. That row is the only one returned, and it carries org id 11.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        a.getWindow().getDecorView().findViewById(R.id.button).performClick();
        ArrayList<ContentValues> orgs = shadowOf(a).getResultIntent()
                .getParcelableArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_ORGS");
        assertEquals(1, orgs.size());
        assertEquals(11, (int) orgs.get(0).getAsInteger("o_org_id"));
    }

    @Test
    public void cameraPhotoIsAddedThePickerGetsTheSlotsLeftAndThePreviewDeletesIt() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        deviceImage("b.png");
        CommonContentPublishActivity a = open(CommonContentPublishActivity.class, 1);
        a.findViewById(R.id.add_image).performClick();
        dialogItem(0);
        Intent capture = shadowOf(a).getNextStartedActivity();
        // The photo is written to the path in the capture intent's EXTRA_OUTPUT, and the result
        // carries no data. The publisher therefore has to take the photo from the file it asked
        // the camera to fill.
        writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.images)).getChildCount());
        a.findViewById(R.id.add_image).performClick();
        dialogItem(1);
        AlbumListActivity album = next(a, AlbumListActivity.class);
        ((ListView) album.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // With one photo already added, the album screen passes 5 as the most images the gallery
        // may return. The gallery itself is never launched here.
        assertEquals(5, shadowOf(album).getNextStartedActivity().getIntExtra(GalleryActivity.EXTRA_IMAGE_MAX_NUMBER, 0));
        ViewGroup images = (ViewGroup) a.findViewById(R.id.images);
        // Idling gives the images row real bounds, so a down and an up 50 ms apart can tap the
        // centre of child 1, the photo.
        idleFor(100);
        View photo = images.getChildAt(1);
        float x = photo.getLeft() + photo.getWidth() / 2f, y = photo.getTop() + photo.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        images.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        images.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        PhotoViewerActivity viewer = next(a, PhotoViewerActivity.class);
        // Deleting asks for confirmation. After it is confirmed, the viewer's result removes the
        // photo and leaves only the row's other child.
        viewer.findViewById(R.id.btn_delete).performClick();
        dialogButton(a.getString(R.string.confirm));
        result(a, viewer);
        assertEquals(1, images.getChildCount());
    }

    @Test
    public void visibleOrgPickerIgnoresConfirmBeforeTheOrgsAreRead() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        new OrgRequest(ORG).post();
        await(() -> new Select().from(Organization.class).where("o_parent_id=1").count() == 2);
        // The picker is built step by step instead of through launch, so it can be poked while its
        // list is still empty.
        ActivityController<FeedVisiableOrgSelectActivity> screen = Robolectric.buildActivity(FeedVisiableOrgSelectActivity.class,
                FeedVisiableOrgSelectActivity.createIntent(RuntimeEnvironment.getApplication(), null)).create().start().resume();
        // the picker as created, before the main looper hands it the orgs it read
        FeedVisiableOrgSelectActivity a = screen.get();
        // The options menu is built by hand through onCreatePanelMenu so that the confirm button
        // in item 0's action view can be pressed. Pressing it before any orgs are loaded must
        // leave the picker open.
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        menu.getItem(0).getActionView().findViewById(R.id.button).performClick();
        assertFalse(a.isFinishing());
        // Once the picker is visible the orgs arrive, and the list still fills to 3 rows.
        screen.visible();
        ListView list = (ListView) a.findViewById(R.id.listView);
        await(() -> list.getCount() == 3);
    }

    @Test
    public void partyTimeOnThe31stMovedToAShorterMonthStaysInThatMonth() throws Exception {
        Calendar jan31 = Calendar.getInstance();
        // The date is set to 10:00 on 31 January of next year so it lies in the future; seconds
        // and milliseconds keep their current values.
        jan31.set(jan31.get(Calendar.YEAR) + 1, Calendar.JANUARY, 31, 10, 0);
        PartyTimePickerActivity p = launch(PartyTimePickerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PartyTimePickerActivity.class).putExtra(PartyTimePickerActivity.EXTRA_CURR_DATE, jan31.getTimeInMillis()));
        NumberPicker month = p.findViewById(R.id.party_month);
        month.setValue(Calendar.FEBRUARY);
        shadowOf((android.widget.NumberPicker) month).getOnValueChangeListener().onValueChange(month, Calendar.JANUARY, Calendar.FEBRUARY);
        p.findViewById(R.id.confirm).performClick();
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(shadowOf(p).getResultIntent().getLongExtra(PartyTimePickerActivity.EXTRA_PICK_DATE, 0));
        assertEquals(Calendar.FEBRUARY, picked.get(Calendar.MONTH));
        // A lenient Calendar would turn 31 February into a day of March (3 March in a common
        // year). The picked date must instead stay in February, on its last day: 28 or 29, as
        // getActualMaximum reports for that year.
        assertEquals(picked.getActualMaximum(Calendar.DAY_OF_MONTH), picked.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void linkSharedWithoutAPageAddressIsPublishedWithItsImage() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        Bundle share = new Bundle();
        share.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE", "行业报告");
        // This share has a title and an image but no page address, and the stored feed must still
        // keep the image address as its link image.
        share.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE", "http://127.0.0.1:18080/files/seed-feed-1.jpg");
        LiveAppShareActivity sheet = launch(LiveAppShareActivity.class,
                LiveAppShareActivity.createIntent(RuntimeEnvironment.getApplication(), share));
        find(sheet.getWindow().getDecorView(), GridView.class, null).performItemClick(null, 1, 1);
        URLLinkContentPublishActivity a = next(sheet, URLLinkContentPublishActivity.class);
        type(a, R.id.text, "看看这张图");
        publish(a);
        await(a::isFinishing);
        assertEquals("http://127.0.0.1:18080/files/seed-feed-1.jpg", stored("看看这张图").linkImage);
    }

    /** Opens the camera from the publisher and returns its intent, the photo written. */
    private static Intent camera(Activity a) throws Exception {
        // Item 0 of the add-image dialog starts the camera. The photo is written to the output
        // path before the intent is returned, so the caller decides when and to which instance the
        // result is delivered.
        a.findViewById(R.id.add_image).performClick();
        dialogItem(0);
        Intent capture = shadowOf(a).getNextStartedActivity();
        writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        return capture;
    }

    @Test
    public void photoTakenWhileThePublisherWasRecreatedJoinsTheImagesAlreadyChosen() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonContentPublishActivity.class).putExtra(TYPE, 1);
        ActivityController<CommonContentPublishActivity> first = Robolectric.buildActivity(CommonContentPublishActivity.class, intent).setup();
        // The first capture is delivered while the publisher is still alive, so it already holds
        // one photo when the second camera is opened.
        shadowOf(first.get()).receiveResult(camera(first.get()), Activity.RESULT_OK, null);
        Intent capture = camera(first.get());
        // the system drops the screen while the camera is open and hands it the photo before resuming it
        Bundle state = new Bundle();
        // Saving state before destroy gives the new instance a bundle with what the first instance
        // had chosen.
        first.pause().stop().saveInstanceState(state).destroy();
        ActivityController<CommonContentPublishActivity> again = Robolectric.buildActivity(CommonContentPublishActivity.class, intent)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The result arrives after state is restored but before resume, as the inline comment
        // describes. It has no data besides the capture intent, yet both photos must end up in the
        // row.
        shadowOf(again.get()).receiveResult(capture, Activity.RESULT_OK, null);
        again.resume().visible();
        // The 3 children are the two photos plus the row's one other child.
        assertEquals(3, ((ViewGroup) again.get().findViewById(R.id.images)).getChildCount());
    }
}
