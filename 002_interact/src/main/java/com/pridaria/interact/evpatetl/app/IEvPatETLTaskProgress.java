/*
 * Read-only view of whether the ETL run has been cancelled.
 */
package com.pridaria.interact.evpatetl.app;

public interface IEvPatETLTaskProgress {
    public boolean isCancelled();
}
