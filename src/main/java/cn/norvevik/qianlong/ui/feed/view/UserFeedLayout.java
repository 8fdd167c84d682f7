/*
 * Custom RelativeLayout that inflates a feed-item layout once, caches its child views, and fills
 * them from a Feed on each setFeedContent call. Binding runs in a fixed order: background from the
 * feed type, then author name and portrait, relative publish time, text, picture grid, party
 * details, and finally the favor and comment counts. Each bind resets both the content and the
 * visibility of these parts, so one instance can be rebound to a different feed, as list rows are.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.widget.WeightLayout;

import com.facebook.drawee.view.SimpleDraweeView;

public class UserFeedLayout extends RelativeLayout{

	private TextView commentCount;
	private TextView supportCount;
	private TextView userName;
	private TextView feedText;
	private TextView publishTime;
	private WeightLayout imagesHolder;
	private View partyInfoHolder;
	private SimpleDraweeView portrait;
	private TextView feedTime;
	private TextView feedAddress;

	public UserFeedLayout(Context context) {
		super(context);
		initViews();
	}
	
	public UserFeedLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
		initViews();
	}

	public UserFeedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	

	/**
	 * Called from every constructor, so the inflated children and the cached references exist
	 * before any setter runs. The layout is inflated with this as its parent, and the portrait
	 * gets its 4.0f corner radius once here rather than on every bind.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_user_feed, this);
		portrait = (SimpleDraweeView) findViewById(R.id.portrait);
		userName = (TextView) findViewById(R.id.user_name);
		feedText = (TextView) findViewById(R.id.feed_text);
		feedTime = (TextView) findViewById(R.id.feed_time);
		feedAddress = (TextView) findViewById(R.id.feed_address);
		publishTime = (TextView) findViewById(R.id.feed_publish_time);
		supportCount = (TextView) findViewById(R.id.support_count);
		commentCount = (TextView) findViewById(R.id.comment_count);
		imagesHolder = (WeightLayout) findViewById(R.id.images_holder);
		partyInfoHolder = findViewById(R.id.holder_party_info);
		FrescoUtils.setRoundedHierarchyRadius(getResources(), portrait, 4.0f);
	}
	
	/**
	 * Returns without touching any view when feed is null, so the previous feed's content stays on
	 * screen. showDefaultBk only matters for feed types that have no background of their own.
	 * favorCount is handed unchanged to FeedService.bindFavorCount.
	 */
	public void setFeedContent(final Feed feed,boolean showDefaultBk,int favorCount){
		if(feed == null)return;
		this.setBackgroundByFeedType(feed.type,showDefaultBk);
		userName.setText(FeedService.nullToEmpty(feed.realname));
		userName.setOnClickListener(FeedService.createCardClickListener(feed.userId));
		// Uses the feed's portrait URL when it is present and otherwise a gender-based default
		// URI. The gender default drawable is also passed as the placeholder while the image
		// loads.
		Uri uri = null;
		if(!TextUtils.isEmpty(feed.portrait)){
			uri = Uri.parse(feed.portrait);
		}else{
			uri = FrescoUtils.getDefaultHeadUri(getResources(), feed.gender);
		}
		FrescoUtils.loadImageWithPlaceholder(portrait, uri,FrescoUtils.getDefaultHeadDrawable(getResources(), feed.gender));
		portrait.setOnClickListener(FeedService.createCardClickListener(feed.userId));
		publishTime.setText(FeedService.formatRelativeTime(feed.createdTime));
		if(!TextUtils.isEmpty(feed.content)){
			feedText.setVisibility(View.VISIBLE);
			feedText.setText(FeedService.nullToEmpty(feed.content));
		}else{
			feedText.setText("");
			// a type 1 feed without pictures keeps its (empty) text area visible
			if(1 == feed.type && (feed.picList == null || feed.picList.length == 0)){
				feedText.setVisibility(View.VISIBLE);
			}else{
				feedText.setVisibility(View.GONE);
			}
		}
		
		setImageContent(feed.picList);
		// type 8 is a party feed
		if(8 == feed.type){
			partyInfoHolder.setVisibility(View.VISIBLE);
			feedTime.setText(FeedService.formatTimeRange(feed.startTime, feed.endTime));
			feedAddress.setText(feed.location);
		}else{
			partyInfoHolder.setVisibility(View.GONE);
		}
		FeedService.bindFavorCount(supportCount, feed,favorCount);
		FeedService.bindCommentButton(commentCount, feed);
	}

	
	public void setBackgroundByFeedType(int feedType,boolean showDefaultBk){
		// Types 3, 4 and 8 each get their own drawable. Every other type falls to the default
		// branch, where showDefaultBk chooses between the white and the default drawable. For
		// example, type 1 with showDefaultBk false gets lb_bg_feed_default.
		setBackgroundDrawable(null);
		switch(feedType){
			case 3:
				setBackgroundResource(R.drawable.lb_bg_feed_supply);
				break;
			case 4:
				setBackgroundResource(R.drawable.lb_bg_feed_demand);
				break;
			case 8:
				setBackgroundResource(R.drawable.lb_bg_feed_party);
				break;
			default:
				if(showDefaultBk)
					setBackgroundResource(R.drawable.lb_bg_feed_white);
				else
					setBackgroundResource(R.drawable.lb_bg_feed_default);
				break;
		}
	}


	public void setImageContent(String[] picList){
		// Removing all children first keeps a reused view from piling up images from earlier
		// feeds. A null or empty list hides the grid. A list whose entries are all empty leaves
		// the grid visible but with no children.
		imagesHolder.removeAllViews();
		if(picList == null||picList.length == 0){
			imagesHolder.setVisibility(View.GONE);
		}else{
			imagesHolder.setVisibility(View.VISIBLE);
			for(int i = 0;i < picList.length;i++){
				String picUrl = picList[i];
				// Empty entries are skipped, so the grid can hold fewer views than picList has
				// entries. For example, {url1, "", url2} adds two views.
				if(!TextUtils.isEmpty(picUrl)){
					SimpleDraweeView draweeView = createImageView();
					imagesHolder.addView(draweeView);
					FrescoUtils.loadImage(draweeView,Uri.parse(picUrl));
				}
			}
		}
	}

	/**
	 * Each call builds a new view and gives it the rounded hierarchy from FrescoUtils before it is
	 * added to the grid.
	 */
	private SimpleDraweeView createImageView() {
		SimpleDraweeView imageView = new SimpleDraweeView(getContext());
		FrescoUtils.setRoundedHierarchy(getResources(), imageView);
		return imageView;
	}
}
