// Stand-in for the design-time product's triggered message model (not in this tree): something configured by named parameters.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Base of the parts of a triggered message that carry named parameters. */
public abstract class ParameterizableEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> paramMap = new LinkedHashMap<String, Object>();

	/** The parameters by name, in the order given. */
	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	/** The parameter with this name, or null. */
	public Object getParameter(String name) {
		return paramMap.get(name);
	}

	public void setParameter(String name, Object value) {
		paramMap.put(name, value);
	}
}
