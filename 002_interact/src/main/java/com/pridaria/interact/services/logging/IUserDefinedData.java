/*
 * Consumable message data that pairs interact session data with a table name.
 */
package com.pridaria.interact.services.logging;

import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

public interface IUserDefinedData extends IConsumableMessageData {
	public IInteractSessionData getData();

	public String getTableName();
}
