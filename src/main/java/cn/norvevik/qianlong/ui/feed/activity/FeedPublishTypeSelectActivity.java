/*
 * Shows a chooser with four publish options. Each tap opens the publish screen through
 * FeedService.openPublishActivity with its own integer type code and then closes this screen. A
 * touch released outside the options also closes it. initListeners relies on initViews having run
 * first, since it attaches listeners to the views that initViews looks up.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.umeng.analytics.b_2;

public class FeedPublishTypeSelectActivity extends FeedBaseActivity implements View.OnClickListener {

    private View partyView;
    private View imageTextView;
    private View haveView;
    private View wantView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed_publish_type_select;
    }

    @Override
    protected void initViews() {
        partyView = findViewById(R.id.feed_type_party);
        imageTextView = findViewById(R.id.feed_type_image_text);
        haveView = findViewById(R.id.feed_type_have);
        wantView = findViewById(R.id.feed_type_want);
    }

    @Override
    protected void initListeners() {
        partyView.setOnClickListener(this);
        imageTextView.setOnClickListener(this);
        haveView.setOnClickListener(this);
        wantView.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * Takes a View so it fits the click-handler signature; it just closes the chooser.
     */
    public void closeWindow(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feed_type_party:
                b_2.b(this, "feed_publish_type_party");
                // Calling finish() after each launch keeps the chooser out of the back stack, so
                // Back from the publish screen does not return here.
                FeedService.openPublishActivity(this, 8);
                finish();
                break;
            case R.id.feed_type_image_text:
                b_2.b(this, "feed_publish_type_image_text");
                FeedService.openPublishActivity(this, 1);
                finish();
                break;
            case R.id.feed_type_have:
                b_2.b(this, "feed_publish_type_have");
                FeedService.openPublishActivity(this, 3);
                finish();
                break;
            case R.id.feed_type_want:
                b_2.b(this, "feed_publish_type_want");
                FeedService.openPublishActivity(this, 4);
                finish();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no child view consumed, so lifting a
        // finger outside the four options dismisses the chooser.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                finish();
                break;
        }
        return super.onTouchEvent(event);
    }
}
