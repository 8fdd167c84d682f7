package cn.norvevik.qianlong.util;

import java.io.File;

import cn.norvevik.qianlong.LBApplication;

/**
 * Finds the GIF of an animated emoticon: from its downloaded packet when present, otherwise through
 * FileCache. Listeners are called on the main thread.
 */
public class EmotionManager {
    private static final EmotionManager INSTANCE = new EmotionManager();

    public static EmotionManager getInstance() {
        return INSTANCE;
    }

    private EmotionManager() {}

    /**
     * @param emourl the GIF's URL
     * @param path   the packet name; DownloadService unzips a packet to animates/&lt;packet name&gt;/
     * @param eid    the emoticon id
     */
    public void download(String emourl, String path, int eid, DownloadListener listener) {
        if (path != null && emourl != null) {
            File packetDir = new File(StorageUtils.getAnimatesDir(LBApplication.getInstance()), path);
            File local = new File(packetDir, emourl.substring(emourl.lastIndexOf('/') + 1));
            if (local.isFile()) {
                listener.onSuccess(emourl, local);
                return;
            }
        }
        FileCache.getInstance().load(emourl, listener);
    }

    /**
     * onSuccess(String uri, File file) and onFailure(String uri), as FileCache reports them.
     */
    public interface DownloadListener extends FileCache.DownloadListener2 {
    }
}
