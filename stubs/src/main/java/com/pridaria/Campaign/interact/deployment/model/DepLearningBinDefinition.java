// Stand-in for the design-time product's deployment model (not in this tree): a bin that groups attribute values for learning.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** A bin of attribute values for learning: either a list of values or a range. */
public class DepLearningBinDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private BinType type;
	private Collection<Serializable> values = new ArrayList<Serializable>();
	private Serializable minValue;
	private boolean minInclusive;
	private Serializable maxValue;
	private boolean maxInclusive;

	public String getName() {
		return name;
	}

	public BinType getType() {
		return type;
	}

	public Collection<Serializable> getValues() {
		return values;
	}

	public Serializable getMinValue() {
		return minValue;
	}

	public boolean isMinInclusive() {
		return minInclusive;
	}

	public Serializable getMaxValue() {
		return maxValue;
	}

	public boolean isMaxInclusive() {
		return maxInclusive;
	}

	/** How a bin matches values. */
	public enum BinType {
		LIST, RANGE
	}
}
