/*
 * Wraps the preferences file "block": one flag says whether the lock is on and one string holds
 * its password, both read straight from the file on each call.
 */
package com.jaldezo.monitor.block;

import android.content.Context;
import android.content.SharedPreferences;

/** The app-lock switch and its password, kept in the app's private preferences. */
public class BlockPreference {
	private static final String FILE = "block";
	private static final String KEY_BLOCK = "isBlock";
	private static final String KEY_PASSWORD = "password";

	private final SharedPreferences prefs;

	public BlockPreference(Context context) {
		prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public boolean isBlock() {
		// Off until it has been set.
		return prefs.getBoolean(KEY_BLOCK, false);
	}

	public void setBlock(boolean block) {
		// commit writes before returning, so a BlockService tick right after sees the new value.
		prefs.edit().putBoolean(KEY_BLOCK, block).commit();
	}

	public void setBlockPassword(String password) {
		prefs.edit().putString(KEY_PASSWORD, password).commit();
	}

	public boolean isPasswordRight(String password) {
		// With no stored password, or null input, nothing matches.
		return password != null && password.equals(prefs.getString(KEY_PASSWORD, null));
	}
}
