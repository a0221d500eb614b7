// Stand-in for the design-time product's deployment model (not in this tree): one event counted by a pattern.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An event a pattern counts, with its weight and conditions. */
public class DepEventPatternItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private DepEvent itemEvent;
	private int itemValue;
	private List<DepEventPatternItemCondition> conditions = new ArrayList<DepEventPatternItemCondition>();

	public DepEvent getItemEvent() {
		return itemEvent;
	}

	public void setItemEvent(DepEvent itemEvent) {
		this.itemEvent = itemEvent;
	}

	public int getItemValue() {
		return itemValue;
	}

	public void setItemValue(int itemValue) {
		this.itemValue = itemValue;
	}

	public List<DepEventPatternItemCondition> getConditions() {
		return conditions;
	}

}
