/*
 * Before each test, writes the default board to a temporary file, starts the forum server on it
 * and points module 1 at that server; after each test, stops the server. Tests change the board
 * through board(...) and relaunch. drain waits for background work, card reads a card's texts and
 * tap clicks a row.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gamespot.feeds.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.task.AsyncTaskBase;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the app against the forum replacement, on a board file that each test writes. */
public abstract class AppTestBase {
	/**
	 * Every flag starts at 1, so by default all features are on.
	 */
	protected static final List<String> BOARD = Arrays.asList(
			"flag|allowRegistration|1", "flag|publicPeople|1", "flag|guestSearch|1",
			"flag|messages|1", "flag|conversations|1",
			"member|1|alice|wonderland|/avatars/alice.png", "member|2|bob|builder|",
			"thread|1|Welcome", "post|1|alice|Hello", "post|1|bob|Hi", "post|1|dave|Spam",
			"online|alice", "guests|1234567");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Path board;
	protected ForumServer server;
	protected ApplicationContext app;
	protected ForumModule module;

	@Before
	public void startServer() throws Exception {
		board = folder.getRoot().toPath().resolve("board.txt");
		board(BOARD);
		server = ForumServer.start(0, board);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// The settings must define module 1; its configured URL is overwritten so every load goes
		// to the test server.
		module = app.forumSession.getModule(1);
		module.url = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void board(List<String> lines) throws Exception {
		Files.write(board, lines, StandardCharsets.UTF_8);
	}

	/** The board with each "kind|name|" record replaced by the given one. */
	protected void board(String... changes) throws Exception {
		// Changes start from the default board, not from what is on disk, so each call replaces
		// the changes of earlier ones.
		List<String> lines = new ArrayList<>(BOARD);
		for (String change : changes) {
			// For "flag|guestSearch|0" the key is "flag|guestSearch|", everything up to the last
			// '|', so the default "flag|guestSearch|1" is removed and the change is appended at
			// the end.
			String key = change.substring(0, change.lastIndexOf('|') + 1);
			lines.removeIf(l -> l.startsWith(key));
			lines.add(change);
		}
		board(lines);
	}

	/** Waits for the tasks started so far and the main thread work they post, animations too. */
	public static void drain() throws InterruptedException {
		final boolean[] done = {false};
		// Tasks share one serial thread, so this no-op task completes only after every task queued
		// before it, and its onPostExecute is posted behind theirs.
		new AsyncTaskBase() {
			@Override
			protected Object doInBackground() {
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				done[0] = true;
			}
		}.execute();
		// Polls up to 1000 times at 10 ms, about ten seconds, running posted main-thread work on
		// each pass.
		for (int i = 0; i < 1000 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A further second of simulated time lets delayed work such as animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The header title, then the row labels (and values) of a card. */
	public static List<String> card(View card) {
		List<String> texts = new ArrayList<>();
		ViewGroup group = (ViewGroup) card;
		// Child 0 must be the header, and every later child must hold a row_label and a row_value.
		texts.add(((TextView) group.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString());
		for (int i = 1; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			String value = ((TextView) row.findViewById(R.id.row_value)).getText().toString();
			// A row with a value reads as "label value", one without as just the label.
			texts.add(((TextView) row.findViewById(R.id.row_label)).getText() + (value.isEmpty() ? "" : " " + value));
		}
		return texts;
	}

	/** Taps the card's row with this label. */
	protected static void tap(View card, String label) {
		ViewGroup group = (ViewGroup) card;
		for (int i = 1; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			if (((TextView) row.findViewById(R.id.row_label)).getText().toString().equals(label)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + label + " in " + card(card));
	}
}
