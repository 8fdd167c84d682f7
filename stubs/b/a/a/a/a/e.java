// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import java.util.Calendar;
import java.util.Date;

/** Date picker dialog: the picked date goes to {@link h}. */
public class e extends b_2 {
    private DatePicker picker;

    public static a_2 a(Context c, FragmentManager m) { return new a_2(c, m); }

    private Calendar date() {
        Calendar cal = Calendar.getInstance();
        Bundle g = getArguments();
        if (g != null && g.containsKey("date")) cal.setTimeInMillis(g.getLong("date"));
        return cal;
    }

    @Override
    protected b_2.a_2 a(b_2.a_2 b) {
        Calendar cal = date();
        picker = new DatePicker(getActivity());
        picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        return super.a(b.a(picker));
    }

    @Override
    protected void onButton(int which) {
        h l = listener(h.class);
        if (l == null) return;
        Calendar cal = date();
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        if (which == 0) l.a(rc(), cal.getTime());
        else l.b(rc(), cal.getTime());
    }

    public static class a_2 extends P<a_2> {
        a_2(Context c, FragmentManager m) { super(c, m, new e()); }
        public a_2 c(int positive) { return r("btn0", positive); }
        public a_2 a(Date date) { if (date != null) g.putLong("date", date.getTime()); return this; }
        public DialogFragment c() { return show(); }
    }
}
