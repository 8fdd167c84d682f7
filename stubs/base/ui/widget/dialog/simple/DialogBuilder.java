// Stand-in for a simple confirm-dialog library (DialogBuilder, ConfirmDialog): a small replacement written
// from the app's callers.
package base.ui.widget.dialog.simple;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import b.a.a.a.a.o;

/** Confirm dialog; its buttons reach the target fragment (else the activity) as {@link b.a.a.a.a.k} calls. */
public class DialogBuilder {

    public static ConfirmDialog create(Context c, FragmentManager m) { return new ConfirmDialog(c, m); }

    public static class ConfirmDialog extends o.a_2 {
        ConfirmDialog(Context c, FragmentManager m) { super(c, m, new o()); }

        public ConfirmDialog setTitle(int title) { b(title); return this; }

        public ConfirmDialog setMessage(CharSequence message) { a(message); return this; }

        public ConfirmDialog setTargetFragment(Fragment f, int requestCode) { a(f, requestCode); return this; }

        public ConfirmDialog setPositiveButtonText(String text) { c(text); return this; }

        public ConfirmDialog setNegativeButtonText(String text) { d(text); return this; }
    }
}
