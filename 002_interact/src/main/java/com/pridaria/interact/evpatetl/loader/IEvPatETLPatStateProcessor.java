/*
 * Accepts event pattern state blobs for loading, then waits for completion.
 */
package com.pridaria.interact.evpatetl.loader;

public interface IEvPatETLPatStateProcessor {
	public void scheduleEvPatStateForProcessing(long CustomerID, byte[] evPatStateBlob);
	public void waitTillEvPatStatesAreProcessed();
}
