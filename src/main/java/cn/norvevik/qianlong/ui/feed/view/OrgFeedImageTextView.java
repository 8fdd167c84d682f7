/*
 * OrgFeedView variant for text-and-picture posts that inflates its own layout and finds an
 * ImageTextView, a title and a stick marker. On bind it fills the content and pictures, decides
 * whether the title shows, and shows the stick marker while the pin is active.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class OrgFeedImageTextView extends OrgFeedView {

    private ImageTextView imageText;
    private TextView titleView;
    private View stickView;

    public OrgFeedImageTextView(Context context) {
        super(context);
    }

    public OrgFeedImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onInitViews() {
        imageText = (ImageTextView) findViewById(R.id.image_text);
        titleView = (TextView) findViewById(R.id.org_feed_title);
        stickView = findViewById(R.id.feed_stick);
    }

    @Override
    protected void bindFeed(Feed feed) {
        imageText.setText(feed.content);
        imageText.setImages(feed.picList);

        // With no title, the title keeps its space (INVISIBLE) only for a pinned post that has
        // content and an expireTime in the future; otherwise it collapses. A null expireTime
        // counts as 0 here, so a pinned post without one collapses the title.
        if (TextUtils.isEmpty(feed.title)) {
            if (feed.isStick == 1
                    && System.currentTimeMillis() < (feed.expireTime == null ? 0 : feed.expireTime)
                    && !TextUtils.isEmpty(feed.content)) {
                titleView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(feed.title);
        }

        // Here a null expireTime means the pin never ends. A post with isStick 1 and no expireTime
        // therefore shows the marker, even though the title rule above treats the same post as not
        // pinned.
        if (feed.isStick == 1 && (feed.expireTime == null || System.currentTimeMillis() < feed.expireTime)) {
            stickView.setVisibility(View.VISIBLE);
        } else {
            stickView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_org_feed_image_text;
    }
}
