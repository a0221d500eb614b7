/*
 * Package-private node contract that adds a loaded flag callers can read and set.
 */
package com.pridaria.interact.session;

interface ISessionDataNodeEx extends ISessionDataNode {
	boolean isLoaded();
	void setLoaded(boolean loaded);
}
