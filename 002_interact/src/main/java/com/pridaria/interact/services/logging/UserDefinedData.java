/*
 * Holds a table name and interact session data given at construction and returns them unchanged
 * through its getters, as the message data for user-defined logging.
 */
package com.pridaria.interact.services.logging;

import com.pridaria.interact.services.BaseConsumableMessageData;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

/**
 * Implementation for UserDefinedData
 */
public class UserDefinedData extends BaseConsumableMessageData implements IUserDefinedData 
{
	// private variables
	private IInteractSessionData data = null;
	private String tableName = null;

	/**
	 * Either argument may be null; it is stored as is.
	 */
	public UserDefinedData(String tableName, IInteractSessionData map)
	{
		this.tableName = tableName;
		this.data = map;
	}

	@Override
	public IInteractSessionData getData()
	{
		return this.data;
	}

	@Override
	public String getTableName()
	{
		return this.tableName;
	}
}
