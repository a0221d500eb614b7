// Stand-in for the upgrade framework's task base class (not in this tree).
package com.pridaria.migration.common;

/**
 * One step of an upgrade: the framework runs execute() and records the returned status; an
 * AbortException stops the upgrade.
 */
public abstract class AbstractCommand {

    public abstract int getID();

    public abstract TaskStatus execute() throws AbortException;
}
