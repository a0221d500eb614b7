package com.pridaria.interact.session;

import java.io.Serializable;

/**
 * Base class for a SessionDataNode. It may be a leaf, which may have no children, or a non
 * leaf, which may have children.
 * 
 * 
 *
 */
public interface ISessionDataNode extends Serializable {
	
	/*
	 * Currently we use only '.' as a hierarchy delimiter.
	 */
	public static final String HIERARCHY_DELIMITER = ".";
	/**
	 * The regex form of the delimiter, for split calls, where a bare "." would match any
	 * character.
	 */
	public static final String HIERARCHY_DELIMITER_REGEX = "\\.";
	
	
	/**
	 * 
	 * @return the name of this node. 
	 */
	public String getName();
	
	/**
	 * Sets the name of this node.
	 * @param name a string representing the simple name of this node (which may be hierarchical 
	 * by virtue of parent). If this node is not 
	 * under another node in the hierarchy, this will also be the fully qualified name.  
	 */
	public void setName(String name);
	
	/**
	 * 
	 * @return this node's parent, if any
	 */
	public ISessionDataNonLeafNode getParent();
	
	/**
	 * 
	 * @param parent set the parent of this node 
	 */
	public void setParent(ISessionDataNonLeafNode parent);
}
