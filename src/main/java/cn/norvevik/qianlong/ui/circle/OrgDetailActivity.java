/*
 * Shows an organization's profile and up to eight member portraits, loading both from the local
 * content provider in two chained steps. onCreate reads the top org id from the intent and starts
 * the org loader. When that cursor has a row, handleLoaderResult builds the SuperOrg, stores it in
 * the org field, shows it, and only then starts the members loader, whose query is built from that
 * org's topMembers. The member cursor becomes User objects that showMembers spreads over the first
 * eight children of the members holder.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.WeightLayout;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OrgDetailActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ORG     = 0;
    private static final int LOADER_MEMBERS = 1;
    private static final int LOADER_OTHER   = 2;

    private ImageView       logoView;
    private TextView        nameView;
    private TextView        memberCountView;
    private TextView        introView;
    private TextView        feedCountView;
    private ImageView       feedImageView;
    private TextView        feedTitleView;
    private TextView        feedDetailView;
    private WeightLayout    membersHolder;
    /**
     * Defaults to -1 when the intent lacks the extra; it is used in the org query and passed on as
     * org_id to the members screen.
     */
    private int             orgId;
    /**
     * Set only by a finished org load; the members loader reads topMembers from it, so that loader
     * must start after this field is set.
     */
    private SuperOrg org;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleLoaderResult(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_org_detail);

        orgId = getIntent().getIntExtra(OrgActivity.EXTRA_TOP_ORG_ID, -1);

        logoView = (ImageView) findViewById(R.id.org_logo);
        nameView = (TextView) findViewById(R.id.org_name);
        memberCountView = (TextView) findViewById(R.id.member_count);
        introView = (TextView) findViewById(R.id.org_intro);
        feedCountView = (TextView) findViewById(R.id.org_feed_count);
        feedImageView = (ImageView) findViewById(R.id.org_feed_image);
        feedTitleView = (TextView) findViewById(R.id.org_feed_title);
        feedDetailView = (TextView) findViewById(R.id.org_feed_detail);
        membersHolder = (WeightLayout) findViewById(R.id.members_holder);

        getSupportLoaderManager().restartLoader(LOADER_ORG, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        if (id == LOADER_MEMBERS) {
            // Selects at most the first 8 top members; a leading 0 keeps the list non-empty
            StringBuilder selection = new StringBuilder();
            selection.append("user_user_id in (");

            // Replacing a null array with an empty one lets the loop below run without a null
            // check.
            if (org.topMembers == null)
                org.topMembers = new int[0];

            selection.append(0).append(",");
            int[] uids = org.topMembers;
            for (int i = 0; i < uids.length && i != 8; i++) {
                int uid = uids[i];
                selection.append(uid).append(",");
            }
            // Every id is written with a trailing comma, so the last comma is removed before
            // closing the list; topMembers {5, 9} gives user_user_id in (0,5,9), and an empty
            // array gives in (0).
            selection.deleteCharAt(selection.length() - 1);
            selection.append(")");
            loader = new CursorLoader(
                    OrgDetailActivity.this,
                    ContentProvider.createUri(User.class, null),
                    null,
                    selection.toString(),
                    null,
                    null);
        } else {
            loader = new CursorLoader(OrgDetailActivity.this,
                    ContentProvider.createUri(SuperOrg.class, null),
                    null,
                    "super_top_org_id=" + orgId,
                    null,
                    null);
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void handleLoaderResult(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();

        if (id == LOADER_ORG) {
            // An empty cursor leaves the screen unfilled and never starts the members loader.
            if (cursor.moveToFirst()) {

                SuperOrg org = new SuperOrg();
                org.loadFromCursor(cursor);
                this.org = org;
                showOrg(org);

                getSupportLoaderManager().restartLoader(LOADER_MEMBERS, null, this);
            }
        } else if (id == LOADER_MEMBERS) {
            List<User> users = SQLiteUtils.processCursor(User.class, cursor);
            showMembers(users);
        }

    }

    private void showMembers(List<User> users) {
        // Walks a fixed eight slots of the holder; with three users, slots 0 to 2 show portraits
        // and slots 3 to 7 become INVISIBLE, which, unlike GONE, keeps their space in the layout.
        for (int i = 0; i < 8; i++) {
            ImageView portraitView = (ImageView) membersHolder.getChildAt(i);
            if (users.size() - 1 < i) {
                portraitView.setVisibility(View.INVISIBLE);
            } else {
                // The default image is set first so the slot shows the placeholder, rather than
                // whatever it held before, until the image loader delivers the new portrait.
                portraitView.setImageResource(R.drawable.image_default);
                portraitView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(users.get(i).portrait, portraitView,
                        GenderUtils.getPortraitOptions(users.get(i).gender));
            }
        }
    }

    private void showOrg(SuperOrg org) {
        ImageLoader.getInstance().displayImage(org.logo, logoView);
        nameView.setText(org.orgName);
        memberCountView.setText(org.memberCount + "");
        introView.setText(org.intro);
        feedCountView.setText(org.feedCount + "");
    }

    public void onClosestFeedClick(View view) {
    }

    public void onMembersClick(View view) {
        Intent orgMember = new Intent(this, OrgMemberActivity.class);
        // Passed under the key that OrgMemberActivity reads in its onCreate.
        orgMember.putExtra("org_id", orgId);
        startActivity(orgMember);
    }

    public void onAdminClick(View view) {
    }


}
