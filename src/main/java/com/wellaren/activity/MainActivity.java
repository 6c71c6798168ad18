/*
 * Hosts the account fragment for one module. A finished sign-in or sign-up and a sign-out all lead
 * to the same reload of that fragment's cards.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;

import com.wellaren.forum.account.ForumAccountFragment;

/** The launcher: the account screen of the module it is given, else of the settings' first. */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default is evaluated even when the extra is present, so the settings must name at
		// least one module or firstKey throws.
		long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", app.forumSession.modules.firstKey());
		showFragment(savedInstanceState, new ForumAccountFragment(), moduleId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sign in (3) and sign up (7) are started through this activity.
		if (requestCode == 3 || requestCode == 7) {
			reloadAccount();
		}
	}

	/** Called once the account fragment has signed out: the cards come back signed out. */
	public void onForumSignOut() {
		reloadAccount();
	}

	/** Request 111 makes the account fragment load its cards again. */
	private void reloadAccount() {
		getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, RESULT_OK, null);
	}
}
