/*
 * Adapts a MsgTypeStats object to IMonitorable, labels it under the Service Statistics group and
 * forwards reset to it.
 */
package com.pridaria.interact.services.jmx;

import com.pridaria.interact.monitoring.IMonitorObject;
import com.pridaria.interact.monitoring.IMonitorable;

public class ServiceStatsMonitor implements IMonitorable {

    private MsgTypeStats monitoredData;

    /**
     * Sets the group and name on the passed object itself, so any other holder of that reference
     * sees them too.
     */
    public ServiceStatsMonitor(String statsName, MsgTypeStats data) {
        this.monitoredData = data;
        this.monitoredData.setGroupName("Service Statistics");
        this.monitoredData.setName(statsName);
    }

    public IMonitorObject getMonitoredData() {
        return monitoredData;
    }

    public void resetMonitoredData() {
        this.monitoredData.reset();
    }

    public void updateMonitoredData() {
    }


}
