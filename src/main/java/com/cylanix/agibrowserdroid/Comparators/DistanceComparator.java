package com.cylanix.agibrowserdroid.Comparators;

import com.cylanix.agibrowserdroid.Poi;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Poi> {

	@Override
	public int compare(Poi lhs, Poi rhs) {
		// Nearer POIs sort first. Gaps under 0.5 round to 0 and count as equal.
		return (int)Math.round(lhs.getDistance()-rhs.getDistance());
	}

}
