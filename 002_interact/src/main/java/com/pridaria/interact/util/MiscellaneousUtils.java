package com.pridaria.interact.util;

import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MiscellaneousUtils {

	public static <K,V> V putAndGetFromConcurrentMap(ConcurrentMap<K,V> map, K key, V value)
	{
		if(map == null || key == null)
		{
			return null;
		}
		// Plain get first avoids the putIfAbsent write when the key is already present.
		V prevValue = map.get(key);
		if(prevValue!=null){
			// This means we have created a value which was not required. This should be only good performance wise.
			return prevValue;
		}else{
			// If another thread inserted between get and here, its value wins and is returned.
			prevValue = map.putIfAbsent(key, value);
			if(prevValue != null){
				return prevValue;
			}else{
				return value;
			}
		}
	}

	public static <K,V> V putAndGetFromConcurrentMap(ConcurrentMap<K,V> map, K key, IMapValueCreator<K,V> valueCreator)
	{
		if(map == null || key == null)
		{
			return null;
		}
		V prevValue = map.get(key);
		if(prevValue!=null){
			// Existing value found, so no new value needs to be created.
			return prevValue;
		}
		// The creator runs only when the key is absent, but in a race a created value can be
		// discarded.
		V value = valueCreator.createValue(key);
		// A null value is never inserted, since ConcurrentMap rejects null values.
		if(value == null){
			return null;
		}
		prevValue = map.putIfAbsent(key, value);
		if(prevValue != null){
			return prevValue;
		}else{
			return value;
		}
	}
	
	/**
	 * Like the overload above, but the map is keyed by the creator's normalized key, so keys that
	 * differ only in form share one value. The value is created from the normalized key, so it is
	 * the same whichever form was asked for first.
	 */
	public static <K,V> V putAndGetFromConcurrentMap(ConcurrentMap<K,V> map, K key, IMapValueCreatorEx<K,V> valueCreator)
	{
		if(map == null || key == null)
		{
			return null;
		}
		K normalizedKey = valueCreator.normalizeKey(key);
		V prevValue = map.get(normalizedKey);
		if(prevValue!=null){
			return prevValue;
		}
		V value = valueCreator.createValue(normalizedKey);
		if(value == null){
			return null;
		}
		prevValue = map.putIfAbsent(normalizedKey, value);
		return prevValue != null ? prevValue : value;
	}

	/**
	 * Reads an int parameter. A missing or blank value gives the default; text that is not a
	 * number throws NumberFormatException.
	 */
	public static Integer getIntergerValueWithDefault(Map<String,String> parameters, String name, Integer defaultValue)
	{
		String value = parameters == null ? null : parameters.get(name);
		if(StringUtils.isBlank(value))
		{
			return defaultValue;
		}
		return Integer.valueOf(value.trim());
	}

	/**
	 * As getIntergerValueWithDefault, but a negative value also gives the default; 0 is kept.
	 */
	public static int getNonNegativeIntValueWithDefault(Map<String,String> parameters, String name, int defaultValue)
	{
		int value = getIntergerValueWithDefault(parameters, name, defaultValue).intValue();
		return value < 0 ? defaultValue : value;
	}

	/**
	 * A missing or blank parameter gives the default.
	 */
	public static String getValueWithDefault(Map<String,String> parameters, String name, String defaultValue)
	{
		String value = parameters == null ? null : parameters.get(name);
		return StringUtils.isBlank(value) ? defaultValue : value;
	}

	/**
	 * Reads a flag from API parameters, the name matched without regard to case. The value is read
	 * as NVPUtil.getBooleanValue does (true/yes or 1); a missing parameter gives the default.
	 */
	public static boolean getBooleanValueWithDefault(NameValuePair[] parameters, String name, boolean defaultValue)
	{
		if(parameters == null)
		{
			return defaultValue;
		}
		for(NameValuePair nvp : parameters)
		{
			if(nvp != null && name.equalsIgnoreCase(nvp.getName()))
			{
				Boolean value = NVPUtil.getBooleanValue(nvp);
				return value == null ? defaultValue : value.booleanValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Reads an int JVM system property; a missing or non-numeric value gives the default.
	 */
	public static int getPropertyWithDefault(String propertyName, int defaultValue)
	{
		String value = System.getProperty(propertyName);
		if(value == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Adds the elements to the collection; a null collection (nothing being collected) or a null
	 * array is ignored.
	 */
	public static <T> void addElementsToCollection(Collection<T> collection, T[] elements)
	{
		if(collection == null || elements == null)
		{
			return;
		}
		for(T element : elements)
		{
			collection.add(element);
		}
	}

	/**
	 * Null-safe: two nulls are equal, a null and a string are not.
	 */
	public static boolean equalsIgnoreCase(String str1, String str2)
	{
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	public static String concatenateStrings (String... strings)
	{
		if (strings == null)
		{
			return null;
		}
		final int length = strings.length;
		if (length == 0)
		{
			return null;
		}
		// StringBuilder(String) fails on a null first element; later nulls append as the text
		// "null".
		StringBuilder builder = new StringBuilder(strings[0]);
		for (int idx = 1; idx < length; idx++)
		{
			builder.append(strings[idx]);
		}
		return builder.toString();
	}
	
	public static <K,V> V putAndGetFromAtomicMap(AtomicReference<Map<K,V>> atomicMap, K key, IMapValueCreator<K,V> valueCreator)
	{
		if(atomicMap == null || atomicMap == null)
		{
			return null;
		}
		while(true){
			Map<K,V> map = atomicMap.get();
			if(map!=null){
				V prevValue = map.get(key);
				if(prevValue!=null){
					// Existing value found, so no new value needs to be created.
					return prevValue;
				}
			}
			
			// Copy-on-write: readers keep seeing the old unmodifiable map until compareAndSet()
			// swaps in the new one; if another thread swapped first, the loop starts again.
			Map<K,V> newMap = map == null ? new HashMap<K, V>() : new HashMap<K, V>(map);
			V value = valueCreator.createValue(key);
			newMap.put(key, value);
			if(atomicMap.compareAndSet(map, Collections.unmodifiableMap(newMap))){
				return value;
			}
		}
	}
	
	public static boolean isEqual(Object obj1, Object obj2) {
		if(obj1==null && obj2==null){
			return true;
		}else if(obj1==null && obj2!=null){
			return false;
		}else if(obj1.equals(obj2)){
			return true;
		}
		// Numbers of different types compare by float value within five ulps of the first, e.g.
		// Integer 1 and Double 1.0 are equal.
		if(obj1 instanceof Number && obj2 instanceof Number && obj1.getClass() != obj2.getClass()){
			float d1 = ((Number)obj1).floatValue();
			float d2 = ((Number)obj2).floatValue();
			return (Math.abs(d1 - d2) < 5*Math.ulp(d1));
		}else{
			return false;
		}
	}
	
	public static <K,V> boolean areEqual(Map<K,V> map1, Map<K,V> map2){
		if(map1 == null && map2==null){
			return true;
		}else if(map1!=null && map2==null){
			return false;
		}else if(map1==null && map2!=null){
			return false;
		}
		
		if(map1.size()!=map2.size()){
			return false;
		}
		for(final Map.Entry<K, V> e:map1.entrySet() ){
			final K key = e.getKey();
			final V value1 = e.getValue();
			V value2 = map2.get(key);
			if(value1 == null){
				if(value2!=null){
					return false;
				}else { // both are null. now check if second map contains this key.
					// A null value in map1 only matches when map2 actually holds the key, not when
					// it is just absent.
					if(!map2.containsKey(key)){
						return false;
					}
				}
			}else if(!value1.equals(value2)){
				return false;
			}
		}
		return true;
	}

	public static <T> boolean areEqual(Collection<T> collection1, Collection<T> collection2) {
		if(collection1 == null && collection2==null){
			return true;
		}else if(collection1!=null && collection2==null){
			return false;
		}else if(collection1==null && collection2!=null){
			return false;
		}
		
		if(collection1.size()!=collection2.size()){
			return false;
		}
		Iterator<T> iter1 = collection1.iterator();
		Iterator<T> iter2 = collection2.iterator();
		
		// Comparison is positional in iteration order, so unordered collections can compare
		// unequal with the same elements.
		while(iter1.hasNext()){
			T element1 = iter1.next();
			T element2 = iter2.next();
			if(element1 == null && element2!=null){
				return false;
			}else if(element1!=null && !element1.equals(element2)){ // other case where element1==null && element2==null, handled by above if-else.
				return false;
			}
		}
		
		return true;
	}

	public static String getErrorMessageForDisplay(Exception e){
		return (e.getLocalizedMessage()==null ? "" : e.getLocalizedMessage() );
	}
	
	public static InetAddress getHostName(Logger logger) throws SocketException {
		List<Inet4Address> availableInterfaces = new ArrayList<Inet4Address>();
		Enumeration<NetworkInterface> enumInterfaces = NetworkInterface.getNetworkInterfaces();
		while(enumInterfaces.hasMoreElements())
		{
			NetworkInterface network = enumInterfaces.nextElement();
			Enumeration<InetAddress> enumAddresses = network.getInetAddresses();
			while(enumAddresses.hasMoreElements())
			{
				InetAddress address = enumAddresses.nextElement();
				if(address instanceof Inet4Address && !"127.0.0.1".equals(address.getHostAddress()))
				{
					availableInterfaces.add((Inet4Address)address);
				}
			}
		}
		
		if(availableInterfaces.size()==0)
		{
			return null;
		}
		// Shuffling spreads picks randomly when several interfaces qualify.
		Collections.shuffle(availableInterfaces);
		Inet4Address selectedInterface = availableInterfaces.get(0);
		
		if(logger != null)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Available interfaces: "+availableInterfaces);
			}
			logger.info("Selected: "+selectedInterface.getHostName() + " ("+selectedInterface.getHostAddress()+")");
		}
		return selectedInterface;
	}
}
