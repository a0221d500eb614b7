// Stand-in for the design-time product's deployment model (not in this tree): an action that sets a session field from an expression.
package com.pridaria.Campaign.interact.deployment.model;

/** Action that evaluates an expression into a session field. */
public class DepEventActionExpression extends DepEventAction {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String expression;

	public String getFieldName() {
		return fieldName;
	}

	public String getExpression() {
		return expression;
	}

}
