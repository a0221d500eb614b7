package com.pridaria.interact.session;

import java.util.Collection;
import java.util.Set;

/**
 * A node whose children are looked up by name; names containing the delimiter address deeper
 * descendants.
 */
public interface ISessionDataNonLeafNode extends ISessionDataNode {
	/**
	 * 
	 * @param topLevelOnly set this to true , if you only want the names of the values
	 * one level down from this node (e.g. "top level")
	 * @return a set of strings representing the parameter names 
	 */
	public Set<String> getParameterNames(boolean topLevelOnly);
	
	/**
	 * 
	 * @param fullyQualifiedChildName the name of the child
	 * @return the child of this node with the given name, if any.
	 */
	public ISessionDataNode getChild(String fullyQualifiedChildName);
	
	/**
	 * Returns all direct children, not deeper descendants.
	 */
	public Collection<ISessionDataNode> getAllChildren();
	
	/**
	 * 
	 * @param node the child to add or replace for this non leaf node
	 */
	public void addOrReplaceChild(ISessionDataNode node);
}
