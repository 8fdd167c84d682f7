/*
 * One entry tile: it shows a type name with a left icon, a badge for new items, and a one-line
 * preview of the latest feed. FeedMainFooter configures each tile once through the background,
 * icon and name setters, then updates it through setNewFeedCount and setFeedInfo. The background
 * set through DensityUtils is released again through DensityUtils when the view detaches.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.widget.BadgeView;

/**
 * 乾隆圈不同类别入口区域，用于部分类别聚合Feed
 */
public class FeedTypeEnterView extends FrameLayout {

    private BadgeView badge;
    private TextView typeName;
    private TextView lastFeedContent;
    private String lastFeedText;

    public FeedTypeEnterView(Context context) {
        super(context);
        initViews();
    }

    public FeedTypeEnterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedTypeEnterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_type_list_enter, this, true);
        setForeground(getContext().getResources().getDrawable(R.drawable.lb_selectable_forground));

        typeName = (TextView) findViewById(R.id.feed_type_name);
        badge = (BadgeView) findViewById(R.id.badge);
        badge.setBadgePosition(5);
        // The badge starts hidden until setNewFeedCount gets a positive count.
        badge.hide();
        lastFeedContent = (TextView) findViewById(R.id.last_feed_content);
    }

    public void setFeedTypeBGResId(int resId) {
        // A resource id of 0 leaves the current background unchanged.
        if (resId != 0) {
            DensityUtils.setBackgroundResource(FeedTypeEnterView.this, resId);
        }
    }

    public void setFeedTypeIcon(int resId) {
        Drawable iconDraw = getContext().getResources().getDrawable(resId);
        // Drawables passed to setCompoundDrawables show only with bounds set, so the bounds are
        // set to the drawable's minimum size first.
        iconDraw.setBounds(0, 0, iconDraw.getMinimumWidth(), iconDraw.getMinimumHeight());
        typeName.setCompoundDrawables(iconDraw, null, null, null);
    }

    public void setFeedTypeName(String name) {
        typeName.setText(FeedService.nullToEmpty(name));
    }

    public void setNewFeedCount(int count) {
        // Zero or negative counts hide the badge and reset its text to 0.
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.show();
        } else {
            badge.setText(String.valueOf(0));
            badge.hide();
        }
    }

    /**
     * 设置最后一条Feed的内容
     *
     * @param feed 最后一条Feed
     */
    public void setFeedInfo(Feed feed) {
        //显示标题，否则显示内容
        lastFeedText = null;
        // feed must be non-null. lastFeedText is reset above, so a feed with no text never keeps
        // the previous preview. The fallback order is title, content, link title, link
        // description, then the "[图片]" placeholder when at least one picture exists.
        if (!TextUtils.isEmpty(feed.title)) {
            lastFeedText = feed.title;
        } else if (!TextUtils.isEmpty(feed.content)) {
            lastFeedText = feed.content;
        } else if (!TextUtils.isEmpty(feed.linkTitle)) {
            lastFeedText = feed.linkTitle; //插入了链接的标题
        } else if (!TextUtils.isEmpty(feed.linkDesc)) {
            lastFeedText = feed.linkDesc; //插入了链接的介绍
        } else if (feed.picList != null && feed.picList.length > 0) {
            lastFeedText = "[图片]"; //展示图片的Feed
        }

        // When no field applied, the preview row is removed from the layout rather than left
        // showing old text.
        if (!TextUtils.isEmpty(lastFeedText)) {
            lastFeedContent.setVisibility(VISIBLE);
            lastFeedContent.setText(EmoticonUtils.buildEmoticonText(getContext(), lastFeedText));
        } else {
            lastFeedContent.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs after the superclass detach logic, so the tile's background is released only once
        // the view has left the window.
        super.onDetachedFromWindow();
        // This is paired with the DensityUtils.setBackgroundResource call in setFeedTypeBGResId.
        DensityUtils.releaseBackground(FeedTypeEnterView.this);
    }

}
