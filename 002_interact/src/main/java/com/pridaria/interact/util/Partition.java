package com.pridaria.interact.util;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * A set of ids worked on together, e.g. the offer ids one learning aggregation worker handles.
 * The ids are kept sorted; the starting and ending ids are the smallest and the largest, both
 * inclusive. Equality is identity, so a partition can sit in a set while ids are added to it.
 */
public class Partition implements Iterable<Long> {

	/**
	 * The TreeSet drops duplicate ids and keeps them ascending, so first and last give the
	 * inclusive range.
	 */
	private final TreeSet<Long> ids = new TreeSet<Long>();

	public Partition() {
	}

	public Partition(long id) {
		add(id);
	}

	public void add(long id) {
		// Adding an id already present leaves the partition unchanged.
		ids.add(id);
	}

	public int getSize() {
		return ids.size();
	}

	/**
	 * The smallest id, or -1 for an empty partition.
	 */
	public long getStartingId() {
		return ids.isEmpty() ? -1 : ids.first();
	}

	/**
	 * The largest id, or -1 for an empty partition.
	 */
	public long getEndingId() {
		return ids.isEmpty() ? -1 : ids.last();
	}

	@Override
	public Iterator<Long> iterator() {
		return ids.iterator();
	}

	@Override
	public String toString() {
		return "[startingId=" + getStartingId() + ", endingId=" + getEndingId() + ", size=" + ids.size() + "]";
	}
}
