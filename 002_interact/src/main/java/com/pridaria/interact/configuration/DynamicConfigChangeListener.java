/*
 * Declares a callback that receives the set of changed configuration areas and returns a boolean.
 */
package com.pridaria.interact.configuration;

import java.util.EnumSet;

public interface DynamicConfigChangeListener {
	public boolean reinitConfigurationChanges(EnumSet<ConfigChangeArea> set);
}
