/*
 * Screen for composing a feed post with a title, text and up to six images, whose hint and title
 * follow feedType. Images come from the camera (request 8003) or AlbumListActivity (8001). Tapping
 * a thumbnail opens PhotoViewerActivity (8005), whose returned list replaces the current one, and
 * onActivityResult routes all three requests. selectedImages and the children of imagesLayout are
 * kept in step: child 0 is a fixed view and child n shows selectedImages[n-1], rebuilt from saved
 * state in onResume or onActivityResult. buildPostRequest turns both text fields and the list into
 * a FeedPostRequest with one file per image.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import b.a.a.a.a.i;
import b.a.a.a.a.k;
import b.a.a.a.a.l;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.FeedPostRequest;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.ImageUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.widget.FlowLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 发布
 */
public class CommonContentPublishActivity extends FeedContentPublishActivity implements i, k {

    private static final String TAG = "CommonPublishActivity";
    protected EditText titleEdit;
    protected EditText contentEdit;
    protected FlowLayout imagesLayout;
    protected View addImageView;
    /**
     * Output Uri of the pending camera capture, saved in onSaveInstanceState so it is still known
     * if the activity is recreated before the result arrives.
     */
    protected Uri photoUri;
    protected ArrayList<String> selectedImages;
    /**
     * Square thumbnail side in pixels, computed in initViews.
     */
    protected int imageSize;
    protected Intent intent;

    /**
     * 跳转
     * @param context
     * @param feedType
     */
    public static void start(Context context, int feedType) {
        context.startActivity(new Intent(context, CommonContentPublishActivity.class)
                .putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", feedType));
    }

    protected FlowLayout.OnChildClickListener imageClickListener = new FlowLayout.OnChildClickListener() {
        @Override
        public void onChildClick(int index) {
            final Intent intent = new Intent(CommonContentPublishActivity.this, PhotoViewerActivity.class);
            Log.i(getClass().getSimpleName(), "mSelectedImages=" + selectedImages);

            ArrayList<String> images = new ArrayList<>();
            for (String path : selectedImages) {
                images.add("file://" + path);
            }
            Log.i(getClass().getSimpleName(), "images=" + images);
            intent.putStringArrayListExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES", images);
            intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.isCanSavePicture", false);
            intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.isShowDeleteBtn", true);
            intent.putExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_CURR_ITEM", index - 1);

            // onActivityResult rebuilds the thumbnails from the viewer's returned list on both OK
            // and non-OK results.
            startActivityForResult(intent, 8005);
        }
    };

    /**
     * 删除图片长点击
     */
    protected FlowLayout.OnChildLongClickListener imageLongClickListener = new FlowLayout.OnChildLongClickListener() {
        @Override
        public void onChildLongClick(int index) {
            // Child 0 is the fixed view, so only thumbnails react; the chain is given the child
            // index together with the delete_image, confirm and cancel strings.
            if (index > 0) {
                o.a(CommonContentPublishActivity.this, getSupportFragmentManager())
                        .b(R.string.delete_image)
                        .a(index)
                        .c(getString(R.string.confirm))
                        .d(getString(R.string.cancel))
                        .c();
            }
        }
    };

    protected String pageName = "FeedPublishPage";

    /**
     * The value 9006 finishes the screen, and any other value is treated as a thumbnail child
     * index and removed through getTitleForType.
     */
    @Override
    public void d(int i) {
        if (i == 9006) {
            finish();
        } else {
            getTitleForType(i);
        }
    }

    @Override
    public void e(int i) {

    }

    @Override
    public void f(int i) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed_content_publish;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restores only fields that are still null, so values already set in this instance are
        // kept.
        if (photoUri == null) {
            photoUri = (Uri) state.get("cn.norvevik.qianlong.ui.feed.activity.FeedContentPublishActivity.KEY_PHOTO_URI");
        }

        if (null == selectedImages) {
            selectedImages = state.getStringArrayList("cn.norvevik.qianlong.ui.feed.activity.FeedContentPublishActivity.KEY_SELECTED_IAMGES");
        }
    }

    protected void onResume() {
        // Rebuilds thumbnails when only the fixed child exists but paths were restored; the
        // child-count check keeps an ordinary resume from adding duplicates.
        if (imagesLayout.getChildCount() == 1 && selectedImages != null && selectedImages.size() > 0) {
            for (String path : selectedImages) {
                ImageView itemView = createImageView(path);
                imagesLayout.addView(itemView);
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match onRestoreInstanceState exactly, including their spelling.
        outState.putParcelable("cn.norvevik.qianlong.ui.feed.activity.FeedContentPublishActivity.KEY_PHOTO_URI", photoUri);
        outState.putStringArrayList("cn.norvevik.qianlong.ui.feed.activity.FeedContentPublishActivity.KEY_SELECTED_IAMGES", selectedImages);

        super.onSaveInstanceState(outState);
    }

    protected void onDestroy() {
        if (selectedImages != null) {
            selectedImages = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleEdit = (EditText) findViewById(R.id.title);
        contentEdit = (EditText) findViewById(R.id.text);
        imagesLayout = (FlowLayout) findViewById(R.id.images);
        addImageView = findViewById(R.id.add_image);

        // Fits four thumbnails and three 8dp gaps in the padded width. On a 1080px screen with
        // 32px of total padding and 8dp equal to 24px, the result is (1080 - (32 + 72)) / 4 =
        // 244px.
        imageSize = (DensityUtils.getScreenWidth(this) - (imagesLayout.getPaddingLeft()
                + imagesLayout.getPaddingRight() + DensityUtils.dpToPx(this, 8) * 3)) / 4;
        ViewGroup.LayoutParams params = addImageView.getLayoutParams();
        // A view without layout params gets a new ViewGroup.LayoutParams so its width and height
        // can still be set.
        if (null == params) {
            params = new ViewGroup.LayoutParams(this, null);
        }
        params.width = imageSize;
        params.height = imageSize;
        addImageView.setLayoutParams(params);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Length limits come from integer resources, applied through filters built by
        // createLengthFilter.
        titleEdit.setFilters(new InputFilter[]{
                createLengthFilter(getResources().getInteger(R.integer.feed_title_max_size))
        });
        contentEdit.setFilters(new InputFilter[]{
                createLengthFilter(getResources().getInteger(R.integer.feed_text_max_size))
        });
        imagesLayout.setOnChildClickListener(imageClickListener);
        imagesLayout.setOnChildLongClickListener(imageLongClickListener);
    }

    @Override
    protected void initAfterListeners() {
        super.initAfterListeners();
    }

    /**
     * view赋值
     */
    @Override
    protected void loadContent() {

        // Types other than 1, 3, 4 and 8 keep the layout's default hint and title.
        switch (feedType) {
            //图文
            case 1:
                setContentHint(getString(R.string.hint_publish_image_text));
                setTitle(getString(R.string.what_feed, getString(R.string.feed_type_image_text)));
                break;
            case 3:
                setContentHint(getString(R.string.hint_publish_have));
                setTitle(getString(R.string.what_feed, getString(R.string.feed_type_have)));
                break;
            case 4:
                setContentHint(getString(R.string.hint_publish_want));
                setTitle(getString(R.string.what_feed, getString(R.string.feed_type_want)));
                break;
            case 8:
                setContentHint(getString(R.string.hint_publish_party));
                setTitle(getString(R.string.publish_party));
                break;
        }
    }

    protected void setContentHint(String hint) {
        contentEdit.setHint(hint);
    }

    /**
     * 添加图片，view可点击
     */
    public void onAddImagesClick(View v) {
        // canAddImage has already shown a toast when six images are selected, so nothing else
        // happens then.
        if (canAddImage()) {
            l.a(this, getSupportFragmentManager())
               .b(R.string.select_images)
               .c(R.array.upload_portrait)
               .c("")
               .e();
        }
    }

    /**
     * Maps the choice index: 0 starts the camera, 1 opens the album list, and other values do
     * nothing.
     */
    @Override
    public void a(String tag, int which) {
        switch (which) {
            case 0://拍照
                takePhoto();
                break;
            case 1://从相册上传
                pickFromAlbum();
                break;
        }
    }

    /**
     * 最多6张
     */
    protected boolean canAddImage() {
        boolean can = true;
        // The cap of 6 matches pickFromAlbum, which passes 6 minus the current count, so with 4
        // selected the album screen is given 2.
        if (null != selectedImages && selectedImages.size() >= 6) {
            can = false;
            CommonUtils.showToast(this, getString(R.string.tip_image_max_selected, 6));
        }
        return can;
    }

    /**
     * 拍照
     */
    protected void takePhoto() {
        com.umeng.analytics.b_2.b(this, "feed_publish_take_photo");
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        //创建一个临时文件用来保存此次拍照的图片
        File dirFile = StorageUtils.getImagesDir(this);
        // A timestamped .png in the images directory receives the camera output; a createNewFile
        // failure is only logged, and the Uri is still built.
        File tmpFile = new File(dirFile, System.currentTimeMillis() + ".png");
        if (!tmpFile.exists()) {
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        photoUri = Uri.fromFile(tmpFile);
        Log.i(TAG, "fileUri:" + photoUri.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        //扫描图片文件
        FeedService.scanFile(this, photoUri);

        Log.d(getClass().getSimpleName(), "调用系统照相机");
        // On success request 8003 leads to onCameraImageCaptured, and on any other result the file
        // at photoUri is deleted.
        startActivityForResult(intent, 8003);
    }

    /**
     * 从相册选择
     */
    protected void pickFromAlbum() {
        com.umeng.analytics.b_2.b(this, "feed_publish_pick_image");

        final Intent intent = new Intent(this, AlbumListActivity.class);
        intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IMAGE_MAX_NUMBER", 6 - (selectedImages == null ? 0 : selectedImages.size()));
        startActivityForResult(intent, 8001);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After recreation the result arrives before onResume, so restored thumbnails are rebuilt
        // here first to keep view index equal to list index + 1.
        if (imagesLayout.getChildCount() == 1 && selectedImages != null && selectedImages.size() > 0) {
            for (String path : selectedImages) {
                imagesLayout.addView(createImageView(path));
            }
        }
        // Any OK result first makes sure the list exists, because addImages and
        // onCameraImageCaptured append to it.
        if (resultCode == RESULT_OK) {
            if (selectedImages == null) {
                selectedImages = new ArrayList<>();
            }

            if (requestCode == 8001) {
                addImages(data.getStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES"));
            } else if (requestCode == 8003) {
                onCameraImageCaptured();
            } else if (requestCode == 8005) {
                ArrayList<String> images = data.getStringArrayListExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES");
                // Clears every thumbnail after child 0 and starts a new list, so the viewer's
                // result replaces the old selection instead of being appended.
                imagesLayout.removeViews(1, imagesLayout.getChildCount() - 1);
                selectedImages = new ArrayList<>();
                addImages(toPaths(images));
            }
        } else {
            // A capture that did not return OK removes the file that takePhoto created.
            if (requestCode == 8003) {
                FeedService.deleteImageFile(this, photoUri);
            } else if (requestCode == 8005) {
                // The viewer's list is applied without RESULT_OK too, so the list it returns
                // replaces the selection either way.
                ArrayList<String> images = data.getStringArrayListExtra("cn.norvevik.qianlong.ui.PhotoViewerActivity.EXTRA_IMAGES");

                selectedImages = new ArrayList<>();
                imagesLayout.removeViews(1, imagesLayout.getChildCount() - 1);
                addImages(toPaths(images));
            }
        }
    }

    protected ArrayList<String> toPaths(ArrayList<String> imageUris) {
        ArrayList<String> paths = null;
        if (null != imageUris) {
            paths = new ArrayList<>();
            for (String uri : imageUris) {
                paths.add(uri.replaceAll("file://", ""));
            }
        }
        return paths;
    }

    /**
     * 拍照图片的处理
     */
    protected void onCameraImageCaptured() {
        if (photoUri != null) {
            if (selectedImages == null) {
                selectedImages = new ArrayList<>();
            }

            // Uses the same prefix stripping as toPaths and passes the path to
            // ImageUtils.rotateImage before the image is added.
            String path = photoUri.toString().replaceAll("file://", "");
            ImageUtils.rotateImage(TAG, path);

            selectedImages.add(path);
            ImageView itemView = createImageView(path);
            imagesLayout.addView(itemView);
        }
    }

    /**
     * 相册图片处理
     */
    protected void addImages(ArrayList<String> paths) {
        // selectedImages must already exist; each path adds a thumbnail and a list entry together,
        // so the indexes stay aligned.
        if (paths != null && paths.size() > 0) {
            for (String path : paths) {
                ImageView itemView = createImageView(path);
                imagesLayout.addView(itemView);

                selectedImages.add(path);
            }
        }
    }

    /**
     * 删除图片
     *
     * @param index index
     */
    protected void getTitleForType(int index) {
        // index is a child index, so child 3 maps to selectedImages[2], and both are removed so
        // the alignment holds.
        selectedImages.remove(index - 1);
        imagesLayout.removeViewAt(index);
    }

    protected ImageView createImageView(String path) {
        // Every thumbnail is an imageSize square, the same size given to the add-image view.
        SimpleDraweeView imageView = FrescoUtils.createImageView(this, imageSize, imageSize);
        FrescoUtils.loadImage(imageView, FrescoUtils.parseUri(path));
        return imageView;
    }

    protected boolean hasSelectedImages() {
        return selectedImages != null && selectedImages.size() > 0;
    }

    /**
     * Returns null for empty or whitespace-only text and the untrimmed text otherwise.
     */
    protected String getTitleContent() {
        String temp = titleEdit.getText().toString();
        if (TextUtils.isEmpty(temp.trim())) {
            temp = null;
        }
        return temp;
    }

    protected String getContentText() {
        String temp = contentEdit.getText().toString();
        if (TextUtils.isEmpty(temp.trim())) {
            temp = null;
        }
        return temp;
    }

    /**
     * Parts are named images0, images1 and so on in selection order; with no images the result is
     * null rather than an empty map.
     */
    protected Map<String, File> buildFileMap() {
        Map<String, File> fileMap = null;
        if (selectedImages != null && selectedImages.size() > 0) {
            fileMap = new LinkedHashMap<>();
            int i = 0;
            for (String path : selectedImages) {
                File file = new File(path);
                fileMap.put("images" + i, file);
                i++;
            }
        }

        return fileMap;
    }

    @Override
    protected boolean hasUnsavedContent() {
        // The check is not trimmed, so spaces alone count as unsaved content here, while
        // isContentValid trims.
        return !TextUtils.isEmpty(contentEdit.getText().toString())
                || (selectedImages != null && selectedImages.size() > 0);
    }

    @Override
    protected boolean isContentValid() {
        boolean valid = true;
        // A post needs non-blank text or at least one image; the title is not required.
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim()) && !hasSelectedImages()) {
            CommonUtils.showToast(this, getString(R.string.image_or_text_must_not_empty));
            valid = false;
        }

        return valid;
    }

    @Override
    protected FeedPostRequest buildPostRequest() {
        // Builds the request from the helpers above, so blank text fields and an empty image list
        // arrive as null.
        FeedPostRequest postRequest = new FeedPostRequest(feedType);
        postRequest.setFiles(buildFileMap());
        postRequest.setContent(getContentText());
        postRequest.setTitle(getTitleContent());
        return postRequest;
    }
}
