// Stand-in for the design-time product's deployment model (not in this tree): a name/value pair.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A parameter name with its value. */
public class DepNameValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String paramName;
	private Object paramValue;

	public String getParamName() {
		return paramName;
	}

	public Object getParamValue() {
		return paramValue;
	}

}
