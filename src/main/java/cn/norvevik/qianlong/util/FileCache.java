/*
 * Downloads files by URL into a local cache directory and reports each outcome to listeners on the
 * main thread. load hashes the URL into a key. The shared listeners map holds one list per key
 * while a download or callback is pending, so a repeated request joins that list instead of
 * starting a second download. A file already cached is reported at once through mainHandler.
 * Otherwise a DownloadTask on a three-thread pool writes to a .tmp file, renames it into place,
 * and then removes the key's list and calls onSuccess or onFailure on each listener in it.
 */
package cn.norvevik.qianlong.util;

import android.os.Handler;
import android.os.Looper;

import cn.norvevik.qianlong.LBApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCache {
    private static final String TAG = FileCache.class.getSimpleName();

    private static final String ALGORITHM = "MD5";
    private static final int RADIX = 36;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Created eagerly when the class loads. The private constructor keeps this the only instance.
     */
    private static final FileCache INSTANCE = new FileCache();

    public static FileCache getInstance() {
        return INSTANCE;
    }

    private FileCache() {}

    /**
     * Stays null until the first download needs it; ensureExecutor creates it then.
     */
    private ExecutorService executor;

    /**
     * Bound to the main looper, so every listener callback, cached or downloaded, runs on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 加载文件
     * @param url 文件URL
     * @param listener 监听器, 为空时使用空监听器
     */
    public void load(String url, DownloadListener2 listener) {
        if (listener == null) listener = emptyListener;
        final String key = hashKey(url);
        // A pending list for this key means a download or callback is already queued. The new
        // listener is simply added and called when that one finishes.
        if (listeners.containsKey(key)) {
            listeners.get(key).add(listener);
        } else {
            ArrayList<DownloadListener2> list = new ArrayList<>();
            list.add(listener);
            listeners.put(key, list);
            final File file = cacheFile(key);
            if (file.exists()) {
                // 文件已缓存则直接回调
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove both returns the list and clears the key. Any listener added
                        // before this runs is included, and the next load starts fresh.
                        for (DownloadListener2 l : listeners.remove(key)) {
                            l.onSuccess(url, file);
                        }
                    }
                });
            } else {
                ensureExecutor();
                // The task gets the shared map and recomputes the same key from the URL, so it
                // finds the list created just above.
                executor.execute(new DownloadTask(url, listeners, mainHandler));
            }
        }
    }

    /**
     * 空监听器, 调用方未传入监听器时使用
     */
    private DownloadListener2 emptyListener = new DownloadListener2() {
        @Override
        public void onFailure(String imageUri) {
        }

        @Override
        public void onSuccess(String imageUri, File imageFile) {
        }
    };

    /**
     * Each single map call is synchronized, but the ArrayLists inside are not.
     */
    private final Map<String, ArrayList<DownloadListener2>> listeners =
            Collections.synchronizedMap(new HashMap<String, ArrayList<DownloadListener2>>());

    private void ensureExecutor() {
        // Builds a new pool on first use and again if the previous pool was shut down.
        if (executor == null || executor.isShutdown()) {
            executor = createExecutor();
        }
    }

    private ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(3);
    }

    private static String hashKey(String key) {
        byte[] bs = md5(key.getBytes());
        // The 16-byte MD5 digest is read as a signed number and made non-negative, so the text has
        // no minus sign. Its largest magnitude, 2^127, needs 25 base-36 digits, so a key is at
        // most 25 characters long.
        return new BigInteger(bs).abs().toString(RADIX);
    }

    private static byte[] md5(byte[] bytes) {
        byte[] digest = null;
        try {
            MessageDigest MD5 = MessageDigest.getInstance(ALGORITHM);
            MD5.update(bytes);
            digest = MD5.digest();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        return digest;
    }

    /**
     * 根据Key拿缓存File
     */
    private static File cacheFile(String key) {
        // The key is hashed again, so the file name is hashKey(hashKey(url)). load and
        // DownloadTask agree on the path only because both pass the same key through here.
        String fileName = hashKey(key);
        return new File(StorageUtils.getVoicesDir(LBApplication.instance), fileName);
    }

    /**
     * 清空缓存目录
     */
    public static void clearCache() {
        // Deletes every file in the directory, including any .tmp files. listFiles returns null
        // when the directory is missing or unreadable.
        File[] files = StorageUtils.getVoicesDir(LBApplication.instance).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public static class DownloadTask implements Runnable {
        /**
         * Timeouts in milliseconds: 5 seconds to connect and 20 seconds between reads.
         */
        public static final int CONNECT_TIMEOUT = 5 * 1000;
        public static final int READ_TIMEOUT = 20 * 1000;
        public static final int BUFFER_SIZE = 8 * 1024;

        private final String url;
        private final Map<String, ArrayList<DownloadListener2>> listeners;
        private final Handler handler;
        private final String cacheKey;

        public DownloadTask(String url, Map<String, ArrayList<DownloadListener2>> listeners, Handler handler) {
            this.url = url;
            this.listeners = listeners;
            this.handler = handler;
            this.cacheKey = hashKey(url);
        }

        @Override
        public void run() {
            InputStream is = null;
            BufferedOutputStream bos = null;
            final File file = cacheFile(cacheKey);
            // The .tmp file shares the cache file's directory, so the rename below stays within
            // one directory.
            final File tmp = new File(file.getPath() + ".tmp");
            try {
                is = openStream(new URI(url));
                // Opening the output creates or truncates a temporary file before any bytes arrive;
                // the cache file only appears once the copy is complete.
                bos = new BufferedOutputStream(new FileOutputStream(tmp), BUFFER_SIZE);
                copyStream(is, bos);
                bos.close();
                // renameTo reports failure by returning false. Throwing here sends control to the
                // catch block, which removes the temporary file.
                if (!tmp.renameTo(file)) {
                    throw new IOException("rename failed: " + tmp);
                }
            } catch (Exception e) {
                // A partial download is removed so it cannot be mistaken for data later.
                if (tmp.exists()) {
                    tmp.delete();
                }
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                // The output is closed and flushed in the try block before the rename; closing
                // here only releases it when the copy failed.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // The outcome is judged by whether the cache file exists after the attempt, so a file
            // already present from before also counts as success.
            if (file.exists()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DownloadListener2 listener : listeners.remove(cacheKey)) {
                            listener.onSuccess(url, file);
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DownloadListener2 listener : listeners.remove(cacheKey)) {
                            listener.onFailure(url);
                        }
                    }
                });
            }
        }

        public InputStream openStream(URI uri) throws IOException {
            URLConnection conn = uri.toURL().openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Buffers the connection's stream and wraps it so skip advances the full amount asked
            // for.
            return new SkippingInputStream(
                    new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE));
        }
    }

    public interface DownloadListener2 {
        void onSuccess(String imageUri, File imageFile);
        void onFailure(String imageUri);
    }

    /**
     * Copies until read returns -1. For 20000 bytes the reads return 8192, 8192 and 3616, then -1.
     * It neither flushes nor closes either stream.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        while (true) {
            int count = is.read(bytes, 0, BUFFER_SIZE);
            if (count == -1) break;
            os.write(bytes, 0, count);
        }
    }

    /**
     * Wrapper for InputStream which is able to skip required amount of bytes.
     */
    public static class SkippingInputStream extends FilterInputStream {

        public SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            long toSkip = n;
            // skip on the wrapped stream may return 0 before the end. In that case reading one
            // byte tells end of stream apart from a stall: a negative read stops the loop,
            // otherwise it counts as one byte skipped. Skipping 10 with inner returns of 4, 0 and
            // 5 gives 4, then 1 by read, then 5, for 10 in total.
            while (skipped < n) {
                long skip = in.skip(toSkip);
                if (skip == 0L) {
                    if (read() < 0) break;
                    skip = 1;
                }

                skipped += skip;
                toSkip -= skip;
            }
            return skipped;
        }

    }
}
