/*
 * Splits a key, lowercased, on the separator, which String.split treats as a regular expression; a
 * null key gives null.
 */
package com.pridaria.interact.util;

public final class PropertyNameComponentCreator implements IMapValueCreator<String,String[]>
{
	private final String componentSeparator;
	
	public PropertyNameComponentCreator(String componentSeparator)
	{
		this.componentSeparator = componentSeparator;
	}
	
	public String[] createValue(String key)
	{
		if(key==null)
		{
			return null;
		}
		
		return key.toLowerCase().split(componentSeparator);
	}
}
