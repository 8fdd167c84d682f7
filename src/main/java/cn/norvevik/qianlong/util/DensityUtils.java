/*
 * Converts dp and sp to pixels using the screen metrics, and sets pictures on views so the bitmaps
 * can be freed at once. setImageResource and setBackgroundResource decode the resource themselves
 * and wrap the bitmap in the private DecodedDrawable marker. recycleImage, releaseBackground and
 * setBackgroundResource recycle a bitmap only when that marker is present. Resources that do not
 * decode to a bitmap go through the view's normal setters and are never recycled here.
 */
package cn.norvevik.qianlong.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class DensityUtils {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // and 4.5 + 0.5 becomes 5 where truncation alone would give 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int spToPx(Context context, int sp) {
        // The SP unit uses the scaled density, so the result follows the user's font size setting
        // as well as the screen density.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width of the display in its current orientation.
        return dm.widthPixels;
    }

    /**
     * Decodes the picture as RGB_565 outside the shared drawable cache, so recycleImage can free it
     * at once. A resource that is not a bitmap is set the normal way.
     */
    public static void setImageResource(ImageView imageView, int resId) {
        Bitmap bitmap = decode(imageView.getContext(), resId);
        if (bitmap == null) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageDrawable(new DecodedDrawable(imageView.getResources(), bitmap));
        }
    }

    public static void recycleImage(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            // The view drops the drawable before the bitmap is recycled, so it never draws a
            // recycled bitmap.
            imageView.setImageDrawable(null);
            recycle(drawable);
        }
    }

    /**
     * Background counterpart of setImageResource; releaseBackground frees it.
     */
    public static void setBackgroundResource(View view, int resId) {
        Bitmap bitmap = decode(view.getContext(), resId);
        // The old background is read before it is replaced, so it can be recycled only after the
        // new one is in place.
        Drawable old = view.getBackground();
        if (bitmap == null) {
            // On this path the old background is left as it is, because only decoded bitmaps get
            // recycled.
            view.setBackgroundResource(resId);
        } else {
            view.setBackgroundDrawable(new DecodedDrawable(view.getResources(), bitmap));
            recycle(old);
        }
    }

    public static void releaseBackground(View view) {
        Drawable drawable = view.getBackground();
        // Backgrounds set any other way stay on the view untouched.
        if (drawable instanceof DecodedDrawable) {
            view.setBackgroundDrawable(null);
            recycle(drawable);
        }
    }

    private static Bitmap decode(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel instead of ARGB_8888's 4, at the cost of transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        TypedValue value = new TypedValue();
        // openRawResource fills value with the resource's density, so decodeResourceStream scales
        // the bitmap to the screen the way the resource loader would.
        try (InputStream in = context.getResources().openRawResource(resId, value)) {
            return BitmapFactory.decodeResourceStream(context.getResources(), value, in, null, options);
        } catch (IOException | OutOfMemoryError | Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Only pictures decoded here are recycled; cached resource drawables are shared with other
     * views.
     */
    private static void recycle(Drawable drawable) {
        if (drawable instanceof DecodedDrawable) {
            // The cast holds because DecodedDrawable extends BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Exists only as a marker that tells recycle a bitmap was decoded here and belongs to no
     * shared cache.
     */
    private static class DecodedDrawable extends BitmapDrawable {
        DecodedDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }
    }
}
