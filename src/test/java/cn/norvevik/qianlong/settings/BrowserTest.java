/*
 * Tests BrowserActivity on a page of the local backend. open signs in and launches the browser on
 * PAGE, keeping the activity and its WebView in fields for the test. The tests drive the WebView
 * client and the JavaScript bridges directly, then check what the activity did through the last
 * loaded URL, the next started activity's intent or the clipboard. Photo tests hand a picked image
 * back as an activity result and wait for the page callback that carries the uploaded file's URL.
 */
package cn.norvevik.qianlong.settings;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserTest extends AreaTest {
    /**
     * Links on this host and port stay in the WebView, while links to other hosts leave it.
     */
    static final String PAGE = "http://127.0.0.1:18080/page/intro?org_id=1";

    BrowserActivity browser;
    WebView web;

    void open() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        browser = launch(BrowserActivity.class, BrowserActivity.createIntent(RuntimeEnvironment.getApplication(), PAGE));
        web = (WebView) browser.findViewById(R.id.webview);
        // Each test starts with the WebView having loaded exactly PAGE.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePageScriptShowsBigImagesCopiesAndShares() throws Exception {
        open();
        // Calling onPageFinished by hand makes the client inject the share script, seen as a
        // javascript: URL naming postShareInject.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("ShareCallback.postShareInject()"));
        js(web, "ShareCallback", "postShareInject");
        tapMenu(browser, "分享");
        // The share menu item must load the page's share function, checked as the exact
        // javascript: URL.
        assertEquals("javascript:LinkedBe_API.share()", shadowOf(web).getLastLoadedUrl());

        // Index 1 with a comma-separated list: the viewer must open on the second image, with the
        // list split into separate URLs.
        js(web, "JavascripClass", "showBigImage", 1, "http://127.0.0.1:18080/files/a.png,http://127.0.0.1:18080/files/b.png");
        Intent photos = shadowOf(browser).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(1, photos.getIntExtra(PhotoViewerActivity.EXTRA_CURR_ITEM_KEY, 0));
        assertEquals("http://127.0.0.1:18080/files/b.png", photos.getStringArrayListExtra(PhotoViewerActivity.EXTRA_IMAGES_KEY).get(1));

        js(web, "JavascripClass", "copyContent", "北京朝阳区");
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the first item of the clipboard's primary clip.
        assertEquals("北京朝阳区", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPhotoPickedForThePageIsUploadedAndHandedBack() throws Exception {
        open();
        Uri image = deviceImage("page.png");
        // choicePhoto must start an ACTION_PICK activity; its result carries the media-store URI
        // made by deviceImage.
        js(web, "JavascripClass", "choicePhoto");
        Intent pick = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        // The callback is awaited because it is loaded only after the upload; its URL must point
        // under the backend's files path.
        await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:getImageCallback("));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("http://127.0.0.1:18080/files/"));
    }

    @Test
    public void aPhotoPickedFromAFileManagerIsUploadedToo() throws Exception {
        open();
        // Same flow as above, but the picked URI is a file URI into the app's external files
        // directory rather than a media-store row.
        File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "download/page.png");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        js(web, "JavascripClass", "choicePhoto");
        Intent pick = shadowOf(browser).getNextStartedActivity();
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:getImageCallback("));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("http://127.0.0.1:18080/files/"));
    }

    @Test
    public void aPhoneLinkOpensTheDialer() throws Exception {
        open();
        // A tel: link is handled by the activity: the dialer starts with the same URI and the
        // WebView stays on PAGE.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:01012345678"));
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:01012345678"), dial.getData());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyLinksOfTheOpenedSiteStayInTheView() throws Exception {
        open();
        // A link on the opened site's host is loaded into the WebView itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/page/news");
        assertEquals("http://127.0.0.1:18080/page/news", shadowOf(web).getLastLoadedUrl());
        // A link to another host starts an ACTION_VIEW intent and leaves the last loaded URL on
        // the news page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/page");
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://example.com/page"), outside.getData());
        assertEquals("http://127.0.0.1:18080/page/news", shadowOf(web).getLastLoadedUrl());
    }

    /** A picture in the device's media store, written where the store says it lies. */
    static Uri deviceImage(String name) throws Exception {
        // The row gets only a name and a relative path; the store then reports an absolute file
        // path in the DATA column, and a 40x30 PNG is written there so reading the URI finds a
        // real image.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File f = new File(c.getString(0));
        c.close();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }
}
