/*
 * Builds four entry tiles from one inflated layout, sizes itself to a fixed aspect ratio based on
 * screen width, and opens a feed list for whichever tile is tapped. Construction inflates the
 * layout, looks up the tiles, and gives each one a background, an icon, a name and this view as
 * its click listener. Callers push data in afterwards: updateNewFeedCount routes a badge count by
 * key, and setLastFeedInfo routes a feed by its type. Type 8 goes to the party tile, 3 to supply,
 * 4 to demand, and anything else to the image-text tile.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.bean.FeedKeys;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.ui.feed.activity.FeedListActivity;

import com.activeandroid.Cache;
import com.umeng.analytics.b_2;

/**
 * 首页乾隆圈的底部区域，包含Party、图文、供、需列表入口
 */
public class FeedMainFooter extends RelativeLayout implements View.OnClickListener {

    /**
     * Tiles looked up in the inflated layout; they are set only after initViews, which every
     * constructor calls.
     */
    FeedTypeEnterView partyEnter;
    FeedTypeEnterView imageTextEnter;
    FeedTypeEnterView supplyEnter;
    FeedTypeEnterView demandEnter;

    public FeedMainFooter(Context context) {
        super(context);
        initViews();
    }

    public FeedMainFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedMainFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and forces an exact size: the width is the screen width minus
        // 4dp, and the height is the width divided by 0.91091955, so the view is slightly taller
        // than it is wide. Example: on a 1080px screen at density 3, 4dp is 12px, so the width is
        // 1068 and the height is int(1172.4) = 1172.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels - DensityUtils.dip2px(getContext(), 4.0F);
        int height = (int) (width / 0.91091955F);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    private void initViews() {
        // Attaches the layout directly to this view, so the findViewById calls below search inside
        // it; if an id is missing, bindEnterViews dereferences null.
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_main_foot, this, true);

        partyEnter = (FeedTypeEnterView) findViewById(R.id.feed_party_enter);
        imageTextEnter = (FeedTypeEnterView) findViewById(R.id.feed_image_text_enter);
        supplyEnter = (FeedTypeEnterView) findViewById(R.id.feed_supply_enter);
        demandEnter = (FeedTypeEnterView) findViewById(R.id.feed_demand_enter);

        bindEnterViews();
    }

    private void bindEnterViews() {
        partyEnter.setFeedTypeBGResId(R.drawable.pic_feed_home_party_default);
        partyEnter.setFeedTypeIcon(R.drawable.ico_feed_home_party_default);
        partyEnter.setFeedTypeName(getContext().getString(R.string.feed_party));

        imageTextEnter.setFeedTypeBGResId(R.drawable.pic_feed_home_image_text_default);
        imageTextEnter.setFeedTypeIcon(R.drawable.ico_feed_home_image_default);
        imageTextEnter.setFeedTypeName(getContext().getString(R.string.feed_image_text));

        supplyEnter.setFeedTypeBGResId(R.drawable.pic_feed_home_supply_default);
        supplyEnter.setFeedTypeIcon(R.drawable.ico_feed_home_supply_default);
        supplyEnter.setFeedTypeName(getContext().getString(R.string.feed_supply));

        demandEnter.setFeedTypeBGResId(R.drawable.pic_feed_home_demand_default);
        demandEnter.setFeedTypeIcon(R.drawable.ico_feed_home_demand_default);
        demandEnter.setFeedTypeName(getContext().getString(R.string.feed_demand));

        // One shared listener; onClick tells the tiles apart by view id.
        partyEnter.setOnClickListener(this);
        imageTextEnter.setOnClickListener(this);
        supplyEnter.setOnClickListener(this);
        demandEnter.setOnClickListener(this);
    }

    /**
     * The type is passed straight to FeedListActivity.createIntent; the image-text tile passes
     * null instead of a number.
     */
    private void openFeedList(Integer feedType) {
        final Intent intent = FeedListActivity.createIntent(getContext(), feedType);
        getContext().startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each case opens the list with the same type that setLastFeedInfo and updateNewFeedCount
        // route to that tile: 8 party, 3 supply, 4 demand, and null for image-text.
        switch (v.getId()) {
            case R.id.feed_party_enter:
                b_2.b(getContext(), "feed_main_party");
                openFeedList(8);
                break;
            case R.id.feed_image_text_enter:
                b_2.b(getContext(), "feed_main_image_text");
                openFeedList(null);
                break;
            case R.id.feed_supply_enter:
                b_2.b(getContext(), "feed_main_supply");
                openFeedList(3);
                break;
            case R.id.feed_demand_enter:
                b_2.b(getContext(), "feed_main_demand");
                openFeedList(4);
                break;
        }

        //取消通知栏中的通知
        NotificationManager notificationManager = (NotificationManager) Cache.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs after the switch on every click, and cancels notification id 8 through the
        // NotificationManager obtained from Cache's context.
        notificationManager.cancel(8);
    }

    public void updateNewFeedCount(String key, int count) {
        // The key is compared with FeedKeys.buildKey for types 3, 4 and 8, each with 0 as the
        // second argument; any other key, including one built for these types with another second
        // argument, updates the image-text tile.
        if (FeedKeys.buildKey(3, 0).equals(key)) {
            supplyEnter.setNewFeedCount(count);
        } else if (FeedKeys.buildKey(4, 0).equals(key)) {
            demandEnter.setNewFeedCount(count);
        } else if (FeedKeys.buildKey(8, 0).equals(key)) {
            partyEnter.setNewFeedCount(count);
        } else {
            //默认范围图文类型入口
            imageTextEnter.setNewFeedCount(count);
        }
    }

    public void setLastFeedInfo(Feed feed) {
        // feed must be non-null because its type is read directly; each call overwrites the
        // preview of the tile it routes to.
        switch (feed.type) {
            case 8:
                partyEnter.setFeedInfo(feed);
                break;
            case 3:
                supplyEnter.setFeedInfo(feed);
                break;
            case 4:
                demandEnter.setFeedInfo(feed);
                break;
            default:
                imageTextEnter.setFeedInfo(feed);
                break;
        }
    }

}
