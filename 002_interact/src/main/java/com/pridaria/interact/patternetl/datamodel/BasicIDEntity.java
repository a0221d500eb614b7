package com.pridaria.interact.patternetl.datamodel;

/**
 * 
 *
 * Base idenity model object for patterns and Events from Deployment
 */

abstract public class BasicIDEntity implements Entity{

	
	/**
	 * Immutable once built; name and details are set only by the constructor.
	 */
	public final String name;
	public final long id;
	public final BasicIDEntityDetails details;
	
	public BasicIDEntity(String name, long id, BasicIDEntityDetails details){
		this.name=name;
		this.id=id;
		this.details=details;
		
	}
	
}
