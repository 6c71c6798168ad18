/*
 * Every screen gets the shared application object in app and has its action bar painted from the
 * theme's colour string during creation. Subclasses call super.onCreate first so both exist before
 * their own setup, then may host one fragment through showFragment.
 */
package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;

/** The app's screens: the action bar takes the colour of the settings. */
public class BaseActivity extends AppCompatActivity {
	protected ApplicationContext app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds only while the manifest names ApplicationContext as the application.
		app = (ApplicationContext) getApplication();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(app.settings.theme.ActionBarBgColor)));
	}

	/** Shows the fragment as the screen's content, for the module; once, not again on restore. */
	protected void showFragment(Bundle savedInstanceState, Fragment fragment, long moduleId) {
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putLong("ARG_MODULE_ID", moduleId);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
