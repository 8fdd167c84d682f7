/*
 * Small stateless helpers that show short toasts, open or close the soft keyboard for an EditText,
 * and check whether a service with a given class name is running. Each method gets what it needs
 * from the Context passed in, so they can be called from any screen.
 */
package cn.norvevik.qianlong.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class CommonUtils {

    /**
     * Null or empty text shows nothing, since some callers pass tips that were never set.
     */
    public static void showToast(Context context, String text) {
        // A null context is skipped, along with empty text.
        if (context != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A centred toast with a picture above the text.
     */
    public static void showImageToast(Context context, int drawableId, String text) {
        // The toast's view is built in code: a vertical, centred column with the picture on top.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        image.setImageResource(drawableId);
        layout.addView(image);
        // Empty text adds no TextView, so the toast shows only the picture.
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            layout.addView(textView);
        }
        // A toast made with new plus setView, not makeText, so the duration and gravity have to be
        // set explicitly.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public static void showKeyboard(Context context, EditText editText) {
        // The field takes focus first, so the keyboard opens for this EditText.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token identifies the field's window; flag 0 hides the keyboard however it was
        // opened.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * @param className the service's full class name
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, not the first few.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // The comparison is exact, so a short name such as "MyService" never matches
            // "a.b.MyService".
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
