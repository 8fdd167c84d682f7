/*
 * Opens the card screen of the tapped organisation member; a row whose item is null is ignored,
 * and the member's userId is passed to CardActivity.start as an int.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.ui.me.CardActivity;

public class OrgMemberClickListener implements AdapterView.OnItemClickListener {

	private Context context;

	public OrgMemberClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

		Log.d(getClass().getSimpleName(), "member click");

		OrgMember member = (OrgMember) listView.getItemAtPosition(position);
		if (null != member) {
			// intValue unboxes userId, so a member with a null userId throws NullPointerException
			// here.
			CardActivity.start(context, member.userId.intValue());
		}
	}

}
