// Stand-in for the cards library (not served by any registry): a card header, written from the app's callers.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

/** A card header: a layout, a title, and a(View) that binds the inflated layout. */
public class i {
	public String A;
	final int layoutId;

	public i(Context context, int layoutId) {
		this.layoutId = layoutId;
	}

	public void a(View view) {
	}
}
