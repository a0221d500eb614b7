/*
 * A tree node that holds named child nodes, keyed by the last part of each child's name, and keeps
 * child names, parent links and the root in step whenever a child is added. Parameter names can be
 * listed either for direct leaf children only or for the whole subtree.
 */
package com.pridaria.interact.session;

import com.pridaria.interact.util.SynchronizedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class SessionDataNonLeafNodeImpl extends BaseSessionDataNode implements ISessionDataNonLeafNode
{
	private static final long serialVersionUID = -4745715753383847745L;
	/**
	 * Keys are short names, so two children whose names end in the same last part replace each
	 * other.
	 */
	private SynchronizedMap<String, ISessionDataNode> children;
	public SessionDataNonLeafNodeImpl(NodeName name)
	{
		super(name);
        children = new SynchronizedMap<String, ISessionDataNode>();
	}
	
	public SessionDataNonLeafNodeImpl(String name)
    {
	    this(NodeName.create(name));
    }
	
	@Override
	public final Set<String> getParameterNames(final boolean topLevelOnly) 
	{
		Set<String> parameterNames = new HashSet<String>();
		
		// When topLevelOnly is true, leaf children add their map key and non-leaf children are
		// skipped; otherwise leaf children add their full name and non-leaf children add their own
		// names recursively.
		children.performOperation(new SynchronizedMap.MapEntryOperation<String, ISessionDataNode,Set<String>>() {
            @Override
            public void perform(String fullname, ISessionDataNode child, Set<String> parameterNames)
            {
                if (child instanceof ISessionDataLeafNode)
                    parameterNames.add(topLevelOnly ? fullname : child.getName());
                else if (child instanceof ISessionDataNonLeafNode) {
                    if(!topLevelOnly) {
                        Set<String> childParamNames = ((ISessionDataNonLeafNode)child).getParameterNames(topLevelOnly);
                        for(String childParam : childParamNames) {
                            parameterNames.add(childParam);
                        }
                    } 
                }
            }}, parameterNames);
		return parameterNames;
	}

	String getPrefix() 
	{
		return getName() + ".";
	}
	
	@Override
	public final Collection<ISessionDataNode> getAllChildren()
	{
	    // Returns a copy, so callers may iterate over it while children change.
	    return new ArrayList<ISessionDataNode>(children.values());
	}
	
	public final ISessionDataNode getChild(String childName)
	{
		synchronized (children) 
		{
			return children.get(NodeName.create(childName).getShortName());
		}
	}
	
	public void removeChild(String nodeName) 
	{
		NodeName descendantNodeName = NodeName.create(nodeName);
		children.remove(descendantNodeName.getShortName());
	}
	
	public void addOrReplaceChild(ISessionDataNode childNode)
	{
	    if (childNode == null)
	        return;
	    
		// When isAncester reports false, the child is renamed under this node, so "acct" added to
		// "cust" becomes "cust.acct".
		if (!isAncester(childNode)) 
		{ 
			String prefix = getName() + "."; 
			String descendantNodeName = prefix + childNode.getName();
			childNode.setName(descendantNodeName); 
		}

        // The key is the short name of the possibly renamed child, which matches how getChild and
        // removeChild look children up.
        NodeName descendantNodeName = (childNode instanceof BaseSessionDataNode)
                ? ((BaseSessionDataNode)childNode).getNodeName()
                : NodeName.create(childNode.getName());
        childNode.setParent(this);
        children.put(descendantNodeName.getShortName(), childNode);
        
        // Adding any child marks this node as loaded.
        if (!isLoaded())
            setLoaded(true);
        
        // Also update the root if this node is now part of the tree
        ISessionDataRootNode root = SessionDataUtils.getRoot(this);
        if (root != null)
            root.addOrReplaceChild(childNode);
	}
	
	public String toString()
	{
		if (isLoaded())
		    return getName() + " : " + (children == null ? "<NULL>" : children.keySet().toString());
		else
		    return getName() + " : (value unloaded)";
	}
}
