/*
 * Configures Fresco SimpleDraweeViews. The load methods build an ImageRequest with auto-rotation
 * and optional resizing, wrap it in a controller that reuses the view's previous one, and install
 * it. The hierarchy methods build a bordered, focus-cropped hierarchy with a placeholder and a
 * pressed overlay. The URI helpers turn resource ids and file paths into URIs the pipeline can
 * load, and the default-drawable helpers pick fallback images by gender code or feed type. The two
 * static drawables are shared state set by init, so init must run before any hierarchy method,
 * createImageView or the default case of getTypeDrawable, or those receive null.
 */
package cn.norvevik.qianlong.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class FrescoUtils {

	private static final String TAG = "FrescoUtils";

	/**
	 * Gray ColorDrawable used as the placeholder in the rounded hierarchies; null until init runs.
	 */
	private static Drawable placeholderDrawable = null;
	private static Drawable pressedDrawable = null;

	/**
	 * Resolves both shared drawables from the given context's resources. Calling it again replaces
	 * them, but hierarchies already built keep the old instances.
	 */
	public static void init(Context context) {
		placeholderDrawable = new ColorDrawable(context.getResources().getColor(R.color.gray));
		pressedDrawable = context.getResources().getDrawable(R.drawable.lb_image_pressed);
	}

	public static Uri getResourceUri(int resourceId) {

		return Uri.parse(
			"res://" +
			LBApplication.getInstance().getResources().getResourceTypeName(resourceId) + "/" +
			resourceId);

	}
	public static Uri parseUri(String uriStr) {
		Uri uri = null;
		if (uriStr.indexOf("file://") > -1) {
			uri = Uri.parse(uriStr);
		} else {
			uri = Uri.parse("file://" + uriStr);
		}
		return uri;
	}

	public static ImageRequest loadImage(SimpleDraweeView dv, Uri uri) {

		ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

		// Lets the pipeline rotate JPEGs according to their EXIF orientation while decoding.
		builder.setAutoRotateEnabled(true);

		// Width and height are 0 before the view is laid out. In that case no resize is requested
		// and the image decodes at full size.
		if (dv.getWidth() > 0 && dv.getHeight() > 0) {
			builder.setResizeOptions(new ResizeOptions(dv.getWidth(), dv.getHeight()));
		}

		ImageRequest request = builder.build();

		// Passing the old controller lets Fresco reuse it instead of allocating a fresh one.
		// Auto-play starts animated images once they load.
		PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
			.setOldController(dv.getController())
			.setImageRequest(request)
			.setAutoPlayAnimations(true);

		dv.setController(controllerBuilder.build());

		return request;

	}

	/**
	 * Works like loadImage but resizes to a fixed size-by-size box instead of the view's bounds.
	 * For example, size 200 requests decoding to fit 200x200, and a size of 0 or less skips
	 * resizing.
	 */
	public static ImageRequest loadImageSized(SimpleDraweeView dv, Uri uri, int size) {

		ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

		builder.setAutoRotateEnabled(true);

		if (size > 0 && size > 0) {
			builder.setResizeOptions(new ResizeOptions(size, size));
		}

		ImageRequest request = builder.build();

		PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
			.setOldController(dv.getController())
			.setImageRequest(request)
			.setAutoPlayAnimations(true);

		dv.setController(controllerBuilder.build());

		return request;

	}

	/**
	 * Sets the placeholder on the view's current hierarchy and then loads as loadImage does. The
	 * parameter shadows the static placeholder, which stays unchanged.
	 */
	public static ImageRequest loadImageWithPlaceholder(SimpleDraweeView dv, Uri uri, Drawable placeholderDrawable) {

		ImageRequest request;

		GenericDraweeHierarchy hierarchy = dv.getHierarchy();
		hierarchy.setPlaceholderImage(placeholderDrawable);
		dv.setHierarchy(hierarchy);

		// A null uri clears any displayed image so only the placeholder shows, and null is
		// returned instead of a request.
		if(uri == null) {
			dv.setImageURI(uri);
			request = null;
		} else {
			ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

			builder.setAutoRotateEnabled(true);
			if (dv.getWidth() > 0 && dv.getHeight() > 0) {
				builder.setResizeOptions(new ResizeOptions(dv.getWidth(), dv.getHeight()));
			}
			request = builder.build();

			PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
				.setOldController(dv.getController())
				.setImageRequest(request)
				.setAutoPlayAnimations(true);

			dv.setController(controllerBuilder.build());
		}

		return request;

	}

	public static void setRoundedHierarchy(Resources resources, SimpleDraweeView dv) {
		 // The border is 1 pixel in color_image_border; no radius or circle is set in this method.
		 RoundingParams roundingParams = new RoundingParams();
		 roundingParams.setBorder(resources.getColor(R.color.color_image_border), 1);

	 	// The new hierarchy replaces the view's existing one, so any placeholder or scale settings
	 	// applied to it earlier are discarded.
	 	GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
			 .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
			 .setPlaceholderImage(placeholderDrawable)
			 .setPressedStateOverlay(pressedDrawable)
			 .setRoundingParams(roundingParams)
			 .build();

		dv.setHierarchy(hierarchy);
	}

	public static void setRoundedHierarchyForType(Resources resources, SimpleDraweeView dv, Integer feedType) {
		RoundingParams roundingParams = new RoundingParams();
		roundingParams.setBorder(resources.getColor(R.color.color_image_border), 1);

		// The placeholder comes from getTypeDrawable, so feedType must be non-null, and an
		// unmapped type falls back to the shared gray placeholder.
		GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
			.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
			.setPlaceholderImage(getTypeDrawable(resources, feedType))
			.setPressedStateOverlay(pressedDrawable)
			.setRoundingParams(roundingParams)
			.build();

		dv.setHierarchy(hierarchy);
	}

	public static void setRoundedHierarchyRadius(Resources resources, SimpleDraweeView dv, float radius) {
		RoundingParams roundingParams = new RoundingParams();
		roundingParams.setBorder(resources.getColor(R.color.color_image_border), 1);
		// The radius is in pixels and applies to all four corners, together with the 1-pixel
		// border.
		roundingParams.setCornersRadius(radius);

		GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
			.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
			.setPlaceholderImage(placeholderDrawable)
			.setPressedStateOverlay(pressedDrawable)
			.setRoundingParams(roundingParams)
			.build();

		dv.setHierarchy(hierarchy);
	}
	/**
	 * width and height go straight into LayoutParams, so MATCH_PARENT or WRAP_CONTENT may be
	 * passed. The view gets the rounded hierarchy and therefore needs init to have run.
	 */
	public static SimpleDraweeView createImageView(Context context, int width, int height) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		SimpleDraweeView view = new SimpleDraweeView(context);
		setRoundedHierarchy(context.getResources(), view);
		view.setLayoutParams(params);
		return view;
	}
	public static Drawable getDefaultHeadDrawable(Resources resources, Integer sex){
		Drawable headDrawable;
		// Only the value 1 selects the female drawable; null, 0 and every other value fall to
		// pic_default_head_mal.
		if(null != sex && 1 == sex ){
			headDrawable = resources.getDrawable(R.drawable.pic_default_head_female);
		}else{
			headDrawable = resources.getDrawable((R.drawable.pic_default_head_mal));
		}
		return headDrawable;
	}
	public static Uri getDefaultHeadUri(Resources resources, Integer sex){
		Uri headUri;
		if(null != sex && 1 == sex ){
			headUri = getResourceUri(R.drawable.pic_default_head_female);
		}else{
			headUri = getResourceUri(R.drawable.pic_default_head_mal);
		}
		return headUri;
	}
	public static Drawable getTypeDrawable(Resources resources, Integer feedType){
		Drawable headDrawable;
		// The switch unboxes feedType, so null throws NullPointerException. Types 5, 2 and 8 map
		// to their own drawables.
		switch (feedType){
			case 5:
					headDrawable = resources.getDrawable(R.drawable.icon_information_default);
				break;
			case 2:
					headDrawable = resources.getDrawable(R.drawable.ico_liveapp_default);
				break;
			case 8:
					headDrawable = resources.getDrawable((R.drawable.pic_feed_party_default));
				break;
			default:
				// Any other type reuses the shared placeholder instance, which is null before
				// init.
				headDrawable = placeholderDrawable;
				break;
		}
		return headDrawable;
	}
}
