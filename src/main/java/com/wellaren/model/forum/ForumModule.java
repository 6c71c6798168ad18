/*
 * Starts with only an id and a URL from the settings. The session later fills forumInfo, account
 * and statisticsCache from the server, and the checks below read those fields.
 */
package com.wellaren.model.forum;

/** A forum the app shows: where its server is and what was loaded from it. */
public final class ForumModule {
	public final long id;
	/** The forum server's base URL. */
	public String url;
	public ForumInfo forumInfo;
	/** The signed-in account; null when signed out. */
	public Account account;
	/**
	 * Filled only by a successful statistics fetch and cleared by clearModuleCache.
	 */
	public ForumStatistics statisticsCache;

	public ForumModule(long id, String url) {
		this.id = id;
		this.url = url;
	}

	public boolean isSignedIn() {
		return account != null;
	}

	/** Guests may search; signed-in users always may (the caller checks that). */
	public boolean canSearch() {
		// Only the exact string "1" turns a flag on; "0", any other text, a missing flag or info
		// not yet loaded all give false.
		return forumInfo != null && "1".equals(forumInfo.guestSearch);
	}

	public boolean canMessage() {
		return forumInfo != null && "1".equals(forumInfo.messages);
	}

	public boolean canConverse() {
		return forumInfo != null && "1".equals(forumInfo.conversations);
	}

	/** The forum info is gone, dropped with the module's cache or never loaded. */
	public boolean needsReload() {
		return forumInfo == null;
	}

	/** The forum's flags, as the server sends them ("1" is on). */
	public static final class ForumInfo {
		public String allowRegistration;
		public String publicPeople;
		public String guestSearch;
		public String messages;
		public String conversations;
	}

	public static final class Account {
		public String userId;
		public String username;
		public String avatarUrl;
	}
}
