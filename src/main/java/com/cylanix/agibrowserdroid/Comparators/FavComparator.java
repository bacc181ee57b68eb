/*
 * Puts favourite POIs before non-favourites; two POIs with the same flag compare equal, so a
 * stable sort keeps their order.
 */
package com.cylanix.agibrowserdroid.Comparators;

import com.cylanix.agibrowserdroid.Poi;

import java.util.Comparator;

public class FavComparator implements Comparator<Poi> {

	@Override
	public int compare(Poi lhs, Poi rhs) {
		return lhs.isFavourite() && !rhs.isFavourite() ? -1 :
				(!lhs.isFavourite() && rhs.isFavourite() ? 1 : 0);
	}

}
