/*
 * Header strip showing who published a feed. setFeed stores the feed and fills the portrait,
 * credit, name, relative publish time, optional city and a pinned badge. The portrait's click
 * listener later reads the stored feed to log an analytics event and open that user's
 * CardActivity. Until setFeed runs, or when the feed has no userId, portrait taps do nothing.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.TimeFormatUtils;

import com.umeng.analytics.MobclickAgent;

public class PublisherLayout extends FrameLayout {

    private PortraitView publisherPortrait;
    private TextView publisherName;
    private TextView publishTime;
    private TextView publishCity;
    private TextView feedStick;

    private Feed feed;

    public PublisherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PublisherLayout(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_feed_publisher, this, true);
        publisherPortrait = (PortraitView) findViewById(R.id.publisher_portrait);
        publisherPortrait.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed != null && feed.userId != null) {
                    MobclickAgent.onEvent(getContext(), "feed_user_portrait");
                    CardActivity.start(getContext(), feed.userId.intValue());
                }
            }
        });
        publisherName = (TextView) findViewById(R.id.publisher_name);
        publishTime = (TextView) findViewById(R.id.publish_time);
        publishCity = (TextView) findViewById(R.id.publish_city);
        feedStick = (TextView) findViewById(R.id.feed_stick);
    }

    /**
     * Concatenating with "" turns the utility's result into a String; this method is only called
     * with a non-null time.
     */
    private CharSequence formatTime(Long time) {
        return "" + TimeFormatUtils.formatRelativeTime(time);
    }

    public void setFeed(Feed feed, int feedType) {
        this.feed = feed;
        publisherPortrait.setPortrait(feed.portrait, GenderUtils.getPortraitOptions(feed.gender));
        publisherPortrait.setCredit(feed.credit);

        publisherName.setText(FeedService.nullToEmpty(feed.realname));

        // A missing createdTime clears the text so a recycled header shows no old time.
        if (feed.createdTime != null) {
            publishTime.setText(formatTime(feed.createdTime));
        } else {
            publishTime.setText("");
        }

        // An empty city hides the view rather than leaving a blank space.
        if (TextUtils.isEmpty(feed.city)) {
            publishCity.setVisibility(View.GONE);
        } else {
            publishCity.setText(feed.city);
            publishCity.setVisibility(View.VISIBLE);
        }

        // The pinned badge needs all three conditions: a feedType of 6001 from the caller, isStick
        // of 1, and an expireTime that is absent or not yet passed. An expireTime equal to the
        // current millisecond still counts as active.
        if (feedType == 6001
                && feed.isStick == 1
                && (feed.expireTime == null || feed.expireTime >= System.currentTimeMillis())) {
            feedStick.setVisibility(VISIBLE);
        } else {
            feedStick.setVisibility(GONE);
        }
    }
}
