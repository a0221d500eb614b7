// Stand-in for the design-time product's deployment model (not in this tree): a custom macro.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A named expression usable in other expressions. */
public class DepCustomMacro implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String expression;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String toString() {
		return name + "=" + expression;
	}
}
