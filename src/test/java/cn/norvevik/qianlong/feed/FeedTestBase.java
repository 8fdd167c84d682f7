package cn.norvevik.qianlong.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the feed tests: dialogs, results between screens and images on the device. */
abstract class FeedTestBase extends AppTestBase {
    static final int LINA = 10004, WANG = 10005;

    /** Signs in and connects the IM session as the app does after login. */
    void online(String mobile, String password, int uid) throws Exception {
        signIn(mobile, password, ORG);
        EventBus.getDefault().post(new LoginSuccessEvent());
        startSession(uid);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The activity that caller started last, launched from the intent it started it with. */
    static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent i = shadowOf(caller).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return launch(type, i);
    }

    /** Hands the result the finished callee set back to its caller, as the system would. */
    static void result(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idleFor(0);
    }

    /** Taps the item at index of the list in the dialog shown last. */
    static void dialogItem(int index) {
        idleFor(0);
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        list.performItemClick(null, index, index);
        idleFor(0);
    }

    /** Taps the button of the dialog shown last whose text is given. */
    static void dialogButton(String text) {
        idleFor(0);
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), android.widget.Button.class, text).performClick();
        idleFor(0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Adds an image to the device's media store and writes it where the store says it lies. */
    static void deviceImage(String name) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File f = new File(c.getString(0));
        c.close();
        writeImage(f);
    }

    static void writeImage(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
