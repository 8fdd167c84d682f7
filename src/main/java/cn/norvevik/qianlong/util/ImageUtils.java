/*
 * Fixes the orientation of camera JPEGs and saves bitmaps to a folder on external storage.
 * rotateImage reads the EXIF orientation and overwrites the file with upright pixels. saveBitmap
 * checks that storage is mounted, that the folder exists and that there is space, then writes a
 * new timestamp-named JPEG and reports the outcome as a status code. getImageDir supplies the
 * folder.
 */
package cn.norvevik.qianlong.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final String IMAGE_DIR = "LinkedBe/images";

    /**
     * Rewrites the JPEG at path upright when its EXIF orientation says it is rotated. Failures are
     * logged and leave the file as it was.
     */
    public static void rotateImage(String logTag, String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations count; a normal orientation, mirrored values and a
            // missing tag all give 0.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            // An upright image is never decoded or rewritten.
            if (degrees == 0) {
                return;
            }
            Bitmap source = BitmapFactory.decodeFile(path);
            // A file that cannot be decoded is left untouched.
            if (source == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Filtering smooths the resampled pixels.
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            FileOutputStream out = new FileOutputStream(path);
            try {
                // Writes quality 90 over the same path. compress writes no EXIF, so the new file
                // no longer carries a rotation tag.
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            source.recycle();
            rotated.recycle();
        } catch (IOException | OutOfMemoryError e) {
            Log.e(logTag, "rotateImage failed: " + path, e);
        }
    }

    /**
     * Saves the picture as a JPEG in the image directory on external storage.
     *
     * @return 1 saved, -1 encoding failed, -2 not enough space, -3 I/O error, -4 storage not mounted
     */
    public static int saveBitmap(Bitmap bitmap) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The status checks run in order, so a missing card reports -4 before any file work
            // starts.
            return -4;
        }
        File dir = new File(getImageDir());
        if (!dir.exists() && !dir.mkdirs()) {
            return -3;
        }
        StatFs stat = new StatFs(dir.getPath());
        // The uncompressed size serves as the space bound: 4000 row bytes by 3000 rows needs
        // 12,000,000 bytes. The long casts keep both products from overflowing int.
        if ((long) stat.getAvailableBlocks() * stat.getBlockSize() < bitmap.getRowBytes() * (long) bitmap.getHeight()) {
            return -2;
        }
        // The millisecond timestamp becomes the file name, for example 1700000000000.jpg.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100; a false result from compress becomes -1, and the stream is still
                // closed.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? 1 : -1;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return -3;
        }
    }

    public static String getImageDir() {
        return new File(Environment.getExternalStorageDirectory(), IMAGE_DIR).getAbsolutePath();
    }
}
