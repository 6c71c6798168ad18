/*
 * Saves each module's name and password in a private preferences file under keys built from the
 * module id, so modules never share credentials.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/** Keeps a username and password per forum module across runs; a null value removes it. */
public final class CredentialStore {
	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}

	public String getUsername(ForumModule module) {
		// Module 1's name lives under "username.1"; a value never stored gives null.
		return preferences.getString("username." + module.id, null);
	}

	public String getPassword(ForumModule module) {
		return preferences.getString("password." + module.id, null);
	}

	public void putUsername(ForumModule module, String username) {
		put("username." + module.id, username);
	}

	public void putPassword(ForumModule module, String password) {
		put("password." + module.id, password);
	}

	private void put(String key, String value) {
		if (value == null) {
			// apply writes to disk in the background, but the in-memory value changes at once, so
			// a following get already sees it.
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}
}
