/*
 * Horizontally paged image gallery with a position badge. setImages installs a new
 * ImagePagerAdapter over the URL array and resets the badge to the first page, and the page-change
 * listener updates the badge as the user swipes. Each page is a full-size ImageView loaded through
 * ImageLoader; tapping one logs an analytics event and opens PhotoViewerActivity with every URL
 * and the tapped index. setImages must run before any page change, because the listener reads
 * images.length.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.BadgeView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

public class RectImageSliderView extends FrameLayout {

    private ViewPager viewPager;
    private BadgeView badge;
    /**
     * Kept so the page listener can read the total count for the badge.
     */
    private String[] images;

    public RectImageSliderView(Context context) {
        super(context);
        initView();
    }

    public RectImageSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rect_image_slider, this, true);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        badge = (BadgeView) findViewById(R.id.badge);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so on the third of five images the string receives 3 and
                // 5.
                badge.setText(getResources().getString(R.string.feed_image_postion_of_all, position + 1, images.length));
            }
        });
    }

    public void setImages(String[] images) {
        this.images = images;
        // A new adapter on each call drops any ImageViews cached for earlier images.
        ImagePagerAdapter adapter = new ImagePagerAdapter(images, getContext());
        viewPager.setAdapter(adapter);
        badge.setText(getResources().getString(R.string.feed_image_postion_of_all, 1, images.length));
    }

    /**
     * Builds one ImageView per page the first time that page is requested and caches it in views.
     * A page swiped back into range reuses its view and its loaded image instead of loading again.
     */
    public static class ImagePagerAdapter extends PagerAdapter {

        private String[] urls;
        private ArrayList<ImageView> views = new ArrayList<>();
        private Context context;

        public ImagePagerAdapter(String[] urls, Context context) {
            this.urls = urls;
            this.context = context;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView;
            // A position past the end of the cached list means this page has not been built yet;
            // otherwise the cached view is attached again.
            if (position > views.size() - 1) {
                //add view
                imageView = new ImageView(context);
                ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                views.add(imageView);

                String url = urls[position];
                ImageLoader.getInstance().displayImage(url, imageView, GenderUtils.sliderImageOptions);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(v.getContext(), "feed_detail_image_original");
                        Intent intent = new Intent(v.getContext(), PhotoViewerActivity.class);
                        intent.putStringArrayListExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES", new ArrayList<>(Arrays.asList(urls)));
                        intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.isCanSavePicture", true);
                        // The tapped position tells the viewer which image of the full list to
                        // open first.
                        intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_CURR_ITEM", position);
                        v.getContext().startActivity(intent);
                    }
                });
            } else {
                imageView = views.get(position);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached from the pager; it stays in views for reuse when its page
            // comes back.
            container.removeView((View) object);
        }
    }


}
