/*
 * Link-sharing card body. setFeed stores the feed and fills the optional text, link title,
 * description and image; the link area's click listener later reads the stored feed to open
 * BrowserActivity with its linkUrl. The listener is set once in initView, so it always follows the
 * feed bound last, and it does nothing before the first bind.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.util.GenderUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UrlView extends FrameLayout {

    private TextView text;
    private TextView linkTitle;
    private TextView linkDesc;
    private ImageView linkImage;
    private View linkLayout;

    private Feed feed;

    public UrlView(Context context) {
        super(context);
        initView();
    }

    public UrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_url, this, true);

        text = (TextView) findViewById(R.id.text);
        linkTitle = (TextView) findViewById(R.id.link_title);
        linkDesc = (TextView) findViewById(R.id.link_desc);
        linkImage = (ImageView) findViewById(R.id.link_image);
        linkLayout = findViewById(R.id.layout_url_link);

        linkLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed != null) {
                    Intent intent = new Intent(getContext(), BrowserActivity.class);
                    intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", feed.linkUrl);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setFeed(Feed feed) {
        this.feed = feed;

        // Empty content hides the text view instead of showing an empty line.
        if (TextUtils.isEmpty(feed.content)) {
            text.setVisibility(GONE);
        } else {
            text.setText(feed.content);
            text.setVisibility(VISIBLE);
        }

        // The description is set exactly as given, with no conversion of null to an empty string.
        linkDesc.setText(feed.linkDesc);
        // An empty title collapses its view with GONE, so the card gets shorter.
        if (TextUtils.isEmpty(feed.linkTitle)) {
            linkTitle.setVisibility(GONE);
        } else {
            linkTitle.setVisibility(VISIBLE);
            linkTitle.setText(feed.linkTitle);
        }

        // The image options are chosen by feed.type: 2 and 5 each have their own option set, and
        // every other type uses linkImageOptions, so type 3, for example, gets the default.
        DisplayImageOptions options = GenderUtils.linkImageOptions;
        if (feed.type == 2) {
            options = GenderUtils.linkImageOptionsType2;
        } else if (feed.type == 5) {
            options = GenderUtils.linkImageOptionsType5;
        }
        ImageLoader.getInstance().displayImage(feed.linkImage, linkImage, options);
    }
}
