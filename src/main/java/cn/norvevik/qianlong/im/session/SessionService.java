/*
 * Keeps one socket session to the IM server alive as a sticky Android service: it connects when
 * the network is up, logs in as soon as a session opens, sends heartbeats on request and
 * reconnects when a heartbeat goes unanswered. MINA callbacks arrive on I/O threads, but the
 * session reference, the login flag, the pending-request table and the current heartbeat are only
 * changed by tasks posted to one HandlerThread, which runs them one at a time in post order. Each
 * request gets a sequence number and waits in pendingCommands until a packet with the same
 * sequence answers it, a 10-second timeout fails it, or a disconnect fails it. Packets that match
 * no request are unpacked into commands, executed and acknowledged. A shared static wake lock is
 * taken on every service start and dropped at a login, heartbeat ack, failed connect, missing
 * network or destroy.
 */
package cn.norvevik.qianlong.im.session;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.EnterConversationEvent;
import cn.norvevik.qianlong.im.codec.Packet;
import cn.norvevik.qianlong.im.codec.PacketCodecFactory;
import cn.norvevik.qianlong.im.command.BaseCommand;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.HeartbeatCommand;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.command.Response2;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.im.command.push.LoginCommand;
import cn.norvevik.qianlong.im.CommandRegistry;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.ImLog;

import com.activeandroid.util.ReflectionUtils;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;

/**
 * 和IM服务器建立连接,监听网络变化及推送事件.网络可用，自动连接服务器
 */
public class SessionService extends Service implements IoHandler {
    /**
     * Sent by startHeartbeat; onStartCommand routes it to maintainHeartbeat instead of a connect.
     */
    public static final String ACTION_HEARTBEAT = "action_heartbeat";
    /**
     * onStartCommand never compares against this value; any action other than ACTION_HEARTBEAT
     * leads to a connect.
     */
    public static final String ACTION_CONNECT = "action_connect";// 连接动作
    /**
     * Also used as the wake lock tag.
     */
    static final String SERVICE_TAG = "cn.norvevik.qianlong.SessionService";

    private static final String TAG = SessionService.class.getSimpleName();
    /* 连接超时时间10秒 */
    private static final long CONNECT_TIMEOUT_MILLIS = 10 * 1000;
    /* command处理的超时时间*/
    private static final long COMMAND_TIMEOUT_MILLIS = 10 * 1000;

    private volatile Looper looper;
    /**
     * Set in onCreate and read from EventBus and MINA threads, hence volatile; every task class
     * below runs on this one thread in post order.
     */
    private volatile Handler handler;

    private ConnectivityManager connectivityManager;

    private String host;
    private int port;

    /**
     * Replaced only by ConnectTask and cleared only by DisconnectTask, both on the handler thread;
     * null before the first connect and after a completed disconnect.
     */
    IoSession ioSession;
    NioSocketConnector connector;

    /**
     * Keyed by sequence; an entry leaves through a matching reply, a CommandTimeoutTask or a
     * DisconnectTask, all of which run on the handler thread.
     */
    SparseArray<RequestCommand<Response2>> pendingCommands = new SparseArray<RequestCommand<Response2>>();//等待响应的请求
    /**
     * Entries survive a disconnect and are flushed by DidLoginSuccessTask after the next login.
     */
    SparseArray<ResponseCommand> pendingAcks = new SparseArray<ResponseCommand>();//待发出的响应
    ChatNotificationHelper chatHandler;
    /**
     * One shared instance, so reposting it cancels the previous delayed run; see the event
     * handlers.
     */
    PendingEventTask pendingEventTask = new PendingEventTask();

    /**
     * The heartbeat awaiting its ack, or null; HeartbeatTimeoutTask compares by identity, so
     * nulling this anywhere cancels that timeout's reconnect.
     */
    HeartbeatCommand heartbeatCommand;
    boolean loggedIn;
    /**
     * Read only in onCreate and when comparing an ack's step; changing it later does not
     * reconfigure the connector.
     */
    private int heartbeatIdleTime = 30;//写空闲时间,单位秒
    /**
     * Shared by requests and acks; starts at 100 and, being a short, wraps from 32767 to -32768.
     */
    private short sequence = 100;//独立的请求编号

    volatile boolean connected = false;//网络是否可用
    /**
     * Starts true so the first isNetworkAvailable call queries ConnectivityManager; afterwards
     * only the connectivity broadcast sets it again.
     */
    volatile boolean networkChanged = true;//网络是否切换,第一次进入时使用

    /*网络变化的广播接收器*/
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the check so isNetworkAvailable re-reads the active network instead of
            // returning its cached answer.
            networkChanged = true;
            if (isNetworkAvailable()) {
                connect("connectivityReceiver");
            } else {
                disconnect("connectivityReceiver");
            }
        }
    };

    static {
        // Set in a static initializer so the properties are in place before the connector opens
        // any socket.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    private static volatile PowerManager.WakeLock wakeLock = null;

    /**
     * Synchronized so two threads calling first cannot create two locks; the callers pass the
     * application context.
     */
    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            // lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SERVICE_TAG);
            // With reference counting on, each acquire needs its own release; the helpers below
            // acquire only when not held, so the count stays at one and a single release frees it.
            wakeLock.setReferenceCounted(true);
        }
        return (wakeLock);
    }

    static void acquireWakeLock(Context context, String tag) {

        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        if (wakeLock.isHeld() == false) {
            ImLog.warn("[" + tag + "] acquire wakelock");
            wakeLock.acquire();
        }
    }

    static void releaseWakeLock(Context context, String tag) {
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        if (wakeLock.isHeld() == true) {
            try {
                ImLog.warn("[" + tag + "] release wakelock");
                wakeLock.release();
            } catch (Exception ignore) {
                ImLog.error("[" + tag + "] exception when releasing wakelock");
            }
        }
    }

    /**
     * Takes the wake lock before starting the service so the device stays awake until the
     * heartbeat round reaches a release point.
     */
    static void startHeartbeat(Context context, String tag) {
        acquireWakeLock(context, tag);
        Intent intent = new Intent(context, SessionService.class);
        intent.setAction(ACTION_HEARTBEAT);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImLog.info("[SessionService#onCreate]");
        // Background looper that runs all session tasks one at a time and keeps the blocking
        // connect and close waits off the main thread.
        HandlerThread thread = new HandlerThread("SessionService");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT_MILLIS);
        // Converts between bytes and Packet objects, which is why messageReceived and messageSent
        // can cast their message to Packet.
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodecFactory()));
        connector.getSessionConfig().setWriterIdleTime(heartbeatIdleTime);// 这里只管 writeIdle 触发后，心跳包没响应，说明有异常，在 messageReceived方法中处理
        // MINA reports session events to the IoHandler methods below on its own I/O threads.
        connector.setHandler(this);
        host = getResources().getString(R.string.im);
        port = 8100;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        chatHandler = new ChatNotificationHelper(this);
        // Registers the onEventBackgroundThread methods; EventBus calls them on a background
        // thread, not on the handler thread.
        EventBus.getDefault().register(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acquired on every start; on the heartbeat path startHeartbeat already holds the lock, so
        // this acquire is skipped.
        acquireWakeLock(this, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            if (ACTION_HEARTBEAT.equals(intent.getAction())) {
                maintainHeartbeat("ACTION_HEARTBEAT");
            } else {
                // Any action other than ACTION_HEARTBEAT, including ACTION_CONNECT, leads here.
                connect("ACTION_CONNECT");
            }
        } else {
            // A null intent means the system restarted the sticky service, so the connection is
            // rebuilt.
            ImLog.warn("[onStartCommand] connect socket, intent is null");
            connect("onStartCommand");
        }
        // Asks the system to recreate the service after it is killed, in which case the
        // null-intent branch above runs.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other code reaches the service through start intents and
        // EventBus events.
        return null;
    }

    @Override
    public void onDestroy() {
        ImLog.info("[SessionService#onDestroy]");
        // Posted rather than run, so pending requests are failed and the socket closed on the
        // handler thread; the wake lock release at the end of this method happens before that task
        // runs.
        disconnect("onDestroy");
        unregisterReceiver(connectivityReceiver);
        EventBus.getDefault().unregister(this);
        // Queued after the disconnect: quit() drops every task still queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                connector.dispose();
                looper.quit();
            }
        });
        //onDestroy时释放
        releaseWakeLock(this, "SessionService#onDestroy");
    }

    /**
     * Debounces bursts: each call cancels the queued run and reposts it 150 ms later, so only the
     * latest ChatMsg of a burst is handled. Example: messages at 0, 100 and 200 ms give one run at
     * 350 ms with the third message.
     */
    public void onEventBackgroundThread(final ChatMsg event) {
        handler.removeCallbacks(pendingEventTask);
        pendingEventTask.setEvent(event);
        handler.postDelayed(pendingEventTask, 150);


    }

    /**
     * Shares the task and delay with the ChatMsg handler, so a message and a notification arriving
     * together are handled in one run, and only the newest notification of a burst is posted.
     */
    public void onEventBackgroundThread(final Notification notification) {
        handler.removeCallbacks(pendingEventTask);
        pendingEventTask.setNotification(notification);
        handler.postDelayed(pendingEventTask, 150);

    }

    public void onEventBackgroundThread(final EnterConversationEvent event) {
        // Runs directly on the EventBus thread instead of being posted to the handler.
        chatHandler.setCurrentChat(event.chatId, event.chatType);

    }

    public void onEventBackgroundThread(final RequestCommand<Response2> request) {
        sendRequest(request);
    }

    /**
     * Synchronized because sendRequest and sendAck can run on EventBus and handler threads at
     * once; returns the old value, so the first call yields 100.
     */
    private synchronized short nextSequence() {
        return sequence++;
    }

    public void sendRequest(RequestCommand<Response2> request) {
        request.setSequence(nextSequence());
        request.start();
        // Without a network the request fails at once and never enters pendingCommands, so no
        // timeout is scheduled either.
        if (isNetworkAvailable()) {
            handler.post(new ClientCommandTask(request));
            // Queued after the send task on the same thread, so the timeout can only run once the
            // request has been placed in pendingCommands.
            handler.postDelayed(new CommandTimeoutTask(request), COMMAND_TIMEOUT_MILLIS);
        } else {
            request.fail();
        }

    }

    public void sendAck(ResponseCommand ack) {
        ack.setSequence(nextSequence());
        // Stored before the network check, so an ack created while offline waits in pendingAcks
        // for the next login flush.
        pendingAcks.put(ack.getSequence(), ack);
        if (isNetworkAvailable()) {
            handler.post(new ClientAckTask(ack));
        }

    }

    /**
     * the method which is invoked by heartbeat reminder
     */
    void maintainHeartbeat(String tag) {
        if (isNetworkAvailable()) {
            handler.post(new HeartbeatCommandTask(tag));
        } else {
            // Without a network there is nothing to send, so the lock taken by startHeartbeat is
            // dropped here.
            releaseWakeLock(this, "SessionService#maintainHeartbeat");
        }
    }

    void onHeartbeatAckReceived() {
        handler.post(new HeartbeatAckReceiveTask());
    }

    void connect(String tag) {
        if (isNetworkAvailable()) {
            handler.post(new ConnectTask(tag));
        } else {
            releaseWakeLock(this, "SessionService#connect");
        }
    }

    boolean isConnected() {
        return ioSession != null && ioSession.isConnected();
    }

    boolean isSessionClosed() {
        return ioSession == null || ioSession.isClosing();
    }

    void disconnect(String tag) {
        handler.post(new DisconnectTask(tag));
    }

    void onLoginSuccess(final IoSession session) {
        handler.post(new DidLoginSuccessTask(session));
    }

    /**
     * Returns a cached answer; ConnectivityManager is queried only while networkChanged is set, so
     * between connectivity broadcasts the result stays the same.
     */
    boolean isNetworkAvailable() {
        if (networkChanged) {
            networkChanged = false;
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
        }
        return connected;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Only tears the session down; a new connect comes from a later start command, heartbeat,
        // request, ack or connectivity broadcast.
        ImLog.error("session exception!!" + cause.getMessage());
        disconnect("exceptionCaught");
    }

    /**
     * Runs on a MINA I/O thread: login and heartbeat acks are judged here and handed to the
     * handler as tasks, while every other packet is queued as a MessageReceivedTask.
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        Packet packet = (Packet) message;
        //请求包
        Class clazz = CommandRegistry.getInstance().getCommandClasses().get(packet.getCommandCode());
        if (clazz != null) {
            ImLog.debug("[messageReceived]" + clazz.getSimpleName() + " code:" + Integer.toHexString(packet.getCommandCode()) + " sequence:" + packet.getSequence());
        } else {
            ImLog.error("[messageReceived]未能识别命令字:" + Integer.toHexString(packet.getCommandCode()) + " sequence:" + packet.getSequence());
        }
        if (packet.getCommandCode() != 0x06) {
            Log.d(TAG, "message received:  ver=" + packet.getVersion() + " cmd=" + Integer.toHexString(packet.getCommandCode()) + " src=" + packet.getSrcUid() + " dest=" + packet.getDestUid() + " sequence=" + packet.getSequence());

            // Heartbeat acks are left out of this dump; other bodies are parsed as JSON only to
            // pretty-print them.
            JSONObject jsonObject3 = new JSONObject(packet.getBodyString());
            Log.d(TAG, jsonObject3.toString(2));
        }

        switch (packet.getCommandCode()) {
            //登录
            case 0x02:
                // A zero rcode means success and posts DidLoginSuccessTask; any other value tears
                // the session down.
                LoginCommand.LoginAck loginAck = BaseCommand.unPack(packet, LoginCommand.LoginAck.class);
                if (loginAck.rcode == 0) {
                    onLoginSuccess(session);
                } else {
                    Log.e(TAG, "IM登录失败");
                    ImLog.error("IM登录失败");
                    disconnect("messageReceived");
                }
                break;
            case 0x04:
                // close(false) lets queued writes flush before the session closes.
                session.close(false);
                break;
            //心跳响应
            case 0x06:
                // Posted before the ack is unpacked, so the outstanding heartbeat is cleared and
                // the wake lock released even when rcode is non-zero.
                onHeartbeatAckReceived();
                HeartbeatCommand.AckCommand ackCommand = BaseCommand.unPack(packet, HeartbeatCommand.AckCommand.class);
                if (ackCommand.rcode == 0) {
                    // A differing step is only logged; heartbeatIdleTime and the connector's idle
                    // time stay as they were.
                    if (ackCommand.step != heartbeatIdleTime) {
                        ImLog.warn("receive heartbeat ack change idle time");
                    }
                } else {
                    ImLog.warn("receive heartbeat ack close session");
                    session.close(false);
                }
                break;
            default:
                handleMessage(packet);
        }
    }

    private void handleMessage(Packet packet) {
        handler.post(new MessageReceivedTask(packet));
    }

    /**
     * Looks up the class for the packet's command code and unpacks it only if it is an
     * ExecutableCommand; returns null for unknown codes or any other class.
     */
    ExecutableCommand createServerCommand(Packet packet) {
        Class clazz = CommandRegistry.getInstance().getCommandClasses().get(packet.getCommandCode());
        ExecutableCommand command = null;
        if (clazz != null) {
            if (ReflectionUtils.isSubclassOf(clazz, ExecutableCommand.class)) {
                command = (ExecutableCommand) BaseCommand.unPack(packet, clazz);
            } else {
                Log.e("SessionService", clazz.getName() + " 不是Server2ClientCommand");
            }
        } else {
            Log.w("SessionService", "未能识别的命令字：" + Integer.toHexString(packet.getCommandCode()) + ".IM端可能未返回sequence");
        }
        return command;
    }

    /**
     * Returns null when the code is unregistered or its class is not a Response2.
     */
    Response2 createServerAck(Packet packet) {
        Class clazz = CommandRegistry.getInstance().getCommandClasses().get(packet.getCommandCode());
        Response2 result = null;
        if (clazz != null) {
            if (ReflectionUtils.isSubclassOf(clazz, Response2.class)) {
                result = (Response2) BaseCommand.unPack(packet, clazz);
            } else {
                Log.e("SessionService", clazz.getName() + " 不是Server2ClientAck");
            }
        } else {
            Log.w(TAG, "未能识别的命令字:" + Integer.toHexString(packet.getCommandCode()));
        }
        return result;
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        Packet packet = (Packet) message;
        Class clazz = CommandRegistry.getInstance().getCommandClasses().get(packet.getCommandCode());
        if (clazz != null) {
            ImLog.debug("[messageSent]" + clazz.getSimpleName() + " code:" + Integer.toHexString(packet.getCommandCode()) + " sequence:" + packet.getSequence());
        } else {
            ImLog.error("[messageSent]未能识别命令字:" + Integer.toHexString(packet.getCommandCode()) + " sequence:" + packet.getSequence());
        }
        // Code 0x05 is left out of the body dump, as 0x06 is in messageReceived.
        if (packet.getCommandCode() != 0x05) {
            Log.d(TAG, "message     sent:  ver=" + packet.getVersion() + " cmd=" + Integer.toHexString(packet.getCommandCode()) + " src=" + packet.getSrcUid() + " dest=" + packet.getDestUid() + " sequence=" + packet.getSequence());
            JSONObject jsonObject3 = new JSONObject(packet.getBodyString());
            Log.d(TAG, jsonObject3.toString(2));
        }


    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        ImLog.warn("session closed!!");
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {

    }

    /**
     * Idle events, including the writer idle set in onCreate, are ignored; heartbeats are sent
     * only through ACTION_HEARTBEAT.
     */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        // When the peer closes its side, the session is closed at once without flushing queued
        // writes.
        session.closeNow();
    }

    /**
     * Every newly opened session logs in first; requests issued before the login ack stay pending
     * because loggedIn is still false.
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        sendLoginRequest(session);
    }

    public void sendLoginRequest(IoSession session) {
        session.write(new LoginCommand().pack());
    }


    //收到新的消息,向响应传递
    class MessageReceivedTask implements Runnable {
        Packet packet;

        MessageReceivedTask(Packet packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            //请求包
            RequestCommand<Response2> request = pendingCommands.get(packet.getSequence());
            // Any packet whose sequence matches a pending request is taken as that request's
            // reply, whatever its command code; everything else is handled as a server-initiated
            // command.
            if (request != null) {
                pendingCommands.remove(packet.getSequence());
                // When this returns null the entry has already been removed, so neither
                // handleResponse nor the later timeout's fail is called for it.
                Response2 ack = createServerAck(packet);
                if (ack != null) {
                    request.handleResponse(ack);
                }
            }
            //仲裁通知包
            else {
                ExecutableCommand command = createServerCommand(packet);
                if (command != null) {
                    command.execute();
                    // A command that needs no reply returns null here; otherwise the reply gets a
                    // fresh client sequence in sendAck.
                    ResponseCommand response = command.createResponse();
                    if (response != null) {
                        sendAck(response);
                    }
                }

            }
        }

    }


    //登录成功
    class DidLoginSuccessTask implements Runnable {
        IoSession session;

        DidLoginSuccessTask(IoSession session) {
            this.session = session;
        }

        @Override
        public void run() {
            loggedIn = true;
            ImLog.warn("[DidLoginSuccessTask] login success");
            //需要弱引用处理
            for (int i = pendingCommands.size() - 1; i > -1; i--) {
                RequestCommand<Response2> command = pendingCommands.valueAt(i);
                if (!command.isSending()) {
                    ioSession.write(command.pack());
                    command.markSending();
                }
            }
            // Iterating backwards lets each flushed ack be removed without shifting the indices
            // still to visit; afterwards pendingAcks is empty.
            for (int i = pendingAcks.size() - 1; i > -1; i--) {
                ResponseCommand ack = pendingAcks.valueAt(i);
                ioSession.write(ack.pack());
                int sequence = pendingAcks.keyAt(i);
                pendingAcks.remove(sequence);
            }
            if (heartbeatCommand != null) {
                // Cleared so a heartbeat timeout scheduled before the login finds no match and
                // does not reconnect.
                heartbeatCommand = null;
            }
            // Login ends the work begun by a start or heartbeat, so the wake lock is dropped here.
            releaseWakeLock(SessionService.this, "DidLoginSuccessTask");
        }
    }

    //执行连接,在IoSession中设置标识
    class ConnectTask implements Runnable {
        String tag;

        ConnectTask(String tag) {
            this.tag = tag;
        }

        @Override
        public void run() {
            // A live session is reused; otherwise loggedIn is cleared so nothing is written until
            // the new session's login ack arrives.
            if (isConnected()) {
                ImLog.info("[" + tag + " ConnectTask] session is  connected");
            } else {
                loggedIn = false;
                try {
                    ImLog.warn("[" + tag + " ConnectTask] session connect host: " + host + " port: " + port);
                    ConnectFuture connectFuture = connector.connect(new InetSocketAddress(host, port));
                    // Blocks the handler thread until the connect completes or the 10 s connect
                    // timeout passes; getSession throws when the connect failed, landing in the
                    // catch with ioSession unchanged.
                    connectFuture.awaitUninterruptibly();
                    ioSession = connectFuture.getSession();
                } catch (Exception e) {
                    ImLog.error("[" + tag + " ConnectTask] session connection failure!!");
                    releaseWakeLock(SessionService.this, "ConnectTask");
                }
                // Cleared so an older heartbeat timeout does not tear down the new session.
                if (heartbeatCommand != null) {
                    heartbeatCommand = null;
                }
            }
        }
    }


    //执行断开连接
    class DisconnectTask implements Runnable {

        String reason;

        DisconnectTask(String reason) {
            this.reason = reason;
        }

        @Override
        public void run() {
            loggedIn = false;
            //需要弱引用处理
            for (int i = pendingCommands.size() - 1; i > -1; i--) {
                RequestCommand command = pendingCommands.valueAt(i);
                ImLog.debug("[" + reason + " DisconnectTask] notify command lost with sequence:" + command.getSequence());
                command.fail();
                pendingCommands.remove(pendingCommands.keyAt(i));
            }
            // A session already closing is left as it is; otherwise the close is awaited so the
            // next queued task sees ioSession as null.
            if (!isSessionClosed()) {
                ImLog.warn("[" + reason + " DisconnectTask] close ioSession");
                ioSession.close(false).awaitUninterruptibly();
                ioSession = null;
            }
            if (heartbeatCommand != null) {
                heartbeatCommand = null;
            }
        }
    }

    //执行心跳任务
    class HeartbeatCommandTask implements Runnable {
        String tag;

        HeartbeatCommandTask(String tag) {
            this.tag = tag;
        }

        @Override
        public void run() {
            // Without a logged-in session the heartbeat becomes a reconnect, and the wake lock
            // stays held across it.
            if (isConnected() && loggedIn) {
                ImLog.warn("[" + tag + " HeartbeatCommandTask] sends heartbeat command");
                HeartbeatCommand command = new HeartbeatCommand();
                heartbeatCommand = command;
                // Scheduled before the write so a heartbeat that never gets an ack still ends in
                // InvalidateSocketTask after 10 s.
                handler.postDelayed(new HeartbeatTimeoutTask(command), COMMAND_TIMEOUT_MILLIS);
                ioSession.write(command.pack());
            } else {
                connect("HeartbeatCommandTask");
            }
        }

    }

    //如果心跳命令在10秒内未收到响应，说明session处于不可用状态，要重新连接
    class HeartbeatTimeoutTask implements Runnable {

        HeartbeatCommand command;

        HeartbeatTimeoutTask(HeartbeatCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            // Identity check: a newer heartbeat, an ack, a login, a connect or a disconnect
            // replaces or clears heartbeatCommand, making this timeout do nothing.
            if (command == heartbeatCommand) {
                heartbeatCommand = null;
                ImLog.error("[HeartbeatTimeoutTask] heartbeat ack timeout");
                handler.post(new InvalidateSocketTask());
            }
        }
    }

    //心跳命令收到响应
    class HeartbeatAckReceiveTask implements Runnable {
        @Override
        public void run() {
            ImLog.warn("[HeartbeatAckReceiveTask] receive ack");
            // Releases only when a heartbeat was outstanding, so a late ack after a timeout or
            // reconnect leaves the lock alone.
            if (heartbeatCommand != null) {
                heartbeatCommand = null;
                releaseWakeLock(SessionService.this, "HeartbeatAckReceiveTask");
            }
        }
    }

    //重新连接
    class InvalidateSocketTask implements Runnable {
        @Override
        public void run() {
            // Both calls post tasks, so the disconnect runs to completion before the connect on
            // the same thread.
            disconnect("InvalidateSocketTask");
            connect("InvalidateSocketTask");
        }
    }

    //执行客户端向服务器发送业务命令
    class ClientCommandTask implements Runnable {
        RequestCommand<Response2> request;

        ClientCommandTask(RequestCommand<Response2> command) {
            this.request = command;
        }

        /**
         * Registering before writing lets a later MessageReceivedTask find the request; when not
         * connected or not logged in it waits here unsent for DidLoginSuccessTask or its timeout.
         */
        @Override
        public void run() {
            //加入等待队列
            pendingCommands.put(request.getSequence(), request);
            //如果已经连接上立即发送命令
            if (isConnected() && loggedIn) {
                ioSession.write(request.pack());
                request.markSending();
            }
            //否则需要连接先
            else {
                connect("Client2ServerCommandTask");
            }
        }
    }

    //向服务器发送命令超时通知
    class CommandTimeoutTask implements Runnable {
        RequestCommand command;

        CommandTimeoutTask(RequestCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            //检查命令有没有收到响应
            RequestCommand result = pendingCommands.get(command.getSequence());
            // Still present means no reply and no disconnect removed it within 10 s; the lookup is
            // by sequence number, not by identity.
            if (result != null) {
                pendingCommands.remove(command.getSequence());
                ImLog.debug("[Client2ServerCommandTimeoutTask] notify timeout with sequence:" + command.getSequence());
                command.fail();
            }
        }
    }

    class ClientAckTask implements Runnable {
        ResponseCommand response;

        ClientAckTask(ResponseCommand response) {
            this.response = response;
        }

        @Override
        public void run() {
            //如果已经连接上立即发送命令
            if (isConnected() && loggedIn) {
                // Removed only once written; otherwise the ack stays in pendingAcks for the
                // post-login flush.
                ioSession.write(response.pack());
                pendingAcks.remove(response.getSequence());
            }
            //否则需要连接先
            else {
                connect("Client2ServerAckTask");
            }
        }
    }

    /**
     * Holds at most one chat message and one notification; each run consumes and clears whichever
     * are set, so a run with neither does nothing.
     */
    class PendingEventTask implements Runnable {
        ChatMsg event;
        private Notification notification;

        void setEvent(ChatMsg event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (event != null) {
                chatHandler.onNewMessage(event);
                event = null;
            }
            if (notification != null) {
                //通知栏的显示
                new ChatNotificationHelper(LBApplication.getInstance()).postNotification(notification);
                notification = null;
            }
        }

        public void setNotification(Notification notification) {
            this.notification = notification;
        }
    }
}
