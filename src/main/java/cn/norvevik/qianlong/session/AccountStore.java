/*
 * Keeps the account's user id, organisation id and name, and two feed type names in the private
 * "account" preferences file. Every accessor is synchronized on the singleton, and every setter
 * commits synchronously before returning.
 */
package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norvevik.qianlong.LBApplication;

public class AccountStore {

	private static String KEY_USER_ID = "user_id";
	private static String KEY_ORG_ID = "org_id";
	private static String KEY_ORG_NAME = "org_name";
	private static String KEY_FEED_ORG_TYPE_NAME ="feed_org_type_name";
	private static String KEY_FEED_USER_TYPE_NAME ="feed_user_type_name";

	private static final AccountStore INSTANCE = new AccountStore();

	public static AccountStore getInstance() {
		return INSTANCE;
	}

	private final SharedPreferences prefs;

	private AccountStore() {
		prefs = LBApplication.instance.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	/**
	 * Removes all keys; afterwards both ids read -1 and the names read null.
	 */
	public synchronized void clear() {
		prefs.edit().clear().commit();
	}

	/**
	 * -1 means no user id is stored. ProfileStore builds its per-user keys from this value, so -1
	 * also ends up in those keys.
	 */
	public synchronized int getUserId() {
		return prefs.getInt(KEY_USER_ID, -1);
	}

	public synchronized void setUserId(int userId) {
		prefs.edit().putInt(KEY_USER_ID, userId).commit();
	}

	public synchronized int getOrgId() {
		return prefs.getInt(KEY_ORG_ID, -1);
	}

	public synchronized void setOrgId(int orgId) {
		prefs.edit().putInt(KEY_ORG_ID, orgId).commit();
	}

	/**
	 * Returns null when unset; the feed type name getters behave the same way.
	 */
	public synchronized String getOrgName() {
		return prefs.getString(KEY_ORG_NAME, null);
	}

	public synchronized void setOrgName(String name) {
		prefs.edit().putString(KEY_ORG_NAME, name).commit();
	}

	public synchronized void setFeedOrgTypeName(String feedOrgTypeName) {
		prefs.edit().putString(KEY_FEED_ORG_TYPE_NAME, feedOrgTypeName).commit();
	}

	public synchronized String getFeedOrgTypeName() {
		return prefs.getString(KEY_FEED_ORG_TYPE_NAME , null);
	}
	public synchronized void setFeedUserTypeName(String feedUserTypeName) {
		prefs.edit().putString(KEY_FEED_USER_TYPE_NAME, feedUserTypeName).commit();
	}
	public synchronized String getFeedUserTypeName() {
		return prefs.getString(KEY_FEED_USER_TYPE_NAME , null);
	}
}
