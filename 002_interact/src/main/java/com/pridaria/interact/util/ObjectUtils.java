/*
 * Estimates how many bytes an object graph takes by walking it depth-first with reflection and
 * adding fixed per-kind sizes from the constants below. Each instance keeps two running tallies
 * that sizeOf fills: every visited object with its size, and a total per field path such as
 * "Foo:bar:Element". A visited object counts 0 the next time, so an object shared by several roots
 * or paths is charged once, to the first path that reaches it. getStats reports these tallies, so
 * it reflects every getSizeOfObject call made on the same instance before it.
 */
package com.pridaria.interact.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class ObjectUtils {

	/**
	 * Fixed byte estimates, not read from the running JVM; every reference is taken as 4 bytes and
	 * every object header as 8.
	 */
	public static final int OBJECT_SHELL_SIZE = 8;
	public static final int OBJREF_SIZE = 4;
	public static final int LONG_FIELD_SIZE = 8;
	public static final int INT_FIELD_SIZE = 4;
	public static final int SHORT_FIELD_SIZE = 2;
	public static final int CHAR_FIELD_SIZE = 2;
	public static final int BYTE_FIELD_SIZE = 1;
	public static final int BOOLEAN_FIELD_SIZE = 1;
	public static final int DOUBLE_FIELD_SIZE = 8;
	public static final int FLOAT_FIELD_SIZE = 4;
	
	public static final int ARRAY_LENGTH_SIZE = 4;
	
	private static class ObjectSizeElement implements Comparable<ObjectSizeElement>
	{
		String obj;
		Long size;
		
		public ObjectSizeElement(String obj, Long size){
			this.obj = obj;
			this.size = size;
		}

		public String toString(){
			return obj +": " + size.longValue();
		}

		/**
		 * Negated so Collections.sort puts larger sizes first: sizes 40 and 16 give -1, so 40
		 * comes before 16.
		 */
		public int compareTo(ObjectSizeElement o) {
			return -1 * this.size.compareTo(o.size);
		}
	}
	
	/**
	 * Keyed by identity, so distinct but equal objects are each measured; the value is the
	 * object's own size plus whatever it first reached.
	 */
	private IdentityHashMap<Object, Long> examedObjects = new IdentityHashMap<Object, Long>();
	private Map<String, Long> examedFields = new HashMap<String, Long>();
	
	public void getStats(boolean all)
	{
		Map<Class, Long> objSizes = new HashMap<Class, Long>();
		List<ObjectSizeElement> lst = null;
		lst = new ArrayList<ObjectSizeElement>(examedObjects.size());
		for(final Map.Entry<Object, Long> e: examedObjects.entrySet())
		{
			// Sizes are summed per runtime class; since each object's size includes objects first
			// reached through it, those objects are also counted again under their own classes.
			Long size = objSizes.get(e.getKey().getClass());
			if(size==null)
			{
				size = e.getValue();
			}else{
				size = size + e.getValue().longValue();
			}
			objSizes.put(e.getKey().getClass(), size);
		}
		
		for(final Map.Entry<Class, Long> e: objSizes.entrySet())
		{
			lst.add(new ObjectSizeElement(e.getKey().getName(), e.getValue()));
		}
		Collections.sort(lst);
		
		// Without all, only the ten largest entries are printed.
		int totalToPrint = all?lst.size():Math.min(lst.size(),10) ;
		for(int idx=0; idx<totalToPrint; idx++)
		{
			System.out.println(lst.get(idx));
		}
		
		final List<ObjectSizeElement> lstF = new ArrayList<ObjectSizeElement>(examedFields.size());
		for(final Map.Entry<String, Long> f :examedFields.entrySet()){
			lstF.add(new ObjectSizeElement(f.getKey(), f.getValue()));
		}
		Collections.sort(lstF);
		totalToPrint = all?lstF.size():Math.min(lstF.size(),10) ;
		for(int idx=0; idx<totalToPrint; idx++)
		{
			System.out.println(lstF.get(idx));
		}
		
	}

	/**
	 * Computes the size of a given object in bytes. It considers all the objects accessible from
	 * obj's reference by traversing them with dfs algorithm, same object and class primitive are
	 * counted only one time, it does not consider the string constant, class's static variable.
	 * 
	 * @return the estimated size of obj in bytes.
	 */
	public long getSizeOfObject(Object obj) {
		// The root's class name starts the field path; a null obj throws NullPointerException
		// here.
		return sizeOf(obj.getClass().getName(),obj);
	}

	/**
	 * Any non-primitive type gives 0.
	 */
	private long getSizeForPrimitive(Class type) {
		long size = 0;
		if (type.isPrimitive()) {
			if (type == long.class)
				size += LONG_FIELD_SIZE;
			else if (type == int.class)
				size += INT_FIELD_SIZE;
			else if (type == short.class)
				size += SHORT_FIELD_SIZE;
			else if (type == char.class)
				size += CHAR_FIELD_SIZE;
			else if (type == byte.class)
				size += BYTE_FIELD_SIZE;
			else if (type == boolean.class)
				size += BOOLEAN_FIELD_SIZE;
			else if (type == double.class)
				size += DOUBLE_FIELD_SIZE;
			else if (type == float.class)
				size += FLOAT_FIELD_SIZE;
		}
		return size;
	}

	/**
	 * Computes the size of a given object
	 * 
	 * @param obj
	 *            The object that size is being measured, All the objects accessible from this
	 *            through DFS traversal are considered.
	 * @return the size of obj in bytes.
	 */
	private long sizeOf(String fieldName, Object obj) {
		if(obj == null)
			return OBJREF_SIZE;
		
		// A revisited object adds 0, which also ends cycles.
		if (this.examedObjects.containsKey(obj))
		{
			return 0;
		}

		long size = 0;
		Class clazz = obj.getClass();
		if (clazz.isPrimitive()) {
			return getSizeForPrimitive(clazz);
		}

		size = OBJECT_SHELL_SIZE;
		
		// Recorded before the fields are walked so that a cycle back to obj stops at the check
		// above; replaced with the full size once the walk is done.
		this.examedObjects.put(obj, size);
		// For example, an int[10] is 8 + 4 + 10 * 4 = 52 bytes.
		if (clazz.isArray()) {
			size += ARRAY_LENGTH_SIZE; // 4 bytes for array size
			if (clazz.getComponentType().isPrimitive()) {
				long elementSize = getSizeForPrimitive(clazz.getComponentType());
				size += Array.getLength(obj) * elementSize;
			} else {
				for (int idx = 0; idx < Array.getLength(obj); idx++) {
					long elementSize = sizeOf(fieldName + ":Element",Array.get(obj, idx));
					size += elementSize;
				}
			}
		} else {
			// get all the fields, including those of the superclasses
			List<Field> fields = new ArrayList<Field>();
			// Walks up to Object so that inherited fields are counted too.
			do {
				fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
				clazz = clazz.getSuperclass();
			} while (clazz != null);

			for (Field f : fields) {
				if ((!Modifier.isStatic(f.getModifiers()))) {
					f.setAccessible(true);
					Class type = f.getType();
					long fSize = 0;
					Object fValue = null;
					try {
						fValue = f.get(obj);
					}
					catch (Exception e) {
						System.out.println("Error getting the size of field " + f.getName()
								+ " of object " + System.identityHashCode(obj) + "@" + obj.getClass().getName());
						// An unreadable field is reported and adds nothing.
						continue;
					}
					if (type.isPrimitive()) {
						fSize = getSizeForPrimitive(type);
						size += fSize;
					} else {
						// A reference field costs 4 bytes for the slot plus the referenced
						// object's size, which is 0 if that object was already seen.
						size += OBJREF_SIZE;
						fSize = sizeOf(fieldName + ":" + f.getName(), fValue);
						size += fSize;
					}
				}
			}
		}

		this.examedObjects.put(obj, size);
		// Totals add up across objects reached by the same path.
		final Long fieldSize = this.examedFields.get(fieldName);
		long updatedFieldSize = size;
		if (fieldSize != null) {
			updatedFieldSize += fieldSize;
		}
		this.examedFields.put(fieldName, updatedFieldSize);
		return size;
	}
}
