/*
 * Shows the signed-in user's profile and lets them change it, either by opening an editor screen
 * for a field or by posting a MeEditRequest directly. The profile comes from a CursorLoader over
 * the local User table, and bindUserInfo fills the labels once a row arrives; MeRequest is posted
 * at start-up, and results come back as EventBus events. A new avatar goes through three steps:
 * take a photo or pick one, crop it into a new file, then upload. The crop result only marks the
 * upload as pending, and onResume starts the actual AvatarUpdateRequest. photoPath and outputPath
 * are kept across recreation, because they must still be set when the camera or crop screen
 * returns.
 */
package cn.norvevik.qianlong.ui.me;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import lib.android.dialogs.styled.list.ListDialog;
import lib.android.dialogs.styled.list.ListDialogListener;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.RegionXmlParser;
import cn.norvevik.qianlong.util.PersonInfoFormatter;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.event.RegionXmlParseEvent;
import cn.norvevik.qianlong.http.user.AvatarUpdateRequest;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.view.LabelTextView;
import cn.norvevik.qianlong.widget.RoundedImageView;

import com.activeandroid.content.ContentProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class EditInfoActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, ListDialogListener {

    private RoundedImageView portraitView;
    private ImageView vipIcon;
    private LabelTextView nameView;
    private LabelTextView genderView;
    private LabelTextView companyView;
    private LabelTextView jobView;
    private LabelTextView phoneView;
    private LabelTextView emailView;
    private LabelTextView interestView;
    private LabelTextView industryView;
    private LabelTextView hometownView;
    private LabelTextView schoolView;
    private LabelTextView birthdayView;


    /**
     * Null until the loader returns a matching row, so every reader checks it before use.
     */
    private User userInfo;


    /**
     * Camera output file, created in takePhoto and read back when the REQUEST_CAMERA result
     * arrives.
     */
    private String photoPath;

    /**
     * Crop output file, created in cropPhoto; onResume uploads this file.
     */
    private String outputPath;

    // Set once cropping finished; the upload starts in onResume
    private String pendingUploadPath;

    private String PAGE_NAME = "UserInfoEditPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        setTitle(R.string.edit_info);
        initViews();
        // Registration comes before the post so that this activity receives its own
        // RegionXmlParseEvent; posting first would send it to no subscriber here.
        new MeRequest().post();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new RegionXmlParseEvent());
        getSupportLoaderManager().restartLoader(0, null, this);

        // Restores the paths saved in onSaveInstanceState. If the activity was recreated while the
        // camera or crop screen was open, onActivityResult would otherwise find them null.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("filepath");
            outputPath = savedInstanceState.getString("output_path");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putString("filepath", photoPath);
        outState.putString("output_path", outputPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(PAGE_NAME);
        MobclickAgent.onResume(this);

        Log.e(TAG, "onResume!!!!!!");
        // onActivityResult runs before onResume when returning from the crop screen, so the upload
        // and its loading dialog start only once the activity is in front again. The flag is
        // cleared so a later resume does not upload again.
        if (pendingUploadPath != null) {
            showLoadingDialog(R.string.loading);
            new AvatarUpdateRequest(new File(outputPath)).post();
            pendingUploadPath = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(PAGE_NAME);
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy() {
        // Unregistering here keeps EventBus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * EventBus runs this off the main thread, so parsing the region XML does not block the UI.
     */
    public void onEventBackgroundThread(RegionXmlParseEvent event) {
        RegionXmlParser.parse(this);
    }

    /**
     * Only failures are shown. A successful edit produces no message here.
     */
    public void onEventMainThread(MeEditRequest.MeEditResponse response) {
        if (response.errcode != 0)
            Toast.makeText(this, response.errmsg, Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(AvatarUpdateRequest.AvatarUpdateResponse response) {
        // Closes the dialog opened in onResume whether the upload succeeded or not.
        dismissLoadingDialog();
        if (response.errcode != 0)
            Toast.makeText(this, response.errmsg, Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        portraitView = (RoundedImageView) findViewById(R.id.portrait);
        vipIcon = (ImageView) findViewById(R.id.v);
        nameView = (LabelTextView) findViewById(R.id.name);
        genderView = (LabelTextView) findViewById(R.id.gender);
        companyView = (LabelTextView) findViewById(R.id.company);
        jobView = (LabelTextView) findViewById(R.id.job);
        phoneView = (LabelTextView) findViewById(R.id.phone);
        emailView = (LabelTextView) findViewById(R.id.email);
        interestView = (LabelTextView) findViewById(R.id.interest);
        industryView = (LabelTextView) findViewById(R.id.industry);
        hometownView = (LabelTextView) findViewById(R.id.hometown);
        schoolView = (LabelTextView) findViewById(R.id.school);
        birthdayView = (LabelTextView) findViewById(R.id.birthday);

        findViewById(R.id.upload_portrait_layout).setOnClickListener(this);

        companyView.setOnClickListener(this);
        jobView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        interestView.setOnClickListener(this);
        industryView.setOnClickListener(this);
        hometownView.setOnClickListener(this);
        schoolView.setOnClickListener(this);
        birthdayView.setOnClickListener(this);
        genderView.setOnClickListener(this);
    }
    private void bindUserInfo(){
        // The display options depend on gender, so the placeholder portrait matches it.
        ImageLoader.getInstance().displayImage(userInfo.portrait, portraitView, GenderUtils.getPortraitOptions(userInfo.gender));
        // Enabled only above 2: a credit of 3 enables the icon, while 2 leaves it disabled.
        vipIcon.setEnabled(userInfo.credit > 2);
        nameView.setText(userInfo.realname);
        genderView.setText(PersonInfoFormatter.getGenderText(userInfo.gender));
        companyView.setText(userInfo.companyName);
        jobView.setText(userInfo.companyTitle);
        phoneView.setText(userInfo.mobile);
        emailView.setText(userInfo.email);
        interestView.setText(userInfo.interests);
        industryView.setText(userInfo.industry);
        hometownView.setText(PersonInfoFormatter.formatAddress(userInfo));
        schoolView.setText(userInfo.school);
        birthdayView.setText(userInfo.birthday);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    Log.e(TAG, "裁剪图片");
                    // photoPath was set by takePhoto before the camera started, or restored in
                    // onCreate.
                    cropPhoto(Uri.parse("file:///" + photoPath));
                    break;
                case REQUEST_GALLERY:
                    // A gallery result without data is ignored, and nothing is cropped.
                    if (data != null && data.getData() != null) {
                        cropPhoto(data.getData());
                    }
                    break;
                case REQUEST_CROP:
                    Log.e(TAG, "上传头像");
                    pendingUploadPath = outputPath;
                    break;
            }
        }
    }

    /**
     * Creates a fresh output file on each call and asks a crop activity for a 1:1 JPEG written to
     * that file. With return-data false, the image comes back as the file rather than as a bitmap
     * in the result intent.
     */
    private void cropPhoto(Uri imageUri) {
        outputPath = createImageFile();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(getImagePathFromUri(this, imageUri), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("output", Uri.parse("file:///" + outputPath));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Turns a media document URI into a file URI when possible. For a document id such as
     * "image:42", the part after the colon ("42") is looked up as a MediaStore image _ID, and that
     * row's DATA path becomes the file URI. When the URI is not a document, has no colon, or has
     * no matching row, the original URI is returned unchanged.
     */
    private static Uri getImagePathFromUri(Context context, Uri uri) {
        Log.e("拍照", uri.toString());
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && DocumentsContract.getDocumentId(uri).contains(":")) {
            Log.e("拍照", "DEcumentUri");
            String id = DocumentsContract.getDocumentId(uri);
            String hashId = id.split(":")[1];
            String[] projection = {MediaStore.Images.Media.DATA};
            String selection = MediaStore.Images.Media._ID + "=?";
            String selectionArgs[] = {hashId};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        if (imagePath != null) {
            Log.e("拍照", imagePath);
            uri = Uri.fromFile(new File(imagePath));
        }
        return uri;
    }

    private void takePhoto() {
        photoPath = createImageFile();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///" + photoPath));
        // Request code 0 equals REQUEST_CAMERA, so the result goes to the camera branch of
        // onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void pickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Names the file by the current millisecond time, so calls made at different moments get
     * different names. If createNewFile fails, the error is only printed and the path is still
     * returned.
     */
    private String createImageFile() {
        File outputFile = new File(StorageUtils.getImagesDir(this), System.currentTimeMillis() + ".jpg");
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile.getAbsolutePath();
    }

    @Override
    public void onListItemSelected(String s, int pos) {
        // Handles two dialogs. The first two strings are the camera and gallery items; the other
        // two are the gender items from onClick.
        if ("拍照".equals(s)) {
            takePhoto();
        } else if ("选择照片".equals(s)) {
            pickPhotoFromGallery();
        } else if ("男".equals(s)) {
            // A request is sent only when the value changes. If the stored gender is 1, choosing
            // this item posts "0"; if it is already 0, nothing is sent. Nothing is sent either
            // before the profile has loaded.
            if (userInfo != null && userInfo.gender != 0) {
                new MeEditRequest("user_gender", "0").post();
            }
        } else if ("女".equals(s)) {
            if (userInfo != null && userInfo.gender != 1) {
                new MeEditRequest("user_gender", "1").post();
            }
        }
    }

    /**
     * Opens the generic text editor with a title, the label's current text as the starting value,
     * and the server field key for that label.
     */
    private void openEditPage(int titleRes, String field, View view) {
        Intent intent = new Intent(EditInfoActivity.this, EditActivity.class);
        intent.putExtra("title", getString(titleRes));
        intent.putExtra("value", ((LabelTextView) view).getText());
        intent.putExtra("field", field);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.upload_portrait_layout:
                ListDialog.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.change_portrait).setItems(R.array.upload_portrait).setCancelButtonText("").show();
                break;
            case R.id.gender:
                ListDialog.createBuilder(this, getSupportFragmentManager()).setTitle("编辑性别").setItems(new String[]{"男", "女"}).setCancelButtonText("").show();
                break;
            case R.id.company:
                openEditPage(R.string.company, "user_company_name", companyView);
                break;
            case R.id.job:
                openEditPage(R.string.job, "user_company_title", jobView);
                break;
            case R.id.phone:
                Intent intent = new Intent(EditInfoActivity.this, EditMobileActivity.class);
                // If the profile has not loaded, the shield extra is left out and
                // EditMobileActivity falls back to its default of 1.
                intent.putExtra(EditMobileActivity.EXTRA_MOBILE, phoneView.getText().toString());
                if (userInfo != null) {
                    intent.putExtra(EditMobileActivity.EXTRA_TEL_SHIELD, userInfo.telShield);
                }
                startActivity(intent);
                break;
            case R.id.email:
                openEditPage(R.string.email, "user_email", emailView);
                break;
            case R.id.interest:
                openEditPage(R.string.interest, "user_interests", interestView);
                break;
            case R.id.industry:
                startActivity(new Intent(EditInfoActivity.this, SelectIndustryActivity.class));
                break;
            case R.id.hometown:
                startActivity(new Intent(EditInfoActivity.this, SelectHometownActivity.class));
                break;
            case R.id.school:
                openEditPage(R.string.school, "user_school", schoolView);
                break;
            case R.id.birthday:
                Intent intent1 = new Intent(EditInfoActivity.this, EditBirthdayActivity.class);
                intent1.putExtra("birthday", birthdayView.getText().toString());
                if (userInfo != null) {
                    intent1.putExtra("birthday_shield", userInfo.birthdayShield);
                }
                startActivity(intent1);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects only the User rows whose user_user_id matches the account's id. The id is turned
        // into a string for the selection argument.
        return new CursorLoader(EditInfoActivity.this,
                ContentProvider.createUri(User.class, null), null, "user_user_id=?",
                new String[]{AccountStore.getInstance().getUserId() + ""}, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The callbacks are declared without a type parameter, so the result arrives as Object and
        // is cast to Cursor here.
        onCursorLoaded(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor c) {
        // Only the first row is bound. An empty cursor leaves userInfo as it was, which is still
        // null on first load.
        if (c.moveToFirst()) {
            userInfo = new User();
            userInfo.loadFromCursor(c);
            bindUserInfo();
        }
    }


    /**
     * Request codes shared by startActivityForResult and onActivityResult; each branch depends on
     * these values staying distinct.
     */
    private static final int REQUEST_CAMERA = 0x0;

    private static final int REQUEST_GALLERY = 0x1;

    private static final int REQUEST_CROP = 0x3;

    private static final int LOADER_ID = 0x0;
}
