/*
 * Immutable record of the interact channel name and id and the category name and id under which an
 * entity was found; only this package can construct it.
 */
package com.pridaria.interact.evpatetl.datamodel;

/**
 * Object version of Category details.
 */
public class BasicIDEntityDetailsETL implements EntityETL {
	public final String ICName;
	public final long ICId;
	public final String CategoryName;
	public final long CategoryId;

	BasicIDEntityDetailsETL(String ICName, long ICId, String CategoryName, long CategoryId) {
		this.ICName = ICName;
		this.ICId = ICId;
		
		this.CategoryName = CategoryName;
		this.CategoryId = CategoryId;
		
		
	}
	
	
}
