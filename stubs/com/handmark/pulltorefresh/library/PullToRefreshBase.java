// Stand-in for handmark Android-PullToRefresh (PullToRefreshBase): a small replacement written from the
// app's callers. A pull past the edge of the content, or setRefreshing(), calls the listener; a text row
// shows the refreshing label until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /**
         * Unlike the library's Mode, this enum has no MANUAL_REFRESH_ONLY.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean start() { return this == PULL_FROM_START || this == BOTH; }

        boolean end() { return this == PULL_FROM_END || this == BOTH; }
    }

    /** Refresh listener (obfuscated name of OnRefreshListener2): a = pulled down, b = pulled up. */
    public interface d<V extends View> {
        void a(PullToRefreshBase<V> view);

        void b(PullToRefreshBase<V> view);
    }

    public interface OnRefreshListener2<V extends View> extends d<V> {
        void onPullDownToRefresh(PullToRefreshBase<V> view);

        void onPullUpToRefresh(PullToRefreshBase<V> view);

        @Override
        default void a(PullToRefreshBase<V> view) { onPullDownToRefresh(view); }

        @Override
        default void b(PullToRefreshBase<V> view) { onPullUpToRefresh(view); }
    }

    public interface ILoadingLayout {
        void setRefreshingLabel(CharSequence label);
    }

    protected final T refreshableView;
    protected final FrameLayout wrapper;
    private final TextView header, footer;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean refreshing;
    private d<T> listener;
    private float downY;
    private CharSequence label = "Loading...";

    public PullToRefreshBase(Context context) { this(context, null); }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = row(context);
        addView(header);
        wrapper = new FrameLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        footer = row(context);
        addView(footer);
    }

    private static TextView row(Context c) {
        TextView t = new TextView(c);
        t.setGravity(Gravity.CENTER);
        int pad = (int) (12 * c.getResources().getDisplayMetrics().density);
        t.setPadding(0, pad, 0, pad);
        t.setVisibility(GONE);
        return t;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its first / last item. */
    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() { return refreshableView; }

    public final Mode getMode() { return mode; }

    public final void setMode(Mode mode) { this.mode = mode; }

    public final void setOnRefreshListener(d<T> listener) { this.listener = listener; }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return l -> { label = l; header.setText(l); footer.setText(l); };
    }

    /** Starts a refresh from the start, as if pulled down; the listener is called on the main thread. */
    public final void setRefreshing() { refresh(true); }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private void refresh(final boolean start) {
        if (refreshing || mode == Mode.DISABLED) return;
        refreshing = true;
        TextView t = start ? header : footer;
        t.setText(label);
        t.setVisibility(VISIBLE);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null || !refreshing) return;
            if (start) listener.a(this);
            else listener.b(this);
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing) {
            float dy = ev.getY() - downY, min = 48 * getResources().getDisplayMetrics().density;
            // The refresh starts as soon as a move passes 48 dp, before the finger lifts, whereas
            // the library waits for release after a pull past the header.
            if (dy > min && mode.start() && isReadyForPullStart()) refresh(true);
            else if (-dy > min && mode.end() && isReadyForPullEnd()) refresh(false);
        }
        // Always false, so the list keeps every touch, whereas the library intercepts a pull and
        // drags its header.
        return false;
    }
}
