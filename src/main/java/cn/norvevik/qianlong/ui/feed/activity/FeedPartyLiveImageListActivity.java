/*
 * Shows a grid of one party feed's on-site photos, with a camera cell first, and uploads new
 * photos from the camera or an album. A CursorLoader queries the feed row by id, and populateItems
 * rebuilds the item list and the adapter. The adapter enables the camera cell only when
 * FeedService reports that the user has joined. Picking a source leads to takePhoto or
 * pickFromAlbum; their results return in onActivityResult and go to uploadImages, which posts a
 * request and sets the uploading flag. EventBus is registered in onCreate and unregistered in
 * onDestroy so the two upload response handlers can run.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import b.a.a.a.a.i;
import b.a.a.a.a.l;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.http.feed.FeedInfoRequest;
import cn.norvevik.qianlong.http.feed.FeedLiveImagesPostRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聚会现场照片列表页
 */
public class FeedPartyLiveImageListActivity extends LinkedBeActivity implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, i {
    /**
     * Key for the feed id extra, written by newIntent and read in onCreate.
     */
    private static final String EXTRA_FEED_ID = "cn.norvevik.qianlong.ui.feed.activity.FeedPartyLiveImageListActivity.ARG_FEED_ID";

    /**
     * One grid cell: either the camera cell (TYPE_CAMERA), which carries no URL, or a photo
     * (TYPE_IMAGE) whose imageUrl comes from the feed's liveImages.
     */
    private static class LiveImageItem {
        public static int TYPE_CAMERA = 1;
        public static int TYPE_IMAGE = 2;
        public String imageUrl;
        public final int type;

        public LiveImageItem(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "type=" + type +
                    ", imageUrl='" + imageUrl + '\'' +
                    '}';
        }
    }

    private int feedId;
    /**
     * True from the moment uploadImages posts a request until the main-thread response handler
     * runs; onResume uses it to decide whether to show the loading dialog.
     */
    private boolean uploading;
    private GridView gridView;
    private LiveImageAdapter adapter;
    /**
     * Side length in pixels of every grid cell, computed once in onCreate and used for both the
     * column width and each ImageView's layout params.
     */
    private int imageSize;
    /**
     * Rebuilt on each load; index 0 is always the camera item, so photo i sits at grid position i
     * + 1.
     */
    private List<LiveImageItem> items;
    /**
     * First feed row returned by the loader; it stays null until a load finds the row, and both
     * onItemClick and the camera cell's enabled state read it.
     */
    private Feed feed;
    /**
     * file: URI of the file the camera app is told to write to; it is kept across recreation
     * through the saved state so the 8003 result can still find it.
     */
    private Uri cameraImageUri;
	public static Intent newIntent(Context context, int feedId) {
		return new Intent(context, FeedPartyLiveImageListActivity.class).putExtra(EXTRA_FEED_ID, feedId);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so that, if the activity was recreated while the camera app was open,
        // onActivityResult still knows the target file.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }
        setTitle(R.string.party_live_images);
        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing, and that value then goes into the loader's
        // selection unchanged.
        feedId = intent.getIntExtra(EXTRA_FEED_ID, -1);

        setContentView(R.layout.activity_feed_party_live_image_list);
        gridView = (GridView) findViewById(R.id.list);
        gridView.setOnItemClickListener(this);
        int screenWidth = DensityUtils.getScreenWidth(this);
        // Four columns after 20dp of padding: on a 1080px-wide screen where dp2px(20) gives 60,
        // each cell is (1080 − 60) / 4 = 255px.
        imageSize = (screenWidth - DensityUtils.dp2px(this, 20)) / 4;
        gridView.setColumnWidth(imageSize);
        adapter = new LiveImageAdapter(this);
        // Loader id 7002; restartLoader discards any earlier loader with this id, so every
        // onCreate queries afresh.
        getSupportLoaderManager().restartLoader(7002, null, this);
        // Registration enables the onEventMainThread and onEventBackgroundThread handlers below;
        // without it the uploading flag is never cleared and the dialog is never dismissed.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // uploadImages sets the flag from onActivityResult, which runs before this method, so the
        // dialog appears as soon as the user returns from the camera or album.
        if (uploading) {
            showLoadingDialog(R.string.uploading_live_images);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the base teardown so no response event reaches a destroyed activity.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Selects only the row whose feed_feed_id equals this activity's feed id; the id is an
        // int, so it is concatenated straight into the selection string.
        return new CursorLoader(this, Feed.CONTENT_FEEDS_URI, Feed.FEEDS_PROJECTION,
                "feed_feed_id=" + feedId, null, null);
    }

    @Override
    public void onLoadFinished(Loader arg0, Object arg1) {
        populateItems(arg0, (Cursor) arg1);
    }

    /**
     * Rebuilds items from scratch: the camera item first, then one image item per entry of the
     * first feed's liveImages, in order. With no matching row or no images, the grid holds just
     * the camera cell. The adapter is attached on the first load only.
     */
    public void populateItems(Loader<Cursor> loader, Cursor cursor) {
        if (items == null) {
            items = new ArrayList<LiveImageItem>();
        }
        items.clear();
        LiveImageItem cameraItem = new LiveImageItem(LiveImageItem.TYPE_CAMERA);
        items.add(cameraItem);
        List<Feed> feeds = Feed.parseList(cursor);
        if (feeds.size() > 0) {
            feed = feeds.get(0);
            if (feed.liveImages != null && feed.liveImages.length > 0) {
                for (int i = 0; i < feed.liveImages.length; i++) {
                    LiveImageItem item = new LiveImageItem(LiveImageItem.TYPE_IMAGE);
                    item.imageUrl = feed.liveImages[i];
                    items.add(item);
                }
            }
        }
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(adapter);
        }
        // Change notification is switched off around clear and addAll so that the grid is told
        // once, by the explicit notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader arg0) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the camera cell; when the feed or its images are missing, any tap is
        // handled the same way as a camera tap.
        if (position == 0 || feed == null || feed.liveImages == null || feed.liveImages.length <= 0) {
            // The camera cell is enabled only when the user has joined the feed (see
            // LiveImageAdapter.getView), so other users get no source choice.
            if (view.isEnabled()) {
                l.a(this, getSupportFragmentManager())
                        .b(R.string.select_images)
                        .c(
                                R.array.upload_portrait)
                        .c(
                                "")
                        .e();
            }
            return;
        }
        final Intent i = new Intent(this, PhotoViewerActivity.class);
        i.putStringArrayListExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES", new ArrayList<String>(
                Arrays.asList(feed.liveImages)));
        i.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.isCanSavePicture", true);
        // Shifts by one to skip the camera cell: tapping position 3 opens liveImages[2].
        i.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_CURR_ITEM", position - 1);
        startActivity(i);
    }

    /**
     * Builds a listener that starts the same l chain as a camera-cell tap, passing the
     * select_images title and the upload_portrait array.
     */
    private View.OnClickListener createAddImageListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.a(
                        FeedPartyLiveImageListActivity.this,
                        getSupportFragmentManager())
                        .b(R.string.select_images)
                        .c(
                                R.array.upload_portrait)
                        .c(
                                "")
                        .e();
            }
        };
    }

    @Override
    public void a(String tag, int which) {
        // Index 0 takes a photo and 1 opens the album; any other index does nothing.
        switch (which) {
            case 0:
                takePhoto();
                break;
            case 1:
                pickFromAlbum();
                break;

        }
    }

    protected void takePhoto() {
        com.umeng.analytics.b_2.b(this, "feed_publish_take_photo");
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageDir = StorageUtils.getImagesDir(this);
        // Named after the current time in milliseconds, so each capture gets a new file in the
        // images directory.
        File imageFile = new File(imageDir, System.currentTimeMillis() + ".png");
        // The file is created before the camera app writes to it; a creation failure is only
        // logged, and the capture still starts.
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cameraImageUri = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        FeedService.scanFile(this, cameraImageUri);
        // Request code 8003 routes the camera result to the branch in onActivityResult that
        // uploads cameraImageUri.
        startActivityForResult(intent, 8003);
    }

    protected void pickFromAlbum() {
        com.umeng.analytics.b_2.b(this, "feed_publish_take_photo");
        startActivityForResult(
                AlbumListActivity.newIntent(this, 6),
                8001);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 8001) {
                // Album results carry a list of file paths under the selected-images key, the same
                // key GalleryActivity writes when it returns.
                ArrayList<String> selectedImages = data.getStringArrayListExtra
                        ("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES");
                uploadImages(selectedImages);
            } else if (requestCode == 8003) {
                ArrayList<String> selectedImages = new ArrayList<String>();
                String path = cameraImageUri.toString().replaceAll("file://", "");
                selectedImages.add(path);
                uploadImages(selectedImages);
            }
        } else {
            if (requestCode == 8003) {
                // On cancel or failure, the empty file that takePhoto created is removed.
                FeedService.deleteImageFile(this, cameraImageUri);
            }
        }
    }

    private void uploadImages(ArrayList<String> selectedImages) {
        // Nothing is sent for a null or empty list. Each path becomes an entry keyed by its index,
        // so three paths give liveImage0, liveImage1 and liveImage2.
        if (selectedImages != null && selectedImages.size() > 0) {
            Map<String, File> files = new HashMap<String, File>();
            for (int i = 0; i < selectedImages.size(); i++) {
                String path = selectedImages.get(i);
                File file = new File(path);
                files.put("liveImage" + i, file);
            }

            // The flag is raised before posting; only the main-thread response handler lowers it.
            uploading = true;
            new FeedLiveImagesPostRequest(feedId, files).post();
        }
    }

    /**
     * 上传图片结果
     */
    public void onEventMainThread(FeedLiveImagesPostRequest.FeedLiveImagesPostResponse response) {
        // Runs on the main thread for every upload response and closes the dialog and clears the
        // flag whatever errcode is; 0 shows the success toast and any other value shows the
        // failure toast.
        dismissLoadingDialog();
        uploading = false;
        if (response.errcode == 0) {
            CommonUtils
                    .showToast(this, getString(R.string.live_images_upload_success));
        } else {
            CommonUtils
                    .showToast(this, getString(R.string.live_images_upload_failure));
        }
    }

    /**
     * Delivered off the main thread for the same response; after a successful upload it requests
     * the feed info again. The grid itself changes only when the loader delivers new rows.
     */
    public void onEventBackgroundThread(FeedLiveImagesPostRequest.FeedLiveImagesPostResponse response) {
        if (response.errcode == 0) {
            new FeedInfoRequest(feedId).post();
        }

    }

    private class LiveImageAdapter extends BaseListAdapter<LiveImageItem> {

        public LiveImageAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LiveImageItem item = getItem(position);
            ImageView view = null;
            // New cells are plain ImageViews sized imageSize square and centre-cropped; recycled
            // views are cast back and reused.
            if (convertView == null) {
                view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view
                        .setLayoutParams(new AbsListView.LayoutParams(
                                imageSize, imageSize));
            } else {
                view = (ImageView) convertView;
            }
            // The camera cell shows a fixed drawable, and its enabled state decides whether
            // onItemClick offers the source choice.
            if (position == 0 || item.type == LiveImageItem.TYPE_CAMERA) {
                view.setImageResource(R.drawable.lb_pic_camera);
                if (FeedService.isUserJoined(feed)) {
                    view.setEnabled(true);
                } else {
                    view.setEnabled(false);
                }
            } else {
                // Photo cells load their URL through ImageLoader with the GenderUtils.imageOptions
                // display options.
                ImageLoader.getInstance().displayImage(item.imageUrl, view, GenderUtils
                        .imageOptions);
            }
            return view;
        }
    }
}
