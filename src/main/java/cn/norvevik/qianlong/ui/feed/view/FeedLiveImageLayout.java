/*
 * Live-photo strip for a feed detail screen. Every constructor inflates the layout and looks up
 * the child views. setFeed then shows up to four thumbnails, or the empty view when there are
 * none. It wires the strip and the more view to open the feed's full live-image list, and it
 * enables the take-photo button only when FeedService says the user has joined. The owner supplies
 * the take-photo click handler separately.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.ui.feed.activity.FeedPartyLiveImageListActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.b_2;

public class FeedLiveImageLayout extends RelativeLayout {
    private Button takePhotoButton;
    private LinearLayout liveImageContainer;
    private View moreButton;
    private View emptyView;

    public FeedLiveImageLayout(Context context) {
        super(context);
        initViews();
    }

    public FeedLiveImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedLiveImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feed_live_image, this, true);
        takePhotoButton = (Button) findViewById(R.id.take_photo);
        liveImageContainer = (LinearLayout) findViewById(R.id.content);
        moreButton = findViewById(R.id.rl_more_live_images);
        emptyView = findViewById(R.id.empty_view);
    }

    public void setFeed(final Feed feed) {
        // A null feed leaves every child view as it was.
        if (feed != null) {
            if (feed.liveImages != null && feed.liveImages.length > 0) {
                // have live images
                liveImageContainer.setVisibility(VISIBLE);
                emptyView.setVisibility(GONE);
                // The container is cleared first because setFeed can run more than once on the
                // same layout; without this, thumbnails from the previous call would stay and new
                // ones would be appended.
                liveImageContainer.removeAllViews();
                int count = feed.liveImages.length;
                // The strip is capped at four thumbnails: a feed with 7 live images shows the
                // first 4, and one with 2 shows 2.
                count = count > 4 ? 4 : count;
                for (int i = 0; i < count; i++) {
                    String imgUrl = feed.liveImages[i];
                    // add live image to layout
                    ImageView liveImage = (ImageView) LayoutInflater.from(getContext()).inflate(
                            R.layout.view_party_detail_live_image, liveImageContainer, false);
                    // Each thumbnail is inflated with attachToRoot false, so the container's
                    // layout params apply, and is then added by hand.
                    liveImageContainer.addView(liveImage);
                    // load image
                    ImageLoader.getInstance().displayImage(imgUrl, liveImage,
                            GenderUtils.LIVE_IMAGE_OPTIONS);
                }
                // Tapping anywhere in the strip opens the same list as the more view, keyed by
                // feed.feedId.
                liveImageContainer.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        b_2.b(getContext(), "feed_detail_more_live_images");
                        // view more live images.
                        Intent intent = FeedPartyLiveImageListActivity.newIntent(getContext(),
                                feed.feedId);
                        getContext().startActivity(intent);
                    }
                });
            } else {
                liveImageContainer.setVisibility(GONE);
                emptyView.setVisibility(VISIBLE);
            }
            // This listener is set whether or not images exist, so the full list can also be
            // opened from the empty state.
            moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    b_2.b(getContext(), "feed_detail_more_live_images");
                    // view more live images.
                    Intent intent = FeedPartyLiveImageListActivity.newIntent(getContext(),
                            feed.feedId);
                    getContext().startActivity(intent);
                }
            });
            // The button is disabled rather than hidden, so users who haven't joined still see it.
            if (FeedService.isUserJoined(feed)) {
                takePhotoButton.setEnabled(true);
            } else {
                takePhotoButton.setEnabled(false);
            }
        }
    }

    /**
     * FeedPartyHeaderView forwards its take-photo listener here; clicks reach it only while
     * setFeed has left the button enabled.
     */
    public void setTakePhoneBtnClickListener(OnClickListener listener) {
        takePhotoButton.setOnClickListener(listener);
    }
}
