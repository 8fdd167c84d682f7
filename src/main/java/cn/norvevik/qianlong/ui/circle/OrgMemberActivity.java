/*
 * Lists the members of one organization alphabetically by pinyin, with a letter strip that jumps
 * the list to a section and a search action. onCreate looks up the organization to set the title
 * and to decide whether to match members by top org id or by org id, then starts a cursor loader.
 * populateMembers resets the adapter and feeds it each row, and MemberAdapter groups rows into
 * sections by first pinyin letter as they arrive. Touches on the letter strip map to an entry of
 * LETTERS and call scrollToLetter, which looks up that section's first list position.
 */
package cn.norvevik.qianlong.ui.circle;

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
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.http.login.InviteRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.MemberStatusView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class OrgMemberActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 0;

    private MemberAdapter adapter;

    private int orgId;
    private boolean topLevel;

    private ListView      listView;
    private ImageButton   letterButton;
    private TextView      letterText;
    private TextView      emptyView;

    /**
     * Index strip labels from top to bottom; the touch listener maps each equal band of the
     * strip's height to one entry, and the final # stands for members without pinyin.
     */
    public final  String[] LETTERS  = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Page name reported to the analytics start and end calls in onResume and onPause.
     */
    private String pageName = "MemberListPage";

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateMembers(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_org_member);
        orgId = getIntent().getIntExtra("org_id", -1);

        Organization org = new Select().from(Organization.class)
                .where("o_org_id=?", orgId).executeSingle();
        setTitle(org.name);
        // An organization with parentId 0 is top level; onCreateLoader then matches on
        // om_top_org_id instead of om_org_id.
        topLevel = org.parentId == 0;
        listView = (ListView) findViewById(R.id.listView);

        letterButton = (ImageButton) findViewById(R.id.letter_image);
        letterButton.setOnTouchListener(createLetterTouchListener());

        letterText = (TextView) findViewById(R.id.letter_text);
        emptyView = (TextView) findViewById(R.id.empty_view);

        adapter = new MemberAdapter(this, listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are MemberItem wrappers, so the member's user id is read through the item
                // to open the card.
                MemberItem item = (MemberItem) parent.getItemAtPosition(position);
                OrgMember member = item.member;
                CardActivity.start(OrgMemberActivity.this, member.userId);
            }
        });


        // topLevel must already be set here, because onCreateLoader reads it to pick the query.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        EventBus.getDefault().register(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the onPause and onPageEnd calls below, so each visible stretch of the screen
        // is reported as one page under pageName.
        com.umeng.analytics.MobclickAgent.onResume(this);
        com.umeng.analytics.MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();

        com.umeng.analytics.MobclickAgent.onPause(this);
        com.umeng.analytics.MobclickAgent.onPageEnd(pageName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(R.string.search).setIcon(R.drawable.ico_chat_search).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        Intent search = new Intent(OrgMemberActivity.this, SearchOrgMemberActivity.class);
                        search.putExtra("org_id", orgId);
                        startActivity(search);
                        return false;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Matches the register in onCreate, so the bus stops delivering invite responses to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(InviteRequest.InviteResponse response){
        if(response.errcode == 0){
            showGroupInviteToast();
        }else{
            showMessage(response.errmsg);
        }
    }

    private View.OnTouchListener createLetterTouchListener() {
        return new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                int height = v.getHeight();

                // Integer division: a 540-pixel strip with 27 letters gives 20-pixel bands, so a
                // touch at y=45 yields band 2, letter C; a 550-pixel strip also gives 20, and
                // there y=545 yields 27, which the check below rejects.
                int gap = height / LETTERS.length;

                // The float is cast before dividing, so y is truncated toward zero; a touch at
                // y=-5 still gives band 0, and only a y of minus one band height or less gives a
                // negative position.
                int position = (int) y / gap;
                // Touches above the first band or below the last only hide the overlay on lift or cancel.
                if (position < 0 || position > LETTERS.length - 1) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        letterText.setVisibility(View.GONE);
                    }
                    return false;
                }

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    letterText.setText(LETTERS[position]);
                    letterText.setVisibility(View.VISIBLE);
                    // Scrolling happens on every down and move, so dragging along the strip keeps
                    // the list following the finger.
                    adapter.scrollToLetter(LETTERS[position]);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    letterText.setVisibility(View.GONE);
                }
                return false;

            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Both queries sort by lowercased pinyin so members sharing a first letter are adjacent,
        // which the adapter's section numbering depends on.
        if (topLevel)
            return new CursorLoader(OrgMemberActivity.this, OrgMember.CONTENT_ORG_MEMBERS_URI,
                    OrgMember.ORG_MEMBERS_PROJECTION,
                    "orgmembers.om_top_org_id=?",
                    new String[]{orgId + ""},
                    "LOWER(om_pinyin) ASC");

        return new CursorLoader(OrgMemberActivity.this, OrgMember.CONTENT_ORG_MEMBERS_URI,
                OrgMember.ORG_MEMBERS_PROJECTION,
                "om_org_id=?",
                new String[]{orgId + ""},
                "LOWER(om_pinyin) ASC");
    }

    public void populateMembers(Loader<Cursor> loader, Cursor data) {

        // Every adapter field that addMember advances is reset first; without this, a reload would
        // keep the old letters and counters and number the new rows from where the last load
        // ended.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.sectionLetters.clear();
        adapter.sectionPositions.clear();
        adapter.currentSection = -1;
        adapter.currentPosition = -1;

        while (data.moveToNext()) {
            OrgMember member = new OrgMember();
            member.fillFromCursor(data);

            MemberItem memberItem = new MemberItem();
            memberItem.member = member;
            adapter.addMember(memberItem);
        }
        adapter.notifyDataSetChanged();

        // The empty view is toggled by hand after each load, so it also reappears if a reload
        // returns no rows.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    /**
     * List adapter that also tracks alphabetical sections: sectionLetters holds each distinct
     * lowercase first letter in arrival order, and sectionPositions maps a section index to the
     * list position of its first member.
     */
    public static class MemberAdapter extends BaseListAdapter implements SectionIndexer {

        private ListView listView;

        private SparseIntArray  sectionPositions = new SparseIntArray();
        private ArrayList<String> sectionLetters   = new ArrayList<String>();

        /**
         * Last section index and last list position handed out; -1 means nothing has been added
         * yet, so the first member gets position 0 and section 0.
         */
        private int currentSection  = -1;
        private int currentPosition = -1;

        public MemberAdapter(Context context, ListView listView) {
            super(context);

            this.listView = listView;
        }

        public void scrollToLetter(String str) {
            // Letters from the strip are uppercase while sections are stored lowercase, so the
            // letter is lowered to match; # is unchanged. A letter with no members leaves the list
            // where it is.
            str = str.toLowerCase();
            if (sectionLetters.contains(str)) {
                int sectionIndex = sectionLetters.indexOf(str);
                int position = sectionPositions.get(sectionIndex);

                listView.setSelection(position);
            }
        }

        @Override
        public void add(Object object) {
            // Routes every generic add through addMember so no item skips the section bookkeeping.
            addMember((MemberItem) object);
        }

        public void addMember(MemberItem memberItem) {
            String pinyin = memberItem.member.pinyin;
            // Missing or empty pinyin falls into the # section. For pinyin zhang the key is z; if
            // z is new, it becomes the next section and its position is recorded as that section's
            // start.
            pinyin = TextUtils.isEmpty(pinyin) ? "#" : pinyin;
            String str = pinyin.substring(0, 1).toLowerCase();

            if (!sectionLetters.contains(str)) {

                sectionLetters.add(str);
                memberItem.positionInSection = ++currentPosition;
                memberItem.sectionIndex = ++currentSection;
                sectionPositions.put(currentSection, currentPosition);
            } else {
                memberItem.positionInSection = ++currentPosition;
                memberItem.sectionIndex = currentSection;
            }

            super.add(memberItem);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberViewHolder viewHolder;
            // Views are inflated once and their child views cached in a holder tag; a recycled row
            // reuses the holder, and every field is rebound below so no earlier member's data
            // stays visible.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_org_member_item, parent, false);
                viewHolder = new MemberViewHolder();
                viewHolder.portrait = (PortraitView) convertView.findViewById(R.id.portrait);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.honorView = (TextView) convertView.findViewById(R.id.honor);
                viewHolder.companyView = (TextView) convertView.findViewById(R.id.company);
                viewHolder.statusView = (MemberStatusView) convertView.findViewById(R.id.status);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MemberViewHolder) convertView.getTag();
            }

            MemberItem memberItem = (MemberItem) getItem(position);
            OrgMember member = memberItem.member;
            viewHolder.portrait.setPortrait(member.portrait, GenderUtils.getPortraitOptions(member.gender));
            viewHolder.portrait.setCredit(member.credit);

            viewHolder.nameView.setText(member.realname);
            viewHolder.honorView.setText(member.companyTitle);
            viewHolder.companyView.setText(member.companyName);
            viewHolder.statusView.setStatus(member);

            return convertView;
        }

        @Override
        public Object[] getSections() {
            return sectionLetters.toArray(new String[sectionLetters.size()]);
        }

        @Override
        public int getPositionForSection(int i) {
            // SparseIntArray returns 0 for a section index it does not hold.
            return sectionPositions.get(i);
        }

        @Override
        public int getSectionForPosition(int i) {
            MemberItem item = (MemberItem) getItem(i);
            // Each item carries the section number assigned when it was added, so this needs no
            // search.
            return item.sectionIndex;
        }

        static class MemberViewHolder {
            PortraitView portrait;
            TextView nameView;
            TextView honorView;
            TextView companyView;
            MemberStatusView statusView;
        }
    }

    public static class MemberItem {
        OrgMember member;
        /**
         * Set to the running list position across all sections, not a position within its own
         * section.
         */
        int positionInSection;
        int sectionIndex;
    }


}
