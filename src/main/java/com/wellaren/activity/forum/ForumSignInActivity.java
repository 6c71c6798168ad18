/*
 * Reads the typed name and password when the button is tapped and tries them against the module's
 * server through the session on the background thread. Back on the main thread it either keeps
 * them or drops them again.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gamespot.feeds.R;
import com.wellaren.activity.BaseActivity;
import com.wellaren.client.ForumClient.Result;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.task.AsyncTaskBase;

import java.io.IOException;

/**
 * Signs in to the module it is started with. On success the credentials go to the credential
 * store and the screen returns RESULT_OK; on failure it shows the server's message and stays.
 */
public class ForumSignInActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signIn();
			}
		});
	}

	private void signIn() {
		// Without the extra the id is 0, which names a module only if the settings define one.
		final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		final String username = ((TextView) findViewById(R.id.username)).getText().toString();
		final String password = ((TextView) findViewById(R.id.password)).getText().toString();
		new AsyncTaskBase() {
			@Override
			protected Object doInBackground() {
				// loadAccount signs in with the session's fields, so the typed values must be
				// placed there first.
				app.forumSession.saveCredentials(username, password);
				try {
					Result<?> result = app.forumSession.loadAccount(moduleId);
					// A null result means success; anything else is the text to show, here the
					// server's message.
					return result.success ? null : result.message;
				} catch (IOException ex) {
					// A network failure is shown as the exception's text.
					return ex.toString();
				}
			}

			@Override
			protected void onPostExecute(Object message) {
				if (message == null) {
					ForumModule module = app.forumSession.getModule(moduleId);
					app.credentialStore.putUsername(module, username);
					app.credentialStore.putPassword(module, password);
					setResult(RESULT_OK);
					finish();
				} else {
					// Refused credentials are taken out of the session again, and nothing reaches
					// the credential store.
					app.forumSession.saveCredentials(null, null);
					Toast.makeText(ForumSignInActivity.this, (String) message, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
