/*
 * Caches derived strings and string arrays in four process-wide static maps so each value is
 * computed once and reused across requests. Each public getter pairs one AtomicReference-held map
 * with its own creator object and hands both, plus the key, to
 * MiscellaneousUtils.putAndGetFromAtomicMap, which builds and returns the cached value. The three
 * PropertyNameComponentCreator instances differ only in the separator they are given: an escaped
 * dot, a newline and an equals sign. The clear method is the only writer that replaces the maps
 * outright.
 */
package com.pridaria.interact.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class contains cached objects that can be created once and used in a thread-safe manner, usually read-only.
 * Cached data is not specific to any one session/request, and has a longer lifespan than in session cache.
 *
 */
public final class CommonDataCache {

	/**
	 * Holds the case-insensitive interned strings; the map lives behind an AtomicReference so
	 * clear can swap in a new one in a single set.
	 */
	private static AtomicReference<Map<String,String>> normalizedStringMap=new AtomicReference
	(new HashMap<String,String>());
	private static InternedStringCreator internedStringCreator = new InternedStringCreator();
	public static String getCaseInsensitiveInternedString(String s) {
		return MiscellaneousUtils.putAndGetFromAtomicMap(normalizedStringMap,s, internedStringCreator);
	}
	
	private static AtomicReference<Map<String,String[]>>propertyNameComponentMap = new AtomicReference
	(new HashMap<String,String[]>());
	/**
	 * The separator is written as an escaped dot so that it matches a literal period when used as
	 * a pattern.
	 */
	private static PropertyNameComponentCreator nameCompoenentCreator = new PropertyNameComponentCreator("\\.");
	public static String[] getPropertyNameComponents(String propertyName){
		return MiscellaneousUtils.putAndGetFromAtomicMap(propertyNameComponentMap,propertyName, nameCompoenentCreator);
	}
	
	private static AtomicReference<Map<String,String[]>>multiLineExpressionMap = new AtomicReference
	(new HashMap<String,String[]>());
	private static PropertyNameComponentCreator multiLineExpressionCreator = new PropertyNameComponentCreator("\n");
	public static String[] getMultiLineExpressionComponents(String propertyName){
		return MiscellaneousUtils.putAndGetFromAtomicMap(multiLineExpressionMap,propertyName, multiLineExpressionCreator);
	}
	
	private static AtomicReference<Map<String,String[]>>expressionMap = new AtomicReference
	(new HashMap<String,String[]>());
	private static PropertyNameComponentCreator expressionCreator = new PropertyNameComponentCreator("=");
	public static String[] getExpressionComponents(String propertyName){
		return MiscellaneousUtils.putAndGetFromAtomicMap(expressionMap,propertyName, expressionCreator);
	}

	/**
	 * Resets all cached maps.
	 */
	public static void clear() {
		// Each map is replaced with a new empty one rather than emptied in place, so later lookups
		// start over and rebuild entries through the creators.
		normalizedStringMap.set(new HashMap<String,String>());
		propertyNameComponentMap.set(new HashMap<String,String[]>());
		multiLineExpressionMap.set(new HashMap<String,String[]>());
		expressionMap.set(new HashMap<String,String[]>());
	}
}
