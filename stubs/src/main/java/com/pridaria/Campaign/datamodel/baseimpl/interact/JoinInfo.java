// Stand-in for the design-time product's table mapping model (not in this tree): a join between two mapped tables.
package com.pridaria.Campaign.datamodel.baseimpl.interact;

import java.io.Serializable;
import java.util.Map;

/**
 * The join to another table: that table's logical name, the join type (1 default, 2 inner,
 * 3 outer) and the pairs of joined fields (this side's field to the other side's field).
 */
public class JoinInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String joinTableName;
	private final int joinType;
	private final Map<String, String> fieldToJoinFieldMap;

	public JoinInfo(String joinTableName, int joinType, Map<String, String> fieldToJoinFieldMap) {
		this.joinTableName = joinTableName;
		this.joinType = joinType;
		this.fieldToJoinFieldMap = fieldToJoinFieldMap;
	}

	public String getJoinTableName() {
		return joinTableName;
	}

	public int getJoinType() {
		return joinType;
	}

	public Map<String, String> getFieldToJoinFieldMap() {
		return fieldToJoinFieldMap;
	}

	@Override
	public String toString() {
		return "join " + joinTableName + " (" + joinType + ") on " + fieldToJoinFieldMap;
	}
}
