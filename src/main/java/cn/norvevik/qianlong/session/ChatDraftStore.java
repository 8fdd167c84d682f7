package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norvevik.qianlong.LBApplication;

public class ChatDraftStore {
	private static ChatDraftStore INSTANCE = new ChatDraftStore();
	private static final String KEY_PREFIX = "key_chat_draft_";
	private final SharedPreferences prefs;
	
	/**
	 * The file name uses the user id read once at class load, for example "chat_draft_42". A later
	 * change of user keeps this file.
	 */
	private ChatDraftStore() {
		prefs = LBApplication.getInstance().getSharedPreferences(
				"chat_draft_" + AccountStore.getInstance().getUserId(), Context.MODE_PRIVATE);
	}
	
	public static ChatDraftStore getInstance() {
		return INSTANCE;
	}
	
	public void saveDraft(long userId, String messageDraft) {
		String key = getDraftKey(userId);
		prefs.edit().putString(key, messageDraft).commit();
	}
	
	public String getDraft(long userId) {
		String key = getDraftKey(userId);
		return prefs.getString(key, null);
	}

	public void clearDraft(long userId) {
		String key = getDraftKey(userId);
		// Putting null removes the key, so getDraft returns null afterwards.
		prefs.edit().putString(key, null).commit();
	}
	
	/**
	 * For example, userId 7 gives "key_chat_draft_7".
	 */
	public String getDraftKey(long userId) {
		return KEY_PREFIX + userId;
	}
}
