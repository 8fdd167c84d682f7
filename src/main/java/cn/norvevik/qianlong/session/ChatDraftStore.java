package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norvevik.qianlong.LBApplication;

public class ChatDraftStore {
	private static ChatDraftStore INSTANCE = new ChatDraftStore();
	private static final String KEY_PREFIX = "key_chat_draft_";
	private final SharedPreferences prefs;
	private final String fileName;
	
	/**
	 * The file name uses the user id current when the store is created, for example "chat_draft_42".
	 * A later change of user makes getInstance create a store for the new user's file.
	 */
	private ChatDraftStore() {
		fileName = fileNameForCurrentUser();
		prefs = LBApplication.getInstance().getSharedPreferences(
				fileName, Context.MODE_PRIVATE);
	}
	
	private static String fileNameForCurrentUser() {
		return "chat_draft_" + AccountStore.getInstance().getUserId();
	}
	
	public static synchronized ChatDraftStore getInstance() {
		if (!INSTANCE.fileName.equals(fileNameForCurrentUser())) {
			INSTANCE = new ChatDraftStore();
		}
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
