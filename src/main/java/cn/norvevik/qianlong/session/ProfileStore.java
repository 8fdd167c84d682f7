/*
 * Stores a per-user boolean under had_show_complete_profile in the "yunquan" preferences file,
 * keyed by AccountStore's current user id.
 */
package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norvevik.qianlong.LBApplication;

public class ProfileStore {
	private static String KEY_HAD_SHOW_COMPLETE_PROFILE = "had_show_complete_profile";

	private static final ProfileStore INSTANCE = new ProfileStore();

	public static ProfileStore getInstance() {
		return INSTANCE;
	}

	private final SharedPreferences prefs;

	private ProfileStore() {
		prefs = LBApplication.instance.getSharedPreferences("yunquan", Context.MODE_PRIVATE);
	}

	/**
	 * Removes the flag for every user, not just the current one.
	 */
	public synchronized void clear() {
		prefs.edit().clear().commit();
	}

	/**
	 * Concatenates without a separator, so prefix "p" with user 42 gives "p42". With no stored
	 * user, AccountStore yields -1 and the key ends in "-1".
	 */
	public String buildKey(String prefix, int userId) {
		return prefix + userId;
	}

	public synchronized void setHadShowCompleteProfile(boolean isShown) {
		int userId = AccountStore.getInstance().getUserId();
		String key = buildKey(KEY_HAD_SHOW_COMPLETE_PROFILE, userId);
		prefs.edit().putBoolean(key, isShown).commit();
	}

	public synchronized boolean hadShowCompleteProfile() {
		int userId = AccountStore.getInstance().getUserId();
		String key = buildKey(KEY_HAD_SHOW_COMPLETE_PROFILE, userId);
		// Returns false when the flag was never set for this user.
		return prefs.getBoolean(key, false);
	}
}
