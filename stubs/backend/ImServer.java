// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import backend.Store.*;
import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * The IM socket server: 32-byte big-endian header (version, total length, sequence, command, src,
 * dest, flags) + UTF-8 JSON body. Replies echo the request's sequence; pushes use sequence 0.
 * Packet handling runs under {@link BackendServer#LOCK}; writes go through a per-session queue.
 */
final class ImServer {
    static final int VERSION = 0x00001003, HEADER = 32;
    private static final byte[] CLOSE = new byte[0];

    record Packet(short seq, short cmd, long src, long dest, JsonObject body) {}

    final class Session {
        final Socket socket;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        int uid, oid;
        boolean loggedIn, kicked;

        Session(Socket socket) {
            this.socket = socket;
        }

        void send(int seq, int cmd, long src, long dest, JsonObject body) {
            out.add(encode((short) seq, (short) cmd, src, dest, body));
        }

        void close() {
            out.add(CLOSE);
        }

        private void write() {
            try (OutputStream os = socket.getOutputStream()) {
                for (byte[] b = out.take(); b != CLOSE; b = out.take()) {
                    os.write(b);
                    os.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // connection gone
            } finally {
                closeSocket();
            }
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readInt();
                    int length = in.readInt();
                    if (length < HEADER || length > 16 << 20) break;
                    short seq = in.readShort(), cmd = in.readShort();
                    long src = in.readLong(), dest = in.readLong();
                    in.readInt();
                    byte[] body = new byte[length - HEADER];
                    in.readFully(body);
                    JsonObject json;
                    try {
                        json = J.parse(new String(body, StandardCharsets.UTF_8));
                    } catch (RuntimeException e) {
                        json = new JsonObject();
                    }
                    synchronized (BackendServer.LOCK) {
                        handle(this, new Packet(seq, cmd, src, dest, json));
                    }
                }
            } catch (EOFException ignored) {
                // client closed
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) e.printStackTrace();
            } finally {
                synchronized (BackendServer.LOCK) {
                    if (online.get(uid) == this) online.remove(uid);
                }
                close();
            }
        }

        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            sessions.remove(this);
        }
    }

    private ServerSocket server;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /** uid -> logged-in session; guarded by BackendServer.LOCK. */
    private final Map<Integer, Session> online = new HashMap<>();

    private static Store st() {
        return BackendServer.store();
    }

    static byte[] encode(short seq, short cmd, long src, long dest, JsonObject body) {
        byte[] b = (body == null ? new JsonObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEADER + b.length).putInt(VERSION).putInt(HEADER + b.length).putShort(seq)
                .putShort(cmd).putLong(src).putLong(dest).putInt(0).put(b).array();
    }

    void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket sock = server.accept();
                    sock.setTcpNoDelay(true);
                    Session s = new Session(sock);
                    sessions.add(s);
                    daemon(s::read, "backend-im-read");
                    daemon(s::write, "backend-im-write");
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, "backend-im-accept");
        t.setDaemon(true);
        t.start();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Drops every connection (used by reset and stop). */
    void dropAll() {
        synchronized (BackendServer.LOCK) {
            online.clear();
        }
        for (Session s : sessions) {
            s.close();
            s.closeSocket();
        }
    }

    void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        dropAll();
    }

    boolean isOnline(int uid) {
        return online.containsKey(uid);
    }

    /** True when the user is online in that org. */
    boolean pushTarget(int uid, int oid) {
        Session s = online.get(uid);
        return s != null && s.oid == oid;
    }

    // ------------------------------------------------------------------ pushes

    /** An acked push (14/15/16/32/34/36/86/87/342/344): kept until the client acks its mid, replayed at IM login. */
    long notice(int uid, int oid, int cmd, long src, JsonObject body) {
        long mid = Store.MID.incrementAndGet();
        body.addProperty("mid", mid);
        if (!body.has("time")) body.addProperty("time", System.currentTimeMillis() / 1000);
        st().notices.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(mid, new Notice(mid, cmd, src, oid, body));
        pushOnline(uid, oid, cmd, src, body);
        return mid;
    }

    /** A push for an online session only (oid 0 = whatever org it is in). */
    boolean pushOnline(int uid, int oid, int cmd, long src, JsonObject body) {
        Session s = online.get(uid);
        if (s == null || (oid != 0 && s.oid != oid)) return false;
        s.send(0, cmd, src, uid, body);
        return true;
    }

    /** 12 ForceDown / 13 UserDisable to the user's session; the session no longer counts as logged in. */
    boolean kick(int uid, int cmd, String msg) {
        Session s = online.remove(uid);
        if (s == null) return false;
        s.send(0, cmd, 0, uid, J.o("mid", Store.MID.incrementAndGet(), "msg", msg, "time", System.currentTimeMillis() / 1000));
        s.kicked = true;
        s.loggedIn = false;
        return true;
    }

    // ------------------------------------------------------------------ chat

    private JsonObject item(Msg m) {
        return J.o("mid", m.mid(), "time", m.timeSec(), "msg", m.msg(), "spkinfo", st().speaker(m.from(), m.oid()));
    }

    /** Stores a 1:1 message for the recipient and pushes it (9) when they are online in that org. */
    long deliverPersonal(int from, int to, int oid, JsonObject raw) {
        Msg m = new Msg(Store.MID.incrementAndGet(), from, to, 0, oid, System.currentTimeMillis() / 1000, raw);
        st().inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
        Session s = online.get(to);
        if (s != null && (oid == 0 || s.oid == oid)) s.send(0, 9, from, to, item(m));
        return m.mid();
    }

    /** Stores a group message and pushes it (84) to the members online in the group's org, except the sender. */
    long groupPost(Group g, int from, JsonObject raw) {
        Msg m = new Msg(Store.MID.incrementAndGet(), from, 0, g.id, g.orgId, System.currentTimeMillis() / 1000, raw);
        g.msgs.add(m);
        for (int uid : g.members.keySet()) {
            Session s = online.get(uid);
            if (uid != from && s != null && s.oid == g.orgId) s.send(0, 84, g.id, uid, item(m));
        }
        return m.mid();
    }

    static JsonObject advice(String text) {
        return J.o("objtyp", 9, "data", J.o("txttyp", "1", "txt", text));
    }

    /** After a membership or name change: an advice line in the group and 86 (sync) to the members. */
    void groupChanged(Group g, int actor, String text, boolean exceptActor) {
        groupPost(g, actor, advice(text));
        for (int uid : g.members.keySet())
            if (!exceptActor || uid != actor) notice(uid, g.orgId, 86, g.id, new JsonObject());
    }

    // ------------------------------------------------------------------ packets

    private void handle(Session s, Packet p) {
        JsonObject b = p.body();
        switch (p.cmd()) {
            case 1 -> login(s, p);
            case 3 -> {
                s.send(p.seq(), 4, 0, s.uid, J.o("rcode", 0, "other", ""));
                if (online.get(s.uid) == s) online.remove(s.uid);
                s.loggedIn = false;
            }
            case 5 -> s.send(p.seq(), 6, 0, s.uid, J.o("step", 30, "rcode", s.loggedIn && !s.kicked ? 0 : 1));
            default -> {
                if (!s.loggedIn || s.kicked) {
                    if (List.of(7, 80, 82, 88, 90, 98).contains((int) p.cmd()))
                        s.send(p.seq(), p.cmd() + 1, 0, s.uid, J.o("rcode", 1, "other", "未登录"));
                    return;
                }
                dispatch(s, p, b);
            }
        }
    }

    private void dispatch(Session s, Packet p, JsonObject b) {
        Store st = st();
        int uid = s.uid;
        switch (p.cmd()) {
            case 7 -> {
                int to = (int) p.dest();
                JsonObject msg = J.obj(b, "msg");
                String why = msg == null ? "消息为空" : !st.users.containsKey(to) ? "对方不存在" : !st.active(to, s.oid) ? "对方不是本组织成员" : null;
                if (why != null) {
                    s.send(p.seq(), 8, 0, uid, J.o("rcode", 1, "other", why));
                    return;
                }
                long mid = deliverPersonal(uid, to, s.oid, J.o("objtyp", J.num(msg, "objtyp", 1), "data", J.flat(msg.get("data"))));
                s.send(p.seq(), 8, 0, uid, J.o("rcode", 0, "other", "", "mid", mid));
            }
            case 82 -> {
                Group g = st.groups.get(p.dest());
                JsonObject msg = J.obj(b, "msg");
                if (g == null || g.status != 1 || !g.members.containsKey(uid) || msg == null) {
                    s.send(p.seq(), 83, 0, uid, J.o("rcode", 1, "other", g == null || g.status != 1 ? "群聊不存在" : msg == null ? "消息为空" : "你已不在该群聊中"));
                    return;
                }
                long mid = groupPost(g, uid, J.o("objtyp", J.num(msg, "objtyp", 1), "data", J.flat(msg.get("data"))));
                s.send(p.seq(), 83, 0, uid, J.o("rcode", 0, "other", "", "mid", mid));
            }
            case 80 -> groupCreateOrAdd(s, p, b);
            case 88 -> {
                Group g = st.groups.get(p.dest());
                if (g != null && g.members.remove(uid) != null) {
                    long t = st.tick();
                    g.quit.put(uid, t);
                    g.hwm.remove(uid);
                    g.updatedTime = t;
                    if (g.members.isEmpty()) g.status = -1;
                    else groupChanged(g, uid, name(uid) + "退出了群聊", true);
                }
                s.send(p.seq(), 89, 0, uid, J.o("rcode", 0, "other", ""));
            }
            case 90 -> {
                Group g = st.groups.get(p.dest());
                if (g == null || g.status != 1 || g.feedId == null) {
                    s.send(p.seq(), 91, 0, uid, J.o("rcode", 1, "other", "派对群聊不存在"));
                    return;
                }
                List<String> added = new ArrayList<>();
                for (int who : ints(b, "uidlst")) {
                    if (!g.members.containsKey(who) && st.active(who, g.orgId)) {
                        st.addToGroup(g, who, st.tick());
                        added.add(name(who));
                    }
                }
                if (!added.isEmpty()) groupChanged(g, uid, String.join("、", added) + "加入了群聊", true);
                s.send(p.seq(), 91, 0, uid, J.o("rcode", 0, "other", "", "gid", g.id));
            }
            case 98 -> {
                long gid = J.num(b, "gid", 0);
                int agree = (int) J.num(b, "agree", 1);
                Group g = st.groups.get(gid);
                Integer inviter = g == null ? null : g.invites.remove(uid);
                if (agree == 2) {
                    if (inviter != null)
                        deliverPersonal(uid, inviter, g.orgId, advice(name(uid) + "拒绝了你的群聊邀请"));
                    s.send(p.seq(), 99, 0, uid, J.o("rcode", 0, "other", ""));
                } else if (g == null || g.status != 1) {
                    s.send(p.seq(), 99, 0, uid, J.o("rcode", 1, "other", "群聊已解散"));
                } else if (inviter == null && !g.members.containsKey(uid)) {
                    s.send(p.seq(), 99, 0, uid, J.o("rcode", 1, "other", "邀请已失效"));
                } else {
                    if (!g.members.containsKey(uid)) {
                        st.addToGroup(g, uid, st.tick());
                        groupChanged(g, uid, name(uid) + "加入了群聊", true);
                        notice(uid, g.orgId, 87, g.id, new JsonObject());
                    }
                    s.send(p.seq(), 99, 0, uid, J.o("rcode", 0, "other", ""));
                }
            }
            case 70 -> st.inbox.getOrDefault(uid, new ArrayList<>()).removeIf(m -> m.mid() == J.num(b, "recvmid", -1));
            case 11 -> st.inbox.getOrDefault(uid, new ArrayList<>())
                    .removeIf(m -> m.mid() <= J.num(b, "recvmid", -1) && (m.oid() == 0 || m.oid() == s.oid));
            case 92 -> {
                Group g = st.groups.get(p.dest());
                if (g != null && g.members.containsKey(uid))
                    g.hwm.merge(uid, J.num(b, "recvmid", 0), Math::max);
            }
            case 17, 18, 19, 33, 35, 37, 93, 94, 343, 345 -> {
                Map<Long, Notice> n = st.notices.get(uid);
                if (n != null) n.remove(J.num(b, "mid", -1));
            }
            default -> {
                // 97 (ChatMessageAck) carries no mid; unknown commands are ignored
            }
        }
    }

    private void login(Session s, Packet p) {
        Store st = st();
        int uid = (int) p.src(), oid = (int) J.num(p.body(), "oid", 0);
        User u = st.users.get(uid);
        String why = u == null ? "用户不存在" : u.disabled ? "账号已被禁用" : !st.active(uid, oid) ? "不是该组织的有效成员" : null;
        if (why != null) {
            s.send(p.seq(), 2, 0, uid, J.o("rcode", 1, "other", why));
            return;
        }
        Session old = online.get(uid);
        if (old != null && old != s) kick(uid, 12, "您的账号已在其他设备登录");
        if (s.loggedIn && s.uid != uid && online.get(s.uid) == s) online.remove(s.uid);
        s.uid = uid;
        s.oid = oid;
        s.loggedIn = true;
        s.kicked = false;
        online.put(uid, s);
        s.send(p.seq(), 2, 0, uid, J.o("rcode", 0, "other", ""));
        // backlog: personal history (10), group history (85) and pending notices
        JsonArray mine = new JsonArray();
        for (Msg m : st.inbox.getOrDefault(uid, List.of())) if (m.oid() == 0 || m.oid() == oid) mine.add(item(m));
        if (mine.size() > 0) s.send(0, 10, 0, uid, J.o("msglst", mine));
        for (Group g : st.groups.values()) {
            if (g.status != 1 || g.orgId != oid || !g.members.containsKey(uid)) continue;
            JsonArray list = new JsonArray();
            long hwm = g.hwm.getOrDefault(uid, 0L);
            for (Msg m : g.msgs) if (m.mid() > hwm && m.from() != uid) list.add(item(m));
            if (list.size() > 0) s.send(0, 85, g.id, uid, J.o("msglst", list));
        }
        for (Notice n : st.notices.getOrDefault(uid, new LinkedHashMap<>()).values())
            if (n.oid() == 0 || n.oid() == oid) s.send(0, n.cmd(), n.src(), uid, n.body());
    }

    private void groupCreateOrAdd(Session s, Packet p, JsonObject b) {
        Store st = st();
        int uid = s.uid;
        List<Integer> wanted = new ArrayList<>();
        for (int who : ints(b, "uidlst")) if (who != uid && !wanted.contains(who) && st.active(who, s.oid)) wanted.add(who);
        String gname = J.str(b, "gname", "");
        if (p.dest() == 0) {
            if (wanted.isEmpty()) {
                s.send(p.seq(), 81, 0, uid, J.o("rcode", 1, "other", "请选择本组织的群成员"));
                return;
            }
            long t = st.tick();
            Group g = st.newGroup(gname, uid, s.oid, t);
            for (int who : wanted) st.addToGroup(g, who, t);
            if (gname.isEmpty()) g.name = st.defaultGroupName(g);
            s.send(p.seq(), 81, 0, uid, J.o("rcode", 0, "other", "", "gid", g.id));
            groupPost(g, uid, advice(name(uid) + "发起了群聊"));
            for (int who : wanted) notice(who, g.orgId, 87, g.id, new JsonObject());
            return;
        }
        Group g = st.groups.get(p.dest());
        if (g == null || g.status != 1 || !g.members.containsKey(uid)) {
            s.send(p.seq(), 81, 0, uid, J.o("rcode", 1, "other", g == null || g.status != 1 ? "群聊不存在" : "你已不在该群聊中"));
            return;
        }
        wanted.removeIf(g.members::containsKey);
        if (uid == g.creator) {
            List<String> names = new ArrayList<>();
            for (int who : wanted) {
                st.addToGroup(g, who, st.tick());
                names.add(name(who));
            }
            if (!wanted.isEmpty()) {
                groupChanged(g, uid, name(uid) + "邀请" + String.join("、", names) + "加入了群聊", true);
                for (int who : wanted) notice(who, g.orgId, 87, g.id, new JsonObject());
            }
        } else {
            for (int who : wanted) {
                g.invites.put(who, uid);
                deliverPersonal(uid, who, g.orgId, J.o("objtyp", 11, "data", J.o("gid", String.valueOf(g.id), "gname", g.name,
                        "txt", name(uid) + "邀请你加入群聊“" + g.name + "”")));
            }
        }
        s.send(p.seq(), 81, 0, uid, J.o("rcode", 0, "other", "", "gid", g.id));
    }

    private static List<Integer> ints(JsonObject b, String k) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : J.arr(b, k)) {
            try {
                out.add(e.getAsInt());
            } catch (RuntimeException ignored) {
                // not a number
            }
        }
        return out;
    }

    private static String name(int uid) {
        User u = st().users.get(uid);
        return u == null ? String.valueOf(uid) : u.realname.isEmpty() ? u.mobile : u.realname;
    }
}
