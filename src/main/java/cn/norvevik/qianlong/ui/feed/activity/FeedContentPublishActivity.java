/*
 * Abstract base screen for composing and posting a feed entry: subclasses supply loadContent,
 * hasUnsavedContent, isContentValid and buildPostRequest, and this class wires them into the
 * action bar, location lookup, posting and exit flow. initViews builds a custom action bar whose
 * publish button calls publish(), initListeners starts LbsService and listens for its local
 * broadcasts, and initAfterListeners then asks the subclass to load content. publish() posts the
 * request and sets the publishing flag. The result comes back as a FeedPostResponse on the
 * EventBus, which clears the flag and either finishes the screen or shows the error. Back, home
 * and cancel all go through confirmExit, which prompts only when the subclass reports unsaved
 * content.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import b.a.a.a.a.k;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedPostRequest;
import cn.norvevik.qianlong.lbs.LbsService;
import cn.norvevik.qianlong.lbs.LocationHelper;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.CommonUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public abstract class FeedContentPublishActivity extends FeedBaseActivity implements k {
    private static final String TAG = "FeedContPublishActivity";
    private TextView titleView;
    protected String pageName = "FeedPublishPage";
    /**
     * True from a posted request until its response arrives or back is pressed; the publish button
     * ignores clicks while it is set.
     */
    private boolean publishing;

    protected static final String KEY_PHOTO_URI = FeedContentPublishActivity.class.getName() + ".KEY_PHOTO_URI";
    protected static final String KEY_SELECTED_IMAGES = FeedContentPublishActivity.class.getName() + ".KEY_SELECTED_IAMGES";
    protected int feedType;
    protected Intent lbsIntent;
    protected String city;
    protected String province;
    protected String address;
    protected Double latitude;
    protected Double longitude;

    /**
     * Copies the location that LocationHelper holds into the fields a subclass can read when
     * building its request; FAILURE is also registered but leaves the fields untouched, so they
     * stay null until a SUCCESS arrives.
     */
    protected BroadcastReceiver locationReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("cn.norvevik.ql.location.SUCCESS".equals(intent.getAction())){
                LocationHelper lh=LocationHelper.getInstance(getApplicationContext());
                city=lh.getCity();
                province=lh.getProvince();
                latitude=lh.getLatitude();
                longitude=lh.getLongitude();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        // Registration lasts until onDestroy, so onEventMainThread receives every FeedPostResponse
        // posted to the default bus in that span.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Pairs with the registration in initListeners; the service is stopped only if it is still
        // running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        if(CommonUtils.isServiceRunning(this,LbsService.class.getName())){
            stopService(lbsIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A missing extra gives -1, which getTitleForType maps to the generic feed title.
        feedType = getIntent().getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", -1);
        // lbsIntent is created here and initListeners passes it to startService, so initViews must
        // run before initListeners.
        lbsIntent=new Intent(this, LbsService.class);
        lbsIntent.setAction("cn.norvevik.ql.location.REQUEST");
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.layout_feed_publish_bar, null);
        titleView = (TextView)actionBarView.findViewById(R.id.bar_title);
        TextView cancelView = (TextView)actionBarView.findViewById(R.id.bar_cancel);
        TextView publishView = (TextView) actionBarView.findViewById(R.id.bar_publish);

        titleView.setText(getTitleForType(feedType));


        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.CENTER);

        layoutParams.width = ActionBar.LayoutParams.MATCH_PARENT;
        layoutParams.height = ActionBar.LayoutParams.MATCH_PARENT;

        getSupportActionBar().setCustomView(actionBarView, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        publishView.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (!publishing) {
                                                   publish();
                                               }
                                           }
                                       }
        );
    }

    /**
     * Starts from the generic title and overrides it for type 1 (image-text resource) and type 8
     * (party resource); every other value keeps the generic title.
     */
    private String getTitleForType(int type) {
        String s = getString(R.string.what_feed, getString(R.string.feed));
        switch (type) {
            case 1:
                s = getString(R.string.what_feed, getString(R.string.feed_type_image_text));
                break;
            case 8:
                s = getString(R.string.publish_party);
                break;
        }
        return s;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        IntentFilter filter=new IntentFilter();
        filter.addAction("cn.norvevik.ql.location.FAILURE");
        filter.addAction("cn.norvevik.ql.location.SUCCESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
        // Started after the receiver is registered so that a quick SUCCESS broadcast is not
        // missed.
        startService(lbsIntent);
    }

    @Override
    protected void initAfterListeners() {
        super.initAfterListeners();
        loadContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void loadContent();

    protected abstract boolean hasUnsavedContent();

    protected abstract boolean isContentValid();

    protected abstract FeedPostRequest buildPostRequest();

    /**
     * Invalid content does nothing here, so isContentValid is expected to tell the user why.
     */
    protected void publish() {
        if (isContentValid()) {
            showProgressDialog(getString(R.string.feed_publishing));
            FeedPostRequest request = buildPostRequest();
            Log.d(TAG, "request=" + request);
            request.post();
            publishing = true;
        }
    }

    public void onEventMainThread(FeedPostRequest.FeedPostResponse response) {
        publishing = false;
        // On success the user's feed list is refreshed with a null argument and the screen closes;
        // on failure an empty errmsg is replaced with the generic failure text, and the dialog is
        // dismissed so the user can edit and retry.
        if (response.errcode == 0) {
            CommonUtils.showToast(FeedContentPublishActivity.this, getString(R.string.feed_publish_success));
            FeedService.requestUserFeeds(null);
            finish();
        } else {
            if (TextUtils.isEmpty(response.errmsg)) {
                response.errmsg = getString(R.string.feed_publish_failure);
            }
            CommonUtils.showToast(FeedContentPublishActivity.this, response.errmsg);
            dismissProgressDialog();
        }
    }

    /**
     * For subclasses with their own response handling: lets the user send again after a failure.
     */
    protected void onPublishFailed() {
        publishing = false;
        dismissProgressDialog();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clearing the flag lets publish run again if the user stays on the screen; super then
        // handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && publishing) {
            publishing = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void confirmExit() {
        // With unsaved content a prompt using request code 9006 is shown and d(9006) closes the
        // screen; with none the screen closes at once.
        if (hasUnsavedContent()) {
            // 9006 is the request code of the exit confirmation dialog
            o.a_2 dialog = o.a(this, getSupportFragmentManager())
                    .a((CharSequence) getString(R.string.feed_publish_cancel_prompt))
                    .b(R.string.dialog_title)
                    .a(9006);
            dialog.c(getString(R.string.confirm))
                    .d(getString(R.string.cancel))
                    .c();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caps the edited text at maxLength chars by trimming each insertion to what still fits, and
     * shows a toast whenever input is cut.
     */
    protected InputFilter createLengthFilter(final int maxLength) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Room left after removing the replaced range. Example: maxLength 10, dest length
                // 8, nothing replaced, 5 chars inserted: keep = 10 - 8 = 2, which is less than 5,
                // so the toast shows and source[0,2) is returned.
                int keep = (maxLength - (dest.length() - (dend - dstart)));

                if (keep < end - start) {
                    CommonUtils.showToast(FeedContentPublishActivity.this,
                            getString(R.string.max_text_size_prompt, maxLength));
                }

                if (keep <= 0) {
                    return "";
                } else if (keep >= end - start) {
                    return null; // keep original
                } else {
                    keep += start;
                    // Dropping a trailing high surrogate keeps a surrogate pair from being split;
                    // if that leaves nothing, the whole insertion is rejected.
                    if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                        --keep;
                        if (keep == start) {
                            return "";
                        }
                    }
                    return source.subSequence(start, keep);
                }
            }
        };
    }

    @Override
    public void d(int request) {
        switch (request) {
            // 9006 is the request code given to the exit prompt in confirmExit; other codes are
            // ignored.
            case 9006:
                finish();
                break;
        }
    }

    @Override
    public void e(int request) {

    }

    @Override
    public void f(int request) {

    }
}
