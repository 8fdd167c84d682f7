/*
 * Lists the members of the current top-level organization whose user ids appear in a
 * comma-separated id string from the launch intent. onCreate reads the ids and restarts loader 0,
 * onCreateLoader builds a selection on the org-member content URI, and onLoadFinished copies each
 * returned row into an OrgMember held by ParticipatorAdapter. Tapping a row opens that member's
 * card, and each row shows a chat button only for contacts other than the signed-in user.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.widget.BaseListAdapter;

public class PartyParticipatorListActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Holds the ids as one comma-separated string, which becomes the body of an SQL IN list.
	 */
	public static final String EXTRA_PARTICIPATOR_IDS = "cn.norvevik.qianlong.ui.feed.activity.PartyParticipatorListActivity.EXTRA_PARTICIPATOR_IDS";

	private String participatorIds;
	ListView listView;
	ParticipatorAdapter adapter;

	public static Intent createIntent(Context context, String userIds) {
		return new Intent(context, PartyParticipatorListActivity.class).putExtra(EXTRA_PARTICIPATOR_IDS, userIds);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_list);

		participatorIds = getIntent().getStringExtra(EXTRA_PARTICIPATOR_IDS);

		listView = (ListView) findViewById(R.id.list);
		adapter = new ParticipatorAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are OrgMember objects, so the clicked item can be cast
				// directly.
				OrgMember member = (OrgMember) parent.getItemAtPosition(position);
				CardActivity.start(PartyParticipatorListActivity.this, member.userId);
			}
		});

		// restartLoader drops any earlier loader with id 0 and runs the query again with the
		// current ids.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Example: org id 5 and ids "12,34" give om_top_org_id=5 and om_user_id in ( 12,34 ).
		String selection = "om_top_org_id=" + AccountStore.getInstance().getOrgId() + " and om_user_id"
				+ " in ( " + sanitizeIds(participatorIds) + " )";
		Log.d(getClass().getSimpleName(), "selection=" + selection);
		return new CursorLoader(this, OrgMember.CONTENT_ORG_MEMBERS_URI, OrgMember.ORG_MEMBERS_PROJECTION, selection, null, null);
	}

	// Keeps only digits and commas so the id list cannot change the query
	private static String sanitizeIds(String ids) {
		// For example "12, 34;x" becomes "12,34"; null is returned as is.
		return ids == null ? null : ids.replaceAll("[^0-9,]", "");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onMembersLoaded(loader, cursor);
	}

	public void onMembersLoaded(Loader<Cursor> loader, Cursor c) {
		// Clears and refills with notification held off, then signals a single change once every
		// row has been added.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		// Reads rows forward from the cursor's current position.
		while (c.moveToNext()) {
			OrgMember member = new OrgMember();
			member.fillFromCursor(c);
			adapter.add(member);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Nothing to release here: the adapter holds OrgMember objects, not the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public static class ParticipatorAdapter extends BaseListAdapter<OrgMember> {

		private LayoutInflater inflater;

		public ParticipatorAdapter(Context context) {
			super(context);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so a view is inflated and its child views cached in a ViewHolder
			// tag only the first time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_group_member_item, parent, false);
				holder = new ViewHolder();
				holder.portraitView = (PortraitView) convertView.findViewById(R.id.portrait);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.companyView = (TextView) convertView.findViewById(R.id.company);
				holder.chatButton = (Button) convertView.findViewById(R.id.chat);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final OrgMember member = getItem(position);
			holder.portraitView.setPortrait(member.portrait, GenderUtils.getPortraitOptions(member.gender));
			holder.portraitView.setCredit(member.credit);
			holder.nameView.setText(member.realname);
			holder.titleView.setText(member.companyTitle);
			holder.companyView.setText(member.companyName);

			// The listener is replaced on every bind so a recycled row opens a conversation with
			// the member it now shows, not the one it showed before.
			holder.chatButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The cast needs the adapter to be built with an Activity context, as onCreate
					// does.
					ConversationActivity.start((Activity) getContext(), member.userId, 1);
				}
			});

			// state 2: the member is a contact
			boolean isContact = (member.state == 2);
			// Visibility is set in both branches because a recycled row may still carry the
			// previous member's state.
			if (member.userId != AccountStore.getInstance().getUserId() && isContact) {
				holder.chatButton.setVisibility(View.VISIBLE);
			} else {
				holder.chatButton.setVisibility(View.GONE);
			}
			return convertView;
		}

		static class ViewHolder {
			PortraitView portraitView;
			TextView nameView;
			TextView titleView;
			TextView companyView;
			Button chatButton;
		}

	};

}
