// Part of the stand-in backend for tests (HTTP 127.0.0.1:18080, IM 127.0.0.1:8100).
// Start command: java -cp <classes>:<gson-2.8.9.jar> backend.BackendServer
package backend;

import com.google.gson.*;

import java.util.*;

/** Small JSON helpers: null values are left out, times are epoch ms. */
final class J {
    static final Gson GSON = new Gson();

    private J() {}

    /** Builds an object from key/value pairs; null values are skipped. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            JsonElement e = el(kv[i + 1]);
            if (e != null) o.add((String) kv[i], e);
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return null;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) {
                JsonElement e = el(x);
                a.add(e == null ? JsonNull.INSTANCE : e);
            }
            return a;
        }
        return GSON.toJsonTree(v);
    }

    static JsonObject parse(String s) {
        if (s == null || s.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(s);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String k, long def) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : Long.parseLong(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A flat object of strings, as the client's RawMsgObject.data (HashMap<String,String>) needs. */
    static JsonObject flat(JsonElement data) {
        JsonObject out = new JsonObject();
        if (data == null || !data.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> en : data.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (v == null || v.isJsonNull()) continue;
            out.addProperty(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return out;
    }
}
