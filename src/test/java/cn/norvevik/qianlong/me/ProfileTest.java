/*
 * Drives the profile screens end to end against the local backend server. Each test signs in,
 * opens an activity and acts through the view, menu and dialog helpers of the base class. It then
 * reads back rendered texts, stored model rows, toasts or the server's own reply through api.
 * Screens opened from another are picked up with follow, and results that arrive later are checked
 * inside await conditions rather than asserted at once. Tests that need the org's member rows use
 * signInWithMembers, and the invitation test also goes online so the server can push to the
 * client.
 */
package cn.norvevik.qianlong.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import backend.BackendServer;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.model.Company;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.ui.UiTestActivity;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;
import cn.norvevik.qianlong.ui.login.OrgWelcomeActivity;
import cn.norvevik.qianlong.ui.me.EditActivity;
import cn.norvevik.qianlong.ui.me.EditBirthdayActivity;
import cn.norvevik.qianlong.ui.me.EditInfoActivity;
import cn.norvevik.qianlong.ui.me.EditMobileActivity;
import cn.norvevik.qianlong.ui.me.MySupplyAndDemandActivity;
import cn.norvevik.qianlong.ui.me.SelectHometownActivity;
import cn.norvevik.qianlong.ui.me.SelectIndustryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile editing, switching org, the company live app and supply and demand. */
public class ProfileTest extends MeTestBase {

    /**
     * Each field is edited in its own sub-screen and the profile's texts are then awaited as a
     * label line followed by the new value, since texts joins visible texts with newlines. The
     * final check reads the member record from the server, so the values must have reached the
     * backend and not only the screen.
     */
    @Test
    public void editedProfileIsSavedOnTheServerAndShown() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        EditInfoActivity edit = launch(EditInfoActivity.class, null);
        // The company name comes from the loaded profile, so the screen is waited for before any
        // field is tapped.
        await(() -> texts(edit).contains("张氏贸易有限公司"));
        awaitMembersStored();
        edit.findViewById(R.id.company).performClick();
        EditActivity company = follow(edit, EditActivity.class);
        ((EditText) company.findViewById(R.id.editText)).setText("张氏集团");
        tapMenu(company, "完成");
        await(() -> texts(edit).contains("公司\n张氏集团"));
        edit.findViewById(R.id.hometown).performClick();
        SelectHometownActivity hometown = follow(edit, SelectHometownActivity.class);
        ListView places = (ListView) hometown.findViewById(R.id.list);
        // The province list must hold exactly seven entries before a row is tapped; tapping
        // earlier would find no row with that text.
        await(() -> places.getCount() == 7);
        tapText(hometown, "广东");
        await(() -> texts(places).contains("深圳"));
        tapText(hometown, "深圳");
        // Choosing a city closes the picker, so both its finishing state and the joined province
        // and city text on the profile are awaited.
        await(() -> hometown.isFinishing() && texts(edit).contains("家乡\n广东，深圳"));
        edit.findViewById(R.id.industry).performClick();
        SelectIndustryActivity industry = follow(edit, SelectIndustryActivity.class);
        tapText(industry, "制造业");
        await(() -> industry.isFinishing() && texts(edit).contains("行业\n制造业"));
        edit.findViewById(R.id.birthday).performClick();
        EditBirthdayActivity birthday = follow(edit, EditBirthdayActivity.class);
        birthday.findViewById(R.id.value).performClick();
        // Lets the date dialog appear before dialogWindow takes the latest dialog from
        // ShadowDialog.
        idleFor(100);
        // DatePicker months count from zero, so month 4 here is the 05 in the expected 1985-05-20
        // text.
        find(dialogWindow(), DatePicker.class).updateDate(1985, 4, 20);
        tapText(dialogWindow(), "确定");
        tapMenu(birthday, "完成");
        await(() -> texts(edit).contains("生日\n1985-05-20"));
        // A path without a scheme is put after the backend base URL; this one asks for the member
        // record under org 1.
        String mine = api("v2/member/1/10003");
        assertTrue(mine, mine.contains("\"companyName\":\"张氏集团\"") && mine.contains("\"city\":\"深圳\"")
                && mine.contains("\"industry\":\"制造业\"") && mine.contains("\"birthday\":\"1985-05-20\""));
    }

    /**
     * The portrait flow passes through two results: the gallery pick, then the crop activity. The
     * crop intent's output URI is filled with a real 600x600 JPEG so there is a file to upload.
     */
    @Test
    public void aPickedPortraitIsCroppedAndUploaded() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        ActivityController<EditInfoActivity> screen = Robolectric.buildActivity(EditInfoActivity.class).setup();
        EditInfoActivity edit = screen.get();
        await(() -> User.findByUserId(ZHANG) != null);
        // The old value is kept so the test waits for any change rather than for a particular URL.
        String before = User.findByUserId(ZHANG).portrait;
        edit.findViewById(R.id.upload_portrait_layout).performClick();
        await(() -> dialog().contains("选择照片"));
        tapText(dialogWindow(), "选择照片");
        // the gallery returns a photo, then the cropper writes its square JPEG where asked
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/p.jpg")));
        // Delivering the gallery result makes the screen start the crop activity, which is the
        // next one taken here.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        // Runs the screen through pause and resume after both results are delivered, before the
        // portrait change is awaited.
        screen.pause().resume();
        await(() -> !before.equals(User.findByUserId(ZHANG).portrait));
        // The new local portrait value must also appear in the server's member record.
        assertTrue(api("v2/member/1/10003").contains(User.findByUserId(ZHANG).portrait));
    }

    /**
     * The first two inputs are refused by the app itself with a toast while the edit screen stays
     * open.
     */
    @Test
    public void anInvalidEmailOrMobileIsRefused() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        EditInfoActivity edit = launch(EditInfoActivity.class, null);
        await(() -> texts(edit).contains("13900000003"));
        edit.findViewById(R.id.email).performClick();
        EditActivity email = follow(edit, EditActivity.class);
        ((EditText) email.findViewById(R.id.editText)).setText("zhang@wei");
        tapMenu(email, "完成");
        // Read straight after the menu tap without await, so the email check must run
        // synchronously on that tap.
        assertEquals("请输入正确的邮箱", ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());
        edit.findViewById(R.id.phone).performClick();
        EditMobileActivity mobile = follow(edit, EditMobileActivity.class);
        EditText number = (EditText) mobile.findViewById(R.id.value);
        number.setText("12345");
        tapMenu(mobile, "完成");
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(mobile.isFinishing());
        // passes the app's own check (888…), the server refuses it and the profile says so
        number.setText("88812345678");
        tapMenu(mobile, "完成");
        // The server's refusal comes back later, so its toast text is awaited rather than asserted
        // at once.
        await(() -> "手机号格式错误".equals(ShadowToast.getTextOfLatestToast()));
        // The stored user row still holds the original number after the refusal.
        assertEquals("13900000003", User.findByUserId(ZHANG).mobile);
    }

    /**
     * Passes only if both sub-screens can be followed from the profile while the signed-in user's
     * local row is missing.
     */
    @Test
    public void phoneAndBirthdayOpenWithoutAStoredProfile() throws Exception {
        signInWithMembers();
        new MeRequest().post();
        // Waiting for the fetched email shows MeRequest has written the row before it is deleted.
        await(() -> "zhangwei@example.com".equals(User.findByUserId(ZHANG).email));
        // the profile was fetched once, and its local row is gone since
        new Delete().from(User.class).where("user_user_id=?", ZHANG).execute();
        EditInfoActivity edit = launch(EditInfoActivity.class, null);
        edit.findViewById(R.id.phone).performClick();
        follow(edit, EditMobileActivity.class);
        edit.findViewById(R.id.birthday).performClick();
        follow(edit, EditBirthdayActivity.class);
    }

    /**
     * The Me tab lists the user's orgs in org_holder; it is awaited until visible and showing the
     * other org's name, and tapping that name must start that org's welcome screen.
     */
    @Test
    public void switchingOrgFromTheMeTabOpensItsWelcome() throws Exception {
        signInWithMembers();
        MainActivity main = launch(MainActivity.class, null);
        ViewGroup orgs = (ViewGroup) main.findViewById(R.id.org_holder);
        await(() -> orgs.getVisibility() == View.VISIBLE && texts(orgs).contains("青年企业家协会"));
        tapText(main, "青年企业家协会");
        // Gives the switch time to start the welcome activity that assertWelcomeOfTheYouthOrg
        // takes next.
        idleFor(100);
        assertWelcomeOfTheYouthOrg();
    }

    /**
     * online starts an IM session so BackendServer.push can reach the signed-in user; the pushed
     * text must appear in a dialog, and confirming it must open the inviting org's welcome screen.
     */
    @Test
    public void anInvitationOffersToSwitchToTheInvitingOrg() throws Exception {
        signInWithMembers();
        online();
        launch(UiTestActivity.class, null);
        BackendServer.push(ZHANG, 0x20, "{\"msg\":\"千龙商会邀请您加入青年企业家协会\",\"mid\":3,\"icode\":668899,\"time\":1}");
        await(() -> dialog().contains("千龙商会邀请您加入青年企业家协会"));
        // The button text holds a full-width space between its two characters and must match
        // exactly, since find compares whole texts.
        tapText(dialogWindow(), "确　定");
        idleFor(100);
        assertWelcomeOfTheYouthOrg();
    }

    /**
     * The live-app page is opened in BrowserActivity and its JavaScript bridge is called by
     * reflection, as the page's script would.
     */
    @Test
    public void theLiveAppPageSavesMyCompanyThroughTheBridge() throws Exception {
        signInWithMembers();
        MainActivity main = launch(MainActivity.class, null);
        BrowserActivity page = launch(BrowserActivity.class, BrowserActivity.createIntent(main,
                main.getString(R.string.liveapp_login_url) + "?org_id=1&&user_id=10003"));
        WebView web = (WebView) page.findViewById(R.id.webview);
        // Fetches the loaded URL from the backend with the signed-in token to check the page's
        // script calls the bridge method.
        assertTrue(api(shadowOf(web).getLastLoadedUrl()).contains("JavascripClass.liveAppDefault"));
        Object bridge = shadowOf(web).getJavascriptInterface("JavascripClass");
        Method save = bridge.getClass().getMethod("liveAppDefault", String.class);
        // An empty argument gets a reply with code 0 and leaves the page open; the full company
        // JSON below gets code 1 and finishes it.
        assertTrue(((String) save.invoke(bridge, "")).contains("\"code\":0"));
        assertFalse(page.isFinishing());
        String reply = (String) save.invoke(bridge, "{\"company_name\":\"张氏微站\",\"logo_url\":\"http://127.0.0.1:18080/files/l.png\","
                + "\"liveapp_url\":\"http://127.0.0.1:18080/page/company\",\"liveapp_list\":\"\",\"pv\":3}");
        assertTrue(reply.contains("\"code\":1") && page.isFinishing());
        // the Me tab confirms and reloads the profile with the company
        await(() -> new Select().from(Company.class).where("company_user_id=?", ZHANG).count() == 1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The feeds shown belong to another member, not the signed-in user; one supply text and the
     * empty-demand text must be on screen together.
     */
    @Test
    public void supplyAndDemandListAMembersFeedsByType() throws Exception {
        signInWithMembers();
        MySupplyAndDemandActivity screen = launch(MySupplyAndDemandActivity.class,
                MySupplyAndDemandActivity.createIntent(RuntimeEnvironment.getApplication(), ORG, LINA));
        await(() -> texts(screen).contains("提供品牌设计、VI 设计服务，会员八折。") && texts(screen).contains("还没有发布需求"));
    }

    /**
     * Takes the next activity started anywhere in the application, checks it is the welcome
     * screen, then launches it with that same intent and expects the org's founding text.
     */
    private static void assertWelcomeOfTheYouthOrg() {
        Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrgWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(texts(launch(OrgWelcomeActivity.class, welcome)).contains("协会成立"));
    }
}
