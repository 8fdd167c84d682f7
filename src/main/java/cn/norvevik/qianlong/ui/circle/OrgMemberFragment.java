/*
 * Lists the members of one top-level organisation from the local orgmembers table, sorted
 * case-insensitively by pinyin, opens a member's card on tap, and reports invite results posted on
 * EventBus. onCreateView builds the adapter, starts the loader and registers with EventBus, and
 * onDestroyView unregisters, so each registration is paired with one view. onLoadFinished hands
 * the cursor to bindMembers, which rebuilds the member list and the adapter.
 */
package cn.norvevik.qianlong.ui.circle;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.http.login.InviteRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class OrgMemberFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private static final String TAG = OrgMemberFragment.class.getSimpleName();

    private static final int LOADER_ID = 0;

    private ListView listView;

    private List<OrgMember> members = new ArrayList<OrgMember>();
    private OrgMemberAdapter adapter;

    /**
     * The raw LoaderCallbacks type makes data an Object; the cast holds because onCreateLoader
     * returns a CursorLoader.
     */
    public void onLoadFinished(Loader loader, Object data) {
        bindMembers(loader, (Cursor) data);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_org_one_tier, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new OrgMemberAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OrgMemberClickListener(getActivity()));

        getLoaderManager().restartLoader(LOADER_ID, null, this);
        EventBus.getDefault().register(this);

        return view;
    }

    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * The onEventMainThread name makes EventBus deliver the event on the UI thread, so the
     * activity calls below run there; the host must be a LinkedBeActivity or the cast throws.
     */
    public void onEventMainThread(InviteRequest.InviteResponse inviteResponse) {
        LinkedBeActivity activity = (LinkedBeActivity) getActivity();
        // 4006 is handled the same as success
        if (inviteResponse.errcode == 0 || inviteResponse.errcode == HttpResponse.Code.USER_ALREADY_INVITED) {
            activity.showGroupInviteToast();
        } else {
            activity.showMessage(inviteResponse.errmsg);
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The arguments must carry "top_org_id"; if the key is absent getInt returns 0 and the
        // selection becomes om_top_org_id=0.
        int topOrgId = getArguments().getInt("top_org_id");
        return new CursorLoader(getActivity(), OrgMember.CONTENT_ORG_MEMBERS_URI,
                OrgMember.ORG_MEMBERS_PROJECTION, "orgmembers.om_top_org_id=" + topOrgId, null,
                "LOWER(om_pinyin) ASC");
    }

    public void onLoaderReset(Loader loader) {
    }

    public void bindMembers(Loader<Cursor> loader, Cursor data) {
        // Both lists are cleared first so a second delivery replaces the members instead of
        // appending to them.
        members.clear();
        adapter.clear();
        while (data.moveToNext()) {
            OrgMember member = new OrgMember();
            member.fillFromCursor(data);
            members.add(member);
        }
        adapter.addAll(members);
    }
}
