/*
 * Wraps the app's default SharedPreferences in typed get and put pairs. Every put writes through
 * one shared editor and then commits synchronously, so the value is stored before the put call
 * returns. Reads go straight to the SharedPreferences and fall back to the caller's default when
 * the key is absent.
 */
package ch.privavan.Privavan.app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Preferences {

	private SharedPreferences mSharedPreferences;
	/**
	 * Created once in the constructor and reused by every put, so each commit also carries any
	 * earlier edit still pending on this editor.
	 */
	private SharedPreferences.Editor mEditor;
	
	public Preferences(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSharedPreferences.edit();
	}
	
	public void putString(String key, String value) {
		mEditor.putString(key, value);
		save();
	}
	
	public String getString(String key, String defaultValue) {
		return mSharedPreferences.getString(key, defaultValue);
	}
	
	public void putInteger(String key, int value) {
		mEditor.putInt(key, value);
		save();
	}
	
	public int getInteger(String key, int defaultValue) {
		return mSharedPreferences.getInt(key, defaultValue);
	}
	
	public void putLong(String key, long value) {
		mEditor.putLong(key, value);
		save();
	}
	
	public long getLong(String key, long defaultValue) {
		return mSharedPreferences.getLong(key, defaultValue);
	}
	
	public void putBoolean(String key, boolean value) {
		mEditor.putBoolean(key, value);
		save();
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return mSharedPreferences.getBoolean(key, defaultValue);
	}
	
	public void putFloat(String key, float value) {
		mEditor.putFloat(key, value);
		save();
	}
	
	public float getFloat(String key, float defaultValue) {
		return mSharedPreferences.getFloat(key, defaultValue);
	}

    /**
     * Uses commit rather than apply, so the call blocks until the write finishes and reports the
     * result; a false result is only logged and never reaches the caller.
     */
    private void save() {
        boolean saved = mEditor.commit();
        if (!saved) {
            Log.e(getClass().getSimpleName(), "ERROR SAVING PREFERENCES!!!");
        }
    }

}
