/*
 * Leaves the player list untouched and stores indexes into it as its own Integer elements. filter
 * drops indexes and sortBy reorders them, so getOffer(pos) maps a display position through the
 * index list, while getUnsortedOffer reads the underlying list directly. Example: players [a, b,
 * c] sorted to indexes [2, 0, 1] make getOffer(0) return c.
 */
package app.ui;

import de.pelnevan.comuniodroid.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Datenmenge mit Angeboten, ermoeglicht das Filtern und Sortieren der Player-Liste durch
 * Modifizieren einer Liste von Indizes auf die Datenmenge
 */
public class OfferList extends ArrayList {

	private ArrayList offers;

	public OfferList(ArrayList offers) {

		this.offers = offers;

		if (offers != null) {
			// Map von Anzeigeposition auf Index in der Spielerliste
			for (int i = 0; i < offers.size(); i++) {
				add(i);
			}
		}
	}

	public void filter(OfferFilter filter) {
		// filter only removes indexes; this class has no method that puts them back.
		for (Iterator<Integer> it = iterator(); it.hasNext();) {
			Player offer = (Player) offers.get(it.next());
			if (!filter.accept(offer)) {
				it.remove();
			}
		}
	}

	public Player getOffer(int pos) {
		// A position past the end returns null rather than throwing.
		if (pos < this.size()) {
			int unsortedIndex = (Integer) this.get(pos);
			if (unsortedIndex < offers.size()) {
				return (Player) offers.get(unsortedIndex);
			}
		}
		return null;
	}

	public Player getUnsortedOffer(int pos) {
		if (pos < offers.size()) {
			return (Player) offers.get(pos);
		}

		return null;
	}

	public void sortBy(final int sortBy, final boolean reverse) {
		if (offers == null) {
			return;
		}

		// Collections.sort is stable, so players that compare equal keep their previous relative
		// order.
		Collections.sort(this, new Comparator<Integer>() {
			@Override public int compare(Integer item1, Integer item2) {
				return ((Player) offers.get(item1)).compareByKey(((Player) offers.get(item2)), sortBy, reverse);
			}
		});
	}
}
