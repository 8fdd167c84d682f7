// Stand-in for the obfuscated styled-dialogs library (BaseDialogFragment and its Builder):
// a small replacement written from the app's callers.
package b.a.a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/** A support DialogFragment drawn from a builder: title, message or view, list items, buttons. */
public abstract class b_2 extends DialogFragment {

    /** Builder handed to the hook a(a_2); buttons 0 positive, 1 negative, 2 neutral. */
    public static class a_2 {
        final Context c;
        CharSequence title, message;
        View view;
        String[] items;
        AdapterView.OnItemClickListener itemClick;
        final CharSequence[] texts = new CharSequence[3];
        final View.OnClickListener[] clicks = new View.OnClickListener[3];

        public a_2(Context c) { this.c = c; }
        public a_2 a(int title) { this.title = c.getString(title); return this; }
        public a_2 b(int message) { return b(c.getString(message)); }
        public a_2 b(CharSequence message) { this.message = message; return this; }
        public a_2 a(View view) { this.view = view; return this; }
        public a_2 a(int text, View.OnClickListener l) { return button(0, c.getString(text), l); }
        public a_2 b(int text, View.OnClickListener l) { return button(1, c.getString(text), l); }
        public a_2 button(int which, CharSequence text, View.OnClickListener l) { texts[which] = text; clicks[which] = l; return this; }
        public a_2 items(String[] items, AdapterView.OnItemClickListener l) { this.items = items; itemClick = l; return this; }
    }

    /** Holds a dialog's arguments until show(); T is the concrete builder. */
    @SuppressWarnings("unchecked")
    public static class P<T extends P<T>> {
        protected final Context c;
        protected final Bundle g = new Bundle();
        private final FragmentManager m;
        private final b_2 f;
        private Fragment target;
        private String tag;

        protected P(Context c, FragmentManager m, b_2 f) { this.c = c; this.m = m; this.f = f; g.putInt("rc", -42); }
        protected T s(String key, CharSequence v) { g.putCharSequence(key, v); return (T) this; }
        protected T r(String key, int res) { return s(key, c.getString(res)); }
        protected T n(String key, int v) { g.putInt(key, v); return (T) this; }
        protected T items(Object v) {
            g.putStringArray("items", v instanceof Integer ? c.getResources().getStringArray((Integer) v) : (String[]) v);
            return (T) this;
        }
        public T a(String tag) { this.tag = tag; return (T) this; }
        public T a(Fragment target, int requestCode) { this.target = target; return n("rc", requestCode); }
        public DialogFragment show() {
            f.setArguments(g);
            if (target != null) f.setTargetFragment(target, g.getInt("rc"));
            f.show(m, tag);
            return f;
        }
    }

    /** Build hook; by default it lays out what the arguments hold. */
    protected a_2 a(a_2 b) {
        Bundle g = getArguments();
        if (g == null) return b;
        b.title = g.getCharSequence("title");
        b.message = g.getCharSequence("msg");
        final String[] items = g.getStringArray("items");
        if (items != null) b.items(items, (p, v, i, id) -> { dismissAllowingStateLoss(); onItem(items[i], i); });
        for (int i = 0; i < 3; i++) {
            final int w = i;
            CharSequence t = g.getCharSequence("btn" + i);
            if (!TextUtils.isEmpty(t)) b.button(i, t, v -> { dismissAllowingStateLoss(); onButton(w); });
        }
        return b;
    }

    protected void onButton(int which) {}

    protected void onItem(String value, int index) {}

    /** The listener: the target fragment if it is one, else the activity. */
    protected <T> T listener(Class<T> type) {
        Object x = getTargetFragment();
        if (!type.isInstance(x)) x = getActivity();
        return type.isInstance(x) ? type.cast(x) : null;
    }

    protected int rc() {
        Bundle g = getArguments();
        return g == null ? -42 : g.getInt("rc", -42);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getActivity();
        Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a_2 b = a(new a_2(c));
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (b.title != null) {
            TextView t = new TextView(c);
            t.setText(b.title);
            t.setTextSize(18);
            root.addView(t);
        }
        if (b.message != null) {
            TextView t = new TextView(c);
            t.setText(b.message);
            root.addView(t);
        }
        if (b.view != null) root.addView(b.view);
        if (b.items != null) {
            ListView list = new ListView(c);
            list.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_list_item_1, b.items));
            list.setOnItemClickListener(b.itemClick);
            root.addView(list);
        }
        LinearLayout row = new LinearLayout(c);
        for (int i : new int[] {1, 2, 0}) {
            if (b.texts[i] == null) continue;
            Button btn = new Button(c);
            btn.setText(b.texts[i]);
            btn.setOnClickListener(b.clicks[i]);
            row.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (row.getChildCount() > 0) root.addView(row);
        d.setContentView(root);
        Bundle g = getArguments();
        d.setCanceledOnTouchOutside(g == null || g.getBoolean("out", true));
        return d;
    }
}
