/*
 * Non-leaf session data node contract that also exposes a data service name.
 */
package com.pridaria.interact.session;

public interface ISessionDataRootNode extends ISessionDataNonLeafNode { 
	public String getDataServiceName();
}
