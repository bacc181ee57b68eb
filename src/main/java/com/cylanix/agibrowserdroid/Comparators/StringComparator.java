/*
 * Orders POIs by name with String.compareTo, which is case-sensitive and compares UTF-16 code
 * units rather than following locale rules.
 */
package com.cylanix.agibrowserdroid.Comparators;

import com.cylanix.agibrowserdroid.Poi;

import java.util.Comparator;

public class StringComparator implements Comparator<Poi> {

	@Override
	public int compare(Poi lhs, Poi rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

}
