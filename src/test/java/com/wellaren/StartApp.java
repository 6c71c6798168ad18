package com.wellaren;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;

import forumserver.ForumServer;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts the app in its host here, Robolectric (not a test; run by name, see the README): the
 * forum replacement on the port of the settings' first module with the sample board, then the
 * manifest's launcher activity; prints the cards that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		ForumModule module = app.forumSession.modules.firstEntry().getValue();
		ForumServer server = ForumServer.start(URI.create(module.url).getPort(), Paths.get("stubs/forumserver/sample-board.txt"));
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
			AppTestBase.drain();
			System.out.println("Screen " + activity.getTitle() + ", forum " + module.url);
			print(activity.findViewById(android.R.id.content));
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (view instanceof CardViewNative && view.getVisibility() == View.VISIBLE) {
			List<String> texts = AppTestBase.card(view);
			System.out.println("[" + texts.get(0) + "]");
			for (String row : texts.subList(1, texts.size())) {
				System.out.println("  " + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
