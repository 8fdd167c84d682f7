/*
 * Full-screen pager showing images loaded by URL through ImageLoader, with an "n/total" indicator,
 * started through createIntent with a URL list and a starting index. Two optional features are
 * switched on by extras: a delete button, and a long-press menu that saves the last long-pressed
 * bitmap on a background AsyncTask. The activity and its ImagePagerAdapter hold the same
 * ArrayList, so removing a URL from imageUrls changes the adapter count directly. Every finish or
 * back press returns the current index and the remaining URL list as the result.
 */
package cn.norvevik.qianlong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import b.a.a.a.a.k;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.ImageUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 启动时必须有image列表（图片的网络路径）和currentItem（从0开始）
 *
 */
public class PhotoViewerActivity extends LinkedBeActivity implements View.OnClickListener, k {

    /**
     * Extra keys prefixed with the class name; the current item and image list keys are reused in
     * the result intent.
     */
    public static final String IS_SHOW_DELETE_BTN_KEY = "cn.norvevik.qianlong.ui.PhotoViewerActivity.isShowDeleteBtn";
    public static final String CAN_SAVE_PICTURE_KEY = "cn.norvevik.qianlong.ui.PhotoViewerActivity.isCanSavePicture";
    public static final String EXTRA_IMAGES_KEY = "cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES";
    public static final String EXTRA_CURR_ITEM_KEY = "cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_CURR_ITEM";

    /**
     * Item id for the save entry in the context menu.
     */
    private static final int MENU_SAVE_PICTURE = 0;

    public static interface OnIndexChangeListener {
        public void onIndexChanged(int idx);
    }

    /**
     *
     * @param context
     * @param images
     * @param currentItem starts from 0
     * @param showDeleteButton
     * @param canSave
     * @return photo viewer activity start intent
     */
    public static Intent createIntent(Context context, ArrayList<String> images, int currentItem,
            boolean showDeleteButton, boolean canSave) {
        return new Intent(context, PhotoViewerActivity.class)
                .putStringArrayListExtra(EXTRA_IMAGES_KEY, images)
                .putExtra(EXTRA_CURR_ITEM_KEY, currentItem)
                .putExtra(IS_SHOW_DELETE_BTN_KEY, showDeleteButton)
                .putExtra(CAN_SAVE_PICTURE_KEY, canSave);
    }

    /**
     * Leaves both flag extras unset, so onCreate reads false: no delete button and no save menu.
     */
    public static Intent createIntent(Context context, ArrayList<String> images, int currentItem) {
        return new Intent(context, PhotoViewerActivity.class)
                .putStringArrayListExtra(EXTRA_IMAGES_KEY, images)
                .putExtra(EXTRA_CURR_ITEM_KEY, currentItem);
    }

    ViewPager viewPager;
    TextView pageIndicator;
    Button deleteButton;

    /**
     * Index of the shown page, updated by the page listener, clamped after a delete and returned
     * in the result.
     */
    int currentIndex;
    boolean showDeleteBtn;
    boolean canSavePicture;

    ArrayList<String> imageUrls;
    List<Integer> pendingDeletes;

    /**
     * Set by a loaded page's long-click listener and handed to SaveBitmapTask by
     * saveCurrentPicture.
     */
    Bitmap currentBitmap;
    /**
     * Kept so finish can cancel a save still running.
     */
    SaveBitmapTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_viewer);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (TextView) findViewById(R.id.text);
        deleteButton = (Button) findViewById(R.id.btn_delete);

        Intent intent = getIntent();

        currentIndex = intent.getIntExtra(EXTRA_CURR_ITEM_KEY, 0);
        Log.d("PhotoViewerActivity", "currentItem:" + currentIndex);

        showDeleteBtn = intent.getBooleanExtra(IS_SHOW_DELETE_BTN_KEY, false);
        canSavePicture = intent.getBooleanExtra(CAN_SAVE_PICTURE_KEY, false);


        // If the extra is absent this is null and the adapter substitutes its own empty list, so
        // imageUrls and the adapter's list are the same object only when the extra is present.
        imageUrls = intent.getStringArrayListExtra(EXTRA_IMAGES_KEY);
        Log.d("PhotoViewerActivity", "images:" + imageUrls);

        ImagePagerAdapter adapter = new ImagePagerAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);
        // The page listener is attached after setCurrentItem, so the indicator for the starting
        // page is set explicitly below.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(createPageChangeListener());

        updateIndicator(currentIndex);

        // The context menu is registered only when the caller passed canSave true.
        if (canSavePicture) {
            registerForContextMenu(viewPager);
        }

        if (!showDeleteBtn) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(this);
            // The list is created only when the delete button is shown.
            pendingDeletes = new ArrayList<Integer>();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, MENU_SAVE_PICTURE, 1, getString(R.string.save_picture));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case MENU_SAVE_PICTURE:
            saveCurrentPicture();
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * If no page has been long-pressed after loading, currentBitmap is null and the task finishes
     * without showing any toast.
     */
    private void saveCurrentPicture() {
        saveTask = new SaveBitmapTask();
        saveTask.execute(currentBitmap);
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * 给启动该view的activity返回状态数据
     */
    @Override
    public void finish() {
        // Covers every way out through finish, such as a tap on a photo or deleting the last
        // image.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CURR_ITEM_KEY, currentIndex);
        intent.putStringArrayListExtra(EXTRA_IMAGES_KEY, imageUrls);
        setResult(Activity.RESULT_OK, intent);

        // Cancels a pending save so it does not run on after the activity finishes.
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CURR_ITEM_KEY, currentIndex);
        intent.putStringArrayListExtra(EXTRA_IMAGES_KEY, imageUrls);
        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    protected void updateIndicator(int index) {
        // Java adds index and 1 before concatenating, e.g. index 0 of 5 pages gives "1/5".
        pageIndicator.setText(index + 1 + "/" + viewPager.getAdapter().getCount());
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_delete:
            showDeleteDialog();
            break;
        default:
            break;
        }
    }

    /**
     * 显示删除图片对话框
     */
    private void showDeleteDialog() {
        o.a(getApplicationContext(), getSupportFragmentManager()).b(R.string.delete_image)
                .c(R.string.tip_delete_picture).c(getString(R.string.confirm)).d(getString(R.string.cancel)).c();
    }

    @Override
    public void d(int requestCode) {
        deleteCurrentImage();
    }

    @Override
    public void e(int requestCode) {

    }

    /**
     * Removing from imageUrls also shrinks the adapter's list because both hold the same object.
     * For example, with three images and currentIndex 2, one URL is removed and the count drops to
     * 2. currentIndex is then clamped to 1 and the indicator reads "2/2". With one image, that
     * image is removed and finish returns an empty list.
     */
    protected void deleteCurrentImage() {
        // 如果只有一张图片，则删除后关闭该页
        if (viewPager.getAdapter().getCount() == 1) {
            imageUrls.remove(currentIndex);
            finish();
        } else {
            imageUrls.remove(currentIndex);
            // Together with getItemPosition returning POSITION_NONE, this makes the pager rebuild
            // its pages against the shortened list.
            viewPager.getAdapter().notifyDataSetChanged();
            int count = viewPager.getAdapter().getCount();
            Log.d(getClass().getName(), "images=" + imageUrls);
            Log.d(getClass().getName(), "***images=" + ((ImagePagerAdapter) viewPager.getAdapter()).getImageUrls());
            Log.d(getClass().getName(), "count=" + count);
            if (currentIndex > count - 1) {
                currentIndex = count - 1;
            }
            updateIndicator(currentIndex);
        }
    }

    @Override
    public void f(int requestCode) {

    }

    /**
     * Pager adapter whose page objects are the PhotoView instances themselves, filled from a URL
     * list.
     */
    class ImagePagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        ArrayList<String> urls;

        DisplayImageOptions displayOptions;

        ImagePagerAdapter(Context context, ArrayList<String> urls) {
            inflater = LayoutInflater.from(context);
            this.urls = urls;
            if (this.urls == null) {
                this.urls = new ArrayList<String>();
            }
            // Loaded images are cached in memory and on disc, so revisited pages load again from
            // cache.
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is treated as gone on notifyDataSetChanged, so no view keeps
            // showing a URL that was deleted.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        public ArrayList<String> getImageUrls() {
            return this.urls;
        }

        public void setImageUrls(ArrayList<String> urls) {
            this.urls = urls;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Inflates a PhotoView, makes a tap finish the hosting activity and starts an asynchronous
         * load. The long-click handler is attached only when loading completes, so a page still
         * loading has no save action.
         */
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final PhotoView photoView = (PhotoView) inflater.inflate(R.layout.adapter_photo_view, view, false);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // The inflater's context is the activity here, but the check keeps the tap
                    // harmless for any other context.
                    if (inflater.getContext() instanceof Activity) {
                        ((Activity) inflater.getContext()).finish();
                    }
                }
            });
            String url = urls.get(position);
            if (photoView != null) {
                ImageLoader.getInstance().displayImage(url, photoView, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View v, final Bitmap bitmap) {

                        photoView.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                v.showContextMenu();
                                // The menu item is picked after this returns, so currentBitmap
                                // already holds this page's bitmap by then.
                                currentBitmap = bitmap;
                                return true;
                            }
                        });
                    }
                });
            }
            view.addView(photoView);
            return photoView;
        }
    }

    /**
     * Saves one bitmap off the main thread and reports the ImageUtils.saveBitmap status code as a
     * toast.
     */
    private class SaveBitmapTask extends AsyncTask<Bitmap, Integer, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Bitmap... params) {
            return saveBitmap(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result means there was no bitmap to save, so nothing is shown.
            if (result != null) {
                onSaveResult(result.intValue());
            }
        }

        protected Integer saveBitmap(Bitmap... bitmaps) {
            currentBitmap = bitmaps[0];
            // A null bitmap yields null rather than calling ImageUtils.saveBitmap.
            return currentBitmap == null ? null : ImageUtils.saveBitmap(currentBitmap);
        }

        protected void onSaveResult(int result) {
            // 1 means saved and names the image directory; -1 to -4 map to failure messages; any
            // other code shows nothing.
            switch (result) {
            case 1:
                CommonUtils.showToast(
                        PhotoViewerActivity.this,
                        getString(R.string.error_bitmap_save_success, ImageUtils.getImageDir()));
                break;
            case -1:
                CommonUtils.showToast(PhotoViewerActivity.this,
                        getString(R.string.error_bitmap_save_failure));
                break;
            case -4:
                CommonUtils.showToast(PhotoViewerActivity.this,
                        getString(R.string.error_sdcard_unmouted));
                break;
            case -3:
                CommonUtils.showToast(PhotoViewerActivity.this,
                        getString(R.string.error_sdcard_io_failure));
                break;
            case -2:
                // The low-space message joins three strings with ":" and ",".
                CommonUtils.showToast(
                        PhotoViewerActivity.this,
                        getString(R.string.error_sdcard_undercapacity) + ":"
                                + getString(R.string.sdcard_free_size_kb) + ","
                                + getString(R.string.picture_size_kb));
                break;
            }
        }
    }

}
