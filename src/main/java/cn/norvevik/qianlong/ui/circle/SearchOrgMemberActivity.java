/*
 * Searches organization members as the user types and lists the matches with the keyword
 * highlighted. Each non-empty trimmed edit stores the keyword and restarts a single CursorLoader,
 * which matches the keyword against name, company name and company title within one org.
 * showResults then rebuilds the highlight pattern and the empty-list text from that keyword and
 * refills the adapter. The org comes from the "org_id" extra, or is the account's top org when the
 * extra is absent. The activity also receives InviteResponse events over EventBus and shows a
 * toast or an error dialog.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.util.StringUtils;
import cn.norvevik.qianlong.http.login.InviteRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.widget.MemberStatusView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchOrgMemberActivity extends LinkedBeActivity implements
		LoaderManager.LoaderCallbacks {
	private static final int SEARCH_LOADER_ID = 1;
	private MemberAdapter adapter;
	private ListView listView;
	private FrameLayout resultBox;
	/**
	 * Last non-empty trimmed query; set before each loader restart and read by onCreateLoader and
	 * showResults.
	 */
	private String keyword;
	/**
	 * -1 when no "org_id" extra was given, meaning the search covers the account's whole top org.
	 */
	private int orgId;
	/**
	 * Rebuilt in showResults before the adapter is notified, so rows drawn after that use the
	 * current results' keyword.
	 */
	Pattern highlightPattern;
	private TextView emptyView;

	/**
	 * Holds the OrgMember objects that showResults builds from the cursor.
	 */
	public class MemberAdapter extends ArrayAdapter<OrgMember> {
		private LayoutInflater inflater;

		class MemberViewHolder {
			PortraitView portraitView;
			TextView nameView;
			TextView honorView;
			TextView companyView;
			MemberStatusView statusView;
		}

		public MemberAdapter(Context context) {
			super(context, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MemberViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_org_member_item, parent, false);
				holder = new MemberViewHolder();
				holder.portraitView = (PortraitView) convertView
						.findViewById(R.id.portrait);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.honorView = (TextView) convertView
						.findViewById(R.id.honor);
				holder.companyView = (TextView) convertView
						.findViewById(R.id.company);
				holder.statusView = (MemberStatusView) convertView
						.findViewById(R.id.status);
				convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}

			OrgMember member = getItem(position);
			holder.portraitView.setPortrait(member.portrait,
					GenderUtils.getPortraitOptions(member.gender));
			holder.portraitView.setCredit(member.credit);
			// Only non-empty fields go through highlight; empty or null values are set as they
			// are.
			if (!TextUtils.isEmpty(member.realname)) {
				holder.nameView.setText(highlight(member.realname));
			}else{
				holder.nameView.setText(member.realname);
			}
			
			if (!TextUtils.isEmpty(member.companyName)) {
				holder.companyView.setText(highlight(member.companyName));
			}else{
				holder.companyView.setText(member.companyName);
			}
			
			if (!TextUtils.isEmpty(member.companyTitle)) {
				holder.honorView.setText(highlight(member.companyTitle));
			}else{
				holder.honorView.setText(member.companyTitle);
			}
			
			holder.statusView.setStatus(member);

			return convertView;
		}

	}

	/**
	 * With orgId -1 the filter is om_top_org_id against the account's org; otherwise it is
	 * om_org_id against orgId. The id is a bound argument, but the keyword is passed through
	 * escapeSql and written into three LIKE '%…%' clauses. For example, "li" gives user_name LIKE
	 * '%li%' or the company name or company title LIKE '%li%'.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String orgIdColumn = orgId == -1 ? "orgmembers.om_top_org_id"
				: "om_org_id";
		int topOrgId = orgId == -1 ? AccountStore.getInstance().getOrgId()
				: orgId;

		String _keyword = StringUtils.escapeSql(keyword);
		final String where = orgIdColumn + "= ? and (user_name"
				+ " LIKE '%" + _keyword + "%'" 
				+" or users.user_company_name LIKE '%" + _keyword + "%'"
				+" or users.user_company_title LIKE  '%" + _keyword + "%'"
				+" )";
		return new CursorLoader(this, OrgMember.CONTENT_ORG_MEMBERS_URI,
				OrgMember.ORG_MEMBERS_PROJECTION, where,
				new String[] { String.valueOf(topOrgId) }, "LOWER(om_pinyin) ASC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showResults(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Colors every case-insensitive match of the keyword. For example, keyword "an" in "Anna Tan"
	 * colors characters 0–2 and 6–8.
	 */
	SpannableString highlight(String content) {
		SpannableString s = new SpannableString(content);
		Matcher matcher = highlightPattern.matcher(s);
		while (matcher.find()) {
			s.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.lb_text_theme)), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return s;
	}

	public void showResults(Loader<Cursor> loader, Cursor data) {
		// The keyword goes through escapeRegex first, so it is matched as text rather than as a
		// pattern.
		this.highlightPattern = Pattern.compile(
				StringUtils.escapeRegex(keyword), Pattern.CASE_INSENSITIVE);
		
		String emptyText=getString(R.string.member_not_found, keyword);
		SpannableString emptyTextSp=new SpannableString(emptyText);
		emptyTextSp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lb_text_theme)), 5, 5+keyword.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		emptyView.setText(emptyTextSp);
		
		// Auto-notify is off while refilling, so clear and each add do not redraw the list. The
		// final notifyDataSetChanged redraws once and turns auto-notify back on.
		adapter.setNotifyOnChange(false);
		adapter.clear();

		while (data.moveToNext()) {
			OrgMember member = new OrgMember();
			member.fillFromCursor(data);
			adapter.add(member);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);
		resultBox = (FrameLayout) findViewById(R.id.result_box);
		emptyView = (TextView)findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.listView);
		// The empty view, carrying the "not found" text set in showResults, replaces the list
		// whenever the adapter has no rows.
		listView.setEmptyView(emptyView);
		adapter = new MemberAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OrgMemberClickListener(this));

		// -1 is the sentinel onCreateLoader checks to search the whole top org.
		orgId = getIntent().getIntExtra("org_id", -1);
		// Registered here and unregistered in onDestroy; onEventMainThread receives InviteResponse
		// events on the main thread while the activity exists.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(InviteRequest.InviteResponse response) {
		// An errcode of 0 counts as success; any other value shows the server's errmsg.
		if (response.errcode == 0) {
			showGroupInviteToast();
		} else {
			showErrorDialog(response.errmsg);
		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no view consumes ends the search, but only while the result box is hidden
		// for an empty query and only on ACTION_UP, so one tap finishes the activity once.
		if (resultBox.getVisibility() ==View.GONE && event.getAction()==MotionEvent.ACTION_UP) {
			finish();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A blank title leaves the action bar to the search view.
		setTitle("  ");
		MenuItem searchItem = menu.add(R.string.search);
		searchItem.setActionView(R.layout.view_search);
		View searchView = searchItem.getActionView();

		android.view.ViewGroup.LayoutParams params = searchView
				.getLayoutParams();

		// The search view is widened to the screen width minus dip2px(48).
		params.width = DensityUtils.getScreenWidth(this)-DensityUtils.dip2px(this, 48);
		searchView.setLayoutParams(params);

		final ImageView deleteView = (ImageView) searchView
				.findViewById(R.id.delete);
		final EditText searchEdit = (EditText) searchView
				.findViewById(R.id.et_search);

		searchEdit.requestFocus();

		deleteView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchEdit.setText("");
				searchEdit.requestFocus();
				CommonUtils.showKeyboard(SearchOrgMemberActivity.this, searchEdit);
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Empty trimmed text hides the result box and the delete icon, runs no query and
			// leaves keyword unchanged. Any other text restarts the loader, and the restart
			// discards a load that is still running.
			public void afterTextChanged(Editable s) {
				String _keyword = searchEdit.getText().toString().trim();
				if (_keyword.length() > 0) {
					keyword = _keyword;
					getSupportLoaderManager().restartLoader(SEARCH_LOADER_ID, null,
							SearchOrgMemberActivity.this);
					deleteView.setVisibility(View.VISIBLE);
					resultBox.setVisibility(View.VISIBLE);
				}else{
					deleteView.setVisibility(View.INVISIBLE);
					resultBox.setVisibility(View.GONE);
				}
			}
		});

		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

}
