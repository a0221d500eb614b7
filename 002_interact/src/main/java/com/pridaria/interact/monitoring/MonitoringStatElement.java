package com.pridaria.interact.monitoring;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class tracks a subset of each log statement.
 *
 */
public final class MonitoringStatElement {

	/**
	 * Holds one call counter plus one running sum per named element. Each average is sum divided
	 * by count.
	 */
	private final AtomicInteger count;
	private final AtomicLong[] elements;
	private final MonitoringStatElementType elementNames;
	private final int size;

	public MonitoringStatElement(final MonitoringStatElementType elementNames) {
		// A null type falls back to CounterOnly: no elements, only the count.
		if (elementNames == null)
			this.elementNames = MonitoringStatElementType.CounterOnly;
		else
			this.elementNames = elementNames;
		this.count = new AtomicInteger(0);
		this.size = this.elementNames.getElementNames().length;
		this.elements = new AtomicLong[this.size];
		if (size > 0) {
			for (int idx = 0; idx < this.size; idx++) {
				this.elements[idx] = new AtomicLong(0);
			}
		}
	}

	/**
	 * Tracks the stats from this point forward.
	 *
	 * @param elements
	 */
	public void logStat(long... elements) {
		// The count rises even when no values are passed. Example: logStat(100) then logStat()
		// gives avgSize 100 / 2 = 50.
		this.count.incrementAndGet();
		if(elements == null || elements.length < 1) return;
		// Values beyond the type's element count are ignored. Missing trailing values leave those
		// sums unchanged.
		final int elementsToLog = Math.min(this.size, elements.length);
		for (int idx = 0; idx < elementsToLog; idx++) {
			this.elements[idx].addAndGet(elements[idx]);
		}
	}

	/**
	 * Returns the total number of times that this stat was logged.
	 *
	 * @return
	 */
	public int getCount() {
		return count.intValue();
	}

	/**
	 * Returns the average value for the specified stat element.
	 *
	 * @param elementName
	 * @return
	 */
	public float getAverage(final String elementName) {
		int index = -1;
		if (this.size < 1)
			return 0;
		for (int idx = 0; idx < size; idx++) {
			// An unknown name leaves index at -1, so the result is 0.
			if (elementNames.getElementNames()[idx].equals(elementName)) {
				index = idx;
				break;
			}
		}
		return getAverage(index);
	}

	/**
	 * Return the average for the specified stat element.
	 *
	 * @param index
	 * @return
	 */
	public float getAverage(final int index) {
		if (index < 0 || index >= elements.length)
			return 0;
		final float countValue = count.floatValue();
		final float elementValue = elements[index].floatValue();
		// A zero count yields 0 instead of NaN.
		return (countValue == 0) ? 0 : elementValue / countValue;
	}

	/**
	 * Returns the elementnames for this stat.
	 *
	 * @return
	 */
	public MonitoringStatElementType getElementType() {
		return this.elementNames;
	}
}
