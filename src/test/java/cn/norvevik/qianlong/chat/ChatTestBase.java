package cn.norvevik.qianlong.chat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.activeandroid.query.Select;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import cn.norvevik.qianlong.AppTestBase;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.im.codec.Packet;
import cn.norvevik.qianlong.im.codec.PacketCodecFactory;
import cn.norvevik.qianlong.im.command.BaseCommand;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/** Zhang logged in, the org's members stored, SessionService connected; other people as IM peers. */
abstract class ChatTestBase extends AppTestBase {
    static final int LINA = 10004, WANG = 10005;
    ServiceController<SessionService> session;
    private final List<Intent> startedServices = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private NetworkInfo network;

    /** Logs in (unless done), then starts SessionService the way LoginSuccessEvent asks for it. */
    void online() throws Exception {
        if (AccountStore.getInstance().getUserId() != ZHANG) signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("cn.norvevik.qianlong").release();
        new OrgMemberRequest(ORG).post();
        await(() -> new Select().from(User.class).where("user_user_id=?", LINA).count() > 0);
        EventBus.getDefault().post(new LoginSuccessEvent());
        session = Robolectric.buildService(SessionService.class, started(SessionService.class)).create().startCommand(0, 1);
        await(() -> BackendServer.isOnline(ZHANG));
    }

    @After
    public void stopSession() {
        if (session != null) session.destroy();
        for (Peer p : peers) p.connector.dispose();
    }

    /** The next intent that started the given service, as the app passed it to startService. */
    Intent started(Class<?> service) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) startedServices.add(i);
            for (Intent i : startedServices)
                if (found[0] == null && service.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null && startedServices.remove(found[0]);
        });
        return found[0];
    }

    /** Public so that EventBus may call it: marks where drain() waits. */
    public static final class Drain {
        final CountDownLatch done = new CountDownLatch(1);

        public void onEventBackgroundThread(Drain drain) {
            drain.done.countDown();
        }
    }

    /**
     * Waits until the event bus's background thread has handled what was posted before (requests
     * reach SessionService there) and SessionService's own thread has run its due tasks.
     */
    void drain() throws Exception {
        Drain drain = new Drain();
        EventBus.getDefault().register(drain);
        EventBus.getDefault().post(drain);
        if (!drain.done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event bus stuck");
        EventBus.getDefault().unregister(drain);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if ("SessionService".equals(looper.getThread().getName())) shadowOf(looper).idle();
    }

    /** Switches the device's network off or back on, as the system announces it. */
    void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(up ? network : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The backend's state lock: while a test holds it, the IM server handles no packet. */
    static Object serverLock() throws Exception {
        Field lock = BackendServer.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        return lock.get(null);
    }

    /** The messages of a chat, oldest first, time markers included. */
    static List<ChatMsg> messages(long chatId, int chatType) {
        return new Select().from(ChatMsg.class).where("msg_chat_id=? and msg_chat_type=?", chatId, chatType).orderBy("_id").execute();
    }

    /** Another person on the IM server: a second client built from the app's codec and commands. */
    Peer peer(int uid) throws Exception {
        Peer p = new Peer(uid);
        peers.add(p);
        return p;
    }

    static final class Peer extends IoHandlerAdapter {
        final NioSocketConnector connector = new NioSocketConnector();
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        final IoSession io;
        final int uid;
        short seq = 1;

        Peer(int uid) throws Exception {
            this.uid = uid;
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodecFactory()));
            connector.setHandler(this);
            io = connector.connect(new InetSocketAddress("127.0.0.1", BackendServer.IM_PORT)).awaitUninterruptibly().getSession();
            write(1, 0, "{\"oid\":" + ORG + ",\"clityp\":2}");
            next(2);
        }

        @Override
        public void messageReceived(IoSession session, Object message) {
            received.add((Packet) message);
        }

        private void write(int cmd, long dest, String body) {
            Packet p = new Packet();
            p.setVersion(BaseCommand.PROTOCOL_VERSION);
            p.setCommandCode((short) cmd);
            p.setSequence(seq++);
            p.setSrcUid(uid);
            p.setDestUid(dest);
            p.setBodyString(body);
            io.write(p);
        }

        /** Sends a command of the app as this person and returns the server's reply. */
        Packet send(BaseCommand command, long dest) throws Exception {
            command.setSrcUid(uid);
            command.setDestUid(dest);
            command.setSequence(seq++);
            io.write(command.pack());
            return next(command.getCommandCode() + 1);
        }

        /** The gid in the reply to a group command. */
        long gid(BaseCommand command, long dest) throws Exception {
            return Long.parseLong(send(command, dest).getBodyString().replaceAll(".*\"gid\":(\\d+).*", "$1"));
        }

        /** Sends a personal message {objtyp, data} as this person (command 7) and returns the reply. */
        Packet chat(long to, String msg) throws Exception {
            write(7, to, "{\"msg\":" + msg + "}");
            return next(8);
        }

        /** The next packet received with the given command code, skipping others. */
        Packet next(int cmd) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            for (Packet p; (p = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (p.getCommandCode() == cmd) return p;
            throw new AssertionError("no packet " + cmd);
        }
    }
}
