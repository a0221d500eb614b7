/*
 * Orders dotted parameter names so that names with fewer segments sort first, and names of equal
 * depth compare segment by segment as plain strings; a null name sorts before any non-null name.
 */
package com.pridaria.interact.session;

import java.util.Comparator;

public class SessionDataParameterNameComparator implements Comparator<String> {
	public static Comparator<String> getInstance() {
		return comparator;
	}
	private static Comparator<String> comparator = new SessionDataParameterNameComparator();
	
	@Override
	public int compare(String o1, String o2) {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null && o2 != null) {
			return -1;
		} else if (o1 != null && o2 == null) {
			return 1;
		}
		
		String[] s1 = o1.trim().split("\\.");
		String[] s2 = o2.trim().split("\\.");
		// The depth decides first: "a.b" against "x" gives 2 - 1 = 1, so "x" sorts first whatever
		// the text.
		int result = s1.length - s2.length;
		if (result != 0) {
			return result;
		}
		
		// Both arrays are the same length here, so this covers every segment.
		final int minLength = Math.min(s1.length, s2.length);
		for (int idx = 0; idx < minLength; ++idx) {
			result = s1[idx].compareTo(s2[idx]);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
