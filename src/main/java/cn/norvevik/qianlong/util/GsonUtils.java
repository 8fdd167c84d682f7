package cn.norvevik.qianlong.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

/**
 * Configured like HttpRequest.GSON: private and static fields are left out, so private state such
 * as BaseCommand's sequence and uids or Model's table info never reaches the JSON.
 */
public class GsonUtils {
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.PRIVATE, Modifier.STATIC).create();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
