// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/** Context-menu list dialog: reports (position set with b(int), chosen index) to {@link f}. */
public class d extends b_2 {

    public static a_2 a(Context c, FragmentManager m) { return new a_2(c, m); }

    @Override
    protected void onItem(String value, int index) {
        f x = listener(f.class);
        if (x != null) x.a(getArguments().getInt("pos"), index);
    }

    public static class a_2 extends P<a_2> {
        a_2(Context c, FragmentManager m) { super(c, m, new d()); }
        public a_2 b(String title) { return s("title", title); }
        public a_2 d(int arrayRes) { return items(arrayRes); }
        public a_2 c(boolean cancelOnTouchOutside) { g.putBoolean("out", cancelOnTouchOutside); return this; }
        public a_2 b(int position) { return n("pos", position); }
        public DialogFragment e() { return show(); }
    }
}
