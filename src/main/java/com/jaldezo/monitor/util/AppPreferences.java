package com.jaldezo.monitor.util;

import android.content.Context;
import android.content.SharedPreferences;

/** A named SharedPreferences file ("Settings" for the account). */
public class AppPreferences {
	private final SharedPreferences sp;

	private AppPreferences(SharedPreferences sp) {
		this.sp = sp;
	}

	public static AppPreferences getPreferences(Context context, String name) {
		if (context == null)
			return null;
		return new AppPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public String getStringPreferences(String key, String def) {
		return sp.getString(key, def);
	}

	public boolean getBooleanPreferences(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void saveStringPreferences(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void saveBooleanPreferences(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
