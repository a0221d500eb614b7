package com.pridaria.interact.session;

import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A node that holds typed values rather than children.
 */
public interface ISessionDataLeafNode extends ISessionDataNode {
	/**
	 * 
	 * @return a list of values of a single datatype for this node (cannot be NULL)
	 */
	public List<Object> getValues();
	/**
	 * 
	 * @return a map of values of a single datatype for this node, 
	 * based on the target audience and common fields in the source 
	 * table used by this session data node 
	 */
	public Map<ValueAssociationKey, ? extends Collection<Object>> getValuesBasedOnJoinKey();
	
	/**
	 * The single data type shared by every value of this node.
	 */
	public InteractDataType getType(); 
}
