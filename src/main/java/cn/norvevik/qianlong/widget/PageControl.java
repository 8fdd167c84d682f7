/*
 * Draws a row of dot indicators for a paged view, one ImageView per page, with the current page's
 * dot using the active drawable and the others the inactive one. initIndicators creates the
 * indicator list and two oval ShapeDrawables coloured from the theme, then scales the dot size by
 * screen density. It runs from the one-argument constructor or from onFinishInflate, and it must
 * run before any setter, because all of them use the list. setPageCount rebuilds the dots, while
 * setCurrentPage and the drawable setters only swap backgrounds on the existing dots.
 */
package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageControl extends LinearLayout {

	private Context context;
	private Drawable activeDrawable;
	private Drawable inactiveDrawable;
	/**
	 * Starts as 5 in dp. initIndicators multiplies it by the screen density, so afterwards it
	 * holds pixels, for example 10 at a density of 2.0.
	 */
	private int indicatorSize = 5;
	private int pageCount = 0;
	private int currentPage = 0;
	private ArrayList<ImageView> indicators;

	public PageControl(Context context) {
		super(context);
		this.context=context;
		initIndicators();
	}

	/**
	 * This constructor does not create the indicators; onFinishInflate does, once inflation ends.
	 */
	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	@Override
	protected void onFinishInflate() {
		initIndicators();
	}

	private void initIndicators() {
		indicators = new ArrayList<ImageView>();

		activeDrawable = new ShapeDrawable();
		inactiveDrawable = new ShapeDrawable();
		// The bounds and oval shapes use the unscaled value, because the density scaling comes
		// last in this method.
		activeDrawable.setBounds(0, 0,indicatorSize,indicatorSize);
		inactiveDrawable.setBounds(0, 0,indicatorSize,indicatorSize);

		OvalShape activeOvalShape = new OvalShape();
	    activeOvalShape.resize(indicatorSize, indicatorSize);
	    OvalShape inactiveOvalShape = new OvalShape();
	    inactiveOvalShape.resize(indicatorSize, indicatorSize);
		
		// Index 0 of the resulting TypedArray colours the active dot and index 1 the inactive dot,
		// with red used when the theme lacks a value.
		int[] attrs = new int[] { android.R.attr.textColorSecondary,
				android.R.attr.textColorSecondaryInverse };
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);

		((ShapeDrawable)activeDrawable).getPaint().setColor(ta.getColor(0, Color.RED));
		((ShapeDrawable)inactiveDrawable).getPaint().setColor(ta.getColor(1, Color.RED));
		ta.recycle();

		((ShapeDrawable)activeDrawable).setShape(activeOvalShape);
		((ShapeDrawable)inactiveDrawable).setShape(inactiveOvalShape);
		
		indicatorSize = (int) (indicatorSize * getResources().getDisplayMetrics().density);
	}

	public void setActiveDrawable(Drawable activeDrawable){
		this.activeDrawable = activeDrawable;
		// Only the current dot is updated; the other dots keep the inactive drawable.
		indicators.get(currentPage).setBackgroundDrawable(this.activeDrawable);
	}
	
	public Drawable getActiveDrawable(){
		return this.activeDrawable;
	}
	
	public void setInactiveDrawable(Drawable inactiveDrawable){
		this.inactiveDrawable = inactiveDrawable;
		for(int i=0;i<pageCount;i++){
			indicators.get(i).setBackgroundDrawable(this.inactiveDrawable);
		}
		// The loop resets every dot, so the current one gets the active drawable back last.
		indicators.get(currentPage).setBackgroundDrawable(activeDrawable);
	}
	
	public Drawable getInactiveDrawable(){
		return this.inactiveDrawable;
	}
	
	public void setPageCount(int pageCount){
		this.pageCount=pageCount;
		// Rebuilding always resets the selection to the first page, and the loop gives that dot
		// the active drawable.
		this.currentPage=0;
		indicators.clear();
		this.removeAllViews();
		for(int i=0;i<pageCount;i++){
		    ImageView imageView=new ImageView(context);
			LayoutParams params=new LayoutParams(indicatorSize, indicatorSize);
			// Each dot has half a dot of margin on each side and a full dot above and below. For
			// example, 10 px dots get 5 px side margins, which leaves 10 px between neighbours.
			params.setMargins(indicatorSize/2, indicatorSize, indicatorSize/2, indicatorSize);
			imageView.setLayoutParams(params);
			if(i == 0)
				imageView.setBackgroundDrawable(this.activeDrawable);
			else
				imageView.setBackgroundDrawable(this.inactiveDrawable);
			indicators.add(imageView);
			addView(imageView);
		}
	}

	public int getPageCount(){
		return this.pageCount;
	}
	
	public void setCurrentPage(int currentPage) {
		// An index at or past pageCount is ignored and the selection stays as it was.
		if(currentPage < pageCount){
			// The old dot is cleared before the new one is set, so choosing the current page again
			// leaves it active.
			indicators.get(this.currentPage).setBackgroundDrawable(inactiveDrawable);
			indicators.get(currentPage).setBackgroundDrawable(this.activeDrawable);
			this.currentPage = currentPage;
		}
	}

	public int getCurrentPage(){
		return this.currentPage;
	}

	public void setIndicatorSize(int dimension){
		// The value is used as given, in pixels with no density scaling, and dots created by a
		// later setPageCount also use it.
		this.indicatorSize = dimension;
		for(int i=0;i<pageCount;i++){
		    ImageView imageView=indicators.get(i);
			LayoutParams params=new LayoutParams(indicatorSize, indicatorSize);
			imageView.setLayoutParams(params);
		}
	}
	
	public int getIndicatorSize(){
		return this.indicatorSize;
	}
}
