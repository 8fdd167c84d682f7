/*
 * Detail header for image-and-text feeds. After FeedView binds the publisher and interaction rows,
 * bindFeed switches between an image layout and a text-only layout, then shows or hides the text.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.DensityUtils;

public class FeedImageTextHeaderView extends FeedHeaderView {

    RectImageSliderView imageSlider;
    TextView contentView;
    View dividerTop, dividerMid,dividerBottom;

    public FeedImageTextHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedImageTextHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void findViews() {
        imageSlider = (RectImageSliderView) findViewById(R.id.fl_image);
        contentView = (TextView) findViewById(R.id.feed_text);
        dividerTop = findViewById(R.id.divider_top);
        dividerMid = findViewById(R.id.divider_mid);
        dividerBottom = findViewById(R.id.divider);
    }

    @Override
    protected void bindFeed(Feed feed) {
        // With pictures, the slider and the top and middle dividers show and the bottom divider
        // hides; without pictures it is the reverse.
        if (feed.picList != null && feed.picList.length > 0) {
            //has image
            imageSlider.setVisibility(VISIBLE);
            dividerTop.setVisibility(VISIBLE);
            dividerMid.setVisibility(VISIBLE);
            dividerBottom.setVisibility(GONE);
            imageSlider.setImages(feed.picList);
            // This is reset to 0 because the same view may earlier have been bound to a text-only
            // feed that set the 80 dp minimum.
            contentView.setMinHeight(0);
        } else {
            //only text
            contentView.setMinHeight(DensityUtils.dp2px(getContext(),80));
            imageSlider.setVisibility(GONE);
            dividerTop.setVisibility(GONE);
            dividerMid.setVisibility(GONE);
            dividerBottom.setVisibility(VISIBLE);
        }
        // Null or empty content hides the text view, even in the text-only branch.
        if (TextUtils.isEmpty(feed.content)) {
            contentView.setVisibility(GONE);
        } else {
            contentView.setText(feed.content);
            contentView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.header_feed_detail_image_text;
    }
}
