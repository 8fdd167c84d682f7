/*
 * Robolectric tests of the Me tab, opened through the ME intent that selects tab index 3. One test
 * checks the profile, the latest related entry, the org list and the tab badge. It also checks
 * that the guide overlay shows only on the first start. The other test follows the profile row and
 * the settings menu item to the activities they start.
 */
package cn.norvevik.qianlong.main;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.me.IllustrationFragment;
import cn.norvevik.qianlong.ui.me.MeFragment;
import cn.norvevik.qianlong.ui.settings.activity.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MeTabTest extends MainTestBase {

    /**
     * A shared intent with the tab index extra. Every start with it opens the Me tab.
     */
    static final Intent ME = new Intent().putExtra(MainActivity.fragmentIndexKey, 3);

    @Test
    public void meShowsProfileLatestRelatedEntryAndOrgsAndTheGuideOnce() throws Exception {
        // the members, the replier among them, are stored before the Me page reads its latest
        // entry: the entry's list joins the users table but reloads only on its own changes
        signInTo(ORG);
        new OrgMemberRequest(ORG).post();
        await(() -> User.findByUserId(10005) != null);
        startMain(ME);
        MeFragment me = fragment(MeFragment.class);
        await(() -> texts(me.getView()).contains("王强回复了你") && texts(me.getView()).contains("青年企业家协会"));
        assertEquals("[张伟, 总经理, 张氏贸易有限公司]", texts(me.getView().findViewById(R.id.profile)).toString());
        assertTrue(texts(me.getView().findViewById(R.id.org_holder)).containsAll(Arrays.asList("切换组织", "千龙商会")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.me_badge).getVisibility());
        // The guide is the Me fragment's first child fragment. A tap on its view removes it from
        // the frame container.
        IllustrationFragment guide = (IllustrationFragment) me.getChildFragmentManager().getFragments().get(0);
        guide.getView().performClick();
        // idleFor(0) runs the pending removal before the frame is checked.
        idleFor(0);
        assertNull(me.getChildFragmentManager().findFragmentById(R.id.frame));
        // Destroying and starting the screen again shows that the guide's dismissal is kept.
        mainController.pause().stop().destroy();
        startMain(ME);
        assertNull(fragment(MeFragment.class).getChildFragmentManager().findFragmentById(R.id.frame));
    }

    @Test
    public void meRowsLeadToMyCardAndSettings() throws Exception {
        openMain(ME);
        MeFragment me = fragment(MeFragment.class);
        await(() -> texts(me.getView()).contains("青年企业家协会"));
        me.getView().findViewById(R.id.profile).performClick();
        Intent card = nextStartedActivity();
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(ZHANG, card.getIntExtra(CardActivity.EXTRA_USER_ID, 0));
        // The settings item comes from the menu the Me tab builds.
        clickMenu("设置");
        assertEquals(SettingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
