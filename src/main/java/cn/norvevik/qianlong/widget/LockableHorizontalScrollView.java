/*
 * Fills its HitChildLinearLayout child with views from an ArrayAdapter and keeps one of them
 * highlighted as the selection. A tap on a child reaches onChildClick, which turns it into an
 * index for setSelection. setSelection recolors the old and new children, scrolls the new one into
 * view and notifies the selection listener. setAdapter must run before any selection call, since
 * it sets childContainer.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;

import cn.norvevik.qianlong.R;

public class LockableHorizontalScrollView extends HorizontalScrollView implements HitChildLinearLayout.OnChildClickListener {

	/**
	 * Set by populateChildren from the first child; null until an adapter is applied.
	 */
	HitChildLinearLayout childContainer;
	
	public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setSmoothScrollingEnabled(true);
	}
	
	private ArrayAdapter<?> adapter;

	/**
	 * Any exception while filling, such as the one for a missing child, is printed and not
	 * rethrown.
	 */
	public void setAdapter(ArrayAdapter<?> adapter) {
		this.adapter = adapter;
		try {
			populateChildren(adapter);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first child must be a HitChildLinearLayout or the cast fails, and a null adapter returns
	 * without touching the children. Each view is made with a null convertView, so no old view is
	 * reused.
	 */
	private void populateChildren(ArrayAdapter<?> adapter) throws Exception {
		if (getChildCount() == 0) {
			throw new Exception("LockableHorizontalScrollView must have one child");
		} else if (getChildCount() == 0 || adapter == null) {
			return;
		}
		
		childContainer = (HitChildLinearLayout)getChildAt(0);
		childContainer.removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, childContainer);
			childContainer.addView(child);
		}
		
		childContainer.setOnChildClickListener(this);
	}
	
	/**
	 * Rebuilds the children from the last adapter and forgets the selection, so the next
	 * setSelection highlights one of the new children.
	 */
	public void refresh() {
		selectedIndex = -1;
		setAdapter(adapter);
	}

	/**
	 * -1 means nothing is selected.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Selecting the current index again does nothing, so the listener is not notified twice.
	 */
	public void setSelection(int index) {
		if (index == selectedIndex) {
			return;
		}
		if (selectedIndex != -1) {
			View oldIndex = childContainer.getChildAt(selectedIndex);
			if (oldIndex != null) {
				oldIndex.setBackgroundColor(getResources().getColor(R.color.lb_bg_listitem_normal_chat_emo_nav));
			}
		}
		
		selectedIndex = index;
		childContainer.getChildAt(index).setBackgroundColor(getResources().getColor(R.color.lb_bg_listitem_selected_chat_emo_nav));		
		scrollToChild(index);
		itemSelectionListener.onItemSelected(index);
	}
	
	public void clearSelection() {
		if (selectedIndex != -1) {
			View oldIndex = childContainer.getChildAt(selectedIndex);
			if (oldIndex != null) {
				oldIndex.setBackgroundColor(getResources().getColor(R.color.lb_bg_listitem_normal_chat_emo_nav));
			}
		}
		selectedIndex = -1;
	}
	
	/**
	 * Scrolls just enough to bring the child's edges inside the viewport. Example: with scroll 100
	 * and width 300, a child spanning 380 to 450 scrolls by 450 - 400 = 50, and one at 50 to 120
	 * scrolls by -50.
	 */
	public void scrollToChild(int index) {
		View child = childContainer.getChildAt(index);
		if (getScrollX() > child.getLeft()) {
			smoothScrollBy(child.getLeft() - getScrollX(), 0);
		}
		if (child.getRight() > getScrollX() + getWidth()) {
			smoothScrollBy(child.getRight() - (getScrollX() + getWidth()), 0);
		}
	}
	
	/**
	 * Maps the tapped view back to its index.
	 */
	@Override
	public void onChildClick(View child) {
		int index = childContainer.indexOfChild(child);
		setSelection(index);
	}
	
	public interface OnItemSelectionListener {
		void onItemSelected(int index);
	}
	
	OnItemSelectionListener itemSelectionListener;
	Context context;

	public void setOnItemSelectionListener(
			OnItemSelectionListener selectionListener) {
		this.itemSelectionListener = selectionListener;
	}
	
}
