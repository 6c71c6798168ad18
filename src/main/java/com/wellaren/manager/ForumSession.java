/*
 * Holds the current session's credentials in memory, apart from the stored ones, and the
 * configured modules. Each load creates a ForumClient for the module's URL and copies a successful
 * reply into the module, so screens afterwards read module fields. Failed loads leave old
 * forumInfo and statistics in place but always clear the account.
 */
package com.wellaren.manager;

import android.text.TextUtils;

import com.wellaren.client.ForumClient;
import com.wellaren.client.ForumClient.Result;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumModule.Account;
import com.wellaren.model.forum.ForumModule.ForumInfo;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.util.Logger;

import java.io.IOException;
import java.util.TreeMap;

/** The session's credentials and the modules, loaded from their forum servers. */
public final class ForumSession {
	public String username;
	public String password;
	/** The modules of the settings by id, in id order. */
	public final TreeMap<Long, ForumModule> modules = new TreeMap<Long, ForumModule>();
	private final CredentialStore credentialStore;

	public ForumSession(CredentialStore credentialStore) {
		this.credentialStore = credentialStore;
	}

	/** The module, or null when the settings name none with this id. */
	public ForumModule getModule(long moduleId) {
		return modules.get(moduleId);
	}

	public boolean hasCredentials() {
		// TextUtils.isEmpty treats null and "" alike, so both fields must be non-empty.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
	}

	public void saveCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Every moduleId argument must name a configured module, because getModule returns null
	 * otherwise.
	 */
	public Result<ForumInfo> loadForumInfo(long moduleId) throws IOException {
		ForumModule module = getModule(moduleId);
		Result<ForumInfo> result = new ForumClient(module.url).forumInfo();
		if (result.success) {
			module.forumInfo = result.data;
		}
		return result;
	}

	/** Signs in with the session's credentials; the module's account is null unless they hold. */
	public Result<Account> loadAccount(long moduleId) throws IOException {
		return signIn(getModule(moduleId), username, password);
	}

	/** Signs in again with the stored credentials; false when there are none or they fail. */
	public boolean refreshLogin(long moduleId) {
		ForumModule module = getModule(moduleId);
		try {
			// Unlike loadAccount this reads the credential store, not the session fields; with
			// nothing stored both are null and the client sends empty values.
			return signIn(module, credentialStore.getUsername(module), credentialStore.getPassword(module)).success;
		} catch (IOException ex) {
			Logger.log(ex);
			// A network failure counts as signed out.
			module.account = null;
			return false;
		}
	}

	public void clearModuleCache(long moduleId) {
		ForumModule module = getModule(moduleId);
		module.forumInfo = null;
		// The account is kept; only cached server data is dropped, and needsReload then reports
		// true.
		module.statisticsCache = null;
	}

	public Result<ForumStatistics> fetchStatistics(long moduleId) throws IOException {
		ForumModule module = getModule(moduleId);
		Result<ForumStatistics> result = new ForumClient(module.url).statistics();
		if (result.success) {
			module.statisticsCache = result.data;
		}
		return result;
	}

	private Result<Account> signIn(ForumModule module, String username, String password) throws IOException {
		Result<Account> result = new ForumClient(module.url).signIn(username, password);
		// Any failed sign-in, wrong credentials included, signs the module out.
		module.account = result.success ? result.data : null;
		return result;
	}
}
