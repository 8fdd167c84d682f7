/*
 * Custom RelativeLayout for a feed item that carries a link. Besides author, time, text and
 * counts, it shows a link preview with an image, a title and a description, and it opens the link
 * URL in BrowserActivity when that preview is tapped. Views are inflated and looked up once from
 * the constructors, and setFeedContent rewrites every part on each call so the view can be rebound
 * to another feed. The background does not depend on the feed type, only on showDefaultBk.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.content.Intent;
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
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;

import com.facebook.drawee.view.SimpleDraweeView;

public class UserUrlFeedLayout extends RelativeLayout{

	private TextView commentCount;
	private TextView supportCount;
	private TextView userName;
	private TextView feedText;
	private TextView linkTitle;
	private TextView linkDesc;
	private TextView publishTime;
	private SimpleDraweeView portrait;
	private SimpleDraweeView linkImage;
	private View urlLinkLayout;
	
	public UserUrlFeedLayout(Context context) {
		super(context);
		initViews();
	}
	
	public UserUrlFeedLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
		initViews();
	}

	public UserUrlFeedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	

	/**
	 * Runs from each constructor. The portrait gets a 4.0f radius and the link image the default
	 * rounded hierarchy once, before any bind.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_user_url_feed, this);
		portrait = (SimpleDraweeView) findViewById(R.id.portrait);
		linkImage = (SimpleDraweeView) findViewById(R.id.link_image);
		userName = (TextView) findViewById(R.id.user_name);
		feedText = (TextView) findViewById(R.id.feed_text);
		linkTitle = (TextView) findViewById(R.id.link_title);
		linkDesc = (TextView) findViewById(R.id.link_desc);
		publishTime = (TextView) findViewById(R.id.feed_publish_time);
		supportCount = (TextView) findViewById(R.id.support_count);
		commentCount = (TextView) findViewById(R.id.comment_count);
		urlLinkLayout = findViewById(R.id.layout_url_link);
		FrescoUtils.setRoundedHierarchyRadius(getResources(), portrait, 4.0f);
		FrescoUtils.setRoundedHierarchy(getResources(), linkImage);
	}
	
	/**
	 * A null feed leaves the view untouched. Empty content simply hides the text view, with no
	 * exception based on feed type.
	 */
	public void setFeedContent(final Feed feed,boolean showDefaultBk,int favorCount){
		if(feed == null)return;
		setBackgroundByFeedType(showDefaultBk);
		userName.setText(FeedService.nullToEmpty(feed.realname));
		userName.setOnClickListener(FeedService.createCardClickListener(feed.userId));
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
			feedText.setVisibility(View.GONE);
		}
		
		// uri is reset to null so that a feed without a link image does not carry over the
		// portrait URI from above. The drawable from getTypeDrawable for feed.type is passed as
		// the placeholder.
		uri = null;
		if(!TextUtils.isEmpty(feed.linkImage)){
			uri = Uri.parse(feed.linkImage);
		}
		FrescoUtils.loadImageWithPlaceholder(linkImage, uri,FrescoUtils.getTypeDrawable(getResources(), feed.type));
		// Title and description are written on every bind. An empty value clears the text the
		// view already holds.
		if(!TextUtils.isEmpty(feed.linkTitle)){
			linkTitle.setText(feed.linkTitle);
		}else{
			linkTitle.setText("");
		}
		if(!TextUtils.isEmpty(feed.linkDesc)){
			linkDesc.setText(feed.linkDesc);
		}else{
			linkDesc.setText("");
		}
		FeedService.bindFavorCount(supportCount, feed,favorCount);
		FeedService.bindCommentButton(commentCount, feed);
		// Each bind installs a new listener that replaces the previous one, so a tap opens the
		// link of the feed bound most recently. The URL is passed under the same literal extra key
		// that InvitationVerifyActivity uses for its contract link.
		urlLinkLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(feed != null){
					Intent intent = new Intent(getContext(),BrowserActivity.class);
					intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url",feed.linkUrl);
					getContext().startActivity(intent);
				}
			}
		});
	}

	
	/**
	 * Takes no feed type: showDefaultBk true gives the white drawable, and false gives the default
	 * one.
	 */
	public void setBackgroundByFeedType(boolean showDefaultBk){
		if(showDefaultBk)
			setBackgroundResource(R.drawable.lb_bg_feed_white);
		else
			setBackgroundResource(R.drawable.lb_bg_feed_default);
	}
}
