package com.pridaria.interact.session;

import com.pridaria.interact.util.SynchronizedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This root node maintains a flat map between a NodeName object and a descendant node object.
 * </p>
 */
public final class SessionDataRootNodeImpl extends BaseSessionDataNode implements ISessionDataRootNode {
	
	private static final long serialVersionUID = 8438029367335831404L;

	private String dsName;
	
	private SynchronizedMap<NodeName, ISessionDataNode> children;

	/**
	 * Constructs a root node with the DS name property.
	 * <br>
	 * The new node will exercise the "add-or-replace" logic when
	 * its children are added subsequently.
	 * 
	 * @param dataServiceName A data service name.
	 * @param name The name for this node.
	 */
	public SessionDataRootNodeImpl(String dataServiceName, NodeName name) {
		super(name);
		this.dsName = dataServiceName;
		this.children = new SynchronizedMap<NodeName, ISessionDataNode>();
	}

	public SessionDataRootNodeImpl(String dataServiceName, String name) {
		this(dataServiceName, NodeName.create(name));
	}
	
	public SessionDataRootNodeImpl(String name) {
		this(null, name);
	}
	
	@Override
	public String getDataServiceName() {
		return this.dsName;
	}
	
	/**
	 * @return The prefix for this root node.
	 */
	String getPrefix() {
		// A root contributes no prefix, so its direct children keep their own names as keys.
		return "";
	}
	
	public void removeChild(String nodeName) {
		NodeName descendantNodeName = NodeName.create(nodeName);
		this.children.remove(descendantNodeName);
		// Descendants were flattened under the node's full dotted name, so drop them as well.
		final String descendantPrefix = descendantNodeName.getFullName() + ".";
		List<NodeName> descendantKeys = new ArrayList<NodeName>();
		children.performOperation(
			new SynchronizedMap.MapEntryOperation<NodeName, ISessionDataNode, List<NodeName>>() {
				@Override
				public void perform(NodeName key, ISessionDataNode node,
						List<NodeName> selectedKeys) {
					if (key != null && key.getFullName().startsWith(descendantPrefix)) {
						selectedKeys.add(key);
					}
				}
			},
			descendantKeys
		);
		for (NodeName key : descendantKeys) {
			this.children.remove(key);
		}
	}

	/**
	 * Adds or replaces a descendant node. A node will be replaced if it exists.
	 * The final name for a node added in this method is all its ancestor node names
	 * appended by its name, i.e., A.B.C.D.
	 */
	@Override
	public void addOrReplaceChild(ISessionDataNode descendantNode) {
		if (descendantNode == null) {
			return;
		}
		
		this.addOrReplaceChildInternal(this.getPrefix(), descendantNode);
	}
	
	private void addOrReplaceChildInternal(String basePath, ISessionDataNode node) {
		// The stored key is the ancestor path plus the node's own name, and the node is renamed to
		// match, so "A" under "X." becomes "X.A".
		NodeName nodeName = NodeName.create(basePath + node.getName());
		node.setName(nodeName.getFullName());
		
		ISessionDataNode existingNode = this.children.get(nodeName);
		// Re-adding the same instance under the same key is a no-op, so loaded state and parent
		// stay untouched.
		if (existingNode == node) {
			return;
		}
		this.children.put(nodeName, node);
		
		// If a descendant node is being added, it is assumed that
		// the data set is loaded.
		if (!this.isLoaded()) {
			this.setLoaded(true);
		}
		// An existing parent is kept, so a nested node stays linked to its non-leaf parent rather
		// than to this root.
		if (node.getParent() == null) {
			node.setParent(this);
		}
		
		// Descendants are flattened into this map with the extended path, so every level is
		// reachable by its full dotted name.
		if (node instanceof ISessionDataNonLeafNode) {
			final String path = basePath + node.getName() + ".";
			Collection<ISessionDataNode> children = ((ISessionDataNonLeafNode)node).getAllChildren();
			for (ISessionDataNode child : children) {
				this.addOrReplaceChildInternal(path, child);
			}
		}
	}
	
	/**
	 * @return the top-level parameter names, or all leaf-level parameter names
	 * from the root.
	 */
	@Override
	public Set<String> getParameterNames(boolean topLevelOnly) {
		Set<String> paramNames = new HashSet<String>();
		children.performOperation(
			new SynchronizedMap.MapEntryOperation<NodeName, ISessionDataNode, Set<String>>() {
				@Override
				public void perform(NodeName nodeName, ISessionDataNode node,
						Set<String> parameterNames) {
					if (node == null) return;
					
					// Top-level means directly parented by this root and having a single name
					// component.
					boolean isTopLevelNode = node.getParent() == SessionDataRootNodeImpl.this &&
						nodeName.getAllNameComponents().length == 1; 
					
					// If top level children are requested only, then exclude other nodes
					// that are further down. However, if leaf-level nodes are requested,
					// then non-leaf nodes will have to be excluded.
					if (topLevelOnly && !isTopLevelNode) return;
					// For the full listing only leaf nodes count; non-leaf entries are skipped.
					if (!topLevelOnly && !(node instanceof ISessionDataLeafNode)) return;
					
					parameterNames.add(nodeName.getFullName());
				}
			},
			paramNames
		);
		return paramNames;
	}
	
	@Override
	public ISessionDataNode getChild(String childName) {
		return getChild(NodeName.create(childName));
	}
	
	public ISessionDataNode getChild(NodeName childName) {
		return children.get(childName);
	}
	
	@Override
	public Collection<ISessionDataNode> getAllChildren() {
		List<ISessionDataNode> myChildren = new ArrayList<ISessionDataNode>();
		children.performOperation(
			new SynchronizedMap.MapEntryOperation<NodeName, ISessionDataNode, List<ISessionDataNode>>() {
				@Override
				public void perform(NodeName nodeName, ISessionDataNode node,
						List<ISessionDataNode> selectedNodes) {
					// Leaf nodes that report not loaded are hidden; all non-leaf nodes are
					// returned.
					if (node instanceof ISessionDataLeafNode && 
							node instanceof ISessionDataNodeEx && !((ISessionDataNodeEx)node).isLoaded()) {
						return;
					}
					selectedNodes.add(node);
				}
			},
			myChildren
		);
		return myChildren;
	}
	
	@Override
	public ISessionDataNonLeafNode getParent() {
		// Parent cannot be moved up beyond the root node.
		return null;
	}
	
	@Override
	public void setParent(ISessionDataNonLeafNode parentNode) {
		// Parent cannot be supplied to a root node.
		throw new UnsupportedOperationException();
	}

}
