package cn.norvevik.qianlong.main;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.model.*;
import cn.norvevik.qianlong.ui.MainActivity;

public class ScratchMainTest extends AppTestBase {
    @Test
    public void explore() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("cn.norvevik.qianlong").release();
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        MainActivity main = launch(MainActivity.class, null);
        await(() -> OrgMember.hasAnyMembers() && Organization.hasSelfOrSubOrgs());
        idleFor(1000);
        System.out.println("SCRATCH done " + main);
    }
}
