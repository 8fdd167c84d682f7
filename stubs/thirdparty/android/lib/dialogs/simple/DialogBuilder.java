// Stand-in for a simple-dialogs library (DialogBuilder): a small replacement written from the app's callers.
package thirdparty.android.lib.dialogs.simple;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import b.a.a.a.a.o;

/** Two-button message dialog; the clicked button and the confirm action id go to a {@link DialogCallback}. */
public class DialogBuilder extends o.a_2 {

    private DialogBuilder(Context c, FragmentManager m) { super(c, m, new SimpleDialog()); }

    public static DialogBuilder createBuilder(Context c, FragmentManager m) { return new DialogBuilder(c, m); }

    public DialogBuilder setTitle(int title) { b(title); return this; }

    public DialogBuilder setMessage(CharSequence message) { a(message); return this; }

    public DialogBuilder setPositiveButtonText(String text) { c(text); return this; }

    public DialogBuilder setNegativeButtonText(String text) { d(text); return this; }

    public DialogBuilder setConfirmActionId(int id) { a(id); return this; }

    public static class SimpleDialog extends o {
        @Override
        protected void onButton(int which) {
            DialogCallback cb = listener(DialogCallback.class);
            if (cb == null) return;
            if (which == 0) cb.onPositiveButtonClicked(rc());
            else if (which == 1) cb.onNegativeButtonClicked(rc());
            else cb.onNeutralButtonClicked(rc());
        }
    }
}
