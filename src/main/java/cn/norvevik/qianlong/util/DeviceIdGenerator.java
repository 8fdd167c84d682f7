package cn.norvevik.qianlong.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id for this install, sent as uuid. It is derived from ANDROID_ID when that is usable,
 * otherwise random, and kept in preferences so every later call returns the same value.
 */
public class DeviceIdGenerator {
    private static final String PREFS_NAME = "device_id";
    private static final String KEY_UUID = "uuid";
    // The ANDROID_ID many devices of one old release share.
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private final Context context;

    public DeviceIdGenerator(Context context) {
        this.context = context;
    }

    public synchronized UUID generate() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_UUID, null);
        if (stored != null) {
            return UUID.fromString(stored);
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = TextUtils.isEmpty(androidId) || BROKEN_ANDROID_ID.equals(androidId)
                ? UUID.randomUUID()
                : UUID.nameUUIDFromBytes(androidId.getBytes());
        prefs.edit().putString(KEY_UUID, uuid.toString()).commit();
        return uuid;
    }
}
