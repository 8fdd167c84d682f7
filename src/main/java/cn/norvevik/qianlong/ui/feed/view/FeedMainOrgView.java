/*
 * Shows an organization name, a badge counting new items, and an auto-cycling slider whose first
 * page describes the organization and whose other pages each show one feed. setContentValue and
 * setSecretaryFeeds both stop cycling, hand their data to the inner SliderAdapter, which calls
 * notifyDataSetChanged, and restart cycling only when more than one page exists. Tapping any page
 * cancels notification 8 and opens OrgFeedListActivity for the account's organization, picking a
 * tab by whether the first page was tapped. Detaching stops cycling and drops the adapter and the
 * views, so no setter may run after that.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.entity.Organization;
import cn.norvevik.qianlong.ui.feed.activity.OrgFeedListActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.widget.BadgeView;

import com.activeandroid.Cache;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import cn.norvevik.qianlong.widget.SliderLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.b_2;

import java.util.List;

/**
 * 首页商会组织圈的轮播区域，包含秘书轮播信息及商会组织最后一条新动态
 */
public class FeedMainOrgView extends FrameLayout {

    private BadgeView badge;
    private TextView orgName;
    private SliderLayout slider;
    private PagerIndicator indicator;

    /**
     * Always a SliderAdapter; the setters cast it back to reach setOrg, setFeeds and clear.
     */
    private PagerAdapter adapter;

    public FeedMainOrgView(Context context) {
        super(context);
        initViews();
    }

    public FeedMainOrgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedMainOrgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels - DensityUtils.dip2px(getContext(), 4.0F);
        // The height is the width times 0.5471698, so a 1068px-wide view is int(584.4) = 584px
        // tall; the width is computed as in the footer, from the screen width minus 4dp.
        int height = (int)(width * 0.5471698F);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_main_org, this, true);

        badge = (BadgeView) findViewById(R.id.badge);
        badge.setBadgePosition(5);
        // The badge stays hidden until setHasNewOrgFeed reports a positive count.
        badge.hide();

        orgName = (TextView) findViewById(R.id.org_name);

        slider = (SliderLayout) findViewById(R.id.slider_layout);
        indicator = (PagerIndicator) findViewById(R.id.custom_indicator);
        adapter = new SliderAdapter();
        // While cycling, the slider moves to the next page every 4000 ms.
        slider.setDuration(4000L);
        slider.setAdapter(adapter);
        slider.setCustomIndicator(indicator);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the timer first so it does not fire after the fields below are nulled. Afterwards
        // slider, adapter and orgName are null, so setSecretaryFeeds and setContentValue must not
        // be called on a detached view.
        slider.stopAutoCycle();
        indicator = null;
        orgName = null;
        ((SliderAdapter) adapter).clear();
        adapter = null;
        slider = null;
    }

    public void setSecretaryFeeds(final List<Feed> feeds) {
        // The indicator state depends only on the feed list. Any non-empty list gives at least two
        // pages, because the organization page always comes first.
        if (feeds == null || feeds.isEmpty()) {
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        } else {
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
        }
        //先停止轮播再做操作
        slider.stopAutoCycle();

        ((SliderAdapter) adapter).setFeeds(feeds);

        // With null or empty feeds the count is 1, so cycling stays off and only the organization
        // page shows.
        if (adapter.getCount() <= 1 || slider.isCycling()) {
            return;
        }

        slider.startAutoCycle();
    }

    public void setContentValue(Organization org) {
        // A null org is ignored completely: the name, the pages and the cycling state stay as they
        // were.
        if (org != null) {
            orgName.setText(FeedService.nullToEmpty(org.name));
            //先停止轮播再做操作
            slider.stopAutoCycle();

            ((SliderAdapter) adapter).setOrg(org);
            // Example: with two feeds loaded the count is 3, so the indicator shows and cycling
            // starts; with no feeds the count is 1, so the indicator is hidden.
            if (adapter.getCount() > 1) {
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                slider.startAutoCycle();
            } else {
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            }
        }
    }

    public void setHasNewOrgFeed(int count) {
        // Zero or negative counts hide the badge and reset its text to 0, so a later show never
        // flashes an old number.
        if (count > 0) {
            badge.show();
            badge.setText(String.valueOf(count));
        } else {
            badge.hide();
            badge.setText(String.valueOf(0));
        }
    }

    /**
     * Page 0 is always the organization page, and page n (for n ≥ 1) shows feeds[n - 1]. org and
     * feeds can be replaced independently; each replacement redraws all pages.
     */
    private class SliderAdapter extends PagerAdapter {

        private Organization org;
        private List<Feed> feeds;

        public void setOrg(Organization org) {
            this.org = org;

            notifyDataSetChanged();
        }

        public void setFeeds(List<Feed> feeds) {
            this.feeds = feeds;

            notifyDataSetChanged();
        }

        public void clear() {
            this.org = null;
            this.feeds = null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page after
            // notifyDataSetChanged, so new org or feed data appears even on pages that were
            // already built.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // One page for the organization plus one per feed: null or empty gives 1, and three
            // feeds give 4.
            return (feeds == null || feeds.isEmpty()) ? 1 : feeds.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final View root = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_feed_main_slider, container, false);
            ImageView image = (ImageView) root.findViewById(R.id.image);
            TextView content = (TextView) root.findViewById(R.id.last_feed_content);

            // Stays null when no field has text; the text view then keeps whatever text the layout
            // gave it.
            String lastText = null;
            //第一页显示商会资料
            if (position == 0) {
                if (org != null) {
                    ImageLoader.getInstance().displayImage(org.logo, image, GenderUtils.imageOptions);
                    // Uses the introduction if present, otherwise the first non-empty value among
                    // the founded date, the legal person and the summary.
                    if (!TextUtils.isEmpty(org.introduction)) {
                        lastText = org.introduction;
                    } else {
                        if (!TextUtils.isEmpty(org.foundedDate)) {
                            lastText = org.foundedDate;
                        } else if (!TextUtils.isEmpty(org.legalPerson)) {
                            lastText = org.legalPerson;
                        } else if (!TextUtils.isEmpty(org.summary)) {
                            lastText = org.summary;
                        }
                    }
                }
            } else {
                // position - 1 skips the organization page; positions above 0 exist only when
                // feeds has items.
                final Feed feed = feeds.get(position - 1);
                if (feed != null) {
                    ImageLoader.getInstance().displayImage(feed.coverImage, image, GenderUtils.imageOptions);
                    //显示标题，否则显示内容，再不行显示网页标题
                    if (!TextUtils.isEmpty(feed.title)) {
                        lastText = feed.title;
                    } else {
                        if (!TextUtils.isEmpty(feed.content)) {
                            lastText = feed.content;
                        } else if (!TextUtils.isEmpty(feed.linkTitle)) {
                            // linkDesc is the last fallback after the link title; if it is also
                            // empty, no text is set.
                            lastText = feed.linkTitle;
                        } else if (!TextUtils.isEmpty(feed.linkDesc)) {
                            lastText = feed.linkDesc;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(lastText)) {
                content.setText(EmoticonUtils.buildEmoticonText(getContext(), lastText));
            }

            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //进入商会Feed页面
                    final int orgId = AccountStore.getInstance().getOrgId();
                    final String orgName = AccountStore.getInstance().getOrgName();
                    //取消通知栏中的通知
                    NotificationManager notificationManager = (NotificationManager) Cache.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(8);

                    b_2.b(getContext(), "feed_main_org_feed");
                    // Tapping the organization page asks for tab 1; any feed page asks for tab 0.
                    int showTab = position == 0 ? 1 : 0;

                    final Intent intent = OrgFeedListActivity.createIntent(getContext(), orgId, orgName, showTab);
                    getContext().startActivity(intent);
                }
            });

            // The page view itself is the key object, matching the identity check in
            // isViewFromObject and the removeView call in destroyItem.
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

}
