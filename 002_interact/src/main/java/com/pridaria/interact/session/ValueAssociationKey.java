/*
 * Holds a composite key as a map from node names, built with NodeName.create, to component values;
 * SessionDataUtils.createLeafNodeWithJoinInfo uses it as the key type for leaf-node values. Stores
 * and lookups both go through NodeName.create, so strings that it maps to equal NodeName objects
 * reach the same entry. Equality and hashing come from the whole component map, so two keys with
 * the same names and values match.
 */
package com.pridaria.interact.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <code>ValueAssociationKey</code> maps the node name of each
 * key component to its value.
 */
public class ValueAssociationKey implements Serializable {
	private static final long serialVersionUID = -3213204676040445896L;
	
	private Map<NodeName, Object> keyComponents;
	
	public ValueAssociationKey() {
		keyComponents = new HashMap<NodeName, Object>();
	}
	
	public ValueAssociationKey(int keySize) {
		keyComponents = new HashMap<NodeName, Object>(keySize);
	}
	
	public void addKeyComponent(String keyName, Object keyValue) {
		this.keyComponents.put(NodeName.create(keyName), keyValue);
	}
	
	public Set<String> getAllComponentNames() {
		Set<String> names = new HashSet<String>(keyComponents.size());
		for (NodeName name : keyComponents.keySet()) {
			names.add(name.getFullName());
		}
		return names;
	}
	
	public Object getComponentValue(String keyName) {
		return this.keyComponents.get(NodeName.create(keyName));
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((keyComponents == null) ? 0 : keyComponents.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a ValueAssociationKey
	 * even when its components are identical.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ValueAssociationKey other = (ValueAssociationKey) obj;
		if (keyComponents == null) {
			if (other.keyComponents != null)
				return false;
		} else if (!keyComponents.equals(other.keyComponents))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return this.keyComponents.toString();
	}
}
