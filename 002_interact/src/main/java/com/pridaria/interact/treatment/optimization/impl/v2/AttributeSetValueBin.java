/*
 * A bin that accepts a value only when its fixed set of compatible values contains it; it is the
 * set-based bin built by one of the AttributeValueBin factory methods.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import java.util.Set;

/**
 * Bin Object which includes a set of values
 */
class AttributeSetValueBin<T extends Comparable<T>> extends AttributeValueBin<T>{
    private final Set<T> compatibleValues;
    public AttributeSetValueBin(String value, Set<T> compatibleValues) {
        super(value);
        // The set is kept by reference, so later changes to the caller's set change which values
        // belong.
        this.compatibleValues = compatibleValues;
    }
    @Override
    public boolean belong(T value){
        return compatibleValues.contains(value);
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equality and hash use only the compatible set, not the bin name, so two bins with
        // different names but equal sets are equal.
        result = prime * result + ((compatibleValues == null) ? 0 : compatibleValues.hashCode());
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
        AttributeSetValueBin other = (AttributeSetValueBin) obj;
        if (compatibleValues == null) {
            if (other.compatibleValues != null)
                return false;
        } else if (!compatibleValues.equals(other.compatibleValues))
            return false;
        return true;
    }
    @Override
    public String toString() {
        return "AttributeSetValueBin [name="+binValue()+", compatibleValues=" + compatibleValues + "]";
    }
}
