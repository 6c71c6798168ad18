// Stand-in for the cards library (not served by any registry): a card, written from the app's callers.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A card: its header, drawn into the view that shows the card. */
public class b_2 {
	protected Context v;
	protected i header;

	public b_2(Context context) {
		this.v = context;
	}

	/** Inflates the header's layout into parent and lets the header bind it. */
	public void render(ViewGroup parent) {
		if (header != null) {
			View view = LayoutInflater.from(v).inflate(header.layoutId, parent, false);
			parent.addView(view);
			header.a(view);
		}
	}
}
