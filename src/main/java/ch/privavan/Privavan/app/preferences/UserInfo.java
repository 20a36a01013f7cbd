/*
 * Stores the access and refresh tokens and their expiry times in Preferences under fixed keys,
 * with each getter paired to a setter on the same key.
 */
package ch.privavan.Privavan.app.preferences;

import java.util.Calendar;

public class UserInfo {

	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String ACCESS_TOKEN_EXP = "ACCESS_TOKEN_EXP";
	private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
	private static final String REFRESH_TOKEN_EXP = "REFRESH_TOKEN_EXP";
	
	private Preferences mPreferences;
	
	public UserInfo(Preferences preferences) {
		mPreferences = preferences;
	}
	
	/**
	 * An unset token reads back as an empty string rather than null.
	 */
	public String getAccessToken() {
		return mPreferences.getString(ACCESS_TOKEN, "");
	}
	
	public void setAccessToken(String accessToken) {
		mPreferences.putString(ACCESS_TOKEN, accessToken);
	}

	public String getRefreshToken() {
		return mPreferences.getString(REFRESH_TOKEN, "");
	}
	
	public void setRefreshToken(String refreshToken) {
		mPreferences.putString(REFRESH_TOKEN, refreshToken);
	}
	
	/**
	 * Expiry is kept as epoch milliseconds. An unset value reads as 0, so the returned Calendar
	 * holds the epoch instant, which is earlier than any current time.
	 */
	public Calendar getAccessTokenExpiration() {
		long timestamp = mPreferences.getLong(ACCESS_TOKEN_EXP, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return cal;
	}
	
	/**
	 * Only the millisecond instant is stored; the Calendar's time zone is dropped, and the getters
	 * rebuild with the default zone.
	 */
	public void setAccessTokenExpiration(Calendar expirationDate) {
		mPreferences.putLong(ACCESS_TOKEN_EXP, expirationDate.getTimeInMillis());
	}
	
	public Calendar getRefreshTokenExpiration() {
		long timestamp = mPreferences.getLong(REFRESH_TOKEN_EXP, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return cal;
	}
	
	public void setRefreshTokenExpiration(Calendar expirationDate) {
		mPreferences.putLong(REFRESH_TOKEN_EXP, expirationDate.getTimeInMillis());
	}
}
