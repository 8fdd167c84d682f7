/*
 * Persists version details from ApnsRequest's VersionInfo (target version code, download URL,
 * remark and force flag), plus a grade URL and a need-upgrade flag, in the "version-info"
 * preferences file. needsUpgrade combines the stored flags with the installed versionCode.
 * Listeners registered here are called by the preferences when a commit changes any of these keys.
 */
package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.http.other.ApnsRequest;

public class UpgradeStore {
	/** 版本信息相关 */
	public static final String KEY_NEED_UPGRADE = "need_upgrade";
	private static final String KEY_UPGRADE_VERSION = "upgrade_version";
	private static final String KEY_UPGRADE_URL = "upgrade_url";
	private static final String KEY_UPGRADE_REMARK = "upgrade_remark";
	private static final String KEY_GRADE_URL = "grade_url";
	private static final String KEY_IS_FORCE_UPGRADE = "is_force_upgrade";

	private static final UpgradeStore INSTANCE = new UpgradeStore();
	public static UpgradeStore getInstance() {
		return INSTANCE;
	}
	private final SharedPreferences prefs;

	private UpgradeStore() {
		prefs = LBApplication.instance.getSharedPreferences("version-info", Context.MODE_PRIVATE);
	}

	/**
	 * Returns -1 until saveVersionInfo has run.
	 */
	public int getUpgradeVersion() {
		return prefs.getInt(KEY_UPGRADE_VERSION, -1);
	}
	public String getUpgradeUrl() {
		return prefs.getString(KEY_UPGRADE_URL, null);
	}
	public String getUpgradeRemark() {
		return prefs.getString(KEY_UPGRADE_REMARK, null);
	}
	public String getGradeUrl() {
		return prefs.getString(KEY_GRADE_URL, null);
	}

	/**
	 * The listener fires after commits from any setter here, for example KEY_NEED_UPGRADE through
	 * setNeedUpgrade.
	 */
	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Reads the installed versionCode from the package manager; any failure prints the trace and
	 * leaves -1.
	 */
	public int getVersionCode() {
		int currentVersion = -1;

		try {
			PackageInfo info = LBApplication.instance
					.getPackageManager().getPackageInfo(LBApplication.instance
							.getPackageName(), 0);

			currentVersion = info.versionCode;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentVersion;
	}
	public void saveVersionInfo(ApnsRequest.ApnsResponse.VersionInfo versionInfo) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_UPGRADE_VERSION, versionInfo.ver);
		editor.putString(KEY_UPGRADE_URL, versionInfo.url);
		editor.putString(KEY_UPGRADE_REMARK, versionInfo.remark);
		// A null or zero isForceUpgrade is stored as false, and any other value as true. The
		// need-upgrade flag and grade URL are left untouched.
		editor.putBoolean(KEY_IS_FORCE_UPGRADE, versionInfo.isForceUpgrade != null && 0 != versionInfo.isForceUpgrade);
		editor.commit();
	}
	public void saveGradeUrl(String gradeUrl){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_GRADE_URL, gradeUrl);
		editor.commit();
	}
	public void setNeedUpgrade(boolean needUpgrade) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_NEED_UPGRADE, needUpgrade);
		editor.commit();
	}

	public boolean needsUpgrade() {
		boolean needUpgrade = prefs.getBoolean(KEY_NEED_UPGRADE, false);
		boolean forceUpgrade = isForceUpgrade();
		int currentVer = getVersionCode();
		int latestVer = getUpgradeVersion();

		// True if the need flag is set, or if forcing is on and the installed version is below the
		// stored one. For example, installed 10, stored 12 and force true gives true. With no
		// stored version, latest is -1, so a positive versionCode makes the second part false.
		return needUpgrade || (forceUpgrade && currentVer < latestVer);
	}

	public void setForceUpgrade(boolean forceUpgrade) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_IS_FORCE_UPGRADE, forceUpgrade);
		editor.commit();
	}

	public boolean isForceUpgrade() {
		return prefs.getBoolean(KEY_IS_FORCE_UPGRADE, false);
	}
}
