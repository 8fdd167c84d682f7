/*
 * ExpandableListView that adds expand and collapse methods for groups, together with an adapter
 * base whose child methods are final. Subclasses of the adapter implement getInnerChildView and
 * getInnerChildrenCount, and the list reaches them through the final getChildView and
 * getChildrenCount.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups are toggled through expandGroupWithAnimation and
 * collapseGroupWithAnimation. The toggle is immediate; adapters supply children through the
 * getInner* methods.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean expandGroupWithAnimation(int groupPos) {
		// Returns the result of expandGroup: false when the group was already expanded.
		return expandGroup(groupPos);
	}

	public boolean collapseGroupWithAnimation(int groupPos) {
		return collapseGroup(groupPos);
	}

	/**
	 * Child views and counts come only from the inner methods, because the standard ones are final
	 * here.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		public abstract View getInnerChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getInnerChildrenCount(int groupPosition);

		/**
		 * Final, so subclasses cannot go around the inner method.
		 */
		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			return getInnerChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			// The count comes straight from the inner method, with no change.
			return getInnerChildrenCount(groupPosition);
		}
	}
}
