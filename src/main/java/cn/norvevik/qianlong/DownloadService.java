/*
 * Downloads packet zip archives in the background and unpacks them, tracking each packet in a
 * DownloadInfo database row. enqueueDownload saves a fresh row and sends an intent. onHandleIntent
 * runs on the IntentService worker thread, one intent at a time; it loads the row and either
 * starts from byte zero or resumes from the saved byte count. Both paths save progress after every
 * chunk, mark the row complete, unzip the archive and post an EmoOpsRequest. Any exception leaves
 * the row in status 3, so a later intent resumes it.
 */
package cn.norvevik.qianlong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.norvevik.qianlong.model.DownloadInfo;
import cn.norvevik.qianlong.util.ZipUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.http.emo.EmoOpsRequest;

import com.activeandroid.query.Select;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipException;

public class DownloadService extends IntentService {

    /**
     * Values in milliseconds, given to URLConnection: 5 s to connect, and 20 s for any single read
     * to block.
     */
    public static final int CONNECT_TIMEOUT = 5*1000;
    public static final int READ_TIMEOUT = 20*1000;
    public static final int BUFFER_SIZE = 8192;
    private static final String TAG = DownloadService.class.getSimpleName();

    public DownloadService() {
        super("download");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final int packetId = intent.getIntExtra("packet_id", -1);
        final String packetName = intent.getStringExtra("packet_name");
        final String packetPath = intent.getStringExtra("packet_path");

        // A null result means no row exists for this packet id, so one is built from the intent
        // extras with status 1.
        DownloadInfo info = new Select().from(DownloadInfo.class)
                .where("ed_packet_id=?", packetId)
                .executeSingle();

        if (info == null) {
            info = createRecord(this, packetId, packetName, packetPath);
        }
        // Only status 1 and 3 lead to work; for a row already at 2 or 4 this intent does nothing.
        Log.d(TAG, "onHandleIntent");

        // status 1: new record, 3: interrupted download
        if (info.status == 1) {
            Log.d(TAG, "开始下载！！");
            startDownload(info);
        } else if (info.status == 3) {
            resumeDownload(info);
        }
    }

    public static void enqueueDownload(Context context, final int packetId, final String packetName,
                                       final String packetPath) {
        // 创建记录
        createRecord(context, packetId, packetName, packetPath);

        final Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("packet_id", packetId);
        intent.putExtra("packet_name", packetName);
        intent.putExtra("packet_path", packetPath);
        context.startService(intent);
    }

    private static DownloadInfo createRecord(Context context, final int packetId, final String packetName,
                                             final String packetPath) {
        DownloadInfo info = new DownloadInfo();
        info.packetId = packetId;
        info.packetName = packetName;
        info.packetPath = packetPath;

        // The archive is stored in the animates directory as packetName plus .zip, so a packet
        // named smile is saved as smile.zip there.
        File file = new File(StorageUtils.getAnimatesDir(context), packetName + ".zip");
        Log.i(TAG, "表情压缩包保存路径：" + file.getAbsolutePath());
        info.localPath = file.getAbsolutePath();

        info.sizeByte = 0;
        info.totalSize = 100;
        info.status = 1;
        info.save();

        return info;
    }

    /**
     * 从头下载
     * @param info DownloadInfo
     */
    private void startDownload(DownloadInfo info) {

        // 2: downloading
        info.status = 2;
        info.save();

        try {
            URLConnection connection = openConnection2(info);
            int len = connection.getContentLength();
            Log.d(TAG, "content-length:"+len);

            // A missing or zero length, reported as -1 or 0, counts as a failure and sets the row
            // to status 3.
            if (len > 0) {
                info.totalSize = len;
                info.save();
                File f = new File(info.localPath);
                if (!f.exists()) {
                    f.createNewFile();
                }
                InputStream is = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                OutputStream os = null;
                try {
                    // FileOutputStream without append truncates the file, so the archive is
                    // rewritten from its first byte.
                    os = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);

                    byte[] buffer = new byte[BUFFER_SIZE];

                    int read = -1;
                    while ((read = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        os.write(buffer, 0, read);
                        // Saving after every chunk keeps the stored sizeByte equal to the bytes
                        // handed to the output stream, which resumeDownload relies on. With an
                        // 8192-byte buffer, a 1 MiB archive means at least 128 saves.
                        info.sizeByte += read;
                        info.save();
                    }
                } finally {
                    // The nested finally closes the input stream even when closing the output
                    // stream throws.
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                }

                // 4: complete
                info.status = 4;
                info.save();
                // Runs after status 4 is saved; if it throws, the catch below sets the status back
                // to 3.
                unzipPacket(info);
                Log.d(TAG, "load complete!");
            } else {
                info.status = 3;
                info.save();
            }
        } catch (Exception e) {
            info.status = 3;
            info.save();
            e.printStackTrace();
        }
    }

    private URLConnection openConnection2(DownloadInfo info) throws IOException, MalformedURLException, URISyntaxException {
        URI uri = new URI(info.packetPath);
        URL url = uri.toURL();
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /**
     * 断点续传
     * @param info DownloadInfo
     */
    private void resumeDownload(DownloadInfo info) {
        info.status = 2;
        info.save();

        try {
            URLConnection connection = openConnection2(info);
            // Asks only for the bytes from sizeByte onward. For example, sizeByte 4096 sends
            // bytes=4096- and writing starts at file offset 4096. HTTP header names are
            // case-insensitive.
            connection.setRequestProperty("RANGE",
                    "bytes="+info.sizeByte+"-"); // bytes=27000-
            int len = connection.getContentLength();
            Log.d(TAG, "content-length:"+len);

            if (len > 0) {
                File f = new File(info.localPath);
                // rw mode opens the file without truncating it, so bytes already on disk are kept
                // and the seek places new writes right after them.
                final RandomAccessFile raf = new RandomAccessFile(f, "rw");
                InputStream is = null;
                try {
                    raf.seek(info.sizeByte);
                    is = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);

                    byte[] buffer = new byte[BUFFER_SIZE];

                    int read = -1;
                    while ((read = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        raf.write(buffer, 0, read);
                        info.sizeByte += read;
                        info.save();
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } finally {
                        raf.close();
                    }
                }

                info.status = 4;
                info.save();
                unzipPacket(info);

                Log.d(TAG, "load complete!");
            } else {
                info.status = 3;
                info.save();
            }
        } catch (Exception e) {
            info.status = 3;
            info.save();
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the archive file is missing; otherwise it replaces the packet's cache
     * directory with the archive contents.
     */
    private void unzipPacket(DownloadInfo info) throws ZipException, IOException {
        File input = new File(info.localPath);

        if (input.exists()) {

            Log.i(TAG, "文件解压...");
            // 如果存在则先删除
            StorageUtils.deleteRecursively(StorageUtils.createCacheDir(this, info.packetName));

            // createCacheDir is called twice: first to get the path that is deleted, then to
            // recreate it as an empty directory.
            final File packetDir = StorageUtils.createCacheDir(this, info.packetName);

            // Extraction comes before the .nomedia marker and before the archive is deleted, so a
            // failure here leaves the archive in place.
            ZipUtils.unzip(input, packetDir.getAbsolutePath());

            // 创建 .nomedia 文件
            new File(packetDir, ".nomedia").createNewFile();
            // 删除压缩包
            input.delete();
            Log.i(TAG, "文件解压完成");
            final File[] files = packetDir.listFiles();
            for (File f : files) {
                Log.i(TAG, f.getAbsolutePath());
            }
            new EmoOpsRequest(info.packetId, 1).post();
        }

    }

}
