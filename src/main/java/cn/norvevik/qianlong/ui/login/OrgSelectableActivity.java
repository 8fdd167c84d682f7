/*
 * Lists the organizations from a login reply, passed in as JSON under the "json" extra, and opens
 * the welcome page for the one the user taps. A disabled entry shows an error instead. Each row
 * loads the organization's banner and hides the name once a banner URL has loaded. It falls back
 * to the name when there is no banner or loading fails or is cancelled. A LoginSuccessEvent closes
 * the screen, so the EventBus registration made in onCreate is undone in onDestroy.
 */
package cn.norvevik.qianlong.ui.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.login.LoginRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 机构选择页面
 */
public class OrgSelectableActivity extends LinkedBeActivity implements
		AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_selectable);

		LoginRequest.LoginResponse loginResponse = GsonUtils.fromJson(getIntent()
				.getStringExtra("json"), LoginRequest.LoginResponse.class);
		List<LoginRequest.LoginResponse.Organization> orgList = loginResponse.organizations;

		ListView list = (ListView) findViewById(R.id.list);
		View emptyView = findViewById(R.id.empty);
		// The adapter is set only for a non-empty list. With no adapter, the ListView shows the
		// empty view set next.
		if (orgList != null && orgList.size() > 0) {
			list.setAdapter(new OrgAdapter(this, orgList));
		}
		list.setEmptyView(emptyView);
		list.setOnItemClickListener(this);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEvent(LoginSuccessEvent event) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LoginRequest.LoginResponse.Organization organization = (LoginRequest.LoginResponse.Organization) parent
				.getItemAtPosition(position);
		// A flag of 0 means enabled. The chosen organization is passed on as JSON under "json",
		// the form the welcome page parses.
		if (organization.isDisabled == 0) {
			Intent intent = new Intent(this, OrgWelcomeActivity.class);
			intent.putExtra("json", GsonUtils.toJson(organization));
			startActivity(intent);
		} else {
			showErrorDialog(R.string.forbidden_msg);
		}
	}

	/**
	 * Binds Organization items to rows. The superclass receives the same row layout that getView
	 * inflates.
	 */
	public class OrgAdapter extends
			BaseListAdapter<LoginRequest.LoginResponse.Organization> {

		LayoutInflater inflater;

		public OrgAdapter(Context context,
				List<LoginRequest.LoginResponse.Organization> list) {
			super(context, R.layout.adapter_org_selectable, list);
			inflater = LayoutInflater.from(context);
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			OrgViewHolder viewHolder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only once
			// per inflated row.
			if (null == convertView) {
				convertView = inflater.inflate(
						R.layout.adapter_org_selectable, parent, false);
				viewHolder = new OrgViewHolder();
				viewHolder.logoImage = (ImageView) convertView
						.findViewById(R.id.image);
				viewHolder.nameText = (TextView) convertView
						.findViewById(R.id.org_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (OrgViewHolder) convertView.getTag();
			}
			final LoginRequest.LoginResponse.Organization org = getItem(position);
			// Captured as final so the image listener callbacks can update this row's name when
			// loading ends.
			final OrgViewHolder holder = viewHolder;

			// The name is set only from the listener callbacks; onLoadingStarted leaves the row as
			// it was.
			ImageLoader.getInstance().displayImage(org.banner, viewHolder.logoImage,
					GenderUtils.DEFAULT_BANNER_OPTIONS, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							setTextOrHide(holder.nameText, org.orgName);
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Even after a completed load, the name is hidden only when the banner
							// URL is non-empty.
							bindNameOrFallback(holder.nameText, org.banner, org.orgName);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							setTextOrHide(holder.nameText, org.orgName);
						}
					});
			
			return convertView;
		}

		/**
		 * Hides the name whenever a banner URL exists; otherwise defers to setTextOrHide.
		 */
		private void bindNameOrFallback(TextView view, String banner, String name) {
			// 有图片，则隐藏文字
			if (!TextUtils.isEmpty(banner)) {
				view.setText("");
				view.setVisibility(View.GONE);
			} else {
				setTextOrHide(view, name);
			}
		}

		/**
		 * Empty or null text clears the view and sets it to GONE so it takes no row space.
		 * Otherwise the view is made visible again, which matters for recycled rows that were
		 * hidden earlier.
		 */
		private void setTextOrHide(TextView view, String text) {
			if (!TextUtils.isEmpty(text)) {
				view.setVisibility(View.VISIBLE);
				view.setText(text);
			} else {
				view.setText("");
				view.setVisibility(View.GONE);
			}
		}

		/**
		 * Cached child views for one row, stored as that row's tag.
		 */
		private class OrgViewHolder {
			ImageView logoImage;
			TextView nameText;
		}
	}
}
