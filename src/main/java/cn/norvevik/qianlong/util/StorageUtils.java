/*
 * Resolves and prepares storage folders for the app. The internal files directory gets a .nomedia
 * marker on each lookup. The animates and voices subfolders under it fall back to the files
 * directory itself if they can't be made. The images folder on external storage falls back to the
 * internal cache directory. The cache helpers work inside the animates folder and the files
 * helpers inside the files root, so both paths go through getNoMediaFilesDir first. The class also
 * deletes file trees and sizes a memory cache from the free heap.
 */
package cn.norvevik.qianlong.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;

/**
 * 存储路径相关工具类。
 * <p>存储路径主要有如下三大类:</p>
 * <p>1、缓存路径, 该类用于存储普通缓存文件，系统可能会自动对该种文件进行回收</p>
 * <p>2、文件路径， 用于存储应用程序要求必须存在不会被程序删除或者系统回收的文件</p>
 * <p>3、媒体文件路径（由于Android在不同版本之间有差异），详细可参见{@link Environment}</p>
 *
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The first two names sit under the internal files directory. imagesDirName sits under the
     * external storage root and is a nested path, which is why it is made with mkdirs.
     */
    private static String animatesDirName = "animates";
    private static String voicesDirName = "voices";
    private static String imagesDirName = "LinkedBe/images";


    /**
     * 指定的文名在缓存路径中是否存在
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return true 存在 false 不存在
     */
    public static boolean cacheFileExists(Context context, String fileName) {
        // The lookup goes through getAnimatesDir, so it may search the files root when the
        // animates folder could not be created.
        File cacheDir = getAnimatesDir(context);
        File file = new File(cacheDir, fileName);
        return file.exists();
    }

    /**
     * 创建缓存文件
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 创建的file，创建失败的话，返回的是非null的文件，但是文件对应的文件不存在
     */
    public static File createCacheFile(Context context, String fileName) {
        File cacheDir = getAnimatesDir(context);
        File file = new File(cacheDir, fileName);
        if (!file.exists()) {
            try {
                // A false return from createNewFile is ignored, and only an IOException is logged.
                // The File is returned either way, so callers must check exists().
                file.createNewFile();
            } catch (IOException e) {
                L.e(e, "Can't create \"" + fileName + "\" file"
                        + " in application external cache directory:[" + cacheDir.getAbsolutePath() + "]");
            }
        }
        return file;
    }

    /**
     * 创建 缓存目录
     *
     * @param context     上下文
     * @param folderName 文件夹名
     * @return 返回创建的文件夹路径 ，创建失败，返回null
     */
    public static File createCacheDir(Context context, String folderName) {
        File cacheDir = getAnimatesDir(context);
        File file = new File(cacheDir, folderName);
        // mkdirs also creates missing parents. A path that already exists is returned whether it
        // is a file or a directory.
        if (!file.exists() && !file.mkdirs()) {
            L.w("Unable to create external directory ['" + folderName + "']");
            file = null;
        }
        return file;
    }

    /**
     * @param context 上下文
     * @return 返回应用程序files目录下的animates目录，创建失败则返回files目录
     */
    public static File getAnimatesDir(Context context) {
        File appFilesDir = getNoMediaFilesDir(context);
        File animatesDir = new File(appFilesDir, animatesDirName);
        if (animatesDir.exists()) {
            // 目录已存在
            return animatesDir;
        } else {
            // mkdir makes only the last level, which is enough because getFilesDir hands back an
            // existing directory.
            if (animatesDir.mkdir()) {
                //目录不存在 - 尝试创建成功
                return animatesDir;
            }
            //目录创建失败 - 返回默认目录
            return appFilesDir;
        }
    }

    /**
     * @param context 上下文
     * @return 返回应用程序files目录下的voices目录，创建失败则返回files目录
     */
    public static File getVoicesDir(Context context) {
        File appFilesDir = getNoMediaFilesDir(context);
        File voicesDir = new File(appFilesDir, voicesDirName);
        if (voicesDir.exists()) {
            return voicesDir;
        } else {
            if (voicesDir.mkdir()) {
                return voicesDir;
            }
            return appFilesDir;
        }
    }

    /**
     * @param context 上下文
     * @return 返回应用程序在sdcard上创建的images目录，如果失败，则返回缓存目录
     */
    public static File getImagesDir(Context context) {
        return resolveDir(context, imagesDirName);
    }

    /**
     * 在“files”目录下创建文件
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 创建的file，创建失败的话，返回的是非null的文件，但是文件对应的文件不存在
     */
    public static File createFilesFile(Context context, String fileName) {
        File cacheDir = getNoMediaFilesDir(context);
        File file = new File(cacheDir, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                L.e(e, "Can't create \"" + fileName + "\" file"
                        + " in application external cache directory:[" + cacheDir.getAbsolutePath() + "]");
            }
        }
        return file;
    }

    /**
     * 在“files”目录下创建目录
     *
     * @param context     上下文
     * @param folderName 文件夹名
     * @return 返回创建的文件夹路径 ，创建失败，返回null
     */
    public static File createFilesDir(Context context, String folderName) {
        File cacheDir = getNoMediaFilesDir(context);
        File file = new File(cacheDir, folderName);
        if (!file.exists() && !file.mkdirs()) {
            L.w("Unable to create external directory ['" + folderName + "']");
            file = null;
        }
        return file;
    }

    /**
     * @param context 上下文
     * @return 返回应用程序的files目录，如果没有.nomedia文件就创建一个
     */
    public static File getNoMediaFilesDir(Context context) {
        // Every call checks for the .nomedia marker and creates it if it is absent. A creation
        // failure is only logged, and the directory is still returned.
        File appFilesDir = context.getFilesDir();
        File nomedia = new File(appFilesDir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                L.e(e, "Can't create \".nomedia\" file"
                        + " in application files directory");
            }
        }
        return appFilesDir;
    }

    private static File resolveDir(Context context, String dirName) {
        return getExternalOrCacheDir(context, dirName);
    }

    public static File getExternalOrCacheDir(Context context, String dirName) {
        File appDir = null;
        // External storage is used only in the MEDIA_MOUNTED state. Read-only or removed states go
        // straight to the cache fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appDir = new File(Environment.getExternalStorageDirectory(), dirName);
        }

        // Falls back to the internal cache directory when storage isn't mounted, or when the
        // folder is missing and mkdirs fails.
        if ((appDir == null) || (!appDir.exists() && !appDir.mkdirs())) {
            return context.getCacheDir();
        }

        return appDir;
    }

    /**
     * <p>删除指定的文件或者文件夹</p>
     * <p>注：如果文件或者文件夹是空文件夹，则直接删除，如果文件夹不为空，则循环删除该文件夹中的所有文件</p>
     *
     * @param path 文件的全路径名符
     */
    public static void deleteRecursively(File path) {
        if (path.isFile()) {
            path.delete();
        } else if (path.isDirectory()) {
            File[] files = path.listFiles();
            // listFiles returns null on an I/O error. In that case, as with an empty directory,
            // only the directory's own delete is attempted.
            if (files == null || files.length == 0) {
                path.delete();
            } else {
                // Children are removed depth first before their parent, because File.delete fails
                // on a non-empty directory. Results of delete are unchecked, so a partial failure
                // goes unnoticed.
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
                path.delete();
            }
        }
    }
    
    public static int computeMemoryCacheSize() {
        // freeMemory counts only the unused part of the heap already allocated, not the headroom
        // up to maxMemory. Both values are narrowed to int.
        int maxMemory = (int) Runtime.getRuntime().maxMemory(); //系统分配的最大内存
        int freeMemory = (int) Runtime.getRuntime().freeMemory(); //当前空闲内存
        int imageCache = maxMemory / 8; //一般的默认缓存大小
        Log.e("StorageUtils", "maxMemory=" + maxMemory);
        Log.e("StorageUtils", "freeMemory=" + freeMemory);
        Log.e("StorageUtils", "imageCache=" + imageCache);
        // Example: 16 MB free gives a 4 MB cache. The logged maxMemory / 8 value plays no part in
        // the result.
        return freeMemory / 4; //取空闲内存的四分之一作为图片缓存大小
    }

}
