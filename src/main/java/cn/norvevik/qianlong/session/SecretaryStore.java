/*
 * Stores a single long under secretary_uid in the "secretary_info" preferences file.
 */
package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norvevik.qianlong.LBApplication;

public class SecretaryStore {
	private static final String KEY_SECRETARY_UID = "secretary_uid";

	private static final SecretaryStore INSTANCE = new SecretaryStore();

	public static SecretaryStore getInstance() {
		return INSTANCE;
	}

	private final SharedPreferences prefs;

	private SecretaryStore() {
		prefs = LBApplication.instance.getSharedPreferences("secretary_info", Context.MODE_PRIVATE);
	}

	public long getSecretaryUid() {
		// Returns -1 when no uid has been saved.
		return prefs.getLong(KEY_SECRETARY_UID, -1);
	}

	/**
	 * commit writes synchronously before returning, so a following getSecretaryUid sees the new
	 * value.
	 */
	public void setSecretaryUid(long uid) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_SECRETARY_UID, uid);
		editor.commit();
	}
}
