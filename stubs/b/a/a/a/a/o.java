// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/** Simple dialog: title, message, positive/negative buttons reported to {@link k}. */
public class o extends b_2 {

    public static a_2 a(Context c, FragmentManager m) { return new a(c, m); }

    @Override
    protected void onButton(int which) {
        k l = listener(k.class);
        if (l == null) return;
        if (which == 0) l.onDialogResult(rc());
        else if (which == 1) l.e(rc());
        else l.f(rc());
    }

    public static class a_2 extends P<a_2> {
        protected a_2(Context c, FragmentManager m, o f) { super(c, m, f); }
        public a_2 a(int requestCode) { return n("rc", requestCode); }
        public a_2 a(CharSequence message) { return s("msg", message); }
        public a_2 b(int title) { return r("title", title); }
        public a_2 c(int message) { return r("msg", message); }
        public a_2 d(int positive) { return r("btn0", positive); }
        public a_2 e(int negative) { return r("btn1", negative); }
        public a_2 c(CharSequence positive) { return s("btn0", positive); }
        public a_2 d(CharSequence negative) { return s("btn1", negative); }
        public DialogFragment c() { return show(); }
    }

    /** The builder as some callers spell it. */
    public static class a extends a_2 {
        a(Context c, FragmentManager m) { super(c, m, new o()); }
    }
}
