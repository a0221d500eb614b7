/*
 * Immutable record of an entity's interact channel, its category and an update time; the
 * package-private constructor limits creation to classes in this package.
 */
package com.pridaria.interact.patternetl.datamodel;

public class BasicIDEntityDetails implements Entity{

	public final String ICName;
	public final long ICId;
	public final String CategoryName;
	public final long CategoryId;
	public final long UpdateTime;

	BasicIDEntityDetails(String ICName, long ICId, String CategoryName,
			long CategoryId,long UpdateTime) {
		this.ICName = ICName;
		this.ICId = ICId;
		this.CategoryName = CategoryName;
		this.CategoryId = CategoryId;
		this.UpdateTime = UpdateTime;
	}
}
