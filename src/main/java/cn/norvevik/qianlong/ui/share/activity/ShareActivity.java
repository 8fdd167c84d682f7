/*
 * Base for the bottom share sheets. onCreate inflates the subclass layout, asks createShareItems
 * for the targets, then calls initViews, and lays the targets out on ViewPager pages of up to
 * eight, each page a grid of at most four columns. A tap on a target records its eventName, runs
 * performShare and, for every type but Weibo, closes the sheet with a slide-out. A Weibo share
 * instead keeps the sheet open behind a progress dialog. That state is tracked by isSharing, which
 * survives recreation and is cleared by onShareComplete. Activity results are forwarded to the
 * share service's handler for the request code.
 */
package cn.norvevik.qianlong.ui.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.share.ShareConstants;
import cn.norvevik.qianlong.ui.share.ShareItem;
import cn.norvevik.qianlong.widget.PageControl;

import java.util.List;

public abstract class ShareActivity extends LinkedBeActivity {
    protected LinearLayout shareLayout;
    private ViewPager viewPager;
    private PageControl pageControl;
    /**
     * Targets per page; with at most four columns, this gives at most two rows per page.
     */
    private static final int PAGE_SIZE = 8;
    private List<ShareItem> shareItems;
    private int pageCount;
    private int currentPage;
    private static final String KEY_IS_SHARING = "cn.norvevik.qianlong.ui.share.activity.ShareActivity.isSharing";

    // 是否正在分享到微博
    private boolean isSharing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before createShareItems and initViews so subclasses can look up views;
        // initViews runs after the item list exists.
        setContentView(getLayoutResId());
        shareItems = createShareItems();
        if (shareItems != null && shareItems.size() > 0) {
            // Ceiling division: 3 items give 0 pages plus 1 for the remainder, so 1; 8 items give
            // 1; 9 give 2. A null or empty list leaves pageCount at 0, so the pager shows no
            // pages.
            pageCount = shareItems.size() / PAGE_SIZE;
            if (shareItems.size() % PAGE_SIZE != 0) {
                pageCount++;
            }
        }
        initViews();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageControl = (PageControl) findViewById(R.id.indicator);
        if (viewPager != null) {
            SharePagerAdapter adapter = new SharePagerAdapter(this);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
        // A layout with R.id.viewpager must also have R.id.indicator, because pageControl is used
        // here without a null check.
        if (viewPager != null) {
            pageControl.setPageCount(pageCount);
            pageControl.setCurrentPage(viewPager.getCurrentItem());
            // A single page, or none, needs no dot indicator, so it is hidden.
            if (pageCount < 2) {
                pageControl.setVisibility(View.GONE);
            } else {
                pageControl.setVisibility(View.VISIBLE);
            }
        }
        // ll_share is optional; without it there is no slide-in, and finishWithAnimation finishes
        // at once.
        shareLayout = (LinearLayout) this.findViewById(R.id.ll_share);
        if (shareLayout != null) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_from_bottom);
            shareLayout.setAnimation(animation);
        }
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract List<ShareItem> createShareItems();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_SHARING, isSharing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the flag so that onResume, which runs after the restore, can show the progress
        // dialog again.
        isSharing = savedInstanceState.getBoolean(KEY_IS_SHARING);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Re-shows progress whenever the screen comes back while a Weibo share is still marked as
        // running.
        if (isSharing) {
            showProgressDialog(getString(R.string.sharing));
        }
        super.onResume();
    }

    private class SharePagerAdapter extends PagerAdapter implements
            AdapterView.OnItemClickListener {
        LayoutInflater inflater;

        public SharePagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the inflated page view itself as its key, so an identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = inflater.inflate(R.layout.adapter_share_gridview,
                    container, false);
            GridView gridView = (GridView) layout.findViewById(R.id.gridview);
            // Page slice: with 10 items and 2 pages, page 0 takes [0, 8) and the last page takes
            // [8, 10). The slice is a subList view backed by shareItems, so that list must not be
            // changed structurally afterwards.
            final List<ShareItem> items = shareItems.subList(position
                    * PAGE_SIZE,
                    (position == pageCount - 1) ? shareItems.size()
                            : (position + 1) * PAGE_SIZE);
            gridView.setAdapter(new ShareItemAdapter(ShareActivity.this, items));
            // Columns equal the item count up to four: 3 items give 3 columns, and 6 give 4
            // columns over two rows.
            gridView.setNumColumns(items.size() > 4 ? 4 : items.size());
            gridView.setOnItemClickListener(this);
            container.addView(layout);
            return layout;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            ShareItem item = (ShareItem) parent.getItemAtPosition(position);
            // Items with no eventName are shared without being recorded.
            if (!TextUtils.isEmpty(item.eventName)) {
                com.umeng.analytics.b_2.b(ShareActivity.this, item.eventName);
            }
            item.performShare(ShareActivity.this);
            // For Weibo, the sheet stays open with a loading dialog until onShareComplete clears
            // isSharing.
            if (item.getType() == ShareConstants.ShareViewItemType.WEIBO) {
                showLoadingDialog(R.string.sharing);
                isSharing = true;
            }
            // Every other type closes the sheet right after performShare, which may have started
            // another activity.
            if (item.getType() != ShareConstants.ShareViewItemType.WEIBO) {
                finishWithAnimation();
            }
        }
    }

    private class ShareItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ShareItem> items;

        public ShareItemAdapter(Context context, List<ShareItem> items) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            // Recycled rows reuse the views cached in their ItemViewHolder tag instead of looking
            // them up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_share_item,
                        parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.label = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            ShareItem item = items.get(position);
            viewHolder.icon.setImageResource(item.iconResId);
            // Visibility is set on both branches because a recycled row may carry the previous
            // item's state; an empty or null title hides the label.
            if (TextUtils.isEmpty(item.title)) {
                viewHolder.label.setVisibility(View.GONE);
            } else {
                viewHolder.label.setVisibility(View.VISIBLE);
                viewHolder.label.setText(item.title);
            }
            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    /**
     * Called when a share finishes, whatever its result: ends the sharing state and its progress.
     */
    public void onShareComplete() {
        // Clears the flag so that a later onResume does not bring the progress dialog back.
        isSharing = false;
        dismissLoadingDialog();
    }

    public void finishWithAnimation() {
        // Animates out only while the sheet is visible; otherwise, or when there is no ll_share,
        // the activity finishes at once.
        if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_out_to_bottom);
            shareLayout.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    finish();
                    // Once the sheet is hidden, any later call takes the direct finish() path
                    // instead of animating again.
                    shareLayout.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            finish();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Keeps the dot indicator on the page the user has swiped to.
            currentPage = position;
            pageControl.setCurrentPage(position);
        }

    };

    /**
     * Holds a grid cell's icon and label so that getView can bind recycled cells without
     * findViewById.
     */
    class ItemViewHolder {
        ImageView icon;
        TextView label;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 根据requestCode获取对应的sso处理对象
        com.umeng.socialize.sso.f ssoHandler = com.umeng.socialize.controller.b_2
                .a("com.umeng.share").c().a(requestCode);
        // Results whose request code has no registered handler are ignored here.
        if (ssoHandler != null) {
            ssoHandler.a(requestCode, resultCode, data);
        }
    }
}
