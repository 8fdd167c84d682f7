/*
 * A row view with an image, a title, an optional subtitle, an indicator and an arrow, inflated
 * from view_subtitle into an aspect-locked layout. initView reads the initial image, texts and
 * image size from XML attributes, and the setters change them afterwards. setImage chooses between
 * plain and circle display from the portrait flag, so setPortrait must be called before setImage
 * to take effect.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.ResourceIds;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.AspectLockedRelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public class ImageTitleView extends AspectLockedRelativeLayout {
	public ImageTitleView(Context context) {
		super(context);
		initView(context, null);
	}

	public ImageTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private ImageView image;

	private TextView title;

	private TextView subtitle;

	private ImageView indicator;

	private View arrow;

	private boolean portrait;

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.view_subtitle, this, true);

		//加载属性
		Resources.Theme theme = context.getTheme();
		TypedArray attributes = theme.obtainStyledAttributes(attrs, ResourceIds.Styleables.ImageTitleView, 0, 0);
		// These numbers are indices into ResourceIds.Styleables.ImageTitleView and must follow
		// that array's attribute order.
		int imageResId = attributes.getResourceId(4, 0);
		String titleText = attributes.getString(7);
		String subText = attributes.getString(8);
		int imageSize = attributes.getDimensionPixelSize(1, 0);
		attributes.recycle();

		image = (ImageView) findViewById(R.id.image);
		// A size of 0, the default when the attribute is absent, keeps the layout's own image
		// size.
		if(imageSize != 0){
			setImageSize(imageSize);
		}
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		indicator = (ImageView) findViewById(R.id.indicator);
		arrow = (View) findViewById(R.id.arrow);

		image.setImageResource(imageResId);

		title.setText(titleText);

		// The subtitle is made visible only when the attribute has text; otherwise the layout's
		// own visibility stays.
		if (!TextUtils.isEmpty(subText)) {
			subtitle.setVisibility(VISIBLE);
			subtitle.setText(subText);
		}
	}

	public void setImage(String url){
		// An empty URL leaves the current image, such as the one from XML, in place. Portrait mode
		// clones TITLE_IMAGE_OPTIONS and adds a circle displayer.
		if(!TextUtils.isEmpty(url))
			ImageLoader.getInstance().displayImage(url, image, portrait ? new DisplayImageOptions.Builder()
					.cloneFrom(GenderUtils.TITLE_IMAGE_OPTIONS).displayer(new CircleBitmapDisplayer()).build()
					: GenderUtils.TITLE_IMAGE_OPTIONS);
	}

	/**
	 * A portrait item shows its image cropped to a circle, like an avatar.
	 */
	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	public void setImageSize(int size){
		// Makes the image a square of the given pixel size, scaled with center crop, and requests
		// a new layout pass.
		ViewGroup.LayoutParams params = image.getLayoutParams();
		params.height = size;
		params.width = size;
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		requestLayout();
	}

	public void setTitle(String text){
		title.setText(text);
	}

	public void setSubTitle(String text) {
		// Empty text hides and clears the subtitle, unlike initView, which can only show it.
		if (!TextUtils.isEmpty(text)) {
			subtitle.setVisibility(VISIBLE);
			subtitle.setText(text);
		}else {
			subtitle.setVisibility(GONE);
			subtitle.setText("");
		}
	}

	public void setIndicatorVisible(boolean visible) {
		if (visible) {
			indicator.setVisibility(VISIBLE);
		}else{
			indicator.setVisibility(GONE);
		}
	}

	public void setArrowVisible(boolean visible) {
		arrow.setVisibility(visible ? VISIBLE : GONE);
	}
}
