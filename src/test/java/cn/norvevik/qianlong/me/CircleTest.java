/*
 * Robolectric tests of the circle screens, each started on its own rather than inside the main
 * screen. They cover the new-member list, member search, invitations, org pushes that fetch the
 * org tree and members again, and the org list with its detail and tools pages. Most tests start
 * from signInWithMembers and call the backend through api. newMembers counts flagged members in
 * the database, and type sets the search text.
 */
package cn.norvevik.qianlong.me;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.ui.UiTestActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.circle.NewOrgMemberActivity;
import cn.norvevik.qianlong.ui.circle.OrgActivity;
import cn.norvevik.qianlong.ui.circle.OrgDetailActivity;
import cn.norvevik.qianlong.ui.circle.OrgListFragment;
import cn.norvevik.qianlong.ui.circle.SearchOrgMemberActivity;
import cn.norvevik.qianlong.ui.plugins.activity.PluginListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Circle: new members, search, invitation, pushed org sync, org list/page/tools. */
public class CircleTest extends MeTestBase {

    @Test
    public void aMemberWhoJoinsIsListedAsNewUntilTheScreenIsLeft() throws Exception {
        signInWithMembers();
        online();
        // someone registers with the org's invitation code: the server pushes the member-list sync
        assertTrue(api("user/identifycodev25?code=668899&mobile=13600000009").contains("\"errcode\":0"));
        assertTrue(api("POST", "user/registerv25", "username=13600000009&password=abc123&uuid=t").contains("\"errcode\":0"));
        // newMembers counts rows flagged om_is_new. It must reach 1 once the app handles the push.
        await(() -> newMembers() == 1);
        ActivityController<NewOrgMemberActivity> screen = Robolectric.buildActivity(NewOrgMemberActivity.class).setup();
        await(() -> ((ListView) screen.get().findViewById(R.id.list)).getCount() == 1);
        // turned, the screen lists the member again
        screen.recreate();
        await(() -> ((ListView) screen.get().findViewById(R.id.list)).getCount() == 1);
        // Leaving with back and destroying the screen clears the flag, so the count drops back to
        // 0.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        assertEquals(0, newMembers());
    }

    @Test
    public void searchMatchesNameCompanyOrTitleAndSaysWhenNobodyMatches() throws Exception {
        signInWithMembers();
        SearchOrgMemberActivity search = launch(SearchOrgMemberActivity.class, null);
        ListView list = (ListView) search.findViewById(R.id.listView);
        // The padded query still finds one member, so the surrounding spaces do not block the
        // match.
        type(search, " 设计 ");
        await(() -> list.getCount() == 1 && texts(list).contains("李娜"));
        type(search, "总");
        await(() -> list.getCount() == 2);
        type(search, "无此人");
        // An empty result still shows a message that names the query.
        await(() -> list.getCount() == 0 && texts(search).contains("没有找到与无此人相关的成员"));
    }

    @Test
    public void searchFromASubOrgStaysInIt() throws Exception {
        signInWithMembers();
        SearchOrgMemberActivity search = launch(SearchOrgMemberActivity.class,
                new Intent().putExtra("org_id", 12));
        ListView list = (ListView) search.findViewById(R.id.listView);
        type(search, "总");
        await(() -> list.getCount() == 1 && texts(list).contains("王强"));
    }

    @Test
    public void aMemberNotYetJoinedIsInvitedFromTheListAndOnlyOnce() throws Exception {
        signInWithMembers();
        SearchOrgMemberActivity search = launch(SearchOrgMemberActivity.class, null);
        ListView list = (ListView) search.findViewById(R.id.listView);
        type(search, "赵敏");
        await(() -> list.getCount() == 1);
        // The status view of the only row sends the invitation. The member's state becomes 1, and
        // the backend records an SMS code for that mobile.
        list.getChildAt(0).findViewById(R.id.status).performClick();
        await(() -> new Select().from(OrgMember.class).where("om_user_id=? and om_state=1", ZHAO).count() == 1);
        assertTrue(BackendServer.lastSmsCode("13700000007") != null);
        // Waiting for the toast makes sure the first invitation finished before the second tap.
        // That tap must show a dialog instead of inviting again.
        await(() -> ShadowToast.getLatestToast() != null);
        list.getChildAt(0).findViewById(R.id.status).performClick();
        await(() -> dialog().contains("用户已被邀请"));
    }

    @Test
    public void orgPushesFetchTheOrgTreeAndTheMembers() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        online();
        // The first push leads the app to store ORG's two sub-orgs, and the second to store its
        // six members.
        BackendServer.push(ZHANG, 0x158, "{\"oid\":1,\"mid\":1,\"time\":1}");
        await(() -> new Select().from(Organization.class).where("o_parent_id=?", ORG).count() == 2);
        BackendServer.push(ZHANG, 339, "{\"flg\":1,\"oid\":1,\"time\":1}");
        await(() -> new Select().from(OrgMember.class).where("om_top_org_id=?", ORG).count() == 6);
    }

    @Test
    public void orgListOpensTheOrgItsDetailsAndItsTools() throws Exception {
        signInWithMembers();
        UiTestActivity host = launch(UiTestActivity.class, null);
        Fragment orgs = new OrgListFragment();
        // OrgListFragment is hosted in a bare test activity. Running the pending transactions at
        // once means its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, orgs).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) orgs.getView().findViewById(R.id.list);
        await(() -> list.getCount() == 2);
        // Row 1 opens the second org, whose page title and detail text are checked next.
        list.performItemClick(list.getChildAt(1), 1, 0);
        OrgActivity org = follow(host, OrgActivity.class);
        tapMenu(org, "详情");
        assertEquals("青年企业家协会", org.getSupportActionBar().getTitle());
        OrgDetailActivity detail = follow(org, OrgDetailActivity.class);
        await(() -> texts(detail).contains("青年企业家协会\n2\n青年创业者的交流平台"));
        // The tools item is taken from the host's menu, not from the org page's.
        tapMenu(host, "工具");
        PluginListActivity tools = follow(host, PluginListActivity.class);
        ListView plugins = (ListView) tools.findViewById(R.id.list);
        await(() -> plugins.getCount() == 1 && texts(plugins).contains("商会简介"));
        plugins.performItemClick(plugins.getChildAt(0), 0, 0);
        Intent browser = shadowOf(tools).getNextStartedActivity();
        // The plugin's link ends at the intro page for org 1.
        assertTrue(browser.getStringExtra(BrowserActivity.EXTRA_URL).endsWith("/page/intro?org_id=1"));
    }

    private static long newMembers() {
        // Counts the stored members that are still flagged as new.
        return new Select().from(OrgMember.class).where("om_is_new=1").count();
    }

    /**
     * Sets the text of the search box, found through the window's decor view. The waits after each
     * call show that the text change alone runs the search.
     */
    private static void type(SearchOrgMemberActivity search, String text) {
        ((EditText) search.getWindow().getDecorView().findViewById(R.id.et_search)).setText(text);
    }
}
