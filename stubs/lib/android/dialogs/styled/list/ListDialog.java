// Stand-in for a styled list-dialog library (ListDialog): a small replacement written from the app's callers.
package lib.android.dialogs.styled.list;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import b.a.a.a.a.l;

/** List dialog; the chosen item goes to a {@link ListDialogListener}. */
public class ListDialog extends l {

    public static Builder createBuilder(Context c, FragmentManager m) { return new Builder(c, m); }

    @Override
    protected void onItem(String value, int index) {
        ListDialogListener x = listener(ListDialogListener.class);
        if (x != null) x.onListItemSelected(value, index);
    }

    public static class Builder extends l.a_2 {
        Builder(Context c, FragmentManager m) { super(c, m, new ListDialog()); }

        public Builder setTitle(int title) { b(title); return this; }

        public Builder setTitle(String title) { b(title); return this; }

        public Builder setItems(int arrayRes) { c(arrayRes); return this; }

        public Builder setItems(String[] items) { a(items); return this; }

        public Builder setCancelButtonText(String text) { c(text); return this; }
    }
}
