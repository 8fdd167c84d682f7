/*
 * Reads and writes per-type notification values as Setting rows through ActiveAndroid, keyed by a
 * field name derived from the type.
 */
package cn.norvevik.qianlong.session;

import cn.norvevik.qianlong.model.Setting;

import com.activeandroid.query.Select;

public class NotificationSettings {

	private static final NotificationSettings INSTANCE = new NotificationSettings();

	public static NotificationSettings getInstance() {
		return INSTANCE;
	}

	private NotificationSettings() {
	}

	public int getSetting(int type) {
		Setting s = new Select().from(Setting.class).where("setting_field=?", getFieldName(type)).executeSingle();
		// A missing row reads as 0; otherwise the stored decimal string is parsed back to an int.
		return (s != null) ? Integer.valueOf(s.value) : 0;
	}

	public void saveSetting(int type, int value) {
		Setting s = new Setting();
		s.field = getFieldName(type);
		s.value = "" + value;
		s.save();
	}

	private static String getFieldName(int type) {
		// For example, type 3 gives "notification-3".
		return "notification-" + type;
	}
}
