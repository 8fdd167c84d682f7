/*
 * Supplies a ViewPager with one ImageView page per image URL. Each page's view is built once per
 * position and kept in imageViews. The image is loaded through the shared Universal Image Loader
 * instance, and once loading completes, a click on the page is passed to the optional
 * OnImageClickListener with that position. setImageUrls replaces the URLs and empties the view
 * cache before notifying the pager. As a result, getItemPosition reports the old pages as gone and
 * the pager builds them again. destroyItem only detaches a page from the container, so its cached
 * view can be added again later.
 */
package cn.norvevik.qianlong.ui.feed.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.GenderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager适配器
 */
public class FeedImagePagerAdapter extends PagerAdapter {

    private OnImageClickListener listener;
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Cached page views, indexed by page position; a null entry means that position has not been
     * built since the last reset.
     */
    final ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    private LayoutInflater inflater;

    public OnImageClickListener getListener() {
        return listener;
    }

    public void setListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * The URLs are copied into this adapter's own list, so changes the caller later makes to its
     * list do not alter the pages.
     */
    public FeedImagePagerAdapter(Context context, List<String> imageUrls) {
        inflater = LayoutInflater.from(context);
        this.imageUrls.addAll(imageUrls);
    }

    /**
     * The view cache is cleared before notifyDataSetChanged, so every existing page is reported as
     * POSITION_NONE and recreated for the new URLs.
     */
    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        imageViews.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page view still in the cache keeps its place. A view dropped by setImageUrls is no
        // longer found, so the pager removes it and asks for a new one.
        return imageViews.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView;

        // A view is built only for a position with no cached view yet and is stored at that
        // position's index, so pages may be first reached in any order.
        while (imageViews.size() <= position) {
            imageViews.add(null);
        }
        // For example, if position 2 is reached first on an empty cache, the list grows to three
        // nulls and only slot 2 is filled; slots 0 and 1 stay null until their pages are needed.
        if (imageViews.get(position) == null) {
            imageView = (ImageView) inflater.inflate(R.layout.view_image, container, false);
            imageViews.set(position, imageView);
            String imageUrl = imageUrls.get(position);
            if (imageView != null) {
                ImageLoader.getInstance().displayImage(imageUrl, imageView, GenderUtils.FEED_IMAGE_OPTIONS,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri,
                                    final View view, Bitmap loadedImage) {
                                // The click listener is attached only in onLoadingComplete, so a
                                // page cannot be clicked while its image is loading or if loading
                                // never completes.
                                view.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onImageClick(view, position);
                                        }
                                    }
                                });
                            }
                        });
             }
        } else {
            // A cached view is reused here; destroyItem removed it from the container earlier, so
            // it can be added again.
            imageView = imageViews.get(position);
       }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface OnImageClickListener {
        void onImageClick(View view, int position);
    }

}
