/*
 * Persists an access token with its expiry time, plus a client id and secret, in the private
 * "access-token" preferences file, and builds an HTTP Basic header from the client pair. getToken
 * reads the token once into a cached AccessToken. saveToken and clear drop that cache so the next
 * read sees the stored values.
 */
package cn.norvevik.qianlong.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.util.Base64;

import java.io.UnsupportedEncodingException;

public class AccessTokenStore {

	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_CLIENT_ID = "client_id";
	private static final String KEY_CLIENT_SECRET = "client_secret";

	private static final AccessTokenStore INSTANCE = new AccessTokenStore();

	public static AccessTokenStore getInstance() {
		return INSTANCE;
	}

	private final SharedPreferences prefs;

	/**
	 * Filled lazily by getToken; null means the next getToken rereads preferences.
	 */
	private AccessToken cachedToken;

	private AccessTokenStore() {
		prefs = LBApplication.instance.getSharedPreferences("access-token", Context.MODE_PRIVATE);
	}

	public synchronized void saveToken(AccessToken token) {
		synchronized(this) {
			// The cache is dropped before writing, so a getToken after this call rebuilds from the
			// newly committed values.
			cachedToken = null;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_ACCESS_TOKEN, token.getAccessToken());
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresAt());
		editor.commit();
	}

	public synchronized AccessToken getToken() {
		if (cachedToken == null) {
			synchronized(this) {
				if (cachedToken == null) {
					// With nothing stored, this yields an empty token with expiry 0, which isValid
					// reports as invalid.
					cachedToken = new AccessToken(
							prefs.getString(KEY_ACCESS_TOKEN, ""),
							prefs.getLong(KEY_EXPIRES_IN, 0));
				}
			}
		}

		return cachedToken;
	}

	public void saveClientId(String clientId) {
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(KEY_CLIENT_ID, clientId);
		editor.commit();
	}

	public String getClientId() {
		return prefs.getString(KEY_CLIENT_ID, "");
	}

	public void saveClientSecret(String clientSecret) {
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString(KEY_CLIENT_SECRET, clientSecret);
		editor.commit();
	}

	public String getClientSecret() {
		return prefs.getString(KEY_CLIENT_SECRET, "");
	}

	/**
	 * Returns "Basic " plus the Base64 of "clientId:clientSecret" as ASCII bytes. Unset values
	 * read as empty, giving the encoding of ":". If the charset is unsupported, the trace is
	 * printed and null is returned.
	 */
	public String getBasicAuthHeader() {
		String header = null;

		try {
			header = String.format("Basic %s",
			new String(
				Base64.encode(
						String.format("%s:%s", getClientId(), getClientSecret()).getBytes("US-ASCII"))));
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return header;
	}

	public synchronized void clear() {
		cachedToken = null;
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key in the file, including the client id and secret, not just the token.
		editor.clear();
		editor.commit();
	}

	public static class AccessToken {
		private String accessToken = "";
		private long expiresAt = 0;

		/**
		 * expiresAt starts at the current time and is overwritten by timeStamp when non-null.
		 * getToken passes a boxed long, so that fallback is not used there.
		 */
		public AccessToken(String token, Long timeStamp) {

			this.accessToken = token;

			this.expiresAt = System.currentTimeMillis();
			if (timeStamp != null) {
				this.expiresAt = timeStamp;
			}
		}

		public boolean isValid() {
			// A token is valid only when it is non-empty, the expiry is non-zero, and the current
			// time in milliseconds is before the expiry. For example, an expiresAt equal to now
			// already counts as expired.
			return  !TextUtils.isEmpty(accessToken) &&
					expiresAt != 0 &&
					System.currentTimeMillis() < expiresAt;
		}

		public long getExpiresAt() {
			return expiresAt;
		}

		public String getAccessToken() {
			return accessToken;
		}
	}
}
