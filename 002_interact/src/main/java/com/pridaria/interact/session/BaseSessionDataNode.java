package com.pridaria.interact.session;

/**
 * BaseSessionDataNode implements all the common part of ISessionDataNode
 *
 */
 abstract class BaseSessionDataNode implements ISessionDataNodeEx{
	private NodeName name;
	private ISessionDataNonLeafNode parent;
	private boolean loaded;
    
	/**
	 * Constructor of BaseSessionDataNode
	 * @param name node name
	 */
    public BaseSessionDataNode(NodeName name) {
    	this.name = name;
    }
    /**
     * return node name.
     * @return NodeName
     */
	public NodeName getNodeName() {
		return name;
	}
	/**
	 * Set node name
	 * @param name The name to set
	 */
	public void setNodeName(NodeName name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name.getFullName();
	}
	
	@Override
	public void setName(String name){
		this.name = NodeName.create(name);
	}
	
	@Override
	public ISessionDataNonLeafNode getParent() {
		return parent;
	}
	@Override
	public void setParent(ISessionDataNonLeafNode parent) {
		this.parent = parent;
	}
	



	/**
	 * @return the loaded
	 */
	@Override
	public boolean isLoaded() {
		return loaded;
	}
	/**
	 * @param loaded the loaded to set
	 */
	@Override
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	/**
	 * BaseSessionDataNode children are checked structurally by NodeName; other nodes fall back to
	 * a name prefix match.
	 */
	public boolean isAncester(ISessionDataNode childNode){

		if(childNode instanceof BaseSessionDataNode)
			return ((BaseSessionDataNode)childNode).getNodeName().isDescendent(name);
		else
			return childNode.getName().startsWith(getName());
	}
}
