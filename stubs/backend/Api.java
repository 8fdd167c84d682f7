// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import backend.Http.ApiError;
import backend.Http.Part;
import backend.Http.Raw;
import backend.Http.Req;
import backend.Store.*;
import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.*;
import java.util.function.Predicate;

/** The 51 endpoints of the app's HTTP API, plus static files and pages. */
final class Api {
    static final SecureRandom RANDOM = new SecureRandom();
    static final long CODE_TTL = 10 * 60_000L, VERIFIED_TTL = 30 * 60_000L;

    private static Store st() {
        return BackendServer.store();
    }

    private static ImServer im() {
        return BackendServer.im();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String randomCode() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    /** User fields that PUT /v2/member/{userId} may change (JSON name = field name). */
    static final Set<String> EDITABLE = Set.of("realname", "portrait", "companyName", "companyRole", "email",
            "interests", "signature", "industry", "hometown", "school", "birthday", "province", "city", "mobile", "sex",
            "telShield", "birthdayShield");

    static long tokenTtlSeconds() {
        return Long.getLong("backend.tokenTtl", 7200L);
    }

    /** The store of the request being handled (handlers run one at a time, under BackendServer.LOCK). */
    private Store s;

    /** Binds the current store and returns the user of a valid, unexpired Bearer token, else 0. */
    int begin(String header) {
        s = st();
        if (header == null || !header.startsWith("Bearer ")) return 0;
        Token t = s.tokens.get(header.substring(7).trim());
        if (t == null || t.expires() <= System.currentTimeMillis()) return 0;
        User u = s.users.get(t.uid());
        return u == null || u.disabled ? 0 : t.uid();
    }

    void register(Http h) {
        // login/
        h.route("GET", "/oauth/token", false, this::token);
        h.route("POST", "/user/login", false, this::login);
        h.route("POST", "/user/registerv25", false, this::registerUser);
        h.route("POST", "/user/resetpwd", false, this::resetPassword);
        h.route("GET", "/user/sendauthcodev25", false, r -> sendCode(r, "reg"));
        h.route("GET", "/user/identifycodev25", false, this::identifyInvitation);
        h.route("GET", "/user/sendauthcode", false, r -> sendCode(r, "2".equals(r.s("type")) || r.s("type") == null ? "reset" : "reg"));
        h.route("GET", "/user/identifycode", false, this::identifyReset);
        h.route("GET", "/user/invite", true, this::invite);
        h.route("GET", "/user/logout", false, this::logout);
        // user/
        h.route("GET", "/v2/member/card/(\\d+)/(\\d+)", true, r -> profile(r, true));
        h.route("GET", "/v2/member/my/needsupply/(\\d+)", true, this::supplyDemand);
        h.route("GET", "/v2/member/(\\d+)/(\\d+)", true, r -> profile(r, false));
        h.route("PUT", "/v2/member/(\\d+)", true, this::editProfile);
        h.route("POST", "/v2/member/avatar/(\\d+)", true, this::avatar);
        h.route("POST", "/v2/member/certificate", true, this::certify);
        h.route("POST", "/member/intendtoknow", true, this::greet);
        h.route("POST", "/user/liveappinfo", true, this::liveAppInfo);
        // org/
        h.route("GET", "/user/userJoinedOrgsV26", true, this::orgList);
        h.route("GET", "/org/(\\d+)", true, this::orgTree);
        h.route("GET", "/v2/org/(\\d+)/members", true, this::orgMembers);
        h.route("GET", "/org/(\\d+)/tools", true, this::tools);
        // feed/
        h.route("GET", "/feed/listv26/(\\d+)", true, r -> feedList(r, r.i("orgId"), f -> f.isOrgPublish == 0 && f.isSecretaryPublish == 0));
        h.route("GET", "/orgpublish/list/(\\d+)/(\\d+)", true, r -> feedList(r, r.pi(1), f -> f.isOrgPublish == 1));
        h.route("GET", "/secretaryfeeds/list/(\\d+)/(\\d+)", true, r -> feedList(r, r.pi(1), f -> f.isSecretaryPublish == 1));
        h.route("GET", "/feed/list/(\\d+)", true, r -> feedList(r, r.i("orgId"), f -> true));
        h.route("GET", "/feed/getlatestpublish/(\\d+)/(\\d+)", true, this::latestFeeds);
        h.route("GET", "/feed/getmypublish/(\\d+)/(\\d+)", true, this::myFeeds);
        h.route("GET", "/feed/relativeposts/(\\d+)/(\\d+)", true, this::relatedMe);
        h.route("GET", "/feed/(\\d+)", true, this::feedInfo);
        h.route("GET", "/publish/comment/list/(\\d+)/(\\d+)", true, this::commentList);
        h.route("POST", "/publish/comment/add", true, this::commentAdd);
        h.route("DELETE", "/publish/comment/delete/(\\d+)/(\\d+)", true, this::commentDelete);
        h.route("DELETE", "/publish/delete/(\\d+)/(\\d+)", true, this::feedDelete);
        h.route("POST", "/publish/complain", true, this::complain);
        h.route("GET", "/publish/joingathering/(\\d+)", true, this::joinGathering);
        h.route("POST", "/publish/addv26", true, this::feedPost);
        h.route("POST", "/feed/upload/(\\d+)", true, this::liveImages);
        // chat/
        h.route("GET", "/tempsession/(\\d+)", true, this::groupInfo);
        h.route("PUT", "/tempsession/name/(\\d+)", true, this::groupRename);
        // emo/
        h.route("GET", "/emoticon/list/(\\d+)", true, this::emoList);
        h.route("GET", "/emoticon/my/(\\d+)", true, this::emoMine);
        h.route("GET", "/emoticon/(\\d+)", true, this::emoInfo);
        h.route("PUT", "/emoticon/ops", true, this::emoOps);
        // other/
        h.route("GET", "/system/apns", true, this::apns);
        h.route("GET", "/system/getsetting/(\\d+)", true, this::getSettings);
        h.route("PUT", "/system/push", true, this::setSetting);
        h.route("GET", "/system/welcome", true, this::welcome);
        h.route("GET", "/system/privilege", true, this::privileges);
        h.route("PUT", "/system/leavemessage", true, this::leaveMessage);
        // upload/
        h.route("POST", "/upload", true, this::upload);
        // static content
        h.route("GET", "/files/([^/]+)", false, this::file);
        h.route("GET", "/emo/(.+)", false, this::emoAsset);
        h.route("GET", "/download/([^/]+)", false, this::download);
        h.route("GET", "/page/(.*)", false, this::page);
        h.route("GET", "/", false, r -> page(r));
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject ok(Object... kv) {
        return J.o(kv);
    }

    private static ApiError err(int code, String msg) {
        return new ApiError(code, msg);
    }

    private static void requireSelf(Req r, int uid) {
        if (uid != r.uid) throw err(400, "只能以当前登录用户操作");
    }

    private User user(int uid) {
        User u = s.users.get(uid);
        if (u == null) throw err(412, "用户不存在");
        return u;
    }

    private Org topOrg(int orgId) {
        Org o = s.orgs.get(orgId);
        if (o == null) throw err(412, "组织不存在");
        return s.top(o);
    }

    private Feed feed(int id) {
        Feed f = s.feeds.get(id);
        if (f == null) throw err(412, "动态不存在");
        return f;
    }

    private static JsonObject ext(Feed f) {
        return J.o("ftyp", f.type, "isOrgPublish", f.isOrgPublish, "isSecretaryPublish", f.isSecretaryPublish);
    }

    private static long sec() {
        return System.currentTimeMillis() / 1000;
    }

    private String name(int uid) {
        User u = s.users.get(uid);
        return u == null ? "" : u.realname.isEmpty() ? u.mobile : u.realname;
    }

    /** Acked notice to every active member of a top org except one user. */
    private void noticeMembers(int topOrgId, int except, int cmd, JsonObject body) {
        for (int uid : s.activeUids(topOrgId))
            if (uid != except) im().notice(uid, topOrgId, cmd, 0, body.deepCopy());
    }

    private void syncMembers(int topOrgId, int except) {
        for (int uid : s.activeUids(topOrgId))
            if (uid != except) im().pushOnline(uid, topOrgId, 339, 0, J.o("flg", 1, "time", sec(), "oid", topOrgId));
    }

    String storeUpload(Part p) {
        String fn = p.filename() == null || p.filename().isBlank() ? "file.bin" : p.filename().replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (s.nextFileId++) + "-" + fn;
        s.files.put(name, new Store.Upload(p.data(), contentType(fn, p.contentType())));
        return Store.abs("files/" + name);
    }

    static String contentType(String name, String given) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".html")) return "text/html;charset=UTF-8";
        return given == null || given.isBlank() ? "application/octet-stream" : given;
    }

    /** The files[i] parts in index order. */
    private static List<Part> indexedFiles(Req r) {
        TreeMap<Integer, Part> byIndex = new TreeMap<>();
        for (Map.Entry<String, Part> e : r.files.entrySet()) {
            var m = java.util.regex.Pattern.compile("files\\[(\\d+)]").matcher(e.getKey());
            if (m.matches()) byIndex.put(Integer.parseInt(m.group(1)), e.getValue());
        }
        return new ArrayList<>(byIndex.values());
    }

    /** pageNumber/pageSize/totalCount/firstResult/pages/nextPage/prevPage + result for a list. */
    private static JsonObject page(List<JsonObject> all, int pageNumber, int pageSize) {
        pageNumber = Math.max(1, pageNumber);
        pageSize = Math.max(1, pageSize);
        int total = all.size(), pages = (total + pageSize - 1) / pageSize, first = (pageNumber - 1) * pageSize;
        List<JsonObject> slice = first >= total ? List.of() : all.subList(first, Math.min(total, first + pageSize));
        return J.o("pageNumber", pageNumber, "pageSize", pageSize, "totalCount", total, "firstResult", first,
                "pages", pages, "nextPage", pageNumber < pages ? pageNumber + 1 : pageNumber,
                "prevPage", Math.max(1, pageNumber - 1), "result", slice);
    }

    // ------------------------------------------------------------------ login/

    private Object token(Req r) {
        String auth = r.header("Authorization");
        String id = null, secret = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.US_ASCII);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    id = pair.substring(0, colon);
                    secret = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException ignored) {
                // not base64: treated as bad credentials
            }
        }
        User u = s.byClient(id);
        String clientId = r.s("client_id");
        if (u == null || !u.clientSecret.equals(secret) || (clientId != null && !clientId.equals(id)))
            return ok("errcode", 401, "errmsg", "客户端认证失败");
        if (u.disabled) return ok("errcode", 401, "errmsg", "账号已被禁用");
        if (!"client_credentials".equals(r.s("grant_type"))) return ok("errcode", 400, "errmsg", "不支持的授权类型");
        long ttl = tokenTtlSeconds();
        Token t = new Token(randomHex(16), u.id, System.currentTimeMillis() + ttl * 1000);
        s.tokens.put(t.token(), t);
        return ok("access_token", t.token(), "token_type", "bearer", "expires_in", ttl,
                "scope", r.s("scope") == null ? "read write" : r.s("scope"));
    }

    private Object login(Req r) {
        User u = s.byMobile(r.need("username").replace(" ", ""));
        if (u == null || u.password == null || !u.password.equals(r.need("password")))
            throw err(4004, "用户名或密码错误");
        if (u.disabled) throw err(401, "账号已被禁用");
        if (u.clientId == null) {
            u.clientId = "c" + u.id + "-" + randomHex(4);
            u.clientSecret = randomHex(16);
        }
        JsonArray orgs = new JsonArray();
        for (Member m : s.membershipsOf(u.id))
            if (m.state == Store.ACTIVE || m.state == Store.DISABLED) orgs.add(s.loginOrg(s.orgs.get(m.topOrgId), u.id));
        return ok("userId", u.id, "clientId", u.clientId, "clientSecret", u.clientSecret, "organzations", orgs);
    }

    private Object sendCode(Req r, String purpose) {
        String mobile = r.need("mobile").replace(" ", "");
        if (!mobile.matches("1\\d{10}")) throw err(412, "手机号格式错误");
        User u = s.byMobile(mobile);
        boolean registered = u != null && u.password != null;
        if (purpose.equals("reg") && registered) throw err(4005, "该手机号已注册");
        if (purpose.equals("reset") && !registered) throw err(4004, "该手机号尚未注册");
        String code = randomCode();
        s.codes.put(mobile + "/" + purpose, new Store.Code(code, System.currentTimeMillis() + CODE_TTL));
        BackendServer.sms(mobile, code, purpose.equals("reg") ? "register" : "reset-password");
        return ok();
    }

    private Object identifyInvitation(Req r) {
        String mobile = r.need("mobile").replace(" ", ""), code = r.need("code").trim();
        User u = s.byMobile(mobile);
        if (u != null && u.password != null) throw err(4005, "该手机号已注册");
        Store.Code c = s.codes.get(mobile + "/reg");
        long now = System.currentTimeMillis();
        if (c != null && c.code().equals(code)) {
            if (c.expires() < now) throw err(4003, "验证码已过期");
            s.codes.remove(mobile + "/reg");
            s.verified.put(mobile + "/reg", new Store.Verified(now + VERIFIED_TTL, 0, null));
            return ok();
        }
        for (Invite i : s.invites) {
            if (!i.used && i.code.equals(code) && (i.mobile == null || i.mobile.equals(mobile))) {
                s.verified.put(mobile + "/reg", new Store.Verified(now + VERIFIED_TTL, i.orgId, i.code));
                return ok();
            }
        }
        throw c != null ? err(4002, "验证码无效") : err(4001, "邀请码无效");
    }

    private Object identifyReset(Req r) {
        String mobile = r.need("mobile").replace(" ", ""), code = r.need("code").trim();
        Store.Code c = s.codes.get(mobile + "/reset");
        if (c == null || !c.code().equals(code)) throw err(4002, "验证码无效");
        long now = System.currentTimeMillis();
        if (c.expires() < now) throw err(4003, "验证码已过期");
        s.codes.remove(mobile + "/reset");
        s.verified.put(mobile + "/reset", new Store.Verified(now + VERIFIED_TTL, 0, null));
        return ok();
    }

    private Object registerUser(Req r) {
        String mobile = r.need("username").replace(" ", ""), password = r.need("password");
        User u = s.byMobile(mobile);
        if (u != null && u.password != null) throw err(4005, "用户名已存在");
        Store.Verified v = s.verified.get(mobile + "/reg");
        if (v == null || v.until() < System.currentTimeMillis()) throw err(4002, "请先验证手机号");
        if (!password.matches("[A-Za-z0-9]{6,20}")) throw err(412, "密码须为6-20位字母或数字");
        long t = s.tick();
        if (u == null) {
            u = new User();
            u.id = s.nextUserId++;
            u.mobile = mobile;
            u.pinyin = "#";
            u.createdTime = t;
            s.users.put(u.id, u);
        }
        u.password = password;
        List<Integer> joined = new ArrayList<>();
        for (Member m : s.membershipsOf(u.id)) {
            if (m.state == Store.UNINVITED || m.state == Store.INVITED) {
                m.state = Store.ACTIVE;
                joined.add(m.topOrgId);
            }
        }
        if (v.inviteOrgId() != 0) {
            Org node = s.orgs.get(v.inviteOrgId()), top = s.top(node);
            Member m = s.member(u.id, top.id);
            if (m == null) {
                m = new Member();
                m.userId = u.id;
                m.topOrgId = top.id;
                m.orgId = node.id;
                m.level = Store.LEVEL_NORMAL;
                m.createdTime = t;
                s.members.add(m);
                joined.add(top.id);
            }
            if (m.state != Store.ACTIVE) {
                m.state = Store.ACTIVE;
                if (!joined.contains(top.id)) joined.add(top.id);
            }
            for (Invite i : s.invites) if (i.code.equals(v.inviteCode())) i.used = true;
        }
        s.touchUser(u);
        s.verified.remove(mobile + "/reg");
        for (int org : joined) {
            noticeMembers(org, u.id, 342, J.o("oid", org, "time", sec()));
            noticeMembers(org, u.id, 344, J.o("oid", org, "time", sec()));
        }
        return ok();
    }

    private Object resetPassword(Req r) {
        String mobile = r.need("username").replace(" ", ""), password = r.need("password");
        User u = s.byMobile(mobile);
        if (u == null || u.password == null) throw err(4004, "该手机号尚未注册");
        Store.Verified v = s.verified.get(mobile + "/reset");
        if (v == null || v.until() < System.currentTimeMillis()) throw err(4002, "请先验证手机号");
        if (!password.matches("[A-Za-z0-9]{6,20}")) throw err(412, "密码须为6-20位字母或数字");
        u.password = password;
        s.verified.remove(mobile + "/reset");
        return ok();
    }

    private Object invite(Req r) {
        int orgId = r.i("orgId"), inviter = r.i("userId"), inviteeId = r.i("inviteeId");
        requireSelf(r, inviter);
        Org top = topOrg(orgId);
        if (!s.active(inviter, top.id)) throw err(400, "不是该组织成员");
        Member m = s.member(inviteeId, top.id);
        if (m == null) throw err(412, "被邀请人不是该组织成员");
        if (m.state != Store.UNINVITED) throw err(4006, "用户已被邀请");
        User invitee = user(inviteeId);
        m.state = Store.INVITED;
        m.updatedTime = s.tick();
        Invite i = new Invite();
        i.code = randomCode();
        i.mobile = invitee.mobile;
        i.orgId = m.orgId;
        i.inviterId = inviter;
        s.invites.add(i);
        BackendServer.sms(invitee.mobile, i.code, "invitation:" + top.id);
        im().notice(inviter, top.id, 32, 0, J.o("msg", name(inviter) + "邀请" + invitee.realname + "加入" + top.name + "，邀请码 " + i.code,
                "mobile", invitee.mobile, "icode", Integer.parseInt(i.code), "time", sec()));
        noticeMembers(top.id, 0, 342, J.o("oid", top.id, "time", sec()));
        return ok();
    }

    private Object logout(Req r) {
        Integer uid = r.oi("userId");
        if (uid != null) s.tokens.values().removeIf(t -> t.uid() == uid);
        return ok();
    }

    // ------------------------------------------------------------------ user/

    private List<JsonObject> poleUsers(int topOrgId) {
        List<JsonObject> out = new ArrayList<>();
        for (Company c : s.companies.values()) {
            if (c.orgId != topOrgId || c.liveappUrl == null || c.liveappUrl.isEmpty() || !s.active(c.userId, topOrgId)) continue;
            User u = s.users.get(c.userId);
            out.add(J.o("id", u.id, "companyName", c.companyName, "realname", u.realname, "portrait", u.portrait, "lightapp", c.liveappUrl));
        }
        return out;
    }

    private Object profile(Req r, boolean card) {
        Org top = topOrg(r.pi(1));
        User u = user(r.pi(2));
        Long ts = r.ol("ts");
        int viewer = card && r.oi("fromUserId") != null ? r.oi("fromUserId") : r.uid;
        List<JsonObject> companies = new ArrayList<>();
        boolean changed = ts == null || u.updatedTime > ts;
        for (Company c : s.companies.values()) {
            if (c.userId != u.id || c.orgId != top.id) continue;
            if (ts == null || c.updatedTime > ts) companies.add(s.companyJson(c));
        }
        JsonObject res = ok("certificated", u.certifiedBy.contains(viewer), "companies", companies,
                "userinfo", changed ? s.userJson(u, top.id, viewer) : null, "ts", s.tick(), "openCompanyUsers", poleUsers(top.id));
        if (card) res.add("isClicked", s.userJson(u, top.id, viewer).get("isClicked"));
        return res;
    }

    private Object editProfile(Req r) {
        int uid = r.pi(1);
        requireSelf(r, uid);
        User u = user(uid);
        String field = r.need("field"), val = r.p.getOrDefault("val", "");
        if (!EDITABLE.contains(field)) throw err(412, "不能修改的字段: " + field);
        if (field.equals("mobile")) {
            if (!val.matches("1\\d{10}")) throw err(412, "手机号格式错误");
            User other = s.byMobile(val);
            if (other != null && other != u) throw err(4005, "该手机号已被使用");
        }
        try {
            java.lang.reflect.Field f = User.class.getDeclaredField(field);
            if (f.getType() == int.class) {
                int v = Integer.parseInt(val.trim());
                if (v != 0 && v != 1) throw err(412, "参数验证失败: val");
                f.setInt(u, v);
            } else {
                f.set(u, val);
            }
        } catch (NumberFormatException e) {
            throw err(411, "参数类型错误: val");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (field.equals("realname")) u.pinyin = Store.pinyin(val);
        s.touchUser(u);
        for (Member m : s.membershipsOf(uid)) syncMembers(m.topOrgId, uid);
        return ok("infoPercent", s.infoPercent(u));
    }

    private Object avatar(Req r) {
        int uid = r.pi(1);
        requireSelf(r, uid);
        User u = user(uid);
        Part p = r.files.get("file");
        if (p == null || p.data().length == 0) throw err(413, "缺少请求体: file");
        u.portrait = storeUpload(p);
        s.touchUser(u);
        for (Member m : s.membershipsOf(uid)) syncMembers(m.topOrgId, uid);
        return ok("portrait", u.portrait, "infoPercent", s.infoPercent(u));
    }

    private Object certify(Req r) {
        int from = r.i("fromId"), to = r.i("toId");
        requireSelf(r, from);
        User target = user(to);
        if (target.certifiedBy.add(from)) {
            target.certificatedCount++;
            s.touchUser(target);
        }
        return ok();
    }

    private Object greet(Req r) {
        int from = r.i("fromId"), to = r.i("toId");
        requireSelf(r, from);
        User target = user(to);
        if (from == to) throw err(412, "不能问候自己");
        Integer fromOrg = r.oi("fromOrgId");
        int org = fromOrg != null ? topOrg(fromOrg).id : 0;
        if (s.users.get(from).greeted.add(to)) {
            im().deliverPersonal(from, to, org, J.o("objtyp", 13, "data",
                    J.o("txt", name(from) + "想认识你", "uid", String.valueOf(from))));
        }
        return ok("isClicked", target.greeted.contains(from) ? 2 : 1);
    }

    private Object liveAppInfo(Req r) {
        int uid = r.i("userId"), orgId = topOrg(r.i("orgId")).id;
        requireSelf(r, uid);
        long t = s.tick();
        Company c = s.companies.get(uid + ":" + orgId);
        if (c == null) {
            c = new Company();
            c.id = s.nextCompanyId++;
            c.userId = uid;
            c.orgId = orgId;
            c.createdTime = t;
            s.companies.put(uid + ":" + orgId, c);
        }
        c.companyName = r.p.getOrDefault("companyName", c.companyName);
        c.logoUrl = r.p.getOrDefault("logoUrl", c.logoUrl);
        c.liveappUrl = r.p.getOrDefault("liveappUrl", c.liveappUrl);
        c.liveappList = r.p.getOrDefault("liveappList", c.liveappList);
        Integer pv = r.oi("Pv");
        if (pv != null) c.pv = pv;
        c.updatedTime = t;
        return ok();
    }

    // ------------------------------------------------------------------ org/

    private Object orgList(Req r) {
        int uid = r.oi("userId") != null ? r.oi("userId") : r.uid;
        JsonArray orgs = new JsonArray();
        for (Member m : s.membershipsOf(uid)) orgs.add(s.superOrg(s.orgs.get(m.topOrgId), uid));
        return ok("orgs", orgs, "ts", s.tick());
    }

    private Object orgTree(Req r) {
        Org o = s.orgs.get(r.pi(1));
        if (o == null) throw err(412, "组织不存在");
        Long ts = r.ol("ts");
        return ok("ts", s.tick(), "organizations", s.orgTree(o, ts != null && ts != 0));
    }

    private Object orgMembers(Req r) {
        Org top = topOrg(r.pi(1));
        if (s.member(r.uid, top.id) == null) throw err(400, "不是该组织成员");
        Long ts = r.ol("ts");
        List<Member> list = new ArrayList<>();
        for (Member m : s.membersOf(top.id)) if (ts == null || m.updatedTime > ts) list.add(m);
        list.sort(Comparator.comparing((Member m) -> s.users.get(m.userId).pinyin).thenComparingInt(m -> m.userId));
        int size = r.oi("pageSize") == null ? 200 : Math.max(1, r.oi("pageSize"));
        int pn = r.oi("pageNumber") == null ? 1 : Math.max(1, r.oi("pageNumber"));
        int pages = (list.size() + size - 1) / size, first = (pn - 1) * size;
        List<JsonObject> result = new ArrayList<>();
        for (int i = first; i < Math.min(list.size(), first + size); i++) result.add(s.memberJson(list.get(i)));
        // members never move between sub-orgs here (no API does that), so "changed" stays empty
        return ok("ts", s.tick(), "members", J.o("pageNumber", pn, "pages", pages, "result", result), "changed", new JsonArray());
    }

    private Object tools(Req r) {
        Org top = topOrg(r.pi(1));
        Long ts = r.ol("ts");
        List<JsonObject> plugs = new ArrayList<>();
        if (ts == null || top.updatedTime > ts) {
            for (JsonElement e : top.plugins) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("img", Store.abs(J.str(p, "img", "")));
                p.addProperty("tplUrl", Store.abs(J.str(p, "tplUrl", "")));
                p.addProperty("parentOrgId", top.id);
                p.addProperty("createdTime", top.createdTime);
                p.addProperty("updatedTime", top.updatedTime);
                if (!p.has("show")) p.addProperty("show", 1);
                plugs.add(p);
            }
        }
        return ok("ts", s.tick(), "plugs", plugs);
    }

    // ------------------------------------------------------------------ feed/

    /** The shared feed paging: ts = changes since (tombstones included), lastId = older than that id (pins excluded). */
    private JsonObject feedPage(Req r, List<Feed> base) {
        Long ts = r.ol("ts");
        Integer lastId = r.oi("lastId"), pn = r.oi("pageNumber"), type = r.oi("type");
        int size = r.oi("pageSize") == null ? 20 : Math.max(1, r.oi("pageSize"));
        List<Feed> sel = new ArrayList<>();
        for (Feed f : base) {
            if (type != null && type != 0 && f.type != type) continue;
            if (lastId != null) {
                if (f.deleted || f.isStick == 1 || f.id >= lastId) continue;
            } else if (ts != null ? f.updatedTime <= ts : f.deleted) {
                continue;
            }
            sel.add(f);
        }
        sel.sort(Comparator.comparingInt((Feed f) -> -f.isStick).thenComparingInt(f -> -f.id));
        List<JsonObject> rows = new ArrayList<>();
        for (Feed f : sel) rows.add(s.feedJson(f, r.uid));
        JsonObject page = page(rows, lastId != null ? 1 : pn == null ? 1 : pn, size);
        if (lastId != null) page.addProperty("pageNumber", pn == null ? 2 : pn);
        return page;
    }

    private List<Feed> feedsOf(int topOrgId, Predicate<Feed> p) {
        List<Feed> out = new ArrayList<>();
        for (Feed f : s.feeds.values()) if (f.orgId == topOrgId && p.test(f)) out.add(f);
        return out;
    }

    private Object feedList(Req r, int orgId, Predicate<Feed> kind) {
        Org top = topOrg(orgId);
        return ok("ts", s.tick(), "publishPages", feedPage(r, feedsOf(top.id, kind)));
    }

    private Object supplyDemand(Req r) {
        int owner = r.pi(1);
        Org top = topOrg(r.i("orgId"));
        return ok("myPages", feedPage(r, feedsOf(top.id, f -> f.userId == owner)), "ts", s.tick(), "feedType", r.oi("type"));
    }

    private Object myFeeds(Req r) {
        int uid = r.pi(2);
        Org top = topOrg(r.pi(1));
        return ok("ts", s.tick(), "myPublishPages", feedPage(r, feedsOf(top.id, f -> f.userId == uid)));
    }

    private Object latestFeeds(Req r) {
        Org top = topOrg(r.pi(1));
        Map<Integer, Feed> newest = new TreeMap<>();
        Feed org = null;
        for (Feed f : feedsOf(top.id, f -> !f.deleted)) {
            if (f.isOrgPublish == 1) {
                if (org == null || f.createdTime >= org.createdTime) org = f;
            } else if (f.isSecretaryPublish == 0) {
                Feed cur = newest.get(f.type);
                if (cur == null || f.createdTime >= cur.createdTime) newest.put(f.type, f);
            }
        }
        List<JsonObject> plist = new ArrayList<>();
        for (Feed f : newest.values()) plist.add(s.feedJson(f, r.uid));
        if (org != null) plist.add(s.feedJson(org, r.uid));
        return ok("plist", plist, "ts", s.tick());
    }

    private Object feedInfo(Req r) {
        Feed f = feed(r.pi(1));
        int viewer = r.oi("userId") != null ? r.oi("userId") : r.uid;
        return ok("publish", s.feedJson(f, viewer), "ts", s.tick());
    }

    private Object relatedMe(Req r) {
        Org top = topOrg(r.pi(1));
        int uid = r.pi(2);
        Long ts = r.ol("ts");
        List<Comment> list = new ArrayList<>();
        for (Comment c : s.comments.values()) {
            Feed f = s.feeds.get(c.publishId);
            if (f.orgId != top.id || c.fromId == uid || (f.userId != uid && c.toId != uid)) continue;
            if (ts != null ? c.updatedTime > ts : !c.deleted && !f.deleted) list.add(c);
        }
        list.sort(Comparator.comparingLong((Comment c) -> -c.updatedTime).thenComparingInt(c -> -c.id));
        List<JsonObject> rows = new ArrayList<>();
        for (Comment c : list) rows.add(s.relativeJson(c));
        int size = r.oi("pageSize") == null ? 20 : r.oi("pageSize"), pn = r.oi("pageNumber") == null ? 1 : r.oi("pageNumber");
        JsonObject page = page(rows, pn, size);
        return ok("list", J.o("pageNumber", page.get("pageNumber"), "result", page.get("result")), "ts", s.tick());
    }

    private Object commentList(Req r) {
        Feed f = feed(r.pi(2));
        Long ts = r.ol("ts");
        List<JsonObject> rows = new ArrayList<>();
        List<Comment> list = new ArrayList<>(s.comments.values());
        list.sort(Comparator.comparingInt((Comment c) -> -c.id));
        for (Comment c : list)
            if (c.publishId == f.id && (ts != null ? c.updatedTime > ts : !c.deleted)) rows.add(s.commentJson(c));
        int size = r.oi("pageSize") == null ? Math.max(1, rows.size()) : r.oi("pageSize");
        JsonObject page = page(rows, r.oi("pageNumber") == null ? 1 : r.oi("pageNumber"), size);
        return ok("comments", page.get("result"), "pageNumber", page.get("pageNumber"), "pageSize", page.get("pageSize"),
                "pages", page.get("pages"), "totalCount", page.get("totalCount"), "ts", s.tick());
    }

    private Object commentAdd(Req r) {
        int from = r.i("fromId"), type = r.i("type");
        requireSelf(r, from);
        Feed f = feed(r.i("publishId"));
        if (f.deleted) throw err(412, "动态已删除");
        if (type < 0 || type > 4) throw err(412, "参数验证失败: type");
        String content = r.s("content");
        if ((type == 0 || type == 3 || type == 4) && content == null) throw err(410, "缺少参数: content");
        long t = s.tick();
        if (type == 1 || type == 2) {
            if (!(type == 1 ? f.zan : f.hehe).add(from)) return ok();
        }
        Comment c = new Comment();
        c.id = s.nextCommentId++;
        c.publishId = f.id;
        c.fromId = from;
        c.toId = r.oi("toId") != null && r.oi("toId") != 0 ? r.oi("toId") : f.userId;
        c.type = type;
        c.content = content;
        c.parentCommentId = r.oi("commentId");
        c.createdTime = c.updatedTime = t;
        s.comments.put(c.id, c);
        f.updatedTime = t;
        String what = switch (type) {
            case 1 -> "赞了你的动态";
            case 2 -> "呵呵了你的动态";
            case 3 -> "回复了你的动态";
            case 4 -> "评论了你的现场图片";
            default -> "评论了你的动态";
        };
        if (f.userId != from)
            im().notice(f.userId, f.orgId, 14, 0, J.o("msg", name(from) + what, "fid", f.id, "time", sec()));
        if (type == 3 && c.toId != f.userId && c.toId != from)
            im().notice(c.toId, f.orgId, 34, 0, J.o("msg", name(from) + "回复了你", "fid", f.id, "time", sec()));
        return ok();
    }

    private Object commentDelete(Req r) {
        Comment c = s.comments.get(r.pi(2));
        if (c == null) throw err(412, "评论不存在");
        Feed f = s.feeds.get(c.publishId);
        if (r.uid != c.fromId && r.uid != f.userId) throw err(400, "无权删除该评论");
        if (c.deleted) return ok();
        long t = s.tick();
        c.deleted = true;
        c.updatedTime = t;
        if (c.type == 1) f.zan.remove(c.fromId);
        if (c.type == 2) f.hehe.remove(c.fromId);
        f.updatedTime = t;
        return ok();
    }

    private Object feedDelete(Req r) {
        Feed f = feed(r.pi(2));
        Member m = s.member(r.uid, f.orgId);
        boolean admin = m != null && m.state == Store.ACTIVE && m.level <= Store.LEVEL_SECRETARY;
        if (r.uid != f.userId && !admin) throw err(400, "无权删除该动态");
        if (f.deleted) return ok();
        long t = s.tick();
        f.deleted = true;
        f.updatedTime = t;
        for (Comment c : s.comments.values()) if (c.publishId == f.id) c.updatedTime = t;
        noticeMembers(f.orgId, r.uid, 16, J.o("msg", "动态已被删除", "fid", f.id, "time", sec()));
        return ok();
    }

    private Object complain(Req r) {
        int from = r.i("fromId");
        requireSelf(r, from);
        Feed f = feed(r.i("publishId"));
        if (f.complain.add(from)) {
            f.updatedTime = s.tick();
            s.leaveMessages.add("complain feed " + f.id + " by " + from);
        }
        return ok();
    }

    private Object joinGathering(Req r) {
        int uid = r.pi(1);
        requireSelf(r, uid);
        Feed f = feed(r.i("publishId"));
        if (f.deleted) throw err(412, "动态已删除");
        if (f.endTime != null && f.endTime < System.currentTimeMillis()) throw err(412, "活动已结束");
        if (f.joined.add(uid)) {
            f.updatedTime = s.tick();
            if (f.userId != uid)
                im().notice(f.userId, f.orgId, 36, 0, J.o("msg", name(uid) + "响应了你的动态", "fid", f.id,
                        "ext", ext(f), "time", sec()));
        }
        return ok("type", f.type);
    }

    private static Long time(Req r, String k) {
        String v = r.s(k);
        if (v == null) return null;
        try {
            return Timestamp.valueOf(v.trim()).getTime();
        } catch (IllegalArgumentException e) {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e2) {
                throw err(411, "参数类型错误: " + k);
            }
        }
    }

    private Object feedPost(Req r) {
        int uid = r.i("userId"), type = r.i("type");
        requireSelf(r, uid);
        Org top = topOrg(r.i("orgId"));
        if (!s.active(uid, top.id)) throw err(400, "不是该组织成员");
        if (!List.of(1, 2, 3, 4, 5, 8).contains(type)) throw err(412, "参数验证失败: type");
        Long start = time(r, "startTime"), end = time(r, "endTime");
        String location = r.s("location");
        if ((start == null) != (end == null) || (start == null) != (location == null))
            throw err(410, "startTime、endTime、location 须同时提供");
        if (start != null && end < start) throw err(412, "结束时间早于开始时间");
        Feed f = new Feed();
        f.id = s.nextFeedId++;
        f.orgId = top.id;
        f.userId = uid;
        f.type = type;
        f.startTime = start;
        f.endTime = end;
        f.location = location;
        f.title = r.s("title");
        f.content = r.s("content");
        f.linkTitle = r.s("linkTitle");
        f.linkUrl = r.s("linkUrl");
        f.linkDescription = r.s("linkDescription");
        f.linkImage = r.s("linkImage");
        f.createdTime = f.updatedTime = s.tick();
        for (Part p : indexedFiles(r)) f.pics.add(storeUpload(p));
        s.publish(f);
        noticeMembers(top.id, uid, 15, J.o("msg", name(uid) + "发布了新动态", "fid", f.id,
                "ext", ext(f), "time", sec()));
        return ok("id", f.id, "groupId", f.groupId);
    }

    private Object liveImages(Req r) {
        Feed f = feed(r.pi(1));
        int uid = r.i("userId");
        requireSelf(r, uid);
        if (f.deleted) throw err(412, "动态已删除");
        if (!s.active(uid, f.orgId)) throw err(400, "不是该组织成员");
        List<Part> parts = indexedFiles(r);
        if (parts.isEmpty()) throw err(413, "缺少请求体: files");
        for (Part p : parts) f.addPics.add(storeUpload(p));
        f.updatedTime = s.tick();
        List<Integer> audience = new ArrayList<>(f.joined);
        audience.add(f.userId);
        for (int to : new LinkedHashSet<>(audience))
            if (to != uid)
                im().notice(to, f.orgId, 36, 0, J.o("msg", name(uid) + "上传了现场图片", "fid", f.id,
                        "ext", ext(f), "time", sec()));
        return ok();
    }

    // ------------------------------------------------------------------ chat/

    private Object groupInfo(Req r) {
        Group g = s.groups.get((long) r.pi(1));
        if (g == null) throw err(412, "群聊不存在");
        Long ts = r.ol("ts");
        List<Integer> members = new ArrayList<>(), quit = new ArrayList<>();
        g.members.forEach((uid, at) -> {
            if (ts == null || at > ts) members.add(uid);
        });
        if (ts != null) g.quit.forEach((uid, at) -> {
            if (at > ts) quit.add(uid);
        });
        return ok("ts", s.tick(), "circle", s.groupJson(g), "members", members, "quitMembers", quit);
    }

    private Object groupRename(Req r) {
        int uid = r.i("userId");
        requireSelf(r, uid);
        Group g = s.groups.get((long) r.pi(1));
        if (g == null || g.status != 1) throw err(412, "群聊不存在");
        if (!g.members.containsKey(uid)) throw err(400, "你已不在该群聊中");
        g.name = r.need("name");
        g.updatedTime = s.tick();
        im().groupChanged(g, uid, name(uid) + "修改群名为“" + g.name + "”", false);
        return ok();
    }

    // ------------------------------------------------------------------ emo/

    private static String resPath() {
        return Store.BASE + "emo/";
    }

    private Object emoList(Req r) {
        int uid = r.pi(1);
        Long ts = r.ol("ts");
        List<JsonObject> list = new ArrayList<>();
        for (Pack p : s.packs.values()) {
            JsonObject j = s.packJson(p, uid);
            if (ts == null || J.num(j, "updatedTime", 0) > ts) list.add(j);
        }
        return ok("ts", s.tick(), "resPath", resPath(), "thumbnails", s.slides, "emoticons", list);
    }

    private Object emoInfo(Req r) {
        Pack p = s.packs.get(r.pi(1));
        if (p == null) throw err(412, "表情包不存在");
        int uid = r.oi("userId") != null ? r.oi("userId") : r.uid;
        Long ts = r.ol("ts");
        List<JsonObject> list = new ArrayList<>();
        if (ts == null || p.updatedTime > ts) for (Store.Emo e : p.emoticons) list.add(s.emoJson(p, e));
        return ok("ts", s.tick(), "resPath", resPath(), "emoticon", s.packJson(p, uid), "list", list);
    }

    private Object emoMine(Req r) {
        Long ts = r.ol("ts");
        List<JsonObject> list = new ArrayList<>();
        s.userPacks.getOrDefault(r.pi(1), Map.of()).forEach((id, up) -> {
            Pack p = s.packs.get(id);
            if (p != null && (ts == null ? up.status == 1 : up.updatedTime > ts)) list.add(s.myPackJson(p, up));
        });
        return ok("ts", s.tick(), "resPath", resPath(), "emoticons", list);
    }

    private Object emoOps(Req r) {
        int uid = r.i("userId"), packetId = r.i("packetId"), ops = r.i("ops");
        requireSelf(r, uid);
        if (!s.packs.containsKey(packetId)) throw err(412, "表情包不存在");
        if (ops != 1 && ops != 2) throw err(412, "参数验证失败: ops");
        long t = s.tick();
        UserPack up = s.userPacks.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(packetId, k -> {
            UserPack n = new UserPack();
            n.createdTime = t;
            return n;
        });
        up.status = ops == 1 ? 1 : 2;
        up.updatedTime = t;
        return ok();
    }

    // ------------------------------------------------------------------ other/

    private Object apns(Req r) {
        JsonObject av = s.appVersion;
        JsonObject upgrade = J.o("ver", J.num(av, "ver", 1), "url", Store.abs("download/" + J.str(av, "file", "app.apk")),
                "remark", J.str(av, "remark", ""), "isForced", J.num(av, "isForced", 0));
        JsonObject secretary = null;
        for (Member m : s.membershipsOf(r.uid)) {
            Org o = s.orgs.get(m.topOrgId);
            User sec = s.users.get(o.secretaryUserId);
            if (sec != null && m.state == Store.ACTIVE) {
                secretary = J.o("userId", sec.id, "headerImg", sec.portrait, "orgname", o.name);
                break;
            }
        }
        return ok("upgrade", upgrade, "gradeUrl", s.gradeUrl, "secretary", secretary, "secretaryMessage", s.secretaryMessage);
    }

    private Object getSettings(Req r) {
        User u = user(r.pi(1));
        return ok("msgAlert", u.settings.getOrDefault(1, 1), "dynamicUpdatedAlert", u.settings.getOrDefault(2, 1),
                "dynamicReplyAlert", u.settings.getOrDefault(3, 1));
    }

    private Object setSetting(Req r) {
        int uid = r.i("userId"), type = r.i("type"), enabled = r.i("enabled");
        requireSelf(r, uid);
        if (type < 1 || type > 3 || (enabled != 0 && enabled != 1)) throw err(412, "参数验证失败");
        user(uid).settings.put(type, enabled);
        return ok();
    }

    private Object welcome(Req r) {
        Org top = topOrg(r.i("orgId"));
        Long ts = r.ol("ts");
        List<JsonObject> list = new ArrayList<>();
        if (ts == null || top.updatedTime > ts) {
            int[][] speakers = {{Store.LEVEL_ORG, top.organizerUserId}, {Store.LEVEL_SECRETARY, top.secretaryUserId}};
            for (int[] sp : speakers) {
                if (!s.users.containsKey(sp[1])) continue;
                String text = sp[0] == Store.LEVEL_ORG ? top.orgGreeting : top.secretaryGreeting;
                List<JsonObject> msg = text == null ? List.of() : List.of(J.o("objtyp", 1, "data", J.o("txttyp", "1", "txt", text)));
                list.add(J.o("type", sp[0], "speakerinfo", s.speaker(sp[1], top.id), "msg", msg));
            }
        }
        return ok("ts", s.tick(), "welcomes", list);
    }

    private Object privileges(Req r) {
        Org top = topOrg(r.i("orgId"));
        Long ts = r.ol("ts");
        List<JsonObject> list = new ArrayList<>();
        if (ts == null || top.updatedTime > ts) {
            for (JsonElement e : top.privileges) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("orgId", top.id);
                p.addProperty("imagePath", Store.abs(J.str(p, "imagePath", "")));
                p.addProperty("updatedTime", top.updatedTime);
                if (!p.has("isDelete")) p.addProperty("isDelete", 0);
                list.add(p);
            }
        }
        return ok("ts", s.tick(), "privileges", list);
    }

    private Object leaveMessage(Req r) {
        s.leaveMessages.add(r.uid + ": " + r.need("content"));
        return ok();
    }

    private Object upload(Req r) {
        Part p = r.files.get("file");
        if (p == null || p.data().length == 0) throw err(413, "缺少请求体: file");
        String url = storeUpload(p), tburl = url;
        int[] wh = Media.size(p.data());
        if (wh != null) {
            byte[] tb = Media.thumbnail(p.data());
            if (tb != null) {
                String name = url.substring(url.lastIndexOf('/') + 1) + ".tb.jpg";
                s.files.put(name, new Store.Upload(tb, "image/jpeg"));
                tburl = Store.abs("files/" + name);
            }
        }
        return ok("url", url, "tburl", tburl, "w", wh == null ? 0 : wh[0], "h", wh == null ? 0 : wh[1], "ts", s.tick());
    }

    // ------------------------------------------------------------------ static content

    private Object file(Req r) {
        String name = r.m.group(1);
        Store.Upload u = s.files.get(name);
        if (u == null && name.startsWith("seed-")) {
            String fmt = name.endsWith(".gif") ? "gif" : name.endsWith(".jpg") ? "jpg" : "png";
            u = new Store.Upload(Media.picture(name, fmt, 120), contentType(name, null));
            s.files.put(name, u);
        }
        return u == null ? Raw.NOT_FOUND : new Raw(u.contentType(), u.data());
    }

    private Object emoAsset(Req r) {
        String path = r.m.group(1);
        for (Pack p : s.packs.values())
            if (path.equals(p.packetName + ".zip")) return new Raw("application/zip", p.zip);
        if (path.endsWith(".zip")) return Raw.NOT_FOUND;
        String fmt = path.endsWith(".gif") ? "gif" : "png";
        return new Raw(contentType(path, null), Media.picture("emo/" + path, fmt, path.endsWith("_s.png") ? 48 : 96));
    }

    private Object download(Req r) {
        JsonObject av = s.appVersion;
        if (!r.m.group(1).equals(J.str(av, "file", "app.apk"))) return Raw.NOT_FOUND;
        return new Raw("application/vnd.android.package-archive", Media.apk((int) J.num(av, "ver", 1)));
    }

    private Object page(Req r) {
        String name = r.m.groupCount() > 0 ? r.m.group(1) : "";
        String org = r.s("org_id"), uid = r.s("user_id");
        String body;
        if (name.startsWith("liveapp")) {
            String self = Store.abs("page/company?org_id=" + org + "&user_id=" + uid);
            body = "<h1>微站</h1><p>org " + org + " / user " + uid + "</p>"
                    + "<p><input id='n' placeholder='公司名称' value='我的公司'></p>"
                    + "<button onclick=\"var r=window.JavascripClass&&JavascripClass.liveAppDefault(JSON.stringify({company_name:"
                    + "document.getElementById('n').value,logo_url:'" + Store.abs("files/seed-company-logo.png") + "',liveapp_url:'"
                    + self + "',liveapp_list:'" + self + "',pv:0}));document.getElementById('out').textContent=r||'no bridge';\">保存微站</button>"
                    + "<pre id='out'></pre>";
        } else {
            body = "<h1>" + (name.isEmpty() ? "stand-in backend" : name) + "</h1><p>" + (r.ex.getRequestURI().getRawQuery() == null ? "" :
                    r.ex.getRequestURI().getRawQuery().replace("<", "&lt;")) + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + (name.isEmpty() ? "home" : name) + "</title></head><body>" + body + "</body></html>";
        return new Raw("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
