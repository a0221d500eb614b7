/*
 * Creates map values by lowercasing each key and interning the result.
 */
package com.pridaria.interact.util;

public final class InternedStringCreator implements IMapValueCreator<String, String> {

	/**
	 * Null maps to null; interning lets equal lowercased keys share one instance.
	 */
	public String createValue(String key) { return key == null ? null : key.toLowerCase().intern(); }

}
