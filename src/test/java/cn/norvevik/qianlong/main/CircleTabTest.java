/*
 * Robolectric tests of the circle tab of the main screen. The tab shows an org tree fragment when
 * the signed-in org has sub-orgs and a member list fragment otherwise. list() reaches whichever
 * fragment the circle fragment currently holds in its org_layout container, and it yields null
 * until the expected type is there. The tests tap rows and menu items and read the intents the
 * main screen starts. The new-member test drives the backend over plain HTTP through http().
 */
package cn.norvevik.qianlong.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.activeandroid.query.Select;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.circle.CircleFragment;
import cn.norvevik.qianlong.ui.circle.OrgMemberActivity;
import cn.norvevik.qianlong.ui.circle.OrgMemberFragment;
import cn.norvevik.qianlong.ui.circle.OrgTreeFragment;
import cn.norvevik.qianlong.ui.circle.SearchOrgMemberActivity;
import cn.norvevik.qianlong.settings.ShareTest;
import cn.norvevik.qianlong.ui.me.CardActivity;

import static org.junit.Assert.assertEquals;

public class CircleTabTest extends MainTestBase {

    @Test
    public void orgWithSubOrgsShowsTheTreeWithMemberCountsAndOpensASubOrg() throws Exception {
        openMain(null);
        // list() is evaluated again on each poll because the circle swaps its child fragment as
        // orgs load. The tree ends up with two groups.
        await(() -> list(OrgTreeFragment.class) != null && list(OrgTreeFragment.class).getCount() == 2);
        ExpandableListView tree = (ExpandableListView) list(OrgTreeFragment.class);
        // Each group row shows the sub-org's name and its member count, 2 here.
        assertEquals("[理事会, 2]", texts(tree.getAdapter().getView(0, null, tree)).toString());
        assertEquals("[会员部, 2]", texts(tree.getAdapter().getView(1, null, tree)).toString());
        // Clicking group position 1 opens OrgMemberActivity for that sub-org, which the backend
        // serves as org_id 12.
        tree.performItemClick(tree.getAdapter().getView(1, null, tree), 1, 1);
        Intent open = nextStartedActivity();
        assertEquals(OrgMemberActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(12, open.getIntExtra("org_id", 0));
    }

    @Test
    public void orgWithoutSubOrgsListsMembersThatOpenTheCardAndAChat() throws Exception {
        // With org 2 the circle shows the member list fragment rather than the tree.
        signInTo(2);
        startMain(null);
        await(() -> list(OrgMemberFragment.class) != null && list(OrgMemberFragment.class).getCount() == 2);
        ListView members = (ListView) list(OrgMemberFragment.class);
        View org = members.getAdapter().getView(0, null, members);
        // The first member is the org's own account. Its row ends with the status view, whose text
        // is the last of the four.
        assertEquals("[青年企业家协会, 官方账号, 青年企业家协会, 聊天]", texts(org).toString());
        // The second member's status view is gone, so not every row offers it.
        assertEquals(View.GONE, members.getAdapter().getView(1, null, members).findViewById(R.id.status).getVisibility());
        // A row tap opens the member's card, while a tap on the status view opens a chat. Both
        // carry user id 20001.
        members.performItemClick(org, 0, 0);
        Intent card = nextStartedActivity();
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(20001, card.getIntExtra(CardActivity.EXTRA_USER_ID, 0));
        org.findViewById(R.id.status).performClick();
        Intent chat = nextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(20001, chat.getLongExtra(ConversationActivity.EXTRA_CHAT_ID, 0));
    }

    @Test
    public void menuSearchesMembersAndSharesTheOrg() throws Exception {
        // Index 1 selects the circle tab, so clickMenu finds the items this tab builds.
        openMain(new Intent().putExtra(MainActivity.fragmentIndexKey, 1));
        await(() -> new Select().from(SuperOrg.class).count() == 2); // the org list follows the login event
        clickMenu("搜索");
        assertEquals(SearchOrgMemberActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        clickMenu("分享");
        // ShareTest.shared() gives the last share. Its link carries org_id=1 and user_id=10003.
        assertEquals("张伟邀请您加入[千龙商会]", ShareTest.shared().title);
        assertEquals("http://127.0.0.1:18080/page/share/org?org_id=1&user_id=10003", ShareTest.shared().targetUrl);
    }

    @Test
    public void aMemberWhoJoinsLaterShowsInTheNewMembersBannerAndTheCircleBadge() throws Exception {
        openMain(null);
        online();
        View badge = main.findViewById(R.id.circle_badge);
        // The badge starts hidden, so only the registration below can make it visible.
        assertEquals(View.GONE, badge.getVisibility());
        // Someone registers with the org's invitation code on another phone.
        http("GET", "user/identifycodev25?mobile=13600000009&code=668899");
        http("POST", "user/registerv25?username=13600000009&password=abc123");
        // The badge turns visible once the new member reaches the app. The note then counts
        // exactly one new member.
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("[1位新成员加入]", texts(fragment(CircleFragment.class).getView().findViewById(R.id.note)).toString());
    }

    /** The list of the tab's org fragment, which the circle replaces whenever the orgs change. */
    AbsListView list(Class<? extends Fragment> type) {
        // Reads the child fragment in org_layout. Returns null while another type is there or its
        // view is not created yet, which is why callers poll with await.
        Fragment shown = fragment(CircleFragment.class).getChildFragmentManager().findFragmentById(R.id.org_layout);
        return type.isInstance(shown) && shown.getView() != null ? (AbsListView) shown.getView().findViewById(R.id.listView) : null;
    }

    static void http(String method, String path) throws Exception {
        // Sends a bare request to the backend under its base URL and fails the test on any status
        // other than 200. Closing the input stream ends the exchange.
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
