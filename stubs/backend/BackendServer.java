// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import com.google.gson.JsonObject;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's HTTP API (http://127.0.0.1:18080/) and IM server (127.0.0.1:8100),
 * with in-memory state seeded from /backend/seed.json. Everything here is static so tests can
 * call it from anywhere; {@link #start()} is idempotent per JVM.
 */
public final class BackendServer {
    public static final int HTTP_PORT = 18080, IM_PORT = 8100;
    /** Guards all backend state (HTTP handlers and IM packet handling run under it). */
    static final Object LOCK = new Object();
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static volatile Store store;
    private static BackendServer instance;
    private static final Api API = new Api();
    private static final ImServer IM = new ImServer();
    private final Http http = new Http();

    private BackendServer() {}

    static Store store() {
        return store;
    }

    static ImServer im() {
        return IM;
    }

    static Api api() {
        return API;
    }

    /** Starts HTTP on 127.0.0.1:18080 and IM on 127.0.0.1:8100 once per JVM; later calls return the running server. */
    public static synchronized BackendServer start() {
        if (instance != null) return instance;
        synchronized (LOCK) {
            store = Store.load();
        }
        BackendServer b = new BackendServer();
        try {
            API.register(b.http);
            b.http.start(HTTP_PORT);
            IM.start(IM_PORT);
        } catch (IOException e) {
            b.http.stop();
            IM.stop();
            throw new UncheckedIOException("backend ports 18080/8100 not available", e);
        }
        instance = b;
        return b;
    }

    /** Reloads the seed data and drops IM sessions, tokens, codes, uploads and messages. */
    public static void reset() {
        IM.dropAll();
        synchronized (LOCK) {
            store = Store.load();
            SMS.clear();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend: HTTP " + baseUrl() + " , IM 127.0.0.1:" + IM_PORT + " , SMS log " + smsLogPath().toAbsolutePath());
        Thread.currentThread().join();
    }

    public static String baseUrl() {
        return Store.BASE;
    }

    // ------------------------------------------------------------------ SMS

    static Path smsLogPath() {
        return Path.of(System.getProperty("backend.smslog", "target/stub-sms.log"));
    }

    /** "Sends" an SMS: remembers the code and appends a line to the SMS log. */
    static void sms(String mobile, String code, String purpose) {
        SMS.put(mobile, code);
        try {
            Path p = smsLogPath();
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            Files.writeString(p, LocalDateTime.now().withNano(0) + " mobile=" + mobile + " code=" + code + " purpose=" + purpose + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("backend: cannot write SMS log: " + e);
        }
    }

    /** The last code "sent" to a mobile (verification or invitation), or null. */
    public static String lastSmsCode(String mobile) {
        return SMS.get(mobile);
    }

    // ------------------------------------------------------------------ test accessors

    /** True when the user has a logged-in IM session. */
    public static boolean isOnline(int uid) {
        synchronized (LOCK) {
            return IM.isOnline(uid);
        }
    }

    /** Pushes 12 ForceDown to the user's IM session; false when the user is not online. */
    public static boolean pushForceDown(int uid, String msg) {
        synchronized (LOCK) {
            return IM.kick(uid, 12, msg);
        }
    }

    /** Disables the account: login, tokens and IM login are refused, and 13 is pushed if online. */
    public static void disableUser(int uid, String msg) {
        synchronized (LOCK) {
            Store.User u = store.users.get(uid);
            if (u == null) throw new IllegalArgumentException("no user " + uid);
            u.disabled = true;
            store.tokens.values().removeIf(t -> t.uid() == uid);
            IM.kick(uid, 13, msg);
        }
    }

    /** Makes every access token of the user expired (the next Bearer request gets HTTP 401). */
    public static void expireTokens(int uid) {
        synchronized (LOCK) {
            store.tokens.replaceAll((k, t) -> t.uid() == uid ? new Store.Token(t.token(), uid, 0) : t);
        }
    }

    /**
     * Sends a 1:1 text message as another client of fromUid would (cmd 7). The org is the
     * recipient's current IM org when the sender belongs to it, else the first org they share.
     * Returns the message id.
     */
    public static long sendChat(int fromUid, int toUid, String text) {
        synchronized (LOCK) {
            int oid = 0;
            for (Store.Member m : store.membershipsOf(toUid))
                if (store.active(fromUid, m.topOrgId) && store.active(toUid, m.topOrgId) && (oid == 0 || IM.pushTarget(toUid, m.topOrgId)))
                    oid = m.topOrgId;
            if (oid == 0) throw new IllegalArgumentException(fromUid + " and " + toUid + " share no org");
            return IM.deliverPersonal(fromUid, toUid, oid, J.o("objtyp", 1, "data", J.o("txttyp", "1", "txt", text)));
        }
    }

    /** Sends a text to a group as its member fromUid would (cmd 82). Returns the message id. */
    public static long sendGroupChat(int fromUid, long gid, String text) {
        synchronized (LOCK) {
            Store.Group g = store.groups.get(gid);
            if (g == null || !g.members.containsKey(fromUid)) throw new IllegalArgumentException(fromUid + " is not in group " + gid);
            return IM.groupPost(g, fromUid, J.o("objtyp", 1, "data", J.o("txttyp", "1", "txt", text)));
        }
    }

    /** Pushes any command with a JSON object body (sequence 0) to an online user; false when offline. */
    public static boolean push(int uid, int cmd, String jsonBody) {
        JsonObject body = J.parse(jsonBody);
        synchronized (LOCK) {
            return IM.pushOnline(uid, 0, cmd, 0, body);
        }
    }
}
