package com.pridaria.interact.flowchart.dataaccess;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Key made of the values of the join columns.
 */
public class JoinKey implements Serializable {
	public static final long serialVersionUID = 1L;
	/**
	 * It keeps the list of join key components. This is list of joinKey Values.
	 */
	private List<Object> keyComponents = new LinkedList<Object>();

	/**
	 * Appends a component to the key.
	 */
	public void addKeyComponent(Object keyComponent) {
		this.keyComponents.add(keyComponent);
	}

	/**
	 * This method returns list of joinKey components.
	 *
	 * @return List
	 */
	public List<Object> getKeyComponents() {
		// The live list is returned; adding to it changes the hash and equality.
		return keyComponents;
	}


	@Override
	public int hashCode() {
		// The hash depends only on the components, so a JoinKey must not be changed after it is
		// used as a map key.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((keyComponents == null) ? 0 : keyComponents.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JoinKey other = (JoinKey) obj;
		// Equal only when both component lists match element by element and in order.
		if (keyComponents == null) {
			if (other.keyComponents != null)
				return false;
		} else if (!keyComponents.equals(other.keyComponents))
			return false;
		return true;
	}
}
