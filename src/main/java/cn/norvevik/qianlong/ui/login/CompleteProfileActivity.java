/*
 * Screen for completing the current user's profile. It loads the user's stored row through a
 * CursorLoader, shows the portrait, name, gender, company, job and email, and posts each changed
 * field to the server. A portrait change runs as a chain of activity results: camera or gallery,
 * then a system crop into a new file, then an upload started from onResume after the crop result
 * has arrived. The camera and crop paths are saved with the instance state so the chain survives
 * this activity being recreated while another app is in front. Upload responses arrive through
 * EventBus, which is registered in onCreate and unregistered in onDestroy.
 */
package cn.norvevik.qianlong.ui.login;

import android.app.Activity;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import b.a.a.a.a.i;
import b.a.a.a.a.l;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.ProfileStore;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.PersonInfoFormatter;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.http.user.AvatarUpdateRequest;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.view.LabelEditView;
import cn.norvevik.qianlong.ui.view.LabelTextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class CompleteProfileActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks,i{

	/**
	 * REQUEST_CODE_DEFAULT is used only as the loader id. The other three constants are activity
	 * request codes matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_DEFAULT = 0;
	private static final int REQUEST_CAPTURE = 0;
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CROP = 3;
	private ImageView portraitView;
	
	private LabelTextView nameView;
	private LabelTextView genderView;
	private LabelEditView companyView;
	private LabelEditView jobView;
	private LabelEditView emailView;

	/**
	 * cameraFilePath is the file the camera writes into, and cropOutputPath is the file the crop
	 * writes into. pendingUploadPath is set only when a crop succeeds and is cleared once the
	 * upload has been posted.
	 */
	private String cameraFilePath;
	private String pendingUploadPath;
	private User profile;
	private String cropOutputPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_profile);
		portraitView = (ImageView) findViewById(R.id.portrait);
		nameView = (LabelTextView) findViewById(R.id.name);
		genderView = (LabelTextView) findViewById(R.id.gender);
		companyView = (LabelEditView) findViewById(R.id.company);
		jobView = (LabelEditView) findViewById(R.id.job);
		emailView = (LabelEditView) findViewById(R.id.email);
		// This activity is the callback: onCreateLoader builds the query, and onLoadFinished
		// passes the cursor on to onProfileLoaded.
		getSupportLoaderManager().restartLoader(REQUEST_CODE_DEFAULT,null, this);

		// The camera or crop app may run while this activity is destroyed. Without these restored
		// paths, onActivityResult could not start the crop and onResume could not find the cropped
		// file.
		if(savedInstanceState != null){
			cameraFilePath = savedInstanceState.getString("filepath");
			cropOutputPath = savedInstanceState.getString("output_path");
		}
		
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onChangePortraitClick(View v){
		l.a(this, getSupportFragmentManager())
		.b(R.string.change_portrait)
		.c(R.array.upload_portrait)
		.c("").e();
	}

	public void onChangeGenderClick(View v){
		l.a(this, getSupportFragmentManager())
		.b("编辑性别")
		.a(new String[]{"男","女"})
		.c("").e();
	}

	/**
	 * Opens MainActivity and marks the screen as shown whether or not anything changed. Edit
	 * requests are posted without waiting for their responses.
	 */
	public void onSubmitProfileClick(View v){

		// Fields are posted only when profile is loaded. It is assigned only in onProfileLoaded.
		if(profile != null){
			updateField("user_company_name", companyView.getText(), profile.companyName);
			updateField("user_company_title", jobView.getText(), profile.companyTitle);
			updateField("user_email", emailView.getText(), profile.email);
		}

		startActivity(new Intent(this, MainActivity.class));
		ProfileStore.getInstance().setHadShowCompleteProfile(true);
		this.finish();
	}

	/**
	 * Posts only when the new text is non-null and differs from the loaded value. For example, "X"
	 * against "X" sends nothing, while any non-null text against a null old value is sent.
	 */
	private void updateField(String field,String newValue,String oldValue){
		if(newValue != null && !newValue.equals(oldValue)){
			new MeEditRequest(field, newValue).post();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.skip);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Skip reuses the submit path, so fields that were already edited are still posted
				// before MainActivity opens.
				onSubmitProfileClick(null);
				ProfileStore.getInstance().setHadShowCompleteProfile(true);
				return false;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}



	/**
	 * Dispatches on the selected text. The two photo options open the camera or the gallery, and
	 * the two gender strings, which match those offered in onChangeGenderClick, map to "0" and
	 * "1". A gender request is posted only when a profile is loaded and its gender differs, so
	 * picking the current gender sends nothing.
	 */
	@Override
	public void a(String selection, int clickId) {
		if("拍照".equals(selection)){
			openCamera();
		}else if("选择照片".equals(selection)){
			openGallery();
		}else if("男".equals(selection)){
			if((profile != null) && (profile.gender != 0)){
				new MeEditRequest("user_gender", "0").post();
			}
		}else if("女".equals(selection)){
			if((profile != null) && (profile.gender != 1)){
				new MeEditRequest("user_gender", "1").post();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Queries ActiveAndroid's content provider for the stored User row whose user_user_id
		// equals the logged-in user's id, turned into a string for the selection argument.
		CursorLoader cursorLoader = new CursorLoader(this,
				ContentProvider.createUri(User.class, null),
				null,
				"user_user_id=?", 
				new String[]{""+AccountStore.getInstance().getUserId()},null);
		return cursorLoader;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onProfileLoaded(loader, (Cursor)data);
	}

	public void onProfileLoaded(Loader<Cursor> loader, Cursor cursor){
		// Only the first row is used. An empty cursor leaves profile null, and then submit posts
		// no field edits and the gender choices send nothing.
		if (cursor.moveToFirst()) {
			profile = new User();
			profile.loadFromCursor(cursor);
			displayPortrait();
			nameView.setText(profile.realname);
			genderView.setText(PersonInfoFormatter.getGenderText(profile.gender));
			companyView.setText(profile.companyName);
			jobView.setText(profile.companyTitle);
			emailView.setText(profile.email);
		}
	}

	private void displayPortrait(){
		ImageLoader.getInstance().displayImage(profile.portrait, portraitView,GenderUtils.getPortraitOptions(profile.gender));
	}

	@Override
	public void onLoaderReset(Loader arg0) {

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filepath", cameraFilePath);
		outState.putString("output_path", cropOutputPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult only records the crop result, and the upload is posted on the following
		// resume. Clearing pendingUploadPath keeps a later resume from posting it again. The file
		// that is sent is cropOutputPath.
		if(pendingUploadPath != null){
			showLoadingDialog(R.string.loading);
			new AvatarUpdateRequest(new File(cropOutputPath)).post();
			pendingUploadPath = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored at every step. A capture result crops the file
		// the camera was told to write, a gallery result crops the returned URI, and a crop result
		// marks its output for upload.
		if(Activity.RESULT_OK == resultCode){
			switch(requestCode){
				case REQUEST_CAPTURE:
					startCrop(Uri.parse("file:///"+cameraFilePath));
					break;
				case REQUEST_GALLERY:
					if(data != null && data.getData() != null){
						startCrop(data.getData());
					}
					break;
				case REQUEST_CROP:
					pendingUploadPath = cropOutputPath;
					break;
			}
		}
	}

	private void startCrop(Uri uri){
		// Each crop writes into a fresh file. The extras ask the crop activity for a 1:1 JPEG
		// written to that file rather than returned in the result intent.
		cropOutputPath = createImageFile();
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(toFileUri(this, uri), "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("output", Uri.parse("file:///"+cropOutputPath));
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		cropIntent.putExtra("noFaceDetection", true); // no face detection
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", false);
		startActivityForResult(cropIntent, REQUEST_CROP);
	}


	/**
	 * On KitKat or later, a document URI whose id has the form type:number, such as image:42, is
	 * resolved by looking up _ID 42 in the external images table and reading its DATA path. Any
	 * other URI, or a lookup that finds no row, is returned unchanged.
	 */
	private static Uri toFileUri(Context context,Uri uri){
		String path = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
				&& DocumentsContract.getDocumentId(uri).contains(":")) {
			Log.e("拍照", "DEcumentUri");
			String wholeID = DocumentsContract.getDocumentId(uri);

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = { MediaStore.Images.Media.DATA };     

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().
					query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							column, sel, new String[]{ id }, null);
			String filePath = null;
			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
			path = filePath;
		}
		if(path != null){
			return Uri.fromFile(new File(path));
		}else{
			return uri;
		}
	}

	private void openCamera(){
		cameraFilePath = createImageFile();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///"+cameraFilePath));
		startActivityForResult(intent, REQUEST_CAPTURE);
	}

	private void openGallery(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Names the file by the current time in milliseconds inside StorageUtils.getImagesDir, as in
	 * <millis>.jpg. If creation fails, the stack trace is printed and the path is still returned.
	 */
	private String createImageFile(){
		File file = new File(StorageUtils.getImagesDir(this), System.currentTimeMillis()+".jpg");
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * EventBus calls this on the main thread. It dismisses the dialog shown in onResume and shows
	 * errmsg for any nonzero errcode.
	 */
	public void onEventMainThread(AvatarUpdateRequest.AvatarUpdateResponse response){
		dismissLoadingDialog();
		if(response.errcode != 0){
			Toast.makeText(this, response.errmsg, Toast.LENGTH_SHORT).show();
		}
	}
}
