/*
 * Wraps the private calbefen preference file with string get and put; put uses commit, so the
 * write finishes before it returns.
 */
package cn.calbefen.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferencesEditor {
	private final SharedPreferences preferences;

	public SharePreferencesEditor(Context ctx) {
		preferences = ctx.getSharedPreferences("calbefen", Context.MODE_PRIVATE);
	}

	public String get(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void put(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
