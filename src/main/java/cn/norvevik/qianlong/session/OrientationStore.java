/*
 * Remembers an int orientation value in the "orientation" preferences file, but saves and reads it
 * only while the current device configuration is portrait.
 */
package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import cn.norvevik.qianlong.LBApplication;

public class OrientationStore {

	/**
	 * Used as the preference key for whatever value is saved.
	 */
	private static String KEY_ORIENTATION = "PORTRAIT";

	private static final OrientationStore INSTANCE = new OrientationStore();

	public static OrientationStore getInstance() {
		return INSTANCE;
	}

	private final SharedPreferences prefs;

	private OrientationStore() {
		prefs = LBApplication.instance.getSharedPreferences("orientation", Context.MODE_PRIVATE);
	}

	public void clear() {
		prefs.edit().clear().commit();
	}

	public void saveOrientation(int value) {

		// In any non-portrait configuration the save is skipped without notice.
		if (LBApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			prefs.edit().putInt(KEY_ORIENTATION, value).commit();
		}

	}

	public int getSavedOrientation() {

		int orientation = -1;

		// Returns -1 outside portrait, and also when nothing has been saved.
		if (LBApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = prefs.getInt(KEY_ORIENTATION, -1);
		}

		return orientation;

	}
}
