/*
 * Contract for anything that supplies global constants as a map from string keys to object values.
 */
package com.pridaria.interact.flowchart.macrolang;

import java.util.Map;

public interface GlobalConstantMacro {
	public Map<String, Object> getGlobalConstants();
}
