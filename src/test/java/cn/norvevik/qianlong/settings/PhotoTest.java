/*
 * Drives the photo viewer directly through its createIntent factory, using image URLs on the local
 * test server. One test swipes and deletes, checks the page indicator through the confirm dialog,
 * and reads the remaining list from the result intent. The save tests use the long-press context
 * menu: first with no storage mounted, then with mounted storage whose free space is registered
 * through Robolectric's StatFs shadow. The last test checks that saving before any picture was
 * long-pressed finishes its background task without a toast.
 */
package cn.norvevik.qianlong.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.util.ImageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PhotoTest extends AreaTest {
    /**
     * Base of the file URLs on the local test server; each test appends a file name.
     */
    static final String FILES = "http://127.0.0.1:18080/files/";

    @Test
    public void theViewerSwipesDeletesAndReturnsWhatIsLeft() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList(FILES + "a.png", FILES + "b.png", FILES + "c.png"));
        // Opens at index 0 with the flag pair true, false, under which the delete button is tapped
        // below; the save tests pass false, true instead.
        PhotoViewerActivity viewer = launch(PhotoViewerActivity.class,
                PhotoViewerActivity.createIntent(RuntimeEnvironment.getApplication(), images, 0, true, false));
        TextView indicator = (TextView) viewer.findViewById(R.id.text);
        // The indicator shows position plus one over the count: index 0 of 3 reads 1/3, and index
        // 2 reads 3/3.
        assertEquals("1/3", indicator.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals("3/3", indicator.getText().toString());

        tap(viewer, "删除");
        tapDialog(viewer, "确认");
        // Deleting the last of three pages leaves two, and 2/2 shows the viewer now sits on the
        // new last page.
        assertEquals("2/2", indicator.getText().toString());
        viewer.onBackPressed();
        // Pressing back returns the remaining list as the result, with the deleted c.png gone and
        // the order kept.
        assertEquals(Arrays.asList(FILES + "a.png", FILES + "b.png"),
                shadowOf(viewer).getResultIntent().getStringArrayListExtra(PhotoViewerActivity.EXTRA_IMAGES_KEY));
    }

    @Test
    public void aLoadedPictureIsSavedFromItsLongPressMenu() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList(FILES + "seed-user-10004.png"));
        PhotoViewerActivity viewer = launch(PhotoViewerActivity.class,
                PhotoViewerActivity.createIntent(RuntimeEnvironment.getApplication(), images, 0, false, true));
        // The first pager child is the photo view. The press waits until the image has loaded,
        // because this test saves a loaded picture.
        View photo = ((ViewPager) viewer.findViewById(R.id.viewpager)).getChildAt(0);
        await(() -> ((ImageView) photo).getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP. The second of idle time after it is long
        // enough for the long-press timeout to fire.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        idleFor(1000);
        viewer.onContextItemSelected(new RoboMenuItem(0));
        // External storage is not yet marked mounted, so the first save only reports that no
        // storage card was detected.
        await(() -> "未检测到存储卡".equals(ShadowToast.getTextOfLatestToast()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 total, 500 free and 500 available blocks for the image directory, so the
        // mounted storage has room for the file.
        ShadowStatFs.registerStats(ImageUtils.getImageDir(), 1000, 500, 500);
        viewer.onContextItemSelected(new RoboMenuItem(0));
        // The wait ends as soon as any toast other than the no-card message appears. That toast
        // must then be the saved-to-folder message.
        await(() -> !"未检测到存储卡".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("图片已保存到" + ImageUtils.getImageDir(), ShadowToast.getTextOfLatestToast());
        // Exactly one file must end up in the image directory.
        assertEquals(1, new File(ImageUtils.getImageDir()).list().length);
    }

    @Test
    public void savingBeforeAnyPictureWasPressedDoesNothing() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList(FILES + "missing.png"));
        PhotoViewerActivity viewer = launch(PhotoViewerActivity.class,
                PhotoViewerActivity.createIntent(RuntimeEnvironment.getApplication(), images, 0, false, true));
        viewer.onContextItemSelected(new RoboMenuItem(0));
        // saveTask is private, so the test reads it through reflection and waits for the task to
        // finish instead of picking a delay.
        Field task = PhotoViewerActivity.class.getDeclaredField("saveTask");
        task.setAccessible(true);
        await(() -> ((AsyncTask<?, ?, ?>) task.get(viewer)).getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(viewer.isFinishing());
        // No toast at all: with no pressed picture, the save reports neither success nor a missing
        // card.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
