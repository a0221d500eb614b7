package com.pridaria.interact.util;

import java.io.Serializable;

/**
 * A plain int counter kept as a map value, so it can be changed in place without boxing a new
 * Integer on every change. Not thread-safe: callers synchronize around it.
 */
public class MutableInteger implements Serializable {

	private static final long serialVersionUID = -3056212907624785104L;

	private int value;

	public MutableInteger(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public int incrementAndGet() {
		// Overflows silently: incrementing Integer.MAX_VALUE gives Integer.MIN_VALUE.
		return ++value;
	}

	public int decrementAndGet() {
		return --value;
	}

	/**
	 * Sets the counter back to 0.
	 */
	public void reset() {
		value = 0;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
