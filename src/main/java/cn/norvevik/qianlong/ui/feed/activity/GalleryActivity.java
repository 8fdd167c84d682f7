/*
 * Lets the user pick up to a given number of images from local paths passed in the intent, shown
 * as a three-column grid with a tap-to-toggle check mark. Each toggle in the adapter updates
 * selectedImages; the selection listener then adds or removes a thumbnail in the horizontal strip
 * and updates the count badge. onCompleteSelect returns the paths with RESULT_OK, either at once
 * or only after request 9008 reaches d. initData must fill imagePaths before initViews builds the
 * adapter, and initAfterListeners must create selectedImages before any tap.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import b.a.a.a.a.k;
import b.a.a.a.a.o;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.widget.BadgeView;
import cn.norvevik.qianlong.widget.HitChildLinearLayout;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GalleryActivity extends FeedBaseActivity implements
		k,
		HitChildLinearLayout.OnChildClickListener {
	public static final String TAG = GalleryActivity.class.getSimpleName();

	public static final String EXTRA_IMAGE_MAX_NUMBER = "cn.norvevik.qianlong.ui.feed.activity.GalleryActivity.ARG_IMAGE_MAX_NUMBER";
	public static final String EXTRA_IMAGES = "cn.norvevik.qianlong.ui.feed.activity.GalleryActivity.ARG_IMAGES";
	public static final String EXTRA_IS_SHOW_CONFIRM_PROMPT = "cn.norvevik.qianlong.ui.feed.activity.GalleryActivity.ARG_IS_SHOW_CONFIRM_PROMPT";
	public static final String EXTRA_CONFIRM_PROMPT = "cn.norvevik.qianlong.ui.feed.activity.GalleryActivity.ARG_CONFIRM_PROMPT";
	private GridView gridView;
	private HorizontalScrollView scrollView;
	private Button completeButton;
	/**
	 * Strip thumbnails keyed by image path, in selection order, so that a deselected path can find
	 * its view to remove.
	 */
	private LinkedHashMap<String, View> selectedViews;

	private BadgeView badgeView;
	private HitChildLinearLayout wrapper;

	/**
	 * Paths in the order they were selected; this is the list returned to the caller.
	 */
	private ArrayList<String> selectedImages;
	private ArrayList<String> imagePaths;
	private int itemWidth;
	/**
	 * Upper bound on selections; it is -1 when the extra is missing, in which case no tap can add
	 * an image.
	 */
	private int maxNumber;

	public static Intent newIntent(Context context, int maxNumber, ArrayList<String> images,
			boolean isCheckUpgrade, String confirmPrompt) {
		return new Intent(context, GalleryActivity.class).putExtra(EXTRA_IMAGE_MAX_NUMBER,
				maxNumber).putExtra(EXTRA_IMAGES, images).putExtra(
						EXTRA_IS_SHOW_CONFIRM_PROMPT, isCheckUpgrade).putExtra(
								EXTRA_CONFIRM_PROMPT, confirmPrompt);
	}

	@Override
	protected void onDestroy() {
		// Drops the references to strip views when the screen is destroyed.
		if (selectedViews != null) {
			selectedViews.clear();
			selectedViews = null;
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_gallery;
	}

	@Override
	protected void initData() {
		super.initData();
		maxNumber = getIntent().getIntExtra(EXTRA_IMAGE_MAX_NUMBER, -1);
		imagePaths = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
	}

	@Override
	protected void initViews() {
		super.initViews();
		gridView = (GridView) findViewById(R.id.list);
		int screenWidth = DensityUtils.getScreenWidth(GalleryActivity.this);
		// 8dp 的padding
		itemWidth = (screenWidth - DensityUtils.dp2px(this, 8)) / 3;
		// On a 1080px screen where dp2px(8) gives 24, itemWidth is (1080 − 24) / 3 = 352px; the
		// same value sizes and decodes each image.
		gridView.setColumnWidth(itemWidth);
		// With a null or empty list, the grid gets no adapter and shows nothing.
		if (imagePaths != null && imagePaths.size() > 0) {
			gridView.setAdapter(new GalleryImageAdapter(this, createSelectionListener(),
					imagePaths));
		}

		scrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
		wrapper = (HitChildLinearLayout) findViewById(R.id.wrapper);
		badgeView = (BadgeView) findViewById(R.id.badge);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		wrapper.setOnChildClickListener(this);
	}

	@Override
	protected void initAfterListeners() {
		super.initAfterListeners();
		// Both collections start empty on every creation, so the badge always begins hidden here.
		selectedImages = new ArrayList<String>();
		selectedViews = new LinkedHashMap<String, View>();
		if (selectedImages.size() > 0) {
			badgeView.show();
			badgeView.setText(String.valueOf(selectedImages.size()));
		} else {
			badgeView.hide();
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.select_images);
	}

	public void onCompleteSelect(View view) {
		Intent intent = getIntent();
		// When the caller asked for a confirmation, the result is held back: the upgrade remark,
		// the title, the prompt text, the confirm and cancel labels and request id 9008 go to o's
		// chain, and returnResult runs only when d receives 9008.
		boolean isCheckUpgrade = intent.getBooleanExtra(EXTRA_IS_SHOW_CONFIRM_PROMPT, false);
		if (isCheckUpgrade) {
			String upgradeContent = intent.getStringExtra(EXTRA_CONFIRM_PROMPT);
			o.a(this, getSupportFragmentManager()).a((CharSequence) UpgradeStore.getInstance().
					getUpgradeRemark()).b(R.string.dialog_title).a((CharSequence) upgradeContent).
					c(getString(R.string.confirm)).d(getString(R.string.cancel)).a(
							9008).c();
		} else {
			returnResult();
		}
	}

	private void returnResult() {
		Intent intent = new Intent();
		// This key matches the one FeedPartyLiveImageListActivity reads for its album result.
		intent.putStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES", selectedImages);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onChildClick(View view) {

	}

	private SelectionListener createSelectionListener() {
		return new SelectionListener() {
			@Override
			public void onSelectionChanged(String imagePath, boolean isSelected) {
				// The adapter has already changed selectedImages before this call, so only the
				// strip and the badge follow. A new thumbnail goes in at child index 1, behind the
				// wrapper's first child, and the strip scrolls back to its start.
				if (isSelected) {
					View view = createSelectedView(imagePath);
					selectedViews.put(imagePath, view);
					wrapper.addView(view, 1);
					scrollView.scrollTo(0, 0);

				} else {
					View view = selectedViews.get(imagePath);
					wrapper.removeView(view);
					selectedImages.remove(imagePath);
				}

				// The badge shows the count, for example 3 after three selections, and hides at
				// zero.
				if (selectedImages.size() > 0) {
					badgeView.show();
					badgeView.setText(String.valueOf(selectedImages.size()));
				} else {
					badgeView.hide();
				}
			}
		};
	}

	private View createSelectedView(String imagePath) {
		ImageView view = (ImageView) getLayoutInflater().inflate(
				R.layout.view_image_select_item, wrapper, false);
		String filePath = "file://" + imagePath;
		ImageLoader.getInstance().displayImage(filePath, view);
		return view;
	}

	public interface SelectionListener {
		void onSelectionChanged(String imagePath, boolean isSelected);
	}

	@Override
	public void d(int requestId) {
		// Only request 9008 from onCompleteSelect finishes with a result; other ids are ignored.
		if (requestId == 9008) {
			returnResult();
		}
	}

	@Override
	public void e(int requestId) {
	}

	@Override
	public void f(int requestId) {
	}

	/**
	 * Binds each path to a square rounded image with a check mark, and owns the toggle logic that
	 * keeps selectedImages within maxNumber.
	 */
	private class GalleryImageAdapter extends BaseListAdapter<String> {
		LayoutInflater inflater;
		SelectionListener listener;

		public GalleryImageAdapter(Context context, SelectionListener listener,
				List<String> imagePaths) {
			super(context, 0, imagePaths);
			inflater = LayoutInflater.from(context);
			this.listener = listener;
		}

		/**
		 * Take care of {@link android.view.View} recycling when implementing
		 * this method.
		 *
		 * @param position
		 *            The position of the item within the adapter's data set of
		 *            the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible. Note: You should check
		 *            that this view is non-null and of an appropriate type
		 *            before using. If it is not possible to convert this view
		 *            to display the correct data, this method can create a new
		 *            view.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New cells get a rounded hierarchy and an itemWidth square size once; recycled cells
			// reuse both through the holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.adapter_gallery, parent, false);
				holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
				FrescoUtils.setRoundedHierarchy(parent.getResources(), holder.image);
				RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) holder.image.getLayoutParams();
				layoutParams.width = itemWidth;
				layoutParams.height = itemWidth;
				holder.image.setLayoutParams(layoutParams);
				holder.check = (ImageView) convertView.findViewById(R.id.image_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String path = getItem(position);
			final Uri uri = FrescoUtils.parseUri(path);
			// Loaded at itemWidth so the decoded bitmap matches the cell size.
			FrescoUtils.loadImageSized(holder.image, uri, itemWidth);
			final ImageView check = holder.check;
			// Check visibility is reset on every bind because a recycled cell may still show
			// another path's state.
			if (selectedImages.contains(path)) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}

			// The click handler is replaced on each bind so that it captures this position's path
			// and check view.
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!selectedImages.contains(path)) {
						check.setVisibility(View.VISIBLE);
						// At the limit, the check is hidden again and a toast names the limit:
						// with maxNumber 6 and six images chosen, a seventh tap adds nothing.
						if (selectedImages.size() < maxNumber) {
							selectedImages.add(path);
							listener.onSelectionChanged(path, true);
						} else {
							check.setVisibility(View.GONE);
							CommonUtils.showToast(getContext(), getString(
									R.string.tip_image_max_selected, maxNumber));
						}
					} else {
						// Tapping a selected image unselects it and tells the listener to drop its
						// strip thumbnail.
						check.setVisibility(View.GONE);
						selectedImages.remove(path);
						listener.onSelectionChanged(path, false);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			SimpleDraweeView image;
			ImageView check;
		}
	}
}
