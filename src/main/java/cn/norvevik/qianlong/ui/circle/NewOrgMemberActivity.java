/*
 * Lists the members of the signed-in account's top organization that are still flagged as new, and
 * clears that flag when the screen is left for good. onCreate sets up the list and starts a cursor
 * loader, whose results populateMembers copies into the adapter. onDestroy marks the rows as no
 * longer new and notifies the members URI so any loader watching it reloads. Between onCreate and
 * onDestroy the screen listens on the event bus for invite responses, showing a toast on success
 * or the server's message otherwise.
 */
package cn.norvevik.qianlong.ui.circle;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.login.InviteRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.activeandroid.query.Update;

import de.greenrobot.event.EventBus;

public class NewOrgMemberActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int          LOADER_ID = 0;
    private              ListView     listView;
    private              OrgMemberAdapter adapter;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateMembers(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_org_member);
        listView = (ListView) findViewById(R.id.list);

        adapter = new OrgMemberAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OrgMemberClickListener(this));

        // restartLoader rather than initLoader means a recreated activity runs the query again
        // instead of reusing a cached cursor.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(InviteRequest.InviteResponse response){
        if(response.errcode == 0){
            showGroupInviteToast();
        }else{
            showMessage(response.errmsg);
        }
    }

    @Override
    protected void onDestroy() {

        // Members are no longer new once this screen has been left; a screen that is only
        // recreated lists them again.
        if (isFinishing()) {
            new Update(OrgMember.class)
                .set("om_is_new=?", 0)
                .where("om_top_org_id=? and om_is_new=?", AccountStore.getInstance().getOrgId(), 1)
                .execute();

            getContentResolver().notifyChange(OrgMember.CONTENT_ORG_MEMBERS_URI,null);
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects rows with om_is_new=1 under the current top org id, which is turned into a
        // string for the selection argument, and sorts them by pinyin so the list reads
        // alphabetically.
        return new CursorLoader(this, OrgMember.CONTENT_ORG_MEMBERS_URI, OrgMember.ORG_MEMBERS_PROJECTION,
                "om_top_org_id=? and om_is_new=?",
                new String[]{AccountStore.getInstance().getOrgId() + "", "1"},
                "om_pinyin ASC");

    }

    public void populateMembers(Loader<Cursor> loader, Cursor data) {

        // Change notification is turned off so the many add calls do not each refresh the list;
        // the single notifyDataSetChanged at the end redraws it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();

        while (data.moveToNext()) {

            OrgMember member = new OrgMember();
            member.fillFromCursor(data);

            Log.d(TAG, "member=" + adapter);
            adapter.add(member);
        }

        adapter.notifyDataSetChanged();
    }


}
