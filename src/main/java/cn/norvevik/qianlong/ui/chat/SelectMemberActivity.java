/*
 * Lets the user pick an organization member as a one-to-one share target. A CursorLoader fetches
 * the members of the account's org whose state is 2, ordered by lower-cased pinyin. bindMembers
 * rebuilds MemberAdapter on each load, and the adapter groups rows into sections by the first
 * pinyin letter as they are added. A letter strip maps the touch's Y position to one of 27 labels,
 * shows that label as an overlay and scrolls to the matching section if it exists. Tapping a
 * member opens the activity named in the launching intent, with that intent's extras plus the
 * member's user id and chat type 1.
 */
package cn.norvevik.qianlong.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.MemberStatusView;

import java.util.ArrayList;

/**
 * 选择联系人
 */
public class SelectMemberActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks {

    private ListView listView;
    private ImageButton letterImage;
    private TextView letterText;
    private TextView emptyView;

    private MemberAdapter adapter;

    /**
     * The strip is split into equal bands, one for each entry: 26 letters plus "#" for names whose
     * pinyin is empty.
     */
    public final String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final static int memberLoaderId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_member);

        listView = (ListView) findViewById(R.id.listView);
        letterImage = (ImageButton) findViewById(R.id.letter_image);
        letterImage.setOnTouchListener(createLetterTouchListener());
        letterText = (TextView) findViewById(R.id.letter_text);
        emptyView = (TextView) findViewById(R.id.empty_view);

        // The adapter keeps the ListView so scrollToLetter can move the selection itself.
        adapter = new MemberAdapter(this, listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MemberItem item = (MemberItem) parent.getItemAtPosition(position);
                if (item != null && item.member != null) {
                    String targetActivity = getIntent().getStringExtra("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TARGET_ACTIVITY");
                    Intent intent = new Intent();
                    intent.setClassName(getPackageName(), targetActivity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(getIntent().getExtras());
                    // In a one-to-one share, the member's user id serves as the chat id, and type
                    // 1 marks a single-user chat.
                    intent.putExtra("share_chat_id", item.member.userId.longValue());
                    intent.putExtra("share_chat_type", 1);
                    startActivity(intent);
                }
            }
        });

        getSupportLoaderManager().restartLoader(memberLoaderId, null, this);
    }

    private View.OnTouchListener createLetterTouchListener() {
        return new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // The band height is the strip height divided by 27. For example, a 540 px strip
                // gives 20 px bands, so a touch at y = 205 maps to index 10, "K".
                int letterHeight = v.getHeight() / letters.length;
                int y = (int) event.getY();
                final int letterIndex = y / letterHeight;
                // Touches that map outside the table change nothing, but the overlay is still
                // hidden when such a gesture ends.
                if (letterIndex < 0 || letterIndex > letters.length - 1) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        letterText.setVisibility(View.GONE);
                    }
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        letterText.setText(letters[letterIndex]);
                        letterText.setVisibility(View.VISIBLE);
                        adapter.scrollToLetter(letters[letterIndex]);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        letterText.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The pinyin sort is what addMember relies on: rows arrive grouped by first letter, so
        // each letter forms one continuous section.
        return new CursorLoader(this, OrgMember.CONTENT_ORG_MEMBERS_URI, OrgMember.ORG_MEMBERS_PROJECTION,
                "orgmembers.om_top_org_id=? and orgmembers.om_state=?",
                new String[]{"" + AccountStore.getInstance().getOrgId(), "2"},
                "LOWER(om_pinyin) ASC");
    }

    public void bindMembers(Loader<Cursor> loader, Cursor data) {
        // The section state is reset to -1 together with clear(), so the first added member gets
        // position 0 and section 0, and positions match adapter indexes. Rows are added with
        // change notification off, and notifyDataSetChanged is called once at the end.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.sectionLetters.clear();
        adapter.sectionPositions.clear();
        adapter.currentSection = -1;
        adapter.itemCounter = -1;
        while (data.moveToNext()) {
            OrgMember member = new OrgMember();
            member.fillFromCursor(data);
            MemberItem item = new MemberItem();
            item.member = member;
            adapter.addMember(item);
        }
        adapter.notifyDataSetChanged();
        // The empty view is toggled after every load, so it shows when the org has no matching
        // members.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindMembers(loader, (Cursor) data);
    }

    /**
     * The rows were already copied into MemberItems, so the adapter needs nothing from the cursor
     * when it resets.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }


    /**
     * Keeps section bookkeeping next to the list rows for SectionIndexer and the letter strip.
     * add() is routed through addMember so that every insertion updates the sections.
     */
    public static class MemberAdapter extends BaseListAdapter implements SectionIndexer {

        /**
         * Maps a section index to the list position of its first member; the section's letter is
         * at the same index in sectionLetters, in order of first appearance.
         */
        private SparseIntArray sectionPositions = new SparseIntArray();
        private ArrayList<String> sectionLetters = new ArrayList<>();
        private int currentSection = -1;
        // 真实列表中的索引
        private int itemCounter = -1;

        private ListView listView;

        @Override
        public void add(Object element) {
            addMember((MemberItem) element);
        }

        public MemberAdapter(final Context context, ListView list) {
            super(context);
            listView = list;
        }

        /**
         * Strip letters are upper case while stored sections are lower case, so "K" is looked up
         * as "k"; a letter with no members does nothing. For example, with sections [#, a, c]
         * starting at 0, 3 and 7, "C" selects position 7.
         */
        public void scrollToLetter(String letter) {
            letter = letter.toLowerCase();
            if (sectionLetters.contains(letter)) {
                int index = sectionLetters.indexOf(letter);
                int position = sectionPositions.get(index);
                listView.setSelection(position);
            }
        }

        /**
         * Only the first character of the pinyin counts. For example, "anna", "andy", "bob" get
         * positions 0, 1, 2 and sections 0, 0, 1, and section 1 is recorded as starting at 2. A
         * letter that has been seen before reuses currentSection, so this only holds for input
         * sorted by letter.
         */
        public void addMember(MemberItem item) {
            String text = item.member.pinyin;
            if (TextUtils.isEmpty(text)) {
                text = "#";
            }
            // 当前是否添加过这个字母索引
            text = text.substring(0, 1).toLowerCase();
            if (!sectionLetters.contains(text)) {
                sectionLetters.add(text);
                // 在当前section添加指定项目，当前位置itemCounter，下一段开始位置新增currentSection+1
                item.position = ++itemCounter;
                item.sectionIndex = ++currentSection;
                sectionPositions.put(currentSection, itemCounter);
            } else {
                item.position = ++itemCounter;
                item.sectionIndex = currentSection;
            }
            super.add(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_org_member_item, parent, false);
                holder = new MemberViewHolder();
                holder.portrait = convertView.findViewById(R.id.portrait);
                holder.name = convertView.findViewById(R.id.name);
                holder.honor = convertView.findViewById(R.id.honor);
                holder.company = convertView.findViewById(R.id.company);
                holder.status = convertView.findViewById(R.id.status);
                // The status view is hidden once when the row is created and never shown again, so
                // it stays hidden on recycled rows.
                holder.status.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }
            final OrgMember member = ((MemberItem) getItem(position)).member;
            holder.portrait.setPortrait(member.portrait, GenderUtils.getPortraitOptions(member.gender));
            holder.portrait.setCredit(member.credit);
            holder.name.setText(member.realname);
            holder.honor.setText(member.companyTitle);
            holder.company.setText(member.companyName);
            return convertView;
        }

        @Override
        public Object[] getSections() {
            return sectionLetters.toArray(new String[sectionLetters.size()]);
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // SparseIntArray returns 0 for an unknown section, so an index past the last section
            // maps to the top of the list.
            return sectionPositions.get(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int listViewPos) {
            // The section comes straight from the stored item, so the position must be a valid
            // adapter index.
            final MemberItem item = (MemberItem) getItem(listViewPos);
            return item.sectionIndex;
        }

        static class MemberViewHolder {
            PortraitView portrait;
            TextView name;
            TextView honor;
            TextView company;
            MemberStatusView status;
        }

    }

    /**
     * Row model for the member list; addMember fills position and sectionIndex as the row is
     * added.
     */
    public static class MemberItem {
        int position; // 这个项在列表中的位置
        int sectionIndex; // 段索引

        OrgMember member;

    }

}
