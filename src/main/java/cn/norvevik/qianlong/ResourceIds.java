package cn.norvevik.qianlong;

/**
 * Resource ids the views read by position. The styleables alias R.styleable, whose indexes are
 * fixed by the attr order in res/values/attrs.xml.
 */
public final class ResourceIds {

	public static final class Styleables {
		/** 0 horizontalSpacing, 1 verticalSpacing, 2 orientation, 3 debugDraw. */
		public static final int[] FlowLayout = R.styleable.FlowLayout;
		/** 0 layout_newLine, 1 layout_horizontalSpacing, 2 layout_verticalSpacing. */
		public static final int[] FlowLayout_LayoutParams = R.styleable.FlowLayout_LayoutParams;
		/** 1 imageSize, 4 image, 7 titleText, 8 subtitleText. */
		public static final int[] ImageTitleView = R.styleable.ImageTitleView;
		/** 0 hint, 1 label, 2 text. */
		public static final int[] LabelEditView = R.styleable.LabelEditView;
		/** 0 background, 1 label, 2 text, 3 arrow. */
		public static final int[] LabelTextView = R.styleable.LabelTextView;
		/** 0 columnCount, 1 spacing. */
		public static final int[] WeightLayout = R.styleable.WeightLayout;
	}
}
