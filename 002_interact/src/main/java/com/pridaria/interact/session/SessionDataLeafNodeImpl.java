package com.pridaria.interact.session;

import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements the {@link ISessionDataLeafNode} interface, which is a container for a value list
 * for a given type.
 */
final class SessionDataLeafNodeImpl extends BaseSessionDataNode implements ISessionDataLeafNode {

	private static final long serialVersionUID = -2394605482799865852L;
	
	private InteractDataType type;
	
	/**
	 * A list of values for different join keys
	 */
	private final List<Object> valueList;
	
	/**
	 * The subsection of the value list, taken for different
	 * join keys
	 */
	private final Map<ValueAssociationKey, List<Object>> joinKeyToValueMap;

	/**
	 * Create an unloaded leaf node
	 * @param name name for node
	 * @param type type
	 */
	public SessionDataLeafNodeImpl(NodeName name, InteractDataType type) {
		super(name);
		this.type = type;
		setLoaded(false);
		// An unloaded node still returns empty, read-only collections rather than null.
		valueList = Collections.unmodifiableList(new ArrayList<Object>(0));
		joinKeyToValueMap = Collections.unmodifiableMap(new HashMap<ValueAssociationKey, List<Object>>(0));
	}
	
	/**
	 * Create a loaded leaf node with a value list for this node
	 * @param nodeName name for node
	 * @param type type
	 * @param values list of values
	 */
	public SessionDataLeafNodeImpl(NodeName nodeName, InteractDataType type, List<? extends Object> values) {
		super(nodeName);
		
		this.type = type;
		setLoaded(true);
		if(values!=null) {
			// Wraps the caller's list without copying, so later changes to that list show through
			// this node.
			valueList = Collections.unmodifiableList(values);
		} else {
			valueList = Collections.unmodifiableList(new ArrayList<Object>(0));
		}
		joinKeyToValueMap = Collections.unmodifiableMap(new HashMap<ValueAssociationKey, List<Object>>(0));
	}

	/**
	 * Create a loaded leaf node with values grouped by join key for this node
	 * @param nodeName name for node
	 * @param type type
	 * @param values values per join key
	 */
	public SessionDataLeafNodeImpl(NodeName nodeName, InteractDataType type, Map<ValueAssociationKey, List<Object>> values) {
		super(nodeName);
		this.type = type;
		setLoaded(true);

		// Local names shadow the final fields; they are filled first and only wrapped read-only
		// once complete.
		List<Object> valueList = new ArrayList<Object>();
		Map<ValueAssociationKey, List<Object>> temporaryMap = new HashMap<ValueAssociationKey, List<Object>>();
		
		addValuesBasedOnJoinKeyInfo(values, valueList, temporaryMap);
		
		this.valueList = Collections.unmodifiableList(valueList);
		this.joinKeyToValueMap = Collections.unmodifiableMap(temporaryMap);
	}

	/**
	 * Helper method that populates the internal data structures based upon the
	 * join key information associated with the incoming data
	 * 
	 * @param values {@link Map} object containing the incoming data. Must NOT
	 * be null
	 * @param valueListToFill {@link List} object containing the value list itself. Must
	 * NOT be null
	 * @param temporaryMap {@link Map} object containing the mapping between the
	 * join key and the value list. Must NOT be null
	 */
	private void addValuesBasedOnJoinKeyInfo(
			Map<ValueAssociationKey, List<Object>> values,
			List<Object> valueListToFill,
			Map<ValueAssociationKey, List<Object>> temporaryMap) {
		long startTS = System.currentTimeMillis();

		// Values are appended per key in the map's iteration order, so valueList holds every key's
		// values concatenated and its order follows the input map.
		for (Iterator<Entry<ValueAssociationKey, List<Object>>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
			Entry<ValueAssociationKey, List<Object>> entry = iterator.next();
			
			ValueAssociationKey key = entry.getKey();
		
			// Check if key exists
			List<Object> valuesForKey = temporaryMap.get(key);
			
			// A key seen again adds its values to the existing list instead of replacing it.
			if(valuesForKey == null) {
				valuesForKey = new ArrayList<Object>();
				temporaryMap.put(key, valuesForKey);
			}
			
			Collection<Object> inputValues = entry.getValue();
			
			// Each value goes into both the per-key list and the flat list, so duplicates across
			// keys are kept in both.
			for(Object o : inputValues) {
				valuesForKey.add(o);
				valueListToFill.add(o);
			}
		}
		// Time spent is recorded under this name with every call, including for an empty input
		// map.
		APIDetailStatsBean.getInstance().logMetrics("addValueBasedOnJoinKey", MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - startTS);
	}

	@Override
	public List<Object> getValues() {
		return this.valueList;
	}

	@Override
	public Map<ValueAssociationKey, List<Object>> getValuesBasedOnJoinKey() {
		return this.joinKeyToValueMap;
	}

	@Override
	public InteractDataType getType() {
		return type;
	}
	
	@Override
	public String toString() {
		if (isLoaded()) {
			// valueList is never null after any constructor, so the "<NULL>" branch does not run.
			return getName() + " : " + (valueList == null ? "<NULL>" : valueList.toString());
		}
		else {
			return getName() + " : (value unloaded)";
		}
	}
}
