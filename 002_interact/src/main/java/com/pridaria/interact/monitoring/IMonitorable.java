package com.pridaria.interact.monitoring;

/**
 * This interface is provided for classes that want to be Monitored.
 */
public interface IMonitorable {
    /**
     * Return a copy of the monitored data that should represent the state of the class.
     * @return - a monitor object representing the monitored date, or null.
     */
    public IMonitorObject getMonitoredData();

    /**
     * Update the monitored data
     */
    public void updateMonitoredData();
    
    /**
     * Reset the current monitor data status. 
     */
    public void resetMonitoredData();
}
