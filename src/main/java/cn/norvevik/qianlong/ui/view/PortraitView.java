/*
 * Shows a member's avatar under a certification mark that appears only for credit above 2. Both
 * constructors inflate view_portrait into this frame and cache its two image views, so a caller
 * only passes the picture's URL and options and the member's credit.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A member's avatar with the certification mark of certified members (credit above 2).
 */
public class PortraitView extends FrameLayout {

	/**
	 * Receives the avatar that ImageLoader loads asynchronously from a URL.
	 */
	private ImageView portrait;

	private ImageView certification;

	public PortraitView(Context context) {
		super(context);
		initView(context);
	}

	public PortraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Attaching to this makes the frame itself the layout's root, so findViewById below
		// searches the inflated children.
		LayoutInflater.from(context).inflate(R.layout.view_portrait, this, true);
		portrait = (ImageView) findViewById(R.id.portrait_image);
		certification = (ImageView) findViewById(R.id.portrait_certification);
		// The mark's picture is set once here; later calls only change its visibility.
		certification.setImageResource(R.drawable.ico_certification);
	}

	public void setPortrait(String url, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, portrait, options);
	}

	public void setCredit(int credit) {
		// Credit 3 shows the mark and credit 2 hides it; GONE also frees the space the mark took
		// in the layout.
		certification.setVisibility(credit > 2 ? VISIBLE : GONE);
	}

	public void setPortraitAndCredit(String url, DisplayImageOptions options, int credit) {
		setPortrait(url, options);
		setCredit(credit);
	}
}
