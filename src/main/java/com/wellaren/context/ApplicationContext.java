/*
 * Builds the shared app state once when the process starts. It initialises image loading and reads
 * the bundled properties. From them it sets the theme, then creates the credential store, the
 * session and one module per module key. Screens reach all of it through the cast in their base
 * activity.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.gamespot.feeds.R;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumSession;
import com.wellaren.model.forum.ForumModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: the settings shipped in res/raw/settings.properties, the forum session with
 * the modules those settings name, and the credential store.
 */
public class ApplicationContext extends Application {
	public Settings settings;
	public ForumSession forumSession;
	public CredentialStore credentialStore;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);
		Properties properties = new Properties();
		try (InputStream in = getResources().openRawResource(R.raw.settings)) {
			properties.load(in);
		} catch (IOException ex) {
			// Unreadable settings stop the app at start rather than leaving the fields unset.
			throw new IllegalStateException("settings can't be read", ex);
		}
		settings = new Settings();
		settings.theme.PrimaryBgColor = properties.getProperty("theme.PrimaryBgColor");
		settings.theme.ActionBarBgColor = properties.getProperty("theme.ActionBarBgColor");
		// The store is created first because the session's constructor takes it.
		credentialStore = new CredentialStore(this);
		forumSession = new ForumSession(credentialStore);
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("module.")) {
				// A key such as module.1 gives id 1, with the property's value as the server URL;
				// a non-numeric suffix throws NumberFormatException. The TreeMap orders the
				// modules by id whatever order the properties come in.
				long id = Long.parseLong(key.substring("module.".length()));
				forumSession.modules.put(id, new ForumModule(id, properties.getProperty(key)));
			}
		}
	}

	public static final class Settings {
		public final Theme theme = new Theme();
	}

	public static final class Theme {
		/** "DARK" picks the dark layouts; any other value the light ones. */
		public String PrimaryBgColor;
		/** The action bar's colour, "#rrggbb". */
		public String ActionBarBgColor;
	}
}
