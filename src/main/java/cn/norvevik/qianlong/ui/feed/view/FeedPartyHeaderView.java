/*
 * Detail header for party feeds, built on FeedHeaderView. bindFeed shows or hides the image slider
 * and its dividers depending on whether pictures exist. It then hands the same feed to
 * PartyInfoView and FeedLiveImageLayout. The take-photo listener is passed through to the
 * live-image layout.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class FeedPartyHeaderView extends FeedHeaderView {
    private RectImageSliderView imageSlider;
    private View dividerTop, dividerMid,dividerBottom;

    private PartyInfoView partyInfoView;
    private FeedLiveImageLayout liveImageLayout;

    public FeedPartyHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedPartyHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void findViews() {
        imageSlider = (RectImageSliderView) findViewById(R.id.fl_image);
        dividerTop = findViewById(R.id.divider_top);
        dividerMid = findViewById(R.id.divider_mid);
        dividerBottom = findViewById(R.id.divider);
        partyInfoView = (PartyInfoView) findViewById(R.id.layout_party_info);
        liveImageLayout = (FeedLiveImageLayout) findViewById(R.id.ll_feed_live_image);
    }

    @Override
    protected void bindFeed(Feed feed) {
        // This follows the same divider rule as the image-text header: with pictures, the slider
        // and the top and middle dividers show; with none, only the bottom divider shows.
        if (feed.picList != null && feed.picList.length > 0) {
            imageSlider.setVisibility(VISIBLE);
            dividerTop.setVisibility(VISIBLE);
            dividerMid.setVisibility(VISIBLE);
            dividerBottom.setVisibility(GONE);
            imageSlider.setImages(feed.picList);
        } else {
            imageSlider.setVisibility(GONE);
            dividerTop.setVisibility(GONE);
            dividerMid.setVisibility(GONE);
            dividerBottom.setVisibility(VISIBLE);
        }
        // Both child views are bound for every feed, whether or not it has pictures.
        partyInfoView.setFeed(feed);
        liveImageLayout.setFeed(feed);
    }

    /**
     * This works once construction is done, since liveImageLayout is looked up during initViews.
     */
    public void setTakePhotoBtnClickListener(OnClickListener listener) {
        liveImageLayout.setTakePhoneBtnClickListener(listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.header_feed_detail_party;
    }
}
