// Stand-in for the cards library (not served by any registry): the view that shows a card, written from the app's callers.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.b_2;

/** Shows a card: its header, then its rows, one under another. */
public class CardViewNative extends LinearLayout {
	private b_2 card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public b_2 getCard() {
		return card;
	}

	public void setCard(b_2 card) {
		this.card = card;
		removeAllViews();
		card.render(this);
	}

	/** Replaces the card shown. */
	public void a(b_2 card) {
		setCard(card);
	}
}
