/*
 * Shows a compact link preview for a Feed inside a FrameLayout that is itself clickable. setFeed
 * stores the feed and fills the title, description, image and sticky badge; onClick later reads
 * the stored feed to open BrowserActivity with its linkUrl. Clicks before the first setFeed do
 * nothing because the field is still null.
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

public class OrgUrlView extends FrameLayout implements View.OnClickListener {

    private TextView linkTitle;
    private TextView linkDesc;
    private ImageView linkImage;
    private TextView feedStick;

    private Feed feed;

    public OrgUrlView(Context context) {
        super(context);
        initView();
    }

    public OrgUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_org_url, this, true);

        linkTitle = (TextView) findViewById(R.id.link_title);
        linkDesc = (TextView) findViewById(R.id.link_desc);
        linkImage = (ImageView) findViewById(R.id.link_image);
        feedStick = (TextView) findViewById(R.id.feed_stick);

        // The whole view is the click target, and onClick below handles it.
        setOnClickListener(this);
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
        linkDesc.setText(feed.linkDesc);

        //如果linktitle为空,当feed是置顶的时候显示一团空白
        if (TextUtils.isEmpty(feed.linkTitle)) {
            // INVISIBLE keeps the title's space so a pinned feed keeps its height, while GONE
            // collapses the title for ordinary feeds.
            if (feed.isStick == 1) {
                linkTitle.setVisibility(View.INVISIBLE);
            } else {
                linkTitle.setVisibility(View.GONE);
            }
        } else {
            linkTitle.setVisibility(View.VISIBLE);
            linkTitle.setText(feed.linkTitle);
        }

        // The image options depend on feed.type: 2 and 5 get their own option sets, and every
        // other type gets the default linkImageOptions.
        DisplayImageOptions options = GenderUtils.linkImageOptions;
        if (feed.type == 2) {
            options = GenderUtils.linkImageOptionsType2;
        } else if (feed.type == 5) {
            options = GenderUtils.linkImageOptionsType5;
        }
        ImageLoader.getInstance().displayImage(feed.linkImage, linkImage, options);
        // The badge shows only for pinned feeds (isStick 1) whose expireTime is absent or still in
        // the future. For example, an expireTime one millisecond before now hides it.
        if (feed.isStick == 1) {
            if (feed.expireTime == null || System.currentTimeMillis() < feed.expireTime) {
                feedStick.setVisibility(View.VISIBLE);
            } else {
                feedStick.setVisibility(View.GONE);
            }
        } else {
            feedStick.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (feed != null) {
            Intent intent = new Intent(getContext(), BrowserActivity.class);
            intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", feed.linkUrl);
            getContext().startActivity(intent);
        }
    }
}
