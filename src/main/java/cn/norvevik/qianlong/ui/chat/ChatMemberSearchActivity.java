/*
 * Lets the user search members of the current top organization and tick extra ones before a chat,
 * then returns the chosen user ids. Three id lists arrive in the launching intent: existing and
 * mandatory ids show as disabled rows, and selected ids start ticked. Each non-empty edit of the
 * action-bar search box stores the trimmed keyword and restarts the cursor loader. Its result
 * rebuilds the adapter's items, each with a state, together with a fresh highlight pattern. Row
 * taps toggle an item between normal and selected and keep selectedUids in step, and the OK button
 * returns a copy of that list.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.widget.CheckableLinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话前搜索
 */
public class ChatMemberSearchActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Intent keys for integer ArrayList extras; EXTRA_SELECTED_UIDS is used both for the incoming
     * preselection and for the returned result.
     */
    public static final String EXTRA_EXIST_UIDS = "exist_uids";
    public static final String EXTRA_MUST_UIDS = "must_uids";
    public static final String EXTRA_SELECTED_UIDS = "selected_uids";

    /**
     * Ids shown as disabled that taps never toggle; like mustUids, it is read from the intent and
     * replaced by an empty list when the extra is absent.
     */
    private ArrayList<Integer> existUids;
    private ArrayList<Integer> mustUids;
    /**
     * The working selection, changed by row taps and copied into the result; earlier picks stay in
     * it when the keyword changes, so it can hold ids missing from the current results.
     */
    private ArrayList<Integer> selectedUids;
    private SearchMemberAdapter adapter;
    private TextView emptyView;
    private ListView resultList;
    /**
     * Last non-empty trimmed search text, read by onCreateLoader for the LIKE arguments and by
     * showSearchResults for the highlight and the empty message.
     */
    private String keyword;
    private static final int SEARCH_LOADER_ID = 1;
    /**
     * Rebuilt from keyword on every load result before the adapter is filled, so getView
     * highlights with the same keyword that produced the rows it draws.
     */
    Pattern highlightPattern;
    private FrameLayout resultBox;
    /**
     * Read once in onCreate from the account store and used as the top organization filter of the
     * query.
     */
    private int orgId;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The single loader is the CursorLoader from onCreateLoader, so the delivered object is a
        // Cursor.
        showSearchResults(loader, (Cursor) data);
    }

    /**
     * One search result row: the member plus a state that drives both the tap handling and the
     * row's enabled and checked look.
     */
    public static class MemberItem {
        /**
         * Set for members found in existUids or mustUids; taps on such items change nothing.
         */
        static int STATE_DISABLED = -1;
        // 已选中
        static int STATE_SELECTED = 1;
        // 未选中
        static int STATE_NORMAL = 0;

        int state;
        OrgMember user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        existUids = intent.getIntegerArrayListExtra(EXTRA_EXIST_UIDS);
        mustUids = intent.getIntegerArrayListExtra(EXTRA_MUST_UIDS);
        selectedUids = intent.getIntegerArrayListExtra(EXTRA_SELECTED_UIDS);
        if (existUids == null) {
            existUids = new ArrayList<>();
        }
        if (mustUids == null) {
            mustUids = new ArrayList<>();
        }
        if (selectedUids == null) {
            selectedUids = new ArrayList<>();
        }

        resultBox = (FrameLayout) findViewById(R.id.result_box);
        emptyView = (TextView) findViewById(R.id.empty);
        resultList = (ListView) findViewById(R.id.listView);
        // When the adapter has no items the list shows emptyView, whose text showSearchResults
        // sets for each search.
        resultList.setEmptyView(emptyView);
        adapter = new SearchMemberAdapter(this);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(createItemClickListener());
        orgId = AccountStore.getInstance().getOrgId();
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows map to MemberItem objects, so the tapped item's state is changed in place
                // and redrawn by notifyDataSetChanged; disabled items match neither branch and
                // stay untouched.
                MemberItem item = (MemberItem) parent.getItemAtPosition(position);
                if (item != null) {
                    OrgMember user = item.user;
                    if (item.state == MemberItem.STATE_NORMAL) {
                        item.state = MemberItem.STATE_SELECTED;
                        // Adding and removing here keeps selectedUids in step with the items
                        // marked selected, which showSearchResults relies on when a new search
                        // rebuilds the rows.
                        selectedUids.add(user.userId);
                        adapter.notifyDataSetChanged();
                    } else if (item.state == MemberItem.STATE_SELECTED) {
                        item.state = MemberItem.STATE_NORMAL;
                        selectedUids.remove(user.userId);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes close the screen on release without setting a result.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A blank title leaves the action bar to the custom search view.
        setTitle("  ");
        MenuItem searchItem = menu.add(R.string.search).setActionView(R.layout.view_search_chat);
        View searchView = searchItem.getActionView();
        // 搜索框宽度为屏幕宽度减去48dp
        int newWidth = DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(this, 48.0F);
        ViewGroup.LayoutParams lp = searchView.getLayoutParams();
        // For example, a screen 1080px wide at density 3 gives 1080 - 144 = 936px.
        lp.width = newWidth;
        searchView.setLayoutParams(lp);
        // 点击确定按钮
        Button okButton = (Button) searchView.findViewById(R.id.button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });

        // 点击清空按钮
        final ImageView deleteButton = (ImageView) searchView.findViewById(R.id.delete);
        final EditText searchEdit = (EditText) searchView.findViewById(R.id.et_search);
        // Focus lands in the search box as soon as the menu is built.
        searchEdit.requestFocus();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空输入
                searchEdit.setText("");
                // 显示软键盘
                searchEdit.requestFocus();
                CommonUtils.showKeyboard(ChatMemberSearchActivity.this, searchEdit);
            }
        });

        // 编辑框内容改变逻辑
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 获取搜索结果
                String keyword = searchEdit.getText().toString().trim();
                if (keyword.length() > 0) {
                    ChatMemberSearchActivity.this.keyword = keyword;
                    // restartLoader drops any running query and builds a new one, so
                    // onCreateLoader sees the keyword stored on the line above.
                    getSupportLoaderManager().restartLoader(SEARCH_LOADER_ID, null, ChatMemberSearchActivity.this);
                    deleteButton.setVisibility(View.VISIBLE);
                    resultBox.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                    resultBox.setVisibility(View.GONE);
                }
            }
        });

        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The result gets a new list holding the selected ids, not the list this screen keeps
     * changing.
     */
    protected void finishWithSelection() {
        Intent intent = new Intent();
        ArrayList<Integer> copySelectedIds = new ArrayList<>();
        copySelectedIds.addAll(selectedUids);
        intent.putIntegerArrayListExtra(EXTRA_SELECTED_UIDS, copySelectedIds);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches members whose om_state is 2 in the current top organization and whose user name,
        // company name or company title contains the keyword; for example, keyword "li" yields
        // %li% for all three LIKE arguments, passed as bound selection arguments.
        return new CursorLoader(this,
                OrgMember.CONTENT_ORG_MEMBERS_URI, OrgMember.ORG_MEMBERS_PROJECTION,
                "orgmembers.om_state=? and orgmembers.om_top_org_id=? and (user_name LIKE ? or "
                + "users.user_company_name LIKE ? or users.user_company_title LIKE ?)",
                new String[]{
                        "2",
                        orgId + "",
                        "%" + keyword + "%",
                        "%" + keyword + "%",
                        "%" + keyword + "%",
                }, null);
    }

    /**
     * Relies on highlightPattern from showSearchResults and colors every case-insensitive match in
     * the theme color; for example, keyword "an" in "Anna Chan" colors indices 0 to 2 and 7 to 9.
     */
    SpannableString highlightKeyword(String content) {
        SpannableString str = new SpannableString(content);
        Matcher matcher = highlightPattern.matcher(str);
        while (matcher.find()) {
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lb_text_theme)), matcher.start(),
                    matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return str;
    }

    public void showSearchResults(Loader<Cursor> loader, Cursor data) {
        // Pattern.quote makes characters such as '.' or '+' in the keyword match literally.
        highlightPattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);

        String emptyViewFormat = getString(R.string.member_not_found, keyword);
        SpannableString str = new SpannableString(emptyViewFormat);
        // Colors the message from index 5 up to 5 plus the keyword length; with keyword "li" that
        // is indices 5 to 7.
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lb_text_theme)), 5, 5 + keyword
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyView.setText(str);
        // With notification off, clear and each add do not redraw the list one by one; the single
        // notifyDataSetChanged at the end refreshes it and also turns notify-on-change back on in
        // ArrayAdapter.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        while (data.moveToNext()) {
            OrgMember user = new OrgMember();
            user.fillFromCursor(data);
            MemberItem item = new MemberItem();
            item.user = user;
            // Existing and mandatory members take priority, so an id found both there and in
            // selectedUids shows as disabled.
            if (existUids.contains(user.userId) || mustUids.contains(user.userId)) {
                item.state = MemberItem.STATE_DISABLED;
            } else if (selectedUids.contains(user.userId)) {
                item.state = MemberItem.STATE_SELECTED;
            } else {
                item.state = MemberItem.STATE_NORMAL;
            }

            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public class SearchMemberAdapter extends ArrayAdapter<MemberItem> {

        private LayoutInflater inflater;

        public SearchMemberAdapter(Context context) {
            // Resource id 0 because getView inflates its own row layout instead of relying on
            // ArrayAdapter's default view.
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder = null;
            // Recycled rows reuse the ViewHolder kept in their tag, so findViewById runs only for
            // freshly inflated rows.
            if (convertView == null) {
                view = inflater.inflate(R.layout.adapter_select_org_member_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                viewHolder.portrait = (PortraitView) view.findViewById(R.id.portrait);
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.honorView = (TextView) view.findViewById(R.id.honor);
                viewHolder.companyView = (TextView) view.findViewById(R.id.company);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MemberItem item = getItem(position);
            OrgMember user = item.user;
            viewHolder.portrait.setPortrait(user.portrait, GenderUtils.getPortraitOptions(user.gender));
            viewHolder.portrait.setCredit(user.credit);
            // Only non-empty texts go through highlightKeyword; empty or null values are set as
            // they are.
            if (!TextUtils.isEmpty(user.realname)) {
                viewHolder.nameView.setText(highlightKeyword(user.realname));
            } else {
                viewHolder.nameView.setText(user.realname);
            }
            if (!TextUtils.isEmpty(user.companyName)) {
                viewHolder.companyView.setText(highlightKeyword(user.companyName));
            } else {
                viewHolder.companyView.setText(user.companyName);
            }
            if (!TextUtils.isEmpty(user.companyTitle)) {
                viewHolder.honorView.setText(highlightKeyword(user.companyTitle));
            } else {
                viewHolder.honorView.setText(user.companyTitle);
            }
            // The row layout's root is a CheckableLinearLayout whose enabled and checked flags
            // show the item's state, with disabled rows left unchecked.
            CheckableLinearLayout container = (CheckableLinearLayout) view;
            if (item.state == MemberItem.STATE_NORMAL) {
                container.setEnabled(true);
                container.setChecked(false);
            } else if (item.state == MemberItem.STATE_SELECTED) {
                container.setEnabled(true);
                container.setChecked(true);
            } else {
                container.setEnabled(false);
                container.setChecked(false);
            }

            return view;
        }
    }

    /**
     * Views of one row, looked up once per inflated layout and kept in its tag.
     */
    static class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
        PortraitView portrait;
        TextView honorView;
        TextView companyView;
    }
}
