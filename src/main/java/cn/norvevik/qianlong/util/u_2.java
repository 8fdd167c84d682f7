package cn.norvevik.qianlong.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar tint: a(boolean) enables it, d(int) applies a colour resource. From Lollipop on the
 * window colours the bar itself, so the translucent flag is cleared for it; earlier versions keep
 * the plain bar.
 */
public class u_2 {
    private final Activity activity;
    private boolean enabled;

    public u_2(Activity activity) {
        this.activity = activity;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void d(int colorRes) {
        if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }
}
