package cn.norvevik.qianlong.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.me.EditInfoActivity;

import static org.robolectric.Shadows.shadowOf;

public class ScratchMeTest extends MeTestBase {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        ActivityController<EditInfoActivity> c = Robolectric.buildActivity(EditInfoActivity.class).setup();
        EditInfoActivity edit = c.get();
        await(() -> User.findByUserId(ZHANG) != null);
        String before = User.findByUserId(ZHANG).portrait;
        edit.findViewById(R.id.upload_portrait_layout).performClick();
        idleFor(100);
        System.out.println("DLG " + dialog());
        tapText(dialogWindow(), "选择照片");
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        System.out.println("PICK " + pick);
        File photo = new File(edit.getCacheDir(), "p.jpg");
        try (FileOutputStream o = new FileOutputStream(photo)) { o.write(new byte[]{(byte)0xff,(byte)0xd8,1,2,3}); }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        System.out.println("CROP " + crop + " out=" + crop.getParcelableExtra("output"));
        Uri out = crop.getParcelableExtra("output");
        try (FileOutputStream o = new FileOutputStream(out.getPath())) { o.write(new byte[]{(byte)0xff,(byte)0xd8,4,5,6}); }
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        c.pause().resume();
        await(() -> !before.equals(User.findByUserId(ZHANG).portrait));
        System.out.println("PORTRAIT " + User.findByUserId(ZHANG).portrait);
    }
}
