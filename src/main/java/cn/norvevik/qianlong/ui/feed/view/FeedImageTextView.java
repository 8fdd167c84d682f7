/*
 * List row for image-and-text feeds. FeedView inflates adapter_feed_image_text and binds the
 * shared rows, then bindFeed passes the content and the picture array unchanged to one
 * ImageTextView.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class FeedImageTextView extends FeedView {
    private ImageTextView imageText;

    public FeedImageTextView(Context context) {
        super(context);
    }

    public FeedImageTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void findViews() {
        imageText = (ImageTextView) findViewById(R.id.image_text);
    }

    @Override
    protected void bindFeed(Feed feed) {
        imageText.setText(feed.content);
        imageText.setImages(feed.picList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_feed_image_text;
    }
}
