/*
 * Tests the upgrade path. A version check against the test server, which serves version 27, feeds
 * the settings screen's update dialog. UpdateService then downloads the package and either opens
 * the installer or deletes the file and posts a failure notification. Robolectric's package
 * manager shadow supplies the installed package's signatures and the parsed archive info, which
 * decides whether the download matches the app. Each test first stores an earlier version through
 * lastSeen, so the check starts from a known state.
 */
package cn.norvevik.qianlong.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

import cn.norvevik.qianlong.http.other.ApnsRequest;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.ui.settings.activity.SettingActivity;
import cn.norvevik.qianlong.ui.settings.service.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AreaTest {
    private static final String PACKAGE = "cn.norvevik.qianlong";

    /** What an earlier version check left stored. */
    private static void lastSeen(int version) {
        // Stores only a version number and clears the upgrade flag, so any later need-upgrade
        // state has to come from a new check.
        ApnsRequest.ApnsResponse.VersionInfo seen = new ApnsRequest.ApnsResponse.VersionInfo();
        seen.ver = version;
        UpgradeStore.getInstance().saveVersionInfo(seen);
        UpgradeStore.getInstance().setNeedUpgrade(false);
    }

    /** Settings "check version": the server's version 27 is newer than the installed 26. */
    private Intent startDownload() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // Stored version 0 means the wait below passes only once the screen's own check has stored
        // 27.
        lastSeen(0);
        SettingActivity settings = launch(SettingActivity.class, null);
        await(() -> UpgradeStore.getInstance().getUpgradeVersion() == 27);
        tap(settings, "检查新版本");
        // The dialog text is the new-version prefix followed by the server's release notes.
        assertNotNull(find(dialog(settings).getWindow().getDecorView(), "发现新版本：1. 修复已知问题\n2. 优化聊天体验"));
        tapDialog(settings, "立即更新");
        // Tapping update starts UpdateService. Its intent is returned so the test can run the
        // service by hand.
        return shadowOf(settings).getNextStartedService();
    }

    private static File apk(Intent download) {
        // The download is named after the version, qianlong_v27, and saved under that name plus
        // .apk in the given folder.
        UpdateService.DownloadFile file = (UpdateService.DownloadFile) download.getSerializableExtra(UpdateService.EXTRA_DOWNLOAD);
        assertEquals("qianlong_v27", file.fileName);
        return new File(file.fileSavePath, file.fileName + ".apk");
    }

    @Test
    public void checkVersionDownloadsTheServedPackageAndInstallsIt() throws Exception {
        Intent download = startDownload();
        File apk = apk(download);
        // The same signature is set on the installed package and on the archive info registered
        // for the download path, so the download matches the app.
        Signature[] ours = {new Signature("0a0b0c")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = ours;
        PackageInfo served = new PackageInfo();
        served.packageName = PACKAGE;
        served.versionCode = 27;
        served.signatures = ours;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), served);

        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        // The download runs asynchronously, so the test waits for the started installer activity
        // and keeps it through the array.
        await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
        // The saved file must be a real zip containing a manifest, which shows the served package
        // was written out.
        assertNotNull(new ZipFile(apk).getEntry("AndroidManifest.xml"));
    }

    @Test
    public void aPackageNotSignedLikeTheAppIsDeletedNotInstalled() throws Exception {
        Intent download = startDownload();
        File apk = apk(download);
        // Nothing is registered for this download, neither signatures nor archive info, so this
        // package does not match the app and must be rejected.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> {
            // The test waits until notification 111 shows the download-failed text for
            // qianlong_v27.
            Notification n = shadowOf(nm).getNotification(111);
            return n != null && "qianlong_v27下载失败，请重新下载".equals(shadowOf(n).getContentText().toString());
        });
        // The rejected file must be gone, and no installer must have been started.
        assertFalse(apk.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFreshInstallIsToldOfTheServersNewerVersion() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        lastSeen(-1); // no version check ran before
        // Running the request directly over stored version -1 must record 27 as the upgrade
        // version and set the need-upgrade flag.
        new ApnsRequest().execute();

        assertEquals(27, UpgradeStore.getInstance().getUpgradeVersion());
        assertTrue(UpgradeStore.getInstance().needsUpgrade());
    }
}
