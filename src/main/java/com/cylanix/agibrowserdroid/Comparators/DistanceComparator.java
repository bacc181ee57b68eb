/*
 * Orders Poi objects by getDistance through Float.compare, which places NaN after every other
 * distance.
 */
package com.cylanix.agibrowserdroid.Comparators;

import com.cylanix.agibrowserdroid.Poi;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Poi> {

	@Override
	public int compare(Poi lhs, Poi rhs) {
		// Nearer POIs sort first.
		return Float.compare(lhs.getDistance(), rhs.getDistance());
	}

}
