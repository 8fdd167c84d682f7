/*
 * Party card body that shows a Feed's title, description, start–end time, address, a cover image
 * and a stick marker. setFeed rebinds every field on each call, so the view can be reused for
 * another feed. The cover shows a default picture first and then, if there is one, the first entry
 * of picList, loaded through the Universal Image Loader.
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
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.GenderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrgPartyView extends FrameLayout {

    TextView titleView;
    TextView descView;
    TextView timeView;
    TextView addressView;
    TextView stickView;
    ImageView imageView;

    public OrgPartyView(Context context) {
        super(context);
        initView();
    }

    public OrgPartyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_org_party, this, true);
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        timeView = (TextView) findViewById(R.id.time);
        addressView = (TextView) findViewById(R.id.address);
        imageView = (ImageView) findViewById(R.id.image);
        stickView = (TextView) findViewById(R.id.feed_stick);
    }

    public void setFeed(Feed feed) {
        // With no title, a pinned post keeps the title's space and any other post collapses it;
        // unlike the stick marker below, expireTime plays no part here.
        if (TextUtils.isEmpty(feed.title)) {
            if (feed.isStick == 1) {
                titleView.setVisibility(INVISIBLE);
            } else {
                titleView.setVisibility(GONE);
            }
        } else {
            titleView.setText(feed.title);
            titleView.setVisibility(VISIBLE);
        }
        descView.setText(FeedService.nullToEmpty(feed.content));
        // Both ends go through formatTime, so a missing end time gives text ending in "-", and two
        // missing ends give just "-".
        timeView.setText(String.format("%s-%s", formatTime(feed.startTime), formatTime(feed.endTime)));
        addressView.setText(FeedService.nullToEmpty(feed.location));

        // Pending loads for this view are cancelled before the placeholder is set, so an earlier
        // feed's image cannot arrive after this bind. With no pictures, the placeholder stays.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.setImageResource(R.drawable.pic_feed_party_default);
        if (feed.picList != null && feed.picList.length > 0) {
            ImageLoader.getInstance().displayImage(feed.picList[0], imageView, GenderUtils.PARTY_IMAGE_OPTIONS);
        }

        // The marker shows for isStick 1 when there is no expireTime or when it lies in the
        // future.
        if (feed.isStick == 1 && (feed.expireTime == null || System.currentTimeMillis() < feed.expireTime)) {
            stickView.setVisibility(View.VISIBLE);
        } else {
            stickView.setVisibility(View.GONE);
        }
    }

    /**
     * Formats in the default time zone as year, month, day, hour and minute, with Chinese unit
     * characters. A null timestamp gives an empty string, and each call builds a new
     * SimpleDateFormat.
     */
    private String formatTime(Long timestamp) {
        return timestamp == null ? "" : new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(timestamp));
    }

}
