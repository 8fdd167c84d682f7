// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/** The HTTP transport: routing, Bearer auth, parameter parsing, JSON and file responses. */
final class Http {
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Route(String method, Pattern pattern, boolean auth, Handler handler) {}

    record Part(String filename, String contentType, byte[] data) {}

    /** A binary answer (static files); supports Range. */
    record Raw(String contentType, byte[] data) {
        static final Raw NOT_FOUND = new Raw("text/plain;charset=UTF-8", null);
    }

    /** An application error, answered as HTTP 200 {errcode, errmsg}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Req {
        HttpExchange ex;
        String method, path;
        Matcher m;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        /** The user of the Bearer token, 0 without a valid one. */
        int uid;

        String s(String k) {
            String v = p.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        String need(String k) {
            String v = s(k);
            if (v == null) throw new ApiError(410, "缺少参数: " + k);
            return v;
        }

        Integer oi(String k) {
            Long v = ol(k);
            return v == null ? null : (int) (long) v;
        }

        Long ol(String k) {
            String v = s(k);
            if (v == null || v.equals("null")) return null;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(411, "参数类型错误: " + k);
            }
        }

        int i(String k) {
            Integer v = oi(k);
            if (v == null) throw new ApiError(410, "缺少参数: " + k);
            return v;
        }

        int pi(int group) {
            try {
                return Integer.parseInt(m.group(group));
            } catch (NumberFormatException e) {
                throw new ApiError(411, "路径参数类型错误");
            }
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    void route(String method, String regex, boolean auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(regex), auth, h));
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String method = ex.getRequestMethod().toUpperCase();
            Route route = null;
            Req r = new Req();
            boolean pathSeen = false;
            for (Route rt : routes) {
                Matcher m = rt.pattern.matcher(path);
                if (!m.matches()) continue;
                pathSeen = true;
                if (rt.method.equals(method) || (method.equals("HEAD") && rt.method.equals("GET"))) {
                    route = rt;
                    r.m = m;
                    break;
                }
            }
            if (route == null) {
                json(ex, pathSeen ? 405 : 404, J.o("errcode", pathSeen ? 402 : 404, "errmsg", pathSeen ? "方法不允许访问" : "not found"));
                return;
            }
            r.ex = ex;
            r.method = method;
            r.path = path;
            parseParams(r);
            Object result;
            synchronized (BackendServer.LOCK) {
                r.uid = BackendServer.api().begin(r.header("Authorization"));
                if (route.auth && r.uid == 0) {
                    result = null;
                } else {
                    try {
                        result = route.handler.handle(r);
                    } catch (ApiError e) {
                        result = J.o("errcode", e.code, "errmsg", e.getMessage());
                    }
                }
            }
            if (result == null) {
                json(ex, 401, J.o("errcode", 401, "errmsg", "未授权访问"));
            } else if (result instanceof Raw raw) {
                raw(ex, raw);
            } else {
                JsonObject o = (JsonObject) result;
                if (!o.has("errcode")) o.addProperty("errcode", 0);
                if (!o.has("errmsg")) o.addProperty("errmsg", "");
                json(ex, 200, o);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 200, J.o("errcode", 500, "errmsg", "服务端内容错误: " + e));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static void parseParams(Req r) throws IOException {
        form(r.ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = r.ex.getRequestBody().readAllBytes();
        String ct = r.header("Content-Type");
        if (ct == null || body.length == 0) return;
        String lower = ct.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (lower.startsWith("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (bm.find()) multipart(body, bm.group(1), r);
        }
    }

    private static void form(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int hdrEnd = indexOf(body, crlf2, start);
            if (hdrEnd < 0 || hdrEnd > end) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, end);
            String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
            Matcher ctm = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(headers);
            String type = ctm.find() ? ctm.group(1) : null;
            if (name != null) {
                if (filename != null) r.files.put(name, new Part(filename, type, content));
                else r.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, status, data, 0, data.length);
    }

    private static void raw(HttpExchange ex, Raw raw) throws IOException {
        byte[] d = raw.data();
        ex.getResponseHeaders().set("Content-Type", raw.contentType());
        if (d == null) {
            byte[] msg = "not found".getBytes(StandardCharsets.UTF_8);
            send(ex, 404, msg, 0, msg.length);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long from, to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, d.length - Long.parseLong(m.group(2)));
                to = d.length - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? d.length - 1 : Math.min(d.length - 1, Long.parseLong(m.group(2)));
            }
            if (from >= d.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + d.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
            send(ex, 206, d, (int) from, (int) (to - from + 1));
            return;
        }
        send(ex, 200, d, 0, d.length);
    }

    private static void send(HttpExchange ex, int status, byte[] d, int off, int len) throws IOException {
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, len == 0 ? -1 : len);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(d, off, len);
        }
    }
}
