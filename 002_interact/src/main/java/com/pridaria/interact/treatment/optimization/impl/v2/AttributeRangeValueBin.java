/*
 * Decides whether a value falls into a range bin. The value is checked against each bound that is
 * not null, and the inclusive flags decide what happens when it equals a bound. Numbers of
 * different classes are compared as doubles. Equality and hash code come from the bounds and flags
 * only, not from the bin value passed to the superclass.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

/**
 * Bin Object which includes a range of values. A null bound leaves that side open-ended.
 */
class AttributeRangeValueBin<T extends Comparable<T>> extends AttributeValueBin<T>{
    private final T lowerBound;
    private final boolean lowerBoundInclusive;
    private final T upperBound;
    private final boolean upperBoundInclusive;
    public AttributeRangeValueBin(String value, T lowerBound, boolean lowerBoundInclusive, T upperBound, boolean upperBoundInclusive) {
        super(value);
        this.lowerBound = lowerBound;
        this.lowerBoundInclusive = lowerBoundInclusive;
        this.upperBound = upperBound;
        this.upperBoundInclusive = upperBoundInclusive;
    }
    /**
     * A value that cannot be compared with the bounds (another type) does not belong.
     */
    @Override
    public boolean belong(T value){
        // A null value belongs to no bin, even one whose bounds are both open.
        if (value == null)
            return false;
        try {
            if (lowerBound != null) {
                int c = compare(value, lowerBound);
                // Example: an exclusive lower bound of 10 rejects 9 (c < 0) and 10 (c == 0) but
                // accepts 10.5.
                if (c < 0 || (c == 0 && !lowerBoundInclusive))
                    return false;
            }
            if (upperBound != null) {
                int c = compare(value, upperBound);
                // Example: an inclusive upper bound of 20 accepts 20, while an exclusive one
                // rejects it because c == 0.
                if (c > 0 || (c == 0 && !upperBoundInclusive))
                    return false;
            }
            // Reached only after the value passes every bound that is set, so a bin with both
            // bounds null accepts any non-null value.
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }
    /**
     * Numbers of different classes (an Integer bound, a Double value) are compared by their double value.
     */
    private static <T extends Comparable<T>> int compare(T value, T bound) {
        // Example: an Integer bound of 5 and a Double value of 5.0 give Double.compare(5.0, 5.0) =
        // 0, where Double.compareTo would throw ClassCastException.
        if (value instanceof Number && bound instanceof Number && value.getClass() != bound.getClass())
            return Double.compare(((Number) value).doubleValue(), ((Number) bound).doubleValue());
        // Values of the same class, and non-numbers, use their natural ordering; a mismatched
        // non-number type throws ClassCastException, which belong turns into false.
        return value.compareTo(bound);
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lowerBound == null) ? 0 : lowerBound.hashCode());
        // 1231 and 1237 are the hash values Boolean.hashCode gives for true and false.
        result = prime * result + (lowerBoundInclusive ? 1231 : 1237);
        result = prime * result + ((upperBound == null) ? 0 : upperBound.hashCode());
        result = prime * result + (upperBoundInclusive ? 1231 : 1237);
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AttributeRangeValueBin other = (AttributeRangeValueBin) obj;
        if (lowerBound == null ? other.lowerBound != null : !lowerBound.equals(other.lowerBound))
            return false;
        if (upperBound == null ? other.upperBound != null : !upperBound.equals(other.upperBound))
            return false;
        return lowerBoundInclusive == other.lowerBoundInclusive && upperBoundInclusive == other.upperBoundInclusive;
    }
    @Override
    public String toString() {
        // Prints "[" or "]" for an inclusive side and "(" or ")" for an exclusive one, e.g. [10,
        // 20); a missing bound prints as null.
        return "AttributeRangeValueBin [name=" + binValue() + ", range=" + (lowerBoundInclusive ? "[" : "(") + lowerBound + ", "
                + upperBound + (upperBoundInclusive ? "]" : ")") + "]";
    }
}
