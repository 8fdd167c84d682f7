/*
 * A LinearLayout that turns single taps into a callback carrying the child view under the tap,
 * using a GestureDetector created in the constructor and fed every touch event.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;

public class HitChildLinearLayout extends LinearLayout {

	
	public HitChildLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, createGestureListener());
	}
	
	public interface OnChildClickListener {
		void onChildClick(View child);
	}
	
	OnChildClickListener childClickListener;
	GestureDetector gestureDetector;
	
	public void setOnChildClickListener(OnChildClickListener listener) {
		this.childClickListener = listener;
	}
	
	private GestureDetector.OnGestureListener createGestureListener() {
		return new  GestureDetector.SimpleOnGestureListener() {

			// onDown must return true so the detector gets the rest of the gesture.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			// Checks children in order, GONE ones included, and reports only the first hit. The
			// click sound plays only when a listener is set, just before it is called.
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int)e.getX();
				int y = (int)e.getY();
				Rect hitFrame = new Rect();
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					child.getHitRect(hitFrame);
					if (hitFrame.contains(x, y)) {
						if (childClickListener != null) {
							playSoundEffect(SoundEffectConstants.CLICK);
							childClickListener.onChildClick(child);
							return true;
						}
					}
				}
				return super.onSingleTapUp(e);
			}
		};
	}
	
	/**
	 * Every event goes to the detector, so this layout handles touches itself.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
}
