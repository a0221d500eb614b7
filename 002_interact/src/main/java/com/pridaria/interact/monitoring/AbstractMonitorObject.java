/*
 * Holds the identity fields that monitor objects share: type name, group name, an optional name
 * and a random id. Subclasses supply reset, and JMX notifications are declined by returning false.
 */
package com.pridaria.interact.monitoring;

import java.util.UUID;

/**
 * 
 * A simple implementation of a abstract version of a monitor object. Does not
 * support aggregation nor statistics.
 */
public abstract class AbstractMonitorObject implements IMonitorObject {
	private String typeName;
    private String groupName;
    private String name=null;
    /**
     * The id is drawn once per instance, so each reflective aggregation copy gets its own id.
     */
    private UUID id = UUID.randomUUID();

	@Override
	public abstract void reset();

	@Override
	public boolean sendJMXNotification() {
		return false;
	}
	@Override
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
	    this.typeName = typeName;
	}

    protected void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
