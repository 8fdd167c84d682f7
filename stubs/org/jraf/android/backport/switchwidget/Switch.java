// Stand-in for org.jraf android-switch-backport (Switch): a small replacement written from the app's callers.
// The platform Switch has had this widget since API 14.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context) { super(context); }

    public Switch(Context context, AttributeSet attrs) { super(context, attrs); }
}
