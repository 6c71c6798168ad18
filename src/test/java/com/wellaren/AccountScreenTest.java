/*
 * Drives the launcher's account screen against the local forum server. It checks what the account
 * and forum cards show and which screens their rows open, with which extras. It also checks how
 * sign-in, sign-out, refresh and request 111 reload the cards, and how theme and action bar colour
 * change text colours and menu icons. State in app and module outlives a launch within one test,
 * so tests reset it by hand before relaunching.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gamespot.feeds.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends AppTestBase {

	/**
	 * Runs a fresh MainActivity through its full lifecycle and waits for the background loads and
	 * their posted UI work, so the cards are final on return.
	 */
	private MainActivity launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		drain();
		return activity;
	}

	/**
	 * Writes to the credential store only; the session fields stay as they were.
	 */
	private void storeCredentials(String username, String password) {
		app.credentialStore.putUsername(module, username);
		app.credentialStore.putPassword(module, password);
	}

	private static View accountCard(Activity activity) {
		return activity.findViewById(R.id.card_account);
	}

	private static View forumCard(Activity activity) {
		return activity.findViewById(R.id.card_forum);
	}

	/**
	 * A guest sees Sign in and Sign up because the default board allows registration, and People
	 * because it makes people public.
	 */
	@Test
	public void showsTheCardsInTheTheme() throws Exception {
		MainActivity activity = launch();
		assertEquals(View.VISIBLE, accountCard(activity).getVisibility());
		assertEquals(View.VISIBLE, forumCard(activity).getVisibility());
		// The progress view is expected hidden once loading has finished.
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(accountCard(activity)));
		assertEquals(Arrays.asList("Forum", "People", "Statistics"), card(forumCard(activity)));
		TextView title = activity.findViewById(R.id.card_header_title);
		assertEquals(activity.getResources().getColor(R.color.theme_light_title), title.getCurrentTextColor());

		// Only the exact value DARK switches to the dark colours; the relaunch picks up the
		// changed setting.
		app.settings.theme.PrimaryBgColor = "DARK";
		activity = launch();
		title = activity.findViewById(R.id.card_header_title);
		assertEquals(activity.getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
		assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(accountCard(activity)));
	}

	/**
	 * Stored credentials that match a board member sign in at launch; the card header becomes the
	 * member's name and all three flagged rows show.
	 */
	@Test
	public void storedCredentialsSignIn() throws Exception {
		storeCredentials("alice", "wonderland");
		MainActivity activity = launch();
		assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), card(accountCard(activity)));
		// The board's relative avatar path is expected back prefixed with the server's URL.
		assertEquals(server.url() + "/avatars/alice.png", module.account.avatarUrl);
	}

	/**
	 * Turning off four flags hides Sign up and People for a guest, and Messages and Conversations
	 * for a member.
	 */
	@Test
	public void accountRowsFollowTheForumFlags() throws Exception {
		board("flag|messages|0", "flag|conversations|0", "flag|allowRegistration|0", "flag|publicPeople|0");
		MainActivity activity = launch();
		assertEquals(Arrays.asList("Account", "Sign in"), card(accountCard(activity)));
		assertEquals(Arrays.asList("Forum", "Statistics"), card(forumCard(activity)));

		storeCredentials("bob", "builder");
		// Clears whatever the first launch left in the session and module, so only the stored
		// credentials can sign the relaunch in.
		app.forumSession.saveCredentials(null, null);
		module.account = null;
		activity = launch();
		assertEquals(Arrays.asList("bob", "Profile", "Sign out"), card(accountCard(activity)));
		// People is expected once signed in, although publicPeople is still 0.
		assertEquals(Arrays.asList("Forum", "People", "Statistics"), card(forumCard(activity)));
	}

	@Test
	public void wrongStoredCredentialsLeaveTheUserSignedOut() throws Exception {
		// The server refuses a stored password the board does not hold, so the launch ends signed
		// out.
		storeCredentials("alice", "rabbit");
		MainActivity activity = launch();
		assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(accountCard(activity)));
	}

	@Test
	public void rowTapsOpenTheirScreens() throws Exception {
		MainActivity activity = launch();
		tap(forumCard(activity), "Statistics");
		// These rows' intents are read from the application's queue; Sign in and Sign up are
		// started for a result and are read from the activity.
		assertStarted(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity());
		tap(forumCard(activity), "People");
		assertStarted(ForumPeopleActivity.class, shadowOf(app).getNextStartedActivity());
		tap(accountCard(activity), "Sign in");
		// Request code 3 is one of the two MainActivity reloads on.
		assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		tap(accountCard(activity), "Sign up");
		// peek leaves the intent queued, so the next get can still read its request code of 7.
		assertStarted(ForumSignUpActivity.class, shadowOf(activity).peekNextStartedActivityForResult().intent);
		assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		storeCredentials("alice", "wonderland");
		// Clearing the account makes the relaunch sign in again from the newly stored credentials.
		module.account = null;
		activity = launch();
		tap(accountCard(activity), "Messages");
		assertStarted(ForumMessageActivity.class, shadowOf(app).getNextStartedActivity());
		tap(accountCard(activity), "Conversations");
		assertStarted(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity());
		tap(accountCard(activity), "Profile");
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertStarted(ForumProfileActivity.class, profile);
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		// Profile carries the member's name and id as the board records them.
		assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
	}

	private static void assertStarted(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Every screen is expected to get id 1, the module the base class pointed at the server.
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", -1));
	}

	@Test
	public void signInStoresTheCredentialsAndReloadsTheAccount() throws Exception {
		MainActivity main = launch();
		tap(accountCard(main), "Sign in");
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Starting the sign-in screen with the captured intent gives it the same module id.
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		((EditText) signIn.findViewById(R.id.username)).setText("alice");
		((EditText) signIn.findViewById(R.id.password)).setText("rabbit");
		signIn.findViewById(R.id.sign_in).performClick();
		drain();
		// A refused sign-in shows the server's message, keeps the screen open and stores nothing.
		assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(signIn.isFinishing());
		assertNull(app.credentialStore.getUsername(module));

		((EditText) signIn.findViewById(R.id.password)).setText("wonderland");
		signIn.findViewById(R.id.sign_in).performClick();
		drain();
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("alice", app.credentialStore.getUsername(module));
		assertEquals("wonderland", app.credentialStore.getPassword(module));

		// Handing the result back runs MainActivity's onActivityResult for request 3, which
		// reloads the account card.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		drain();
		assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), card(accountCard(main)));
	}

	@Test
	public void signOutClearsTheAccountAndCredentials() throws Exception {
		storeCredentials("alice", "wonderland");
		MainActivity activity = launch();
		tap(accountCard(activity), "Sign out");
		// Sign out asks for confirmation first; the positive button gives it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		drain();
		assertNull(app.credentialStore.getUsername(module));
		assertNull(app.credentialStore.getPassword(module));
		assertNull(app.forumSession.username);
		assertNull(app.forumSession.password);
		assertFalse(module.isSignedIn());
		assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(accountCard(activity)));
	}

	@Test
	public void searchOpensTheSearchScreenWithIconsForTheBar() throws Exception {
		MainActivity activity = launch();
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem search = menu.findItem(R.id.menu_search);
		assertTrue(search.isVisible());
		// With the default action bar colour, white search and refresh icons are expected.
		assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("monitors", true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertStarted(ForumSearchActivity.class, intent);
		assertEquals("monitors", intent.getStringExtra("ARG_SEARCH_QUERY"));

		// This colour weighs about 221 by getContrastColor's weights, above 128, and the test
		// expects black icons with it.
		app.settings.theme.ActionBarBgColor = "#FFEB3B";
		activity = launch();
		menu = shadowOf(activity).getOptionsMenu();
		assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

		// Dropping forumInfo makes the relaunch fetch the flags again, now with guest search off,
		// so the item is hidden.
		board("flag|guestSearch|0");
		module.forumInfo = null;
		activity = launch();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void refreshAndRequest111ReloadTheAccount() throws Exception {
		MainActivity activity = launch();
		// Credentials stored after launch take effect only through the refresh item.
		storeCredentials("alice", "wonderland");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		drain();
		assertEquals("alice", card(accountCard(activity)).get(0));

		module.account = null;
		storeCredentials("bob", "builder");
		// The session fields are cleared, so the expected name can only come from the store.
		app.forumSession.saveCredentials(null, null);
		// Sends request 111 straight to the account fragment, as MainActivity's reloadAccount
		// does.
		activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
		drain();
		assertEquals("bob", card(accountCard(activity)).get(0));
	}
}
