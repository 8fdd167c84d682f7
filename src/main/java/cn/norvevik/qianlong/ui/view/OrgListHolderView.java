/*
 * Shows a tappable list of organizations below the view's first two children, and hides the whole
 * view when there are fewer than two organizations. Tapping a row posts a SwitchOrgEvent carrying
 * that org's json on the default EventBus.
 */
package cn.norvevik.qianlong.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.event.SwitchOrgEvent;
import cn.norvevik.qianlong.util.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class OrgListHolderView extends LinearLayout {

	public OrgListHolderView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initView();
	}

	public OrgListHolderView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.view_org_list_holder,this,true);
	}

	public void setSuperOrgList(List<SuperOrg> orgs) {
		if (orgs == null || orgs.size() < 2) {
			setVisibility(GONE);
		} else {
			int childCount = getChildCount();
			// The first two children are kept and every row and divider from an earlier call is
			// removed, so the list is rebuilt rather than appended to.
			if (childCount > 2) {
				removeViews(2, childCount - 2);
			}

			for (int i = 0; i < orgs.size(); i++) {
				View item = createOrgItem(orgs.get(i));
				addView(item);
				// A divider is appended after every row, the last one included.
				LayoutInflater.from(getContext()).inflate(R.layout.view_divider, this, true);
			}

			setVisibility(VISIBLE);
		}
	}

	private View createOrgItem(final SuperOrg org) {
		ImageTitleView item = new ImageTitleView(getContext());
		// Each row is 48dp tall with a 34dp image. setPortrait runs before setImage because
		// setImage reads the flag to choose circle display.
		int height = DensityUtils.dip2px(getContext(), 48);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
		item.setLayoutParams(params);
		item.setBackgroundResource(R.drawable.lb_selectable_backgroud_light);
		item.setAspectRatio(0.15d);
		item.setPortrait(true);
		item.setImageSize(DensityUtils.dip2px(getContext(),34));
		item.setImage(org.logo);
		item.setTitle(org.orgName);

		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchOrgEvent event = new SwitchOrgEvent(org.json);
				EventBus.getDefault().post(event);
			}
		});

		return item;
	}
}
