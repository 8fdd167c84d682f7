/*
 * List-item view for a party feed. setFeed writes the title, description, time range and address
 * straight into the inflated child views, and shows the feed's first picture, if there is one,
 * over a default party image. The package-visible fields are filled once in initView.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.GenderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PartyView extends FrameLayout {

    TextView title;
    TextView desc;
    TextView time;
    TextView address;
    TextView feedStick;
    ImageView image;

    public PartyView(Context context) {
        super(context);
        initView();
    }

    public PartyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_listitem_party_info, this, true);
        title = (TextView) findViewById(R.id.title);
        desc = (TextView) findViewById(R.id.desc);
        time = (TextView) findViewById(R.id.time);
        address = (TextView) findViewById(R.id.address);
        image = (ImageView) findViewById(R.id.image);
        feedStick = (TextView) findViewById(R.id.feed_stick);
    }

    public void setFeed(Feed feed) {
        if (TextUtils.isEmpty(feed.title)) {
            title.setVisibility(GONE);
        } else {
            title.setText(feed.title);
            title.setVisibility(VISIBLE);
        }
        desc.setText(feed.content);
        time.setText(String.format("%s-%s", formatTime(feed.startTime), formatTime(feed.endTime)));
        address.setText(feed.location);
        // Cancelling any pending load first stops an image requested for a previous feed from
        // landing on this recycled view after the default image is set.
        ImageLoader.getInstance().cancelDisplayTask(image);
        image.setImageResource(R.drawable.pic_feed_party_default);
        // Only picList[0] is loaded; a null or empty list leaves the default picture.
        if (feed.picList != null && feed.picList.length > 0) {
            ImageLoader.getInstance().displayImage(feed.picList[0], image, GenderUtils.PARTY_IMAGE_OPTIONS);
        }
    }

    /**
     * Returns "" for null, so when the start is missing the range shows "-" followed by the end
     * time. The formatter uses the default locale.
     */
    private String formatTime(Long ts) {
        if (ts == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return sdf.format(new Date(ts));
    }
}
