package com.pridaria.interact.monitoring;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class combines count and duration as a thread safe class. This
 * class can be used to measure number of times something is called, and how
 * long it takes in total and uses an average to display.
 */
public class CountAndDuration {
    private AtomicInteger count = new AtomicInteger(0);
    private AtomicLong duration = new AtomicLong(0);
    
    /**
     * Count one more call that took the given duration
     * @param duration
     */
    public void increase(long duration) {
        count.incrementAndGet();
        this.duration.addAndGet(duration);
    }

    /**
     * Takes a start time in milliseconds and adds the time elapsed until now as one call.
     */
    public void updateWithStartTimestamp(long startTimestamp) {
        count.incrementAndGet();
        duration.addAndGet(System.currentTimeMillis() - startTimestamp);
    }

    /**
     * Retrieve the count
     * @return count
     */
    public int getCount() {
        return count.intValue();
    }
    
    /**
     * Retrieve total duration
     * @return total duration
     */
    public long getDuration() {
        return duration.longValue();
    }
    
    /**
     * Calculate average from count and duration. Never throws.
     * @return
     */
    public float getAverage() {
        int countValue = count.intValue();
        // A count of zero gives 0 instead of a division by zero; for example 3 calls totalling 100
        // ms give an average of about 33.3.
        return countValue == 0 ? 0 : ( (float)(duration.longValue()) / countValue );
    }
    
    public void reset() {
        count.set(0);
        duration.set(0);
    }
    
    /**
     * Update current instance with information from another one
     * @param other
     */
    public void merge(CountAndDuration other) {
        // The count and the duration are added separately, so a reader running at the same time
        // may see one updated without the other.
        count.addAndGet(other.getCount());
        duration.addAndGet(other.getDuration());
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append('[').append(count).append(", ")
                .append(getAverage()).append(']').toString();
    }
}
