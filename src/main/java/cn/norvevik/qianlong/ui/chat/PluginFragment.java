/*
 * A chat attachment panel: a ViewPager of grids, PAGE_SIZE icons per page, offering image picking
 * and photo capture, with results sent as messages through the hosting ConversationActivity.
 * onCreate builds the item list and page count. onActivityCreated wires the pager and its
 * PageControl indicator, so both views from onCreateView must already exist. photoUri is the state
 * shared by takePhoto, onActivityResult and the saved-instance bundle; it keeps the camera's
 * target file across activity recreation and is cleared once the photo is sent or discarded.
 */
package cn.norvevik.qianlong.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ui.feed.activity.AlbumListActivity;
import cn.norvevik.qianlong.util.ImageUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.widget.PageControl;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginFragment extends Fragment {
	private String TAG = PluginFragment.class.getSimpleName();

	public static final int REQUEST_TAKE_PHOTO = 16;
	public static final int REQUEST_PICK_IMAGE = 32;
	public static final int MAX_PICK_COUNT = 9;

	static final int PAGE_SIZE = 8;

	static final int[] ICONS = { R.drawable.ico_chat_photo, R.drawable.ico_chat_pic };
	/**
	 * Paired by index with ICONS; onCreate reads both arrays up to ICONS.length.
	 */
	static final int[] LABELS = { R.string.photo, R.string.camera };

	ViewPager viewPager;
	PageControl pageControl;
	int pageCount;
	/**
	 * Updated by the page listener; no shown code reads it.
	 */
	int currentPage;
	// 照片文件路径
	private Uri photoUri;

	/**
	 * All plugin entries in display order; each pager page shows a slice of this list.
	 */
	List<ExpressionItem> items = new ArrayList<ExpressionItem>();

	/**
	 * 初始化数据源
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int count = ICONS.length;
		for (int i = 0; i < count; i++) {
			ExpressionItem item = new ExpressionItem();
			item.icon = ICONS[i];
			item.label = getResources().getString(LABELS[i]);
			items.add(item);
		}
		// This is a ceiling division. Example: 2 items with PAGE_SIZE 8 give 2 / 8 = 0, and the
		// remainder 2 is non-zero, so pageCount becomes 1.
		pageCount = items.size() / PAGE_SIZE;
		pageCount = count % PAGE_SIZE == 0 ? pageCount : pageCount + 1;

		if (savedInstanceState != null) {
			String path = savedInstanceState.getString("file_uri");
			if (path != null) {
				// The saved path is turned back into a file URI, so a camera result that arrives
				// after recreation still finds its output file.
				photoUri = Uri.parse("file://" + path);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_plugin_conversation, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		pageControl = (PageControl) view.findViewById(R.id.indicator);

		return view;
	}

	@Override
	public void onDestroyView() {
		// The views are dropped with the layout; pageChangeListener still touches pageControl, so
		// it must fire only while a view exists.
		viewPager = null;
		pageControl = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (photoUri != null) {
			String path = photoUri.getPath();
			outState.putString("file_uri", path);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		PluginPagerAdapter adapter = new PluginPagerAdapter(getActivity());
		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(pageChangeListener);

		pageControl.setPageCount(pageCount);
		pageControl.setCurrentPage(viewPager.getCurrentItem());

		// 如果只有一页时不显示页数条
		if (pageCount < 2) {
			// INVISIBLE hides a single-page indicator but keeps its space in the layout.
			pageControl.setVisibility(View.INVISIBLE);
		} else {
			pageControl.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:

			// 拍照生成成功
			if (resultCode == Activity.RESULT_OK) {
				handlePhotoResult(photoUri);
			} else {
				// Any non-OK camera result removes the empty placeholder file and its media-store
				// row.
				deletePhotoFile();
			}
			break;

		case REQUEST_PICK_IMAGE:

			// 选取图片成功
			if (resultCode == Activity.RESULT_OK) {
				handlePickResult(data);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 把图片扫描到媒体库中
	 */
	private void scanMediaFile() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * 处理拍照启动返回结果
	 * 
	 * @param uri
	 */
	private void handlePhotoResult(Uri uri) {

		if (uri == null) {
			Toast.makeText(getActivity(), R.string.chat_photograph_fail, Toast.LENGTH_SHORT).show();
		} else {

			// 获取照片的绝对路径
			Log.d(TAG, "照片的绝对路径  " + uri.getPath());
			// The path is passed to ImageUtils.rotateImage before sending, and photoUri is cleared
			// so a later cancel will not delete the sent file.
			String filePath = uri.getPath();
			ImageUtils.rotateImage(TAG, filePath);
			Map<String, String> stringData = new HashMap<String, String>();
			stringData.put("img", filePath);
			((ConversationActivity) getActivity()).sendMsgsFromMap(stringData);
			photoUri = null;
		}

	}

	/**
	 * 处理图片选取器返回结果
	 * 
	 * @param intent
	 */
	private void handlePickResult(Intent intent) {
		// A missing extra sends nothing. Each image goes out as its own one-entry map keyed by its
		// index: three picks give {img0}, {img1} and {img2} in three calls.
		List<String> images = intent.getStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES");
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				Map<String, String> sendImage = new HashMap<String, String>();
				sendImage.put("img" + i, images.get(i));
				((ConversationActivity) getActivity()).sendMsgsFromMap(sendImage);
			}
		}

	}

	/**
	 * 跳转到图片选取器
	 */
	public void pickImage() {

		final Intent intent = new Intent(getActivity(), AlbumListActivity.class);
		// The album screen is capped at MAX_PICK_COUNT (9) images.
		intent.putExtra(AlbumListActivity.ARG_IMAGE_MAX_NUMBER, MAX_PICK_COUNT);
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	/**
	 * 跳转到系统摄像
	 */
	public void takePhoto() {

		Intent intent = new Intent();
		// 指定开启系统相机program
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		// 照片存储的路径
		File rootDir = StorageUtils.getImagesDir(getActivity());

		// 照片文件
		File photoFile = new File(rootDir, System.currentTimeMillis() + ".png");
		if (!photoFile.exists()) {
			try {
				photoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This must be set before the camera starts, since onActivityResult, onSaveInstanceState
		// and deletePhotoFile all read it.
		photoUri = Uri.fromFile(photoFile);

		// 扫描文件到媒体库中
		scanMediaFile();

		// EXTRA_OUTPUT makes the camera write the full image to photoUri, so the result Intent's
		// data is not used for photos.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	/**
	 * 删除临时旧照片文件
	 */
	private void deletePhotoFile() {

		if (photoUri != null) {
			String path = photoUri.getPath();

			// 从媒体库中删除
			getActivity().getContentResolver().delete(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					android.provider.MediaStore.Images.Media.DATA + "=?", new String[] { path });

			// 删除文件
			File photoFile = new File(path);
			if (photoFile.exists()) {
				photoFile.delete();
			}
			photoUri = null;
		}
	}

	// 页面滚动监听器
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			// This keeps the indicator dot in step with the page swiped to.
			pageControl.setCurrentPage(position);
		};
	};

	private static class ExpressionItem {
		int icon;
		String label;
	}

	private class PluginPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

		LayoutInflater inflater;

		private PluginPagerAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a fresh GridView over a subList. Page p covers items from p * 8 up to
			// (p + 1) * 8, and the last page ends at items.size(). Example: 2 items give page 0
			// subList(0, 2).
			View view = inflater.inflate(R.layout.adapter_grid, container, false);
			GridView gridView = (GridView) view.findViewById(R.id.gridview);
			List<ExpressionItem> pageItems = items.subList(position * PAGE_SIZE,
					position == pageCount - 1 ? items.size() : (position + 1) * PAGE_SIZE);
			ExpressionAdapter expressionAdapter = new ExpressionAdapter(getActivity(), pageItems);
			gridView.setAdapter(expressionAdapter);
			gridView.setOnItemClickListener(this);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			ExpressionItem item = (ExpressionItem) parent.getItemAtPosition(position);
			// Only the photo icon opens the album picker; any other item starts the camera.
			if (item.icon == R.drawable.ico_chat_photo) {
				MobclickAgent.onEvent(getActivity(), "chat_detail_pick_image");
				pickImage();
			} else {
				MobclickAgent.onEvent(getActivity(), "chat_detail_take_photo");
				takePhoto();
			}
		}
	}

	private class ExpressionAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<ExpressionItem> items;

		public ExpressionAdapter(Context context, List<ExpressionItem> items) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused, but its image and label views are looked up again on every
			// call.
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.adapter_custom_expression_item, parent, false);
			}

			ExpressionItem item = items.get(position);

			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			TextView textView = (TextView) view.findViewById(R.id.name);

			imageView.setImageResource(item.icon);
			textView.setText(item.label);

			return view;
		}
	}
}
