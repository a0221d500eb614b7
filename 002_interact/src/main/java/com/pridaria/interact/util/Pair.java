package com.pridaria.interact.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pair<L,R> implements Serializable {

	private static final long serialVersionUID = -1647874595833386076L;

	private L left;
	private R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() { return left; }
	public R getRight() { return right; }

	/**
	 * Orders by left, then by right. A side that is Comparable is compared with compareTo, any
	 * other by its string form (e.g. an offer code by its parts), so pairs can be kept sorted.
	 */
	public int compareTo(Pair<L, R> other) {
		int res = compareValues(this.left, other.left);
		return res != 0 ? res : compareValues(this.right, other.right);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object v1, Object v2) {
		if (v1 == v2) {
			return 0;
		}
		// Nulls sort first.
		if (v1 == null) {
			return -1;
		}
		if (v2 == null) {
			return 1;
		}
		if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
			return ((Comparable) v1).compareTo(v2);
		}
		return v1.toString().compareTo(v2.toString());
	}

	public static <L, R> Map<L, R> convertToMap(Pair<L, R>[] pairs) {
		
		if (pairs == null)
		{
			return null;
		}
		
		Map<L, R> map = new HashMap<L, R>(pairs.length);
		
		for (final Pair<L, R> p : pairs)
		{
			// Pairs with a null left are skipped; a later pair with the same left overwrites an
			// earlier one.
			if (p.getLeft() != null)
			{
				map.put (p.getLeft(), p.getRight());
			}
		}
		
		return map;
	}
	
	@SuppressWarnings("unchecked")
	public static <L, R> Pair<L, R> [] convertToPairArray(Map<L, R> map) {
		
		if (map == null)
		{
			return null;
		}
		
		List<Pair<L, R>> pairs = new ArrayList<Pair<L, R>>(map.size());
		
		for (final Map.Entry<L, R> e: map.entrySet())
		{
			pairs.add(new Pair<L, R>(e.getKey(), e.getValue()));
		}
		
		// The cast is needed because a generic array cannot be created directly.
		return pairs.toArray((Pair<L, R> []) new Pair[0]);
	}
}
