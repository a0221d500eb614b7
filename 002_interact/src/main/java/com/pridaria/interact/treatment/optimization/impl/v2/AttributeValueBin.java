/*
 * Base for value bins: each bin keeps a name string, returned by binValue, and a subclass decides
 * in belong whether a value falls in it. The two static factories pick the concrete bin, a range
 * bin from two bounds with inclusive flags or a set bin from a set of compatible values.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import java.util.Set;

/**
 * Abstract class for the attributes having a set of bins as value
 * 
 */
public abstract class AttributeValueBin<T> {
    private final String value;
    public AttributeValueBin(String value){
        this.value = value;
    }
    public abstract boolean belong(T value);
    public String binValue(){
        return this.value;
    }
    public static <T extends Comparable<T>> AttributeValueBin<T> createBin(String value, T lowerBound, boolean lowerBoundInclusive, T upperBound, boolean upperBoundInclusive){
        return new AttributeRangeValueBin<T>(value, lowerBound, lowerBoundInclusive, upperBound, upperBoundInclusive);
    }
    public static <T extends Comparable<T>> AttributeValueBin<T> createBin(String value, Set<T> compatibleValues){
        return new AttributeSetValueBin<T>(value, compatibleValues);
    }
}
