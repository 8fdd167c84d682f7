/*
 * Background service that downloads an upgrade package described by a DownloadFile, shows its
 * progress in a notification and opens the installer once the package passes a signature check.
 * Each start command runs handleIntent, which compares the requested version with any package
 * already saved and then downloads, installs or does nothing. DownloadTask streams the file under
 * its bare name and gives it the .apk name only after a complete download, so this code creates
 * the file that handleIntent looks for only when a download has finished. A preference flag marks
 * a running download, and the downloadFile field set by handleIntent feeds the notification
 * methods.
 */
package cn.norvevik.qianlong.ui.settings.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.UpgradeStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * 版本更新Service
 *
 */
public class UpdateService extends Service {

    /**
     * Intent extra key carrying the serialized DownloadFile.
     */
    public static final String EXTRA_DOWNLOAD = "cn.norvevik.qianlong.ui.settings.service.EXTRA_DOWNLOAD";

    private static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Preference file holding the requested version code and the in-progress flag. getPrefInt
     * returns 0 and getPrefBoolean returns false when a key is unset.
     */
    private static final String PREFS_NAME = "apk_update";
    private static final String KEY_VERSION = "version";
    private static final String KEY_IS_DOWNLOADING = "isDownloading";

    private void setPrefInt(String key, int value) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private int getPrefInt(String key) {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(key, 0);
    }

    public boolean getPrefBoolean(String key){
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(key, false);
    }

    public void setPrefBoolean(String key,boolean value){
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    NotificationManager notificationManager;
    Notification notification;
    NotificationCompat.Builder notificationBuilder;
    /**
     * One id is shared by the progress, failure and install notifications, so each one replaces
     * the previous one.
     */
    private static final int NOTIFICATION_ID = 111;

    /**
     * Kept so that progress updates rebuild the notification with the same tap action as the
     * initial one.
     */
    private PendingIntent contentIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void handleIntent(Intent intent) {
        if (intent == null)
            return;

        // Stored in a field because the notification methods read its file name later.
        downloadFile = (DownloadFile) intent.getSerializableExtra(EXTRA_DOWNLOAD);
        if (downloadFile == null) {
            return;
        }

        // Starts as the version code UpgradeStore reports and is replaced by the saved package's
        // own version when such a package exists.
        int versionCode= UpgradeStore.getInstance().getVersionCode();
        File file = new File(downloadFile.fileSavePath, downloadFile.fileName + ".apk");

        if( file.exists() ){
            versionCode = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES).versionCode;

            Log.d( this.getClass().getSimpleName() , "versionCode: "+versionCode);
        }

        // There are three cases. A newer request, e.g. 6 against 5, deletes any stale package and
        // downloads. An equal one installs the saved package unless a download is flagged as
        // running, or downloads when nothing is saved. An older one does nothing.
        if( downloadFile.versionCode > versionCode ){
            if( file.exists() ){
                file.delete();
            }

            new DownloadTask().execute(downloadFile);
            setPrefInt(KEY_VERSION, downloadFile.versionCode);
        }else if( downloadFile.versionCode == versionCode ){
            if( file.exists() ){
                if( !getPrefBoolean(KEY_IS_DOWNLOADING) ){
                    installApk(downloadFile);
                }
            }else{
                new DownloadTask().execute(downloadFile);
            }
        }
    }


    private DownloadFile downloadFile ;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let it continue running until it is stopped.
        handleIntent(intent);
        // START_STICKY lets the system restart the service with a null intent, which handleIntent
        // ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 开始下载
     */
    public void showDownloadNotification() {
        String fileUrl = downloadFile.fileUrl;
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(downloadFile.fileName);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        Log.d("UpdateService", "fileUrl" + fileUrl);
        // Determinate bar with a maximum of 100 starting at 0, matching the percentages computed
        // in DownloadTask.
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setContentText("0%");
        notificationBuilder.setTicker(getString(R.string.start_download));

        notification = notificationBuilder.build();

        Intent intent = new Intent();
        // Tapping the progress notification sends a broadcast with an empty intent.
        contentIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        notification.contentIntent = contentIntent;
        // The ongoing flag keeps the user from dismissing the notification while the download
        // runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 下载失败,显示下载失败和需要再次下载的提示
     */
    public void showFailedNotification() {
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(downloadFile.fileName)
                .setContentText(
                        downloadFile.fileName + getString(R.string.download_failure_and_download_again))
                .setWhen(System.currentTimeMillis());

        // Tapping the failure notification restarts this service with the same DownloadFile, which
        // re-enters handleIntent as a retry.
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra(EXTRA_DOWNLOAD,downloadFile);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        notification = notificationBuilder.build();
        notification.contentIntent = pendingIntent;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 显示安装提示
     */
    public void showInstallNotification(DownloadFile downloadFile) {

        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(this.downloadFile.fileName + getString(R.string.download_finish))
                .setContentText(getString(R.string.touch_for_install))
                .setWhen(System.currentTimeMillis());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // fileSavePath is concatenated directly, so it must end with a separator.
        intent.setDataAndType(Uri.parse("file://" + downloadFile.fileSavePath + downloadFile.fileName + ".apk"), MIME_APK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification = notificationBuilder.build();
        notification.contentIntent = pendingIntent;
        // Auto-cancel replaces the earlier flags, so the notification clears once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 安装Apk
     */
    public void installApk(DownloadFile file){
        File apk = new File(file.fileSavePath, file.fileName + ".apk");
        // A package that fails the signature check is deleted before any installer is opened.
        if (!hasSameSignature(apk)) {
            apk.delete();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.fileSavePath + file.fileName + ".apk"), MIME_APK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns false when the archive can't be parsed or when either side lacks signatures.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            // The archive must declare this app's own package name.
            if (!getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Arrays.equals compares the two signature arrays element by element, so their count
            // and order must match as well.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * 下载任务
     */
    class DownloadTask extends AsyncTask<DownloadFile, Integer, Boolean> {

        private DownloadFile currentFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDownloadNotification();
            // Set before the background work starts, so handleIntent skips installing while this
            // task runs.
            setPrefBoolean(KEY_IS_DOWNLOADING,true);
        }

        @Override
        protected Boolean doInBackground(DownloadFile... files) {
            // Only the first argument is downloaded.
            currentFile=files[0];

            try{
                URL url = new URL(currentFile.fileUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                File dir = new File(currentFile.fileSavePath);
                if(!dir.exists()){
                    dir.mkdirs();
                }
                // Written without the .apk suffix; onPostExecute renames it after success.
                File file = new File(dir,currentFile.fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                InputStream inputStream = null;
                try {
                    inputStream = connection.getInputStream();
                    // getContentLength returns -1 when the length is unknown, and in that case no
                    // progress is reported.
                    long total = connection.getContentLength();
                    long downLoadedTotal = 0;
                    // Reads up to 500 KB per call into one reused buffer.
                    int bufferSize = 500 * 1024;
                    int len = 0;
                    byte[] bufferBytes = new byte[bufferSize];
                    while ((len = inputStream.read(bufferBytes)) != -1) {
                        downLoadedTotal += len;
                        fileOutputStream.write(bufferBytes, 0, len);
                        if (total > 0) {
                            // The product is computed as a long, e.g. 250000 of 1000000 bytes
                            // gives 25.
                            int progress = (int) (downLoadedTotal * 100 / total);
                            // updates the notification directly from the worker thread
                            onProgressUpdate(progress);
                        }
                    }
                } finally {
                    // The nested finally closes the input stream even when closing the output
                    // stream throws.
                    try {
                        fileOutputStream.close();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();

                // A failed download removes its partial file and clears the in-progress flag.
                File failFile = new File(currentFile.fileSavePath,currentFile.fileName);
                if( failFile.exists() ){
                    failFile.delete();
                }
                setPrefBoolean(KEY_IS_DOWNLOADING,false);
            }

            return false;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Rebuilds the notification with the new percentage and reattaches the stored tap
            // action and ongoing flag, because build returns a fresh Notification each time.
            notificationBuilder.setContentText(values[0] + "%");
            notificationBuilder.setProgress(100, values[0], false);
            notification = notificationBuilder.build();
            notification.contentIntent = contentIntent;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(NOTIFICATION_ID, notification);
        }


        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Removes the ongoing progress notification before the result is shown.
            notificationManager.cancel(NOTIFICATION_ID);
            setPrefBoolean(KEY_IS_DOWNLOADING,false);

            if( success ){
                File file = new File(currentFile.fileSavePath,currentFile.fileName);
                if(file.exists()){
                    // Gives the finished file the .apk name that handleIntent and installApk
                    // expect.
                    file.renameTo(new File(currentFile.fileSavePath,currentFile.fileName+".apk"));
                }
                File apk = new File(currentFile.fileSavePath,currentFile.fileName+".apk");
                // The package is verified here too, so a mismatched package shows the failure
                // notification rather than only being deleted inside installApk.
                if (hasSameSignature(apk)) {
                    showInstallNotification(currentFile);
                    installApk(currentFile);
                    // The service stops itself only after a verified package is handed to the
                    // installer; the failure paths leave it running.
                    stopSelf();
                } else {
                    apk.delete();
                    showFailedNotification();
                }
            }else{
                showFailedNotification();
            }
        }
    }

    /**
     * Serializable so it can travel as an intent extra from SettingActivity to the service and
     * inside the retry PendingIntent.
     */
    public static class DownloadFile implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Version code of the requested package, compared in handleIntent with the saved or
         * installed version.
         */
        public int versionCode;

        /**
         * Base file name without extension; the service appends .apk itself.
         */
        public String fileName;
        public String fileUrl;

        /**
         * Directory that is expected to end with a separator, since it is concatenated with the
         * file name when file URIs are built.
         */
        public String fileSavePath;

        @Override
        public String toString() {
            return "DownloadFile [versionCode=" + versionCode + ", fileName="
                    + fileName + ", fileUrl=" + fileUrl + ", fileSavePath="
                    + fileSavePath + "]";
        }
    }
}
