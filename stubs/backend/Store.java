// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import com.google.gson.*;
import com.google.gson.annotations.SerializedName;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All backend state, in memory, rebuilt from seed.json by {@link #load()}. Callers hold
 * {@link BackendServer#LOCK} while reading or changing it.
 */
final class Store {
    static final String BASE = "http://127.0.0.1:18080/";
    static final int LEVEL_ORG = 1, LEVEL_SECRETARY = 2, LEVEL_NORMAL = 3;
    static final int UNINVITED = 0, INVITED = 1, ACTIVE = 2, DISABLED = 3, DELETED = 4;
    /** Message and notice ids: increasing for the whole JVM, so a client that keeps its data across reset() never sees a reused id. */
    static final AtomicLong MID = new AtomicLong(System.currentTimeMillis());

    static final class User {
        @SerializedName("userId") int id;
        int sex, telShield, birthdayShield, certificatedCount;
        String mobile, password, realname = "", pinyin = "", portrait = "", companyName = "", companyRole = "", email = "",
                interests = "", signature = "", industry = "", hometown = "", school = "", birthday = "", province = "", city = "";
        String clientId, clientSecret;
        boolean disabled;
        long createdTime, updatedTime;
        Set<Integer> certifiedBy = new LinkedHashSet<>(), greeted = new LinkedHashSet<>();
        Map<Integer, Integer> settings = new HashMap<>();
    }

    static final class Org {
        int id, parentId, position, organizerUserId, secretaryUserId;
        String name, pinyin, intro = "", logo = "", catPic = "", typeOrgName, typeMemName, orgGreeting, secretaryGreeting;
        boolean disabled;
        long createdTime, updatedTime;
        JsonObject welcome;
        JsonArray timeline = new JsonArray(), plugins = new JsonArray(), privileges = new JsonArray();
        List<Org> subOrgs = new ArrayList<>();
    }

    /** A user's place in one top org: orgId is the node (the top org or one of its sub-orgs). */
    static final class Member {
        int userId, topOrgId, orgId, state = ACTIVE, level = LEVEL_NORMAL;
        long createdTime, updatedTime;
    }

    static final class Company {
        int id, userId, orgId, pv, scanSum;
        String companyName, logoUrl, liveappUrl, liveappList;
        long createdTime, updatedTime;
    }

    static final class Feed {
        int id, orgId, userId, type, isStick, isOrgPublish, isSecretaryPublish;
        String title, content, location, linkImage, linkTitle, linkUrl, linkDescription;
        Long startTime, endTime, expireTime, groupId;
        boolean deleted;
        long createdTime, updatedTime;
        List<String> pics = new ArrayList<>(), addPics = new ArrayList<>();
        Set<Integer> joined = new LinkedHashSet<>(), zan = new LinkedHashSet<>(), hehe = new LinkedHashSet<>(), complain = new LinkedHashSet<>();
    }

    static final class Comment {
        int id, publishId, fromId, toId, type;
        Integer parentCommentId;
        String content;
        boolean deleted;
        long createdTime, updatedTime;
    }

    static final class Group {
        long id;
        String name;
        int creator, orgId, status = 1;
        Integer feedId;
        long createdTime, updatedTime;
        final Map<Integer, Long> members = new LinkedHashMap<>(), quit = new LinkedHashMap<>();
        /** Per member: highest group message id acknowledged (92) or present when they joined. */
        final Map<Integer, Long> hwm = new HashMap<>();
        /** Pending join invitations: invitee -> inviter. */
        final Map<Integer, Integer> invites = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    /** A chat message; msg is the RawMsgObject {objtyp, data:{flat strings}}. */
    record Msg(long mid, int from, int to, long gid, int oid, long timeSec, JsonObject msg) {}

    /** A server push that the client acknowledges by mid; kept until acked, replayed at IM login. */
    record Notice(long mid, int cmd, long src, int oid, JsonObject body) {}

    static final class Pack {
        @SerializedName("packetId") int id;
        String title, subtitle, description, packetName;
        double price;
        long createdTime, updatedTime;
        List<Emo> emoticons = new ArrayList<>();
        transient byte[] zip;
    }

    static final class Emo {
        int id;
        String code, title;
    }

    static final class UserPack {
        int status;
        long createdTime, updatedTime;
    }

    record Code(String code, long expires) {}

    /** A mobile that passed code verification: for registration (inviteOrgId may be 0) or password reset. */
    record Verified(long until, int inviteOrgId, String inviteCode) {}

    static final class Invite {
        String code, mobile;
        int orgId, inviterId;
        boolean used;
    }

    record Token(String token, int uid, long expires) {}

    record Upload(byte[] data, String contentType) {}

    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Org> orgs = new TreeMap<>();
    final List<Member> members = new ArrayList<>();
    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<Integer, Feed> feeds = new TreeMap<>();
    final Map<Integer, Comment> comments = new TreeMap<>();
    final Map<Long, Group> groups = new TreeMap<>();
    final Map<Integer, Pack> packs = new TreeMap<>();
    final Map<Integer, Map<Integer, UserPack>> userPacks = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Verified> verified = new HashMap<>();
    final List<Invite> invites = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Upload> files = new ConcurrentHashMap<>();
    final Map<Integer, List<Msg>> inbox = new HashMap<>();
    final Map<Integer, LinkedHashMap<Long, Notice>> notices = new HashMap<>();
    final List<String> leaveMessages = new ArrayList<>();
    final List<String> slides = new ArrayList<>();
    JsonObject appVersion = new JsonObject(), secretaryInfo;
    JsonArray secretaryMessage = new JsonArray();
    String gradeUrl = "";
    int nextUserId = 30001, nextFeedId = 1, nextCommentId = 1, nextCompanyId = 1, nextFileId = 1;
    long nextGroupId = 9001, clock;

    /** A strictly increasing clock (epoch ms); "ts" values handed to clients come from it. */
    long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    static String abs(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) return url;
        return BASE + (url.startsWith("/") ? url.substring(1) : url);
    }

    // ------------------------------------------------------------------ seed

    static Store load() {
        String text;
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json")));
        } catch (IOException e) {
            throw new UncheckedIOException("backend seed.json not found", e);
        }
        Store s = new Store();
        s.seed(J.parse(text));
        return s;
    }

    private void seed(JsonObject root) {
        long now = tick();
        for (JsonElement e : J.arr(root, "orgs")) addOrg(J.GSON.fromJson(e, Org.class), 0, now);
        for (JsonElement e : J.arr(root, "users")) {
            User u = J.GSON.fromJson(e, User.class);
            if (u.pinyin.isEmpty()) u.pinyin = pinyin(u.realname);
            u.portrait = abs(u.portrait);
            u.createdTime = u.updatedTime = now;
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
            for (JsonElement me : J.arr(e.getAsJsonObject(), "members")) {
                Member m = J.GSON.fromJson(me, Member.class);
                m.userId = u.id;
                m.topOrgId = top(orgs.get(m.orgId)).id;
                m.createdTime = m.updatedTime = now;
                members.add(m);
            }
        }
        for (JsonElement e : J.arr(root, "invitationCodes")) invites.add(J.GSON.fromJson(e, Invite.class));
        for (JsonElement e : J.arr(root, "emoticonPacks")) {
            Pack p = J.GSON.fromJson(e, Pack.class);
            p.createdTime = p.updatedTime = now;
            p.zip = Media.packZip(p);
            packs.put(p.id, p);
        }
        for (JsonElement e : J.arr(root, "userPacks")) {
            UserPack up = J.GSON.fromJson(e, UserPack.class);
            up.createdTime = up.updatedTime = now;
            userPacks.computeIfAbsent((int) J.num(e.getAsJsonObject(), "userId", 0), k -> new HashMap<>())
                    .put((int) J.num(e.getAsJsonObject(), "packetId", 0), up);
        }
        for (JsonElement e : J.arr(root, "slides")) slides.add(e.getAsString());
        if (J.obj(root, "appVersion") != null) appVersion = J.obj(root, "appVersion");
        gradeUrl = abs(J.str(root, "gradeUrl", ""));
        secretaryMessage = J.arr(root, "secretaryMessage");
        for (JsonElement e : J.arr(root, "feeds")) {
            JsonObject o = e.getAsJsonObject();
            Feed f = J.GSON.fromJson(o, Feed.class);
            f.id = nextFeedId++;
            f.linkUrl = abs(f.linkUrl);
            f.linkImage = abs(f.linkImage);
            f.pics.replaceAll(Store::abs);
            f.createdTime = f.updatedTime = now - J.num(o, "ageMinutes", 0) * 60_000L;
            if (o.has("startInHours")) {
                f.startTime = now + J.num(o, "startInHours", 0) * 3_600_000L;
                f.endTime = f.startTime + J.num(o, "hours", 2) * 3_600_000L;
            }
            publish(f);
            if (f.groupId != null) for (int uid : f.joined) addToGroup(groups.get(f.groupId), uid, f.createdTime);
        }
        for (JsonElement e : J.arr(root, "comments")) {
            Comment c = J.GSON.fromJson(e, Comment.class);
            Feed f = feeds.get(c.publishId);
            c.id = nextCommentId++;
            if (c.toId == 0) c.toId = f.userId;
            c.createdTime = c.updatedTime = now - J.num(e.getAsJsonObject(), "ageMinutes", 0) * 60_000L;
            comments.put(c.id, c);
            if (c.type == 1) f.zan.add(c.fromId);
            if (c.type == 2) f.hehe.add(c.fromId);
        }
    }

    private void addOrg(Org g, int parentId, long now) {
        g.parentId = parentId;
        if (g.pinyin == null) g.pinyin = pinyin(g.name);
        g.logo = abs(g.logo);
        g.catPic = abs(g.catPic);
        if (g.welcome != null && g.welcome.has("pic")) g.welcome.addProperty("pic", abs(J.str(g.welcome, "pic", "")));
        g.createdTime = g.updatedTime = now;
        orgs.put(g.id, g);
        for (Org sub : g.subOrgs) addOrg(sub, g.id, now);
    }

    /** Latin names keep their letters; anything else sorts under "#". */
    static String pinyin(String name) {
        if (name == null || name.isEmpty() || !name.matches("[A-Za-z0-9 ]+")) return "#";
        return name.toLowerCase().replace(" ", "");
    }

    // ------------------------------------------------------------------ lookups

    Org top(Org o) {
        while (o != null && o.parentId != 0) o = orgs.get(o.parentId);
        return o;
    }

    boolean isTop(int orgId) {
        Org o = orgs.get(orgId);
        return o != null && o.parentId == 0;
    }

    Member member(int uid, int topOrgId) {
        for (Member m : members) if (m.userId == uid && m.topOrgId == topOrgId) return m;
        return null;
    }

    List<Member> membersOf(int topOrgId) {
        List<Member> out = new ArrayList<>();
        for (Member m : members) if (m.topOrgId == topOrgId) out.add(m);
        return out;
    }

    List<Member> membershipsOf(int uid) {
        List<Member> out = new ArrayList<>();
        for (Member m : members) if (m.userId == uid) out.add(m);
        return out;
    }

    /** An activated, enabled member of an enabled top org. */
    boolean active(int uid, int topOrgId) {
        Member m = member(uid, topOrgId);
        User u = users.get(uid);
        Org o = orgs.get(topOrgId);
        return m != null && m.state == ACTIVE && u != null && !u.disabled && o != null && !o.disabled;
    }

    List<Integer> activeUids(int topOrgId) {
        List<Integer> out = new ArrayList<>();
        for (Member m : membersOf(topOrgId)) if (active(m.userId, topOrgId)) out.add(m.userId);
        return out;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile != null && u.mobile.equals(mobile)) return u;
        return null;
    }

    User byClient(String clientId) {
        for (User u : users.values()) if (clientId != null && clientId.equals(u.clientId)) return u;
        return null;
    }

    /** A profile change: bumps the user and their member rows, so incremental syncs carry it. */
    void touchUser(User u) {
        long t = tick();
        u.updatedTime = t;
        for (Member m : membershipsOf(u.id)) m.updatedTime = t;
    }

    int infoPercent(User u) {
        String[] f = {u.portrait, u.realname, u.companyName, u.companyRole, u.mobile, u.email, u.interests, u.signature, u.school, u.birthday};
        int n = 0;
        for (String s : f) if (s != null && !s.isEmpty()) n++;
        return n * 100 / f.length;
    }

    int commentSum(Feed f) {
        int n = 0;
        for (Comment c : comments.values())
            if (c.publishId == f.id && !c.deleted && (c.type == 0 || c.type == 3 || c.type == 4)) n++;
        return n;
    }

    /** Stores a new feed: org/secretary flags from the author's level; a party (type 8) gets its group chat. */
    void publish(Feed f) {
        Member m = member(f.userId, f.orgId);
        f.isOrgPublish = m != null && m.level == LEVEL_ORG ? 1 : 0;
        f.isSecretaryPublish = m != null && m.level == LEVEL_SECRETARY ? 1 : 0;
        feeds.put(f.id, f);
        if (f.type == 8) {
            Group g = newGroup(f.title == null ? "派对" : f.title, f.userId, f.orgId, f.createdTime);
            g.feedId = f.id;
            f.groupId = g.id;
        }
    }

    // ------------------------------------------------------------------ groups

    Group newGroup(String name, int creator, int orgId, long time) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = name;
        g.creator = creator;
        g.orgId = orgId;
        g.createdTime = g.updatedTime = time;
        groups.put(g.id, g);
        addToGroup(g, creator, time);
        return g;
    }

    void addToGroup(Group g, int uid, long time) {
        if (g.members.containsKey(uid)) return;
        g.members.put(uid, time);
        g.quit.remove(uid);
        g.invites.remove(uid);
        g.hwm.put(uid, g.msgs.isEmpty() ? 0L : g.msgs.get(g.msgs.size() - 1).mid());
        g.updatedTime = time;
    }

    /** A group name made from the first members' names, used when a group is created without one. */
    String defaultGroupName(Group g) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int uid : g.members.keySet()) {
            User u = users.get(uid);
            if (u == null) continue;
            if (n++ == 3) {
                sb.append("…");
                break;
            }
            if (sb.length() > 0) sb.append("、");
            sb.append(u.realname.isEmpty() ? u.mobile : u.realname);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ JSON views

    JsonObject speaker(int uid, int oid) {
        User u = users.get(uid);
        return J.o("uid", uid, "realname", u == null ? "" : u.realname, "portrait", u == null ? "" : u.portrait,
                "clienttype", 2, "orgUserId", oid);
    }

    JsonObject userJson(User u, int topOrgId, int viewer) {
        Member m = member(u.id, topOrgId);
        User v = users.get(viewer);
        boolean self = viewer == u.id;
        int clicked = v == null || self ? 0 : v.greeted.contains(u.id) ? (u.greeted.contains(v.id) ? 2 : 1) : 0;
        return J.o("userId", u.id, "portrait", u.portrait, "realname", u.realname, "sex", u.sex,
                "companyName", u.companyName, "companyRole", u.companyRole, "level", m == null ? LEVEL_NORMAL : m.level,
                "mobile", self || u.telShield == 0 ? u.mobile : "", "email", u.email, "interests", u.interests,
                "signature", u.signature, "industry", u.industry, "hometown", u.hometown, "school", u.school,
                "birthday", self || u.birthdayShield == 0 ? u.birthday : "", "state", m == null ? null : m.state,
                "province", u.province, "city", u.city, "telShield", u.telShield, "birthdayShield", u.birthdayShield,
                "infoPercent", infoPercent(u), "isClicked", clicked, "certificatedCount", u.certificatedCount);
    }

    JsonObject memberJson(Member m) {
        User u = users.get(m.userId);
        return J.o("userId", m.userId, "orgId", m.orgId, "state", m.state, "createdTime", m.createdTime,
                "updatedTime", m.updatedTime, "companyName", u.companyName, "companyRole", u.companyRole,
                "level", m.level, "pinyin", u.pinyin, "sex", u.sex, "portrait", u.portrait, "realname", u.realname,
                "certificatedCount", u.certificatedCount);
    }

    JsonObject orgTree(Org o, boolean withDisabled) {
        JsonArray subs = new JsonArray();
        for (Org s : o.subOrgs) if (withDisabled || !s.disabled) subs.add(orgTree(s, withDisabled));
        return J.o("id", o.id, "parentId", o.parentId, "position", o.position, "name", o.name, "catPic", o.logo,
                "pinyin", o.pinyin, "createdTime", o.createdTime, "updatedTime", o.updatedTime,
                "disabled", o.disabled ? 1 : 0, "subOrgs", subs);
    }

    /** The org as LoginResponse.Organization; SuperOrg adds its own fields to this. */
    JsonObject loginOrg(Org o, int uid) {
        Member m = member(uid, o.id);
        User organizer = users.get(o.organizerUserId);
        boolean off = m == null || m.state != ACTIVE || o.disabled;
        return J.o("id", o.id, "orgUserId", o.organizerUserId, "realname", organizer == null ? o.name : organizer.realname,
                "orgName", o.name, "catPic", o.catPic, "logo", o.logo, "welcome", o.welcome, "timeline", o.timeline,
                "isDisabled", off ? 1 : 0, "typeOrgName", o.typeOrgName, "typeMemName", o.typeMemName);
    }

    JsonObject superOrg(Org o, int uid) {
        JsonObject j = loginOrg(o, uid);
        List<Integer> act = activeUids(o.id);
        act.sort(Comparator.comparingInt((Integer id) -> -users.get(id).certificatedCount).thenComparing(id -> id));
        int feedQty = 0;
        for (Feed f : feeds.values()) if (f.orgId == o.id && !f.deleted) feedQty++;
        j.addProperty("intro", o.intro);
        j.addProperty("memberQty", act.size());
        j.addProperty("feedQty", feedQty);
        j.addProperty("organizerUserId", o.organizerUserId);
        j.addProperty("orgDisabled", o.disabled ? 1 : 0);
        j.add("topMembers", J.el(act.subList(0, Math.min(8, act.size()))));
        return j;
    }

    JsonObject feedJson(Feed f, int viewer) {
        User a = users.get(f.userId);
        return J.o("id", f.id, "orgId", f.orgId, "userId", f.userId, "portrait", a.portrait, "realname", a.realname,
                "credit", a.certificatedCount, "sex", a.sex, "type", f.type, "title", f.title, "city", a.city,
                "commentSum", commentSum(f), "heheSum", f.hehe.size(), "zanSum", f.zan.size(),
                "startTime", f.startTime, "endTime", f.endTime, "location", f.location, "groupId", f.groupId,
                "createdTime", f.createdTime, "updatedTime", f.updatedTime, "content", f.content,
                "linkImage", f.linkImage, "linkTitle", f.linkTitle, "linkUrl", f.linkUrl, "linkDescription", f.linkDescription,
                "isStick", f.isStick, "expireTime", f.expireTime, "delete", f.deleted ? 1 : 0, "imageCount", f.pics.size(),
                "picList", f.pics, "joinedUserList", new ArrayList<>(f.joined), "addPicList", f.addPics,
                "joined", String.valueOf(f.joined.contains(viewer)), "hehe", String.valueOf(f.hehe.contains(viewer)),
                "zan", String.valueOf(f.zan.contains(viewer)), "complain", String.valueOf(f.complain.contains(viewer)),
                "isOrgPublish", f.isOrgPublish, "isSecretaryPublish", f.isSecretaryPublish,
                "coverImage", f.pics.isEmpty() ? null : f.pics.get(0));
    }

    JsonObject commentJson(Comment c) {
        User from = users.get(c.fromId), to = users.get(c.toId);
        return J.o("id", c.id, "fromId", c.fromId, "toId", c.toId, "content", c.content, "parentCommentId", c.parentCommentId,
                "createdTime", c.createdTime, "updatedTime", c.updatedTime, "publishId", c.publishId, "type", c.type,
                "stats", c.deleted ? 1 : 0, "fromGender", from == null ? 0 : from.sex,
                "fromUsername", from == null ? "" : from.realname, "fromPortrait", from == null ? "" : from.portrait,
                "fromCredit", from == null ? 0 : from.certificatedCount, "toGender", to == null ? 0 : to.sex,
                "toUsername", to == null ? "" : to.realname, "toProtrait", to == null ? "" : to.portrait);
    }

    JsonObject relativeJson(Comment c) {
        Feed f = feeds.get(c.publishId);
        User from = users.get(c.fromId);
        return J.o("id", c.id, "publishId", c.publishId, "fromId", c.fromId, "updatedTime", c.updatedTime,
                "state", c.deleted ? 1 : 0, "publishContent", f.content != null ? f.content : f.title,
                "publishState", f.deleted ? 1 : 0, "publishType", f.type, "type", c.type, "realname", from.realname,
                "parentId", c.parentCommentId, "sex", from.sex, "portrait", from.portrait, "credit", from.certificatedCount,
                "content", c.content, "picUrl", f.pics.isEmpty() ? null : f.pics.get(0), "linkUrl", f.linkUrl,
                "linkImage", f.linkImage, "linkDescription", f.linkDescription, "linkTitle", f.linkTitle);
    }

    JsonObject groupJson(Group g) {
        return J.o("id", g.id, "name", g.name, "userId", g.creator, "orgId", g.orgId, "groupStatus", g.status,
                "createdTime", g.createdTime, "updatedTime", g.updatedTime, "memberCount", g.members.size(),
                "groupImage", portraitOf(g.creator));
    }

    String portraitOf(int uid) {
        User u = users.get(uid);
        return u == null ? "" : u.portrait;
    }

    JsonObject companyJson(Company c) {
        return J.o("userId", c.userId, "orgId", c.orgId, "id", c.id, "companyName", c.companyName, "logoUrl", c.logoUrl,
                "liveappList", c.liveappList, "liveappUrl", c.liveappUrl, "createdTime", c.createdTime,
                "updatedTime", c.updatedTime, "scanSum", c.scanSum, "pv", c.pv);
    }

    String packBase(Pack p) {
        return p.packetName + "/";
    }

    JsonObject packJson(Pack p, int uid) {
        UserPack up = userPacks.getOrDefault(uid, Map.of()).get(p.id);
        String b = packBase(p);
        return J.o("packetId", p.id, "title", p.title, "subtitle", p.subtitle, "price", p.price, "description", p.description,
                "icon", b + "icon.png", "chatIcon", b + "chat.png", "status", up == null ? 0 : up.status,
                "packetPath", p.packetName + ".zip", "packetName", p.packetName, "thumbnail", b + "thumb0.png",
                "thumbnail1", b + "thumb1.png", "thumbnail2", b + "thumb2.png", "createdTime", p.createdTime,
                "updatedTime", Math.max(p.updatedTime, up == null ? 0 : up.updatedTime), "enabled", 1);
    }

    JsonObject myPackJson(Pack p, UserPack up) {
        return J.o("packetId", p.id, "packetName", p.packetName, "packetPath", p.packetName + ".zip",
                "chatIcon", packBase(p) + "chat.png", "status", up.status, "createdTime", up.createdTime,
                "updatedTime", up.updatedTime);
    }

    JsonObject emoJson(Pack p, Emo e) {
        return J.o("id", e.id, "packetId", p.id, "code", e.code, "title", e.title, "previewIcon", packBase(p) + e.id + "_s.png",
                "emoticonPath", packBase(p) + e.id + ".gif", "createdTime", p.createdTime, "updatedTime", p.updatedTime);
    }
}
