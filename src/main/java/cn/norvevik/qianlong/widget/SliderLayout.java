package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.lang.reflect.Field;

/**
 * The daimajia slider as the app calls it: pages from any PagerAdapter, and a query of the auto
 * cycle. Library 1.1.5 only takes its own slider views.
 */
public class SliderLayout extends com.daimajia.slider.library.SliderLayout {

    public SliderLayout(Context context) { super(context); }

    public SliderLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public SliderLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * Shows the adapter's pages, endlessly as the slider does. The slider's indicator counts pages
     * through a SliderAdapter inside an InfinitePagerAdapter, so the adapter is wrapped in both; any
     * change it announces rebuilds the pages and the indicator.
     */
    public void setAdapter(final PagerAdapter adapter) {
        final SliderAdapter real = new SliderAdapter(getContext()) {
            @Override public int getCount() { return adapter.getCount(); }
            @Override public boolean isViewFromObject(View v, Object o) { return adapter.isViewFromObject(v, o); }
            @Override public Object instantiateItem(ViewGroup c, int p) { return adapter.instantiateItem(c, p); }
            @Override public void destroyItem(ViewGroup c, int p, Object o) { if (o != null) adapter.destroyItem(c, p, o); }
        };
        final InfinitePagerAdapter pages = new InfinitePagerAdapter(real) {
            @Override public int getItemPosition(Object o) { return POSITION_NONE; }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { real.notifyDataSetChanged(); pages.notifyDataSetChanged(); }
        });
        ViewPagerEx pager = (ViewPagerEx) findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        PagerIndicator indicator = getPagerIndicator();
        if (indicator != null) indicator.destroySelf(); // it leaves the old adapter here and joins the new one below
        pager.setAdapter(pages);
        if (indicator != null) {
            indicator.setViewPager(pager);
            indicator.redraw();
        }
    }

    /** Whether the pages are cycling now. */
    public boolean isCycling() {
        try {
            Field f = com.daimajia.slider.library.SliderLayout.class.getDeclaredField("mCycling");
            f.setAccessible(true);
            return f.getBoolean(this);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
