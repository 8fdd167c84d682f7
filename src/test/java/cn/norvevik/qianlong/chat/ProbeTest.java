package cn.norvevik.qianlong.chat;

import com.activeandroid.query.Select;
import org.junit.Test;
import org.robolectric.Robolectric;
import backend.BackendServer;
import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.Chat;

public class ProbeTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        SessionService s = Robolectric.buildService(SessionService.class).create().startCommand(0, 1).get();
        await(() -> BackendServer.isOnline(ZHANG));
        BackendServer.sendChat(10004, ZHANG, "hello");
        await(() -> new Select().from(ChatMsg.class).execute().size() > 0);
        for (Object o : new Select().from(ChatMsg.class).execute()) System.out.println("ROW " + o);
        for (Object o : new Select().from(Chat.class).execute()) System.out.println("CHAT " + o);
    }
}
