/*
 * Shows a feed item's text next to a fixed grid of image slots, and hands image loading to the
 * Universal Image Loader singleton. The grid's child ImageViews come from the inflated layout, so
 * setImages can fill at most as many pictures as the layout holds. setText and setImages work
 * independently, and either may be called first.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.widget.WeightLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图文混排view
 */
public class ImageTextView extends FrameLayout {

    private WeightLayout imageGrid;
    private TextView textView;

    public ImageTextView(Context context) {
        super(context);
        initView();
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_image_grid, this, true);
        imageGrid = (WeightLayout) findViewById(R.id.images);
        textView = (TextView) findViewById(R.id.text);
    }


    /**
     * Fills the slots in order and hides the rest. With 3 URLs and a grid of 5 children, slots 0–2
     * load and slots 3–4 are GONE; a sixth URL would be ignored. With null or no URLs, the grid is
     * hidden and the text gets an 80dp minimum height instead.
     */
    public void setImages(String[] imageUrls) {
        if (imageUrls == null || imageUrls.length == 0) {
            imageGrid.setVisibility(GONE);
            textView.setMinHeight(DensityUtils.dpToPx(getContext(), 80));
        } else {
            textView.setMinHeight(0);
            imageGrid.setVisibility(VISIBLE);
            int childCount = imageGrid.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                ImageView imageView = (ImageView) imageGrid.getChildAt(i);
                if (i < imageUrls.length) {
                    // The placeholder is set before each load so that a reused view does not keep
                    // showing an earlier picture while the new one downloads.
                    imageView.setImageResource(R.drawable.image_default);
                    ImageLoader.getInstance().displayImage(imageUrls[i], imageView);
                    imageView.setVisibility(VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setText(String text) {
        // Empty or null text only hides the view; the previous text stays set on it.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
    }
}
