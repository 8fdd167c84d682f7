/*
 * In-app browser that loads the address from EXTRA_URL in a WebView with JavaScript on, and
 * exposes two Java objects to page scripts: JavascripClass for image viewing, clipboard, photo
 * capture or pick, and live-app saving, and ShareCallback for sharing. After each page with a
 * title finishes, share_inject.js from the assets is run in it. When the page calls
 * postShareInject, a share menu item appears whose tap calls LinkedBe_API.share() in the page.
 * Photos taken or picked return through onActivityResult and are uploaded under UPLOAD_TOKEN, and
 * the EventBus upload response is handed to the page's getImageCallback. A later intent that
 * carries a share target URL opens ShareDialogFragment, which sends the card to a chat.
 */
package cn.norvevik.qianlong.ui.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.entity.CompanyLiveApp;
import cn.norvevik.qianlong.event.ShareEvent;
import cn.norvevik.qianlong.http.upload.FileUploadRequest;
import cn.norvevik.qianlong.http.user.SaveLiveAppInfoRequest;
import cn.norvevik.qianlong.im.command.chat.ChatSendCommand;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.ui.share.activity.LiveAppShareActivity;
import cn.norvevik.qianlong.util.GsonUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BrowserActivity extends LinkedBeActivity {

    public static final String EXTRA_URL = "cn.norvevik.qianlong.ui.browser." +
            "BrowserActivity.extra_url";

    public static final String EXTRA_COMPANY_LIVEAPP_INFO = "cn.norvevik.qianlong.ui.browser." +
            "BrowserActivity.company_liveapp_info";

    private static final String TAG = BrowserActivity.class.getSimpleName();
    private static final int REQUEST_TAKE_PHOTO = 100;
    private static final int REQUEST_PICK_PHOTO = 101;
    /**
     * Token given to every FileUploadRequest started here; FileUploadResponse events with any
     * other token are ignored, so uploads started elsewhere don't reach the page.
     */
    private static final String UPLOAD_TOKEN = "BrowserActivity";

    private WebView webView;
    private RelativeLayout webContainer;
    /**
     * Set by ShareBridge.postShareInject and cleared in onPageStarted. onCreateOptionsMenu adds
     * the share item only while it is true.
     */
    private boolean shareInjected;
    /**
     * File the camera is told to write into. It is saved in onSaveInstanceState and restored in
     * onCreate, so a result arriving after recreation can still find it.
     */
    private File photoFile;
    /**
     * Host of the starting address. shouldOverrideUrlLoading keeps links to this host inside the
     * WebView.
     */
    private String pageHost;

    public static Intent createIntent(Context context, String linkUrl) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_URL, linkUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target before any activity result is delivered, so
        // REQUEST_TAKE_PHOTO can still upload after recreation.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }
        setContentView(R.layout.activity_browser);
        initWebView();
        dismissLoadingDialog();
        // Needed for the two onEventMainThread handlers below; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying a share target URL open the dialog; all others are ignored.
        if (!TextUtils.isEmpty(intent.getStringExtra("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL"))) {
            // Any dialog still tagged share is removed first, so a second one is not stacked on
            // top of it.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("share");
            if (fragment != null) {
                // commitAllowingStateLoss avoids an exception if this runs after the activity
                // state has been saved.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
            // The whole extras bundle becomes the dialog's arguments, including share_chat_id and
            // share_chat_type, which ShareDialogFragment reads.
            shareDialogFragment.setArguments(intent.getExtras());
            shareDialogFragment.show(getSupportFragmentManager(), "share");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added only after the page reports that the injected script is ready;
        // postShareInject invalidates the menu so this runs again.
        if (shareInjected) {
            MenuItem menuItem = menu.add(Menu.NONE, 1, 1, getString(R.string.share))
                    .setIcon(R.drawable.ico_feed_share)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Sharing is delegated to the page's own script rather than done
                            // natively here.
                            webView.loadUrl("javascript:LinkedBe_API.share()");
                            return true;
                        }
                    });
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on the main thread. On success the whole response is serialized to JSON and passed as a
     * string argument to the page's getImageCallback; any non-zero errcode shows a toast instead.
     */
    public void onEventMainThread(final FileUploadRequest.FileUploadResponse response) {
        if (response.token.equals(UPLOAD_TOKEN)) {
            dismissLoadingDialog();
            if (response.errcode == 0) {
                String value = GsonUtils.toJson(response);
                webView.loadUrl("javascript:getImageCallback('" + value + "')");
            } else {
                Toast.makeText(this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void onEventMainThread(ShareEvent shareEvent) {
        // Only statuses 2 and 3 produce a toast; other values are ignored.
        if (shareEvent.status == 2) {
            Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show();
        } else if (shareEvent.status == 3) {
            Toast.makeText(this, R.string.share_failure, Toast.LENGTH_SHORT).show();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted");
            // Cleared on each new page, so the flag reflects only the current page's injected
            // script.
            shareInjected = false;
            // The loading dialog is dismissed again in shouldOverrideUrlLoading and
            // onPageFinished.
            showLoadingDialog(R.string.loading);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            Log.d(TAG, "shouldOverrideUrlLoading");
            dismissLoadingDialog();
            // Every branch returns true, so the WebView never loads a URL on its own. Any URL
            // containing tel: anywhere goes to the dialer, same-host links are loaded with
            // view.loadUrl, and the rest go to an external ACTION_VIEW activity.
            if (url.indexOf("tel:") < 0) {
                // The page scripts reach the bridges, so only the opened site stays in the view;
                // links to other sites open in the system browser.
                if (TextUtils.equals(Uri.parse(url).getHost(), pageHost)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished");
            dismissLoadingDialog();
            String title = view.getTitle();
            // Injection happens only when the page has a non-empty title, so an untitled page gets
            // no share script and no share menu item.
            if (!TextUtils.isEmpty(title)) {
                getSupportActionBar().setTitle(title);
                Log.i(TAG, "title set");
                // Stays empty if reading the asset fails, in which case the loadUrl below runs
                // just the javascript: prefix.
                String js = "";
                InputStream in = null;
                try {
                    in = new BufferedInputStream(getAssets().open("share_inject.js"));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int ch;
                    // Collects raw bytes and decodes them once as UTF-8 at the end, so multi-byte
                    // characters are never split across reads.
                    while ((ch = in.read()) != -1) {
                        out.write(ch);
                    }
                    js = out.toString("UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    // Closed in finally so the asset stream is released even when reading fails.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs the asset script in the current page. ShareCallback.postShareInject is the
                // bridge method that later marks sharing as ready.
                webView.loadUrl("javascript:" + js);
            }
        }
    };

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        webContainer = (RelativeLayout) findViewById(R.id.rl_webview);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        configureWebSettings(settings);
        webView.setWebViewClient(webViewClient);
        // Downloads are handed to whatever app handles the URL instead of being saved by the
        // WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // Page scripts call the @JavascriptInterface methods of these objects under the given
        // names. Those calls arrive on a WebView background thread, not the main thread.
        webView.addJavascriptInterface(new JsBridge(), "JavascripClass");
        webView.addJavascriptInterface(new ShareBridge(), "ShareCallback");

        String url = getIntent().getStringExtra(EXTRA_URL);

        Log.d(TAG, "链接地址：" + url);

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }
        // Set only here from the starting address and never updated on navigation, so same-host
        // checks always compare against the first site.
        pageHost = Uri.parse(url).getHost();
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void configureWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // The check is strictly greater than HONEYCOMB, so API 11 itself keeps the on-screen zoom
        // buttons. Later versions keep pinch zoom but hide the buttons.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    if (photoFile != null && photoFile.exists()) {
                        uploadImage(photoFile.getAbsolutePath());
                    }
                    break;
                case REQUEST_PICK_PHOTO:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            handleImagePicked(uri);
                        }
                    }
                    break;
            }
        }
    }

    private void handleImagePicked(Uri uri) {
        ContentResolver resolver = getContentResolver();
        String filePath = null;
        // A file: URI already carries the path. Other URIs, such as content: ones from the picker,
        // are resolved by querying their DATA column.
        if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        } else {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A missing DATA column gives index -1 and an empty cursor fails moveToFirst; both
                // leave filePath null.
                if (index >= 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(index);
                }
                cursor.close();
            }
        }

        // The literal text null also counts as a missing path and shows the not-found toast.
        if (filePath == null || filePath.equals("null")) {
            Toast toast = Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            uploadImage(filePath);
        }
    }

    /**
     * The loading dialog shown after posting is dismissed when a FileUploadResponse with
     * UPLOAD_TOKEN arrives.
     */
    private void uploadImage(String filePath) {
        FileUploadRequest request = new FileUploadRequest(UPLOAD_TOKEN, new File(filePath));
        request.post();
        showLoadingDialog(R.string.loading);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; File is Serializable, so it fits in the bundle.
        outState.putSerializable("photoFile", photoFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist from API 11; they resume and pause the page along
        // with the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the page before super.onPause, the reverse of onResume, which resumes it after
        // super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped and the WebView is detached from its container before destroy().
        // clearCache(false) clears only the in-memory cache and leaves disk files.
        if (webContainer != null && webView != null) {
            webView.stopLoading();
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.clearCache(false);
            webView.destroy();
        }
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Dialog opened by onNewIntent. Its arguments are the intent extras, read with the same
     * ShareMsgObject keys that ShareBridge.shareWith writes.
     */
    public static class ShareDialogFragment extends o {
        @Override
        protected b.a.a.a.a.b_2.a_2 a(b.a.a.a.a.b_2.a_2 builder) {
            Bundle args = getArguments();
            final String image = args.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE");
            final String targetUrl = args.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL");
            final String desc = args.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC");
            final String title = args.getString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE");
            // getLong and getInt return 0 when these keys are absent, so the card would be
            // addressed to chat 0 with type 0.
            final long chatId = args.getLong("share_chat_id");
            final int chatType = args.getInt("share_chat_type");
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_url, null);
            ImageView ivImage = (ImageView) contentView.findViewById(R.id.image);
            TextView tvTitle = (TextView) contentView.findViewById(R.id.title);
            final EditText etComment = (EditText) contentView.findViewById(R.id.comment);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.pic_share_default)
                    .showImageOnFail(R.drawable.pic_share_default)
                    .build();
            ImageLoader.getInstance().displayImage(image, ivImage, options);
            // The title view shows the description; the title itself is only sent with the card.
            tvTitle.setText(desc);
            builder.a(contentView);
            builder.a(R.string.comfirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm always sends the card first, then sends a separate text message only
                    // when the trimmed comment is non-empty. For example, a comment of only spaces
                    // sends nothing extra.
                    ChatSendCommand.create(chatType).shareCard(chatId, title, desc, targetUrl, image);
                    String comment = etComment.getText().toString().trim();
                    if(!TextUtils.isEmpty(comment))
                        ChatSendCommand.create(chatType).sendText(chatId, comment);
                    dismissAllowingStateLoss();
                }
            });
            builder.b(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
            return builder;
        }
    }

    /**
     * Reply shape for liveAppDefault: code 1 on success and 0 otherwise, with message set only on
     * failure.
     */
    class JsResult {
        public int code;
        public String message;
    }

    /**
     * takePhoto and choicePhoto start activities whose results come back in onActivityResult under
     * REQUEST_TAKE_PHOTO and REQUEST_PICK_PHOTO.
     */
    protected class JsBridge {

        @JavascriptInterface
        public void showBigImage(int position, String imgSrc) {
            // imgSrc is a comma-separated list of image addresses, and position is passed to
            // PhotoViewerActivity as the item to show first.
            String[] images = imgSrc.split(",");
            if (images != null) {
                final ArrayList<String> photos = new ArrayList<String>();
                for (int i = 0; i < images.length; i++) {
                    photos.add(images[i]);
                }

                if(!photos.isEmpty()){
                    Intent intent = new Intent(getApplicationContext(), PhotoViewerActivity.class);
                    intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_CURR_ITEM", position);
                    intent.putStringArrayListExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES", photos);
                    startActivity(intent);
                }
            }
        }

        @JavascriptInterface
        public void copyContent(String content) {
            // Uses the older android.text ClipboardManager, whose setText stores plain text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(content);
        }

        @JavascriptInterface
        public void takePhoto() {
            Log.d(TAG, "takePhoto");
            // Creates a new timestamped file in the external storage root, such as IMG12345.jpg,
            // and stores it in photoFile before the camera starts so onActivityResult knows what
            // to upload.
            photoFile = new File(Environment.getExternalStorageDirectory(), "IMG" + System.currentTimeMillis() + ".jpg");
            try {
                // A creation failure is only logged; the camera is still started.
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image into this file instead of
            // returning a thumbnail in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            intent.putExtra("orientation", 0);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }

        @JavascriptInterface
        public void choicePhoto() {
            Log.d(TAG, "choicePhoto");
            Intent intent;
            // Before KitKat this uses a GET_CONTENT chooser filtered to images; from KitKat it
            // uses a pick from the media store. Either way the result URI goes to
            // handleImagePicked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        }

        @JavascriptInterface
        public String liveAppDefault(String json) {
            Log.d(TAG, "js返回值：" + json);

            BrowserActivity.JsResult jsResult = new BrowserActivity.JsResult();
            jsResult.code = 0;

            if (TextUtils.isEmpty(json)) {
                jsResult.message = getString(R.string.parameter_is_null);
            } else {
                // Any exception from parsing, building or posting the request is reported with
                // code 0 and the parameter_form_error message.
                try {
                    CompanyLiveApp app = GsonUtils.fromJson(json, CompanyLiveApp.class);

                    SaveLiveAppInfoRequest saveLiveAppInfoRequest = new SaveLiveAppInfoRequest(app);
                    saveLiveAppInfoRequest.post();
                    BrowserActivity.this.finish();

                    // Reached only after the request is posted and finish has been called.
                    jsResult.code = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    jsResult.message = getString(R.string.parameter_form_error);
                }
            }

            Log.d(TAG, "json="+GsonUtils.toJson(jsResult));

            return GsonUtils.toJson(jsResult);
        }
    }

    protected class ShareBridge {

        @JavascriptInterface
        public void shareWith(final String url, final String title, final String desc, final String imgurl) {
            Log.i(TAG, "url:" + url + "title:" + title + "desc:" + desc + "imgurl:" + imgurl);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE", imgurl);
                    bundle.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE", title);
                    bundle.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC", desc);
                    bundle.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL", url);
                    // Adds this class name under the target-activity key of the bundle passed to
                    // LiveAppShareActivity.
                    bundle.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TARGET_ACTIVITY",
                            BrowserActivity.class.getName());
                    Intent intent = LiveAppShareActivity.createIntent(BrowserActivity.this, bundle);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void postShareInject() {
            Log.i(TAG, "分享js注入完成");
            shareInjected = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            });
        }

        @JavascriptInterface
        public void processHTML(String html) {
            Log.i(TAG, html);
        }
    }
}
