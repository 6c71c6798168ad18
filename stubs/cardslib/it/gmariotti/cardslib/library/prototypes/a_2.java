// Stand-in for the cards library (not served by any registry): a card with a list of rows, written from the app's callers.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/** A card with a header and one row per item; subclasses give the header, rows and row layout. */
public abstract class a_2 extends b_2 {
	private List<c_2> rows;

	public a_2(Context context) {
		super(context);
	}

	protected abstract i a();

	protected abstract void b();

	protected abstract List<c_2> c();

	/** The layout each row is inflated from. */
	public abstract int d();

	/** Binds a row's inflated view. */
	public abstract View a(c_2 row, View view);

	/** Whether an empty view stands in for a card without rows: this stand-in shows none. */
	protected void a(boolean useEmptyView) {
	}

	/** Builds the card: header, set-up, rows. */
	public void w() {
		header = a();
		b();
		rows = c();
	}

	@Override
	public void render(ViewGroup parent) {
		super.render(parent);
		for (final c_2 row : rows) {
			View view = a(row, LayoutInflater.from(v).inflate(d(), parent, false));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					if (row.listener() != null) {
						row.listener().a(row);
					}
				}
			});
			parent.addView(view);
		}
	}

	/** A row of a list card. */
	public interface c_2 {
		d_2 listener();
	}

	/** Called when a row is tapped. */
	public interface d_2 {
		void a(c_2 row);
	}

	/** A row of the given card that may have a tap listener. */
	public static class a_3 implements c_2 {
		private d_2 listener;

		public a_3(b_2 card) {
		}

		public void a(d_2 listener) {
			this.listener = listener;
		}

		@Override
		public d_2 listener() {
			return listener;
		}
	}
}
