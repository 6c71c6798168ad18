package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.gamespot.feeds.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StatisticsScreenTest extends AppTestBase {

	private ForumStatisticsActivity launch() throws Exception {
		Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
		drain();
		return activity;
	}

	@Test
	public void showsTheFiguresInOrderGroupedAndCut() throws Exception {
		board("guests|1234567890123456789");
		ForumStatisticsActivity activity = launch();
		View card = activity.findViewById(R.id.card_statistics_stats);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(Arrays.asList("Statistics", "Threads 1", "Posts 3", "Members 2", "Active members 2",
				"Online 1,234,567,890,123,4...", "Guests online 1,234,567,890,123,4..."), card(card));

	}

	@Test
	public void showsTheEmptyViewWithoutFigures() throws Exception {
		board(Collections.singletonList("# nothing yet"));
		ForumStatisticsActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

		Files.delete(board);
		activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals("The board can't be read: " + board, ShadowToast.getTextOfLatestToast());

		server.stop();
		ShadowToast.reset();
		activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void rowTapsShowTheWholeValueAndRefreshReloads() throws Exception {
		board("guests|1234567890123456789");
		ForumStatisticsActivity activity = launch();
		View card = activity.findViewById(R.id.card_statistics_stats);
		tap(card, "Guests online");
		assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());

		board("guests|5");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		drain();
		assertEquals("Guests online 5", card(card).get(6));

		board("guests|6");
		activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
		drain();
		assertEquals("Guests online 6", card(card).get(6));
	}
}
