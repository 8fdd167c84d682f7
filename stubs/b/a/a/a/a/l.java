// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/** List dialog: the chosen item goes to {@link i}. */
public class l extends b_2 {

    public static a_2 a(Context c, FragmentManager m) { return new a_2(c, m, new l()); }

    @Override
    protected void onItem(String value, int index) {
        i x = listener(i.class);
        if (x != null) x.a(value, index);
    }

    public static class a_2 extends P<a_2> {
        protected a_2(Context c, FragmentManager m, l f) { super(c, m, f); }
        public a_2 b(int title) { return r("title", title); }
        public a_2 b(String title) { return s("title", title); }
        public a_2 c(int arrayRes) { return items(arrayRes); }
        public a_2 a(String[] items) { return items(items); }
        public a_2 c(String cancelText) { return s("btn1", cancelText); }
        public DialogFragment e() { return show(); }
    }
}
