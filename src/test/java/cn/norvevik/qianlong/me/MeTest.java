/*
 * Robolectric tests of the Me screens, each launched on its own. They cover the related-to-me
 * list, the user's own feed list, and member cards with greeting, certification, chat, feeds,
 * share and the one-time guide. Each test signs in, launches an activity, drives it through its
 * views or menu, then waits for texts, toasts, database rows or the next started activity.
 * newRelated counts related entries still flagged new, and next gives the class name of the next
 * activity a card starts.
 */
package cn.norvevik.qianlong.me;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.me.MyFeedActivity;
import cn.norvevik.qianlong.ui.me.RelateToMeActivity;
import cn.norvevik.qianlong.ui.share.activity.CardShareActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Me: related to me, my feeds, business cards. */
public class MeTest extends MeTestBase {

    @Test
    public void relatedToMeOpensFromTheMeTabAndIsReadOnceSeen() throws Exception {
        signInWithMembers();
        MainActivity main = launch(MainActivity.class, null);
        // Two related entries arrive flagged as new before the list is opened.
        await(() -> newRelated() == 2);
        main.findViewById(R.id.my_refers).performClick();
        // The started intent goes into a controller so the test can pause the activity itself.
        ActivityController<RelateToMeActivity> related =
                Robolectric.buildActivity(RelateToMeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        await(() -> texts(related.get()).contains("李娜\n恭喜张总！") && texts(related.get()).contains("王强\n赞了"));
        related.pause();
        // Pausing the list marks its entries read, so none remain new.
        assertEquals(0, newRelated());
    }

    @Test
    public void myFeedsOpenFromTheMeTab() throws Exception {
        signInWithMembers();
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.my_status).performClick();
        MyFeedActivity feeds = follow(main, MyFeedActivity.class);
        await(() -> {
            // Each poll idles for 200 ms first, giving pending loads time to arrive before the
            // texts are read.
            idleFor(200);
            return texts(feeds).contains("周末一起打球") && texts(feeds).contains("今天和李总谈成了一个新项目");
        });
    }

    @Test
    public void aMembersCardGreetsCertifiesAndLeadsToChatFeedsAndShare() throws Exception {
        signInWithMembers();
        CardActivity card = launch(CardActivity.class, new Intent().putExtra(CardActivity.EXTRA_USER_ID, LINA));
        // This member's credit starts at 0. Certifying raises it to 1, both on screen and in the
        // stored user.
        await(() -> texts(card).contains("李娜\n创始人\n娜美设计工作室") && texts(card).contains("认证(信用0)"));
        card.findViewById(R.id.greet_holder).performClick();
        await(() -> texts(card).contains("已想认识"));
        card.findViewById(R.id.certification_holder).performClick();
        await(() -> texts(card).contains("已认证(信用1)"));
        assertEquals(1, User.findByUserId(LINA).credit);
        tapText(card, "聊天");
        assertEquals(ConversationActivity.class.getName(), next(card));
        card.findViewById(R.id.his_status).performClick();
        assertEquals(MyFeedActivity.class.getName(), next(card));
        tapMenu(card, "分享");
        assertEquals(CardShareActivity.class.getName(), next(card));
    }

    @Test
    public void aCardOpensItsFeedsOnlyOnceItsUserIsLoaded() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        CardActivity unknown = launch(CardActivity.class, new Intent().putExtra(CardActivity.EXTRA_USER_ID, 999));
        // User 999 cannot be loaded, so the failure toast shows and the feed row starts nothing.
        await(() -> unknown.getString(R.string.update_data_fail).equals(ShadowToast.getTextOfLatestToast()));
        unknown.findViewById(R.id.his_status).performClick();
        assertNull(shadowOf(unknown).getNextStartedActivity());
        // the youth org's own account, which is no member of org 1
        CardActivity outsider = launch(CardActivity.class, new Intent().putExtra(CardActivity.EXTRA_USER_ID, 20001));
        await(() -> texts(outsider).contains("青年企业家协会\n官方账号"));
        // Once its user has loaded, even a non-member's card opens its feeds.
        outsider.findViewById(R.id.his_status).performClick();
        assertEquals(MyFeedActivity.class.getName(), next(outsider));
    }

    @Test
    public void myOwnCardCertifiesOnlyOnceTheProfileIsComplete() throws Exception {
        signInWithMembers();
        CardActivity mine = launch(CardActivity.class, new Intent().putExtra(CardActivity.EXTRA_USER_ID, ZHANG));
        // Your own card starts at credit 2 with an incomplete profile, so the first certify tap
        // shows a dialog.
        await(() -> texts(mine).contains("认证(信用2)"));
        mine.findViewById(R.id.certification_holder).performClick();
        await(() -> dialog().contains("资料完善后才能申请认证"));
        tapText(dialogWindow(), "确定");
        String[] missing = {User.COL_INTERESTS, User.COL_SIGNATURE, User.COL_SCHOOL, User.COL_BIRTHDAY};
        for (int i = 0; i < missing.length; i++) {
            // Each edit adds ten points: the percent reads 70, 80, 90 and then 100 after the four
            // fields.
            int percent = 70 + 10 * i;
            new MeEditRequest(missing[i], "1980-05-20").post();
            await(() -> User.findByUserId(ZHANG).infoPercent == percent);
        }
        mine.findViewById(R.id.certification_holder).performClick();
        // With the profile complete, certifying succeeds and credit becomes 3.
        await(() -> texts(mine).contains("已认证(信用3)"));
    }

    @Test
    public void theCardGuideShowsOnceAndATapRemovesIt() throws Exception {
        signInWithMembers();
        Intent lina = new Intent().putExtra(CardActivity.EXTRA_USER_ID, LINA);
        CardActivity first = launch(CardActivity.class, lina);
        // The guide is the fragment tagged "illustration", present on the first card launch.
        Fragment guide = first.getSupportFragmentManager().findFragmentByTag("illustration");
        assertNotNull(guide);
        guide.getView().performClick();
        // Gives the removal time to run before the check.
        idleFor(100);
        assertNull(first.getSupportFragmentManager().findFragmentByTag("illustration"));
        CardActivity second = launch(CardActivity.class, lina);
        // A second launch shows no guide, so the dismissal was stored.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("illustration"));
    }

    private static long newRelated() {
        return new Select().from(RelativeEntry.class).where(RelativeEntry.COL_IS_NEW + "=1").count();
    }

    private static String next(CardActivity card) {
        // Returns the class name of the next activity the card started. It throws if none was
        // started.
        return shadowOf(card).getNextStartedActivity().getComponent().getClassName();
    }
}
