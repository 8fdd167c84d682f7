/*
 * A horizontal tab bar whose children are Checkable tab views, plus badge views for chat, circle,
 * feed and me found by id. A child click reaches onChildClick from the parent layout, tells the
 * tab-click listener, and then selects that child by index. Selection unchecks the old tab, checks
 * the new one, and reports the index to the change listener only when the tab really changed.
 * onFinishInflate checks the first child and looks up the badges, so the badge setters only work
 * after inflation.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;

public class TabWidget extends HitChildLinearLayout implements HitChildLinearLayout.OnChildClickListener{
	
	public interface OnTabClickListener
	{
		void onTabClick(View view);
	}
	public interface OnTabChangeListener
	{
		void onTabChanged(int index);
	}
	
	ImageView circleBadge, meBadge, feedBadge;
	BadgeView chatBadge;

	private OnTabChangeListener onTabChangeListener;
	private OnTabClickListener onTabClickListener;
	private Checkable currentTab;

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// The widget is its own child-click listener, so replacing it through
		// setOnChildClickListener would stop tab switching.
		setOnChildClickListener(this);
	}
	
	public void setOnTabClickListener(OnTabClickListener listener){
		onTabClickListener = listener;
	}
	
	public void setOnTabChangListener(OnTabChangeListener listener){
		onTabChangeListener = listener;
	}

	@Override
	public void onChildClick(View view) {
		int index = this.indexOfChild(view);
		// The click listener fires on every click, even on the tab already selected, while the
		// change listener below does not.
		if(onTabClickListener != null)
			onTabClickListener.onTabClick(view);
		
		setCurrentTab(index);
	}
	
	public View createGestureListener(){
		return (View) currentTab;
	}
	
	public void setCurrentTab(int index){
		View view = getChildAt(index);
		// Selecting the current tab again does nothing, so onTabChanged is not sent twice.
		if(currentTab != view){
			if(currentTab != null)
				currentTab.setChecked(false);
			
			// Every child must implement Checkable, or this cast throws.
			currentTab = (Checkable) view;
			currentTab.setChecked(true);
			
			if(onTabChangeListener != null)
				onTabChangeListener.onTabChanged(index);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The first child starts checked without notifying the change listener.
		currentTab = (Checkable) this.getChildAt(0);
		currentTab.setChecked(true);
		
		chatBadge = (BadgeView) findViewById(R.id.chat_badge);
		circleBadge = (ImageView) findViewById(R.id.circle_badge);
		feedBadge = (ImageView) findViewById(R.id.feed_badge);
		meBadge = (ImageView) findViewById(R.id.me_badge);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void setMeBadge(boolean show){
		meBadge.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setFeedBadge(boolean show){
		feedBadge.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setChatBadge(int messageCount){
	   // A negative count is treated as zero, which hides the badge.
	   if(messageCount<0){
		   messageCount=0;
		}
		if(messageCount>0){
			chatBadge.setText(formatBadgeCount(messageCount));
			chatBadge.setVisibility(View.VISIBLE);
		}else{
			chatBadge.setVisibility(View.GONE);
		}
	}
	
	private String formatBadgeCount(int messageCount){
		String badgeCount = "";
		// Counts above 99 show three dots instead of a number, so 150 shows the dots and 42 shows
		// "42"; zero would give an empty string, but setChatBadge hides the badge before that
		// case.
		if(messageCount>99)
			badgeCount = "···";
		else if(messageCount > 0)
			badgeCount = messageCount+"";
		
		return badgeCount; 
	}
	
	public void setCircleBadge(boolean show){
		circleBadge.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
