/*
 * Keeps one DetectInteractionStats per interact channel id in a concurrent map and keeps the
 * monitoring service's registrations in step with it. Registering creates the stats and registers
 * them with the monitoring service only on the first call for a channel. Unregistering removes the
 * map entry and then unregisters the object from the monitoring service. Callers fetch a channel's
 * stats through getDetectInteractionMonitor, which returns null for channels not registered. All
 * access goes through the static instance field.
 */
package com.pridaria.interact.detectintegration;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;

import java.util.concurrent.ConcurrentHashMap;

public final class DetectInteractionMonitorRegistry 
{
    public static DetectInteractionMonitorRegistry instance = new DetectInteractionMonitorRegistry() ;
    
    private final InteractLogger logger = InteractLogger.getLogger(DetectInteractionMonitorRegistry.class); ;
    
    
    private ConcurrentHashMap<Long,DetectInteractionStats> registry  = new ConcurrentHashMap<Long,DetectInteractionStats>() ;
    
    public boolean registerICMonitoring(long interactChannelId, String icName)
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Registering Detect Interact Monitor for ic " + interactChannelId);
        }
        
        // A channel already in the map returns true without touching the monitoring service; this
        // check is only a shortcut, because putIfAbsent below settles races.
        if ( registry.containsKey(interactChannelId))
        {
            return true ;
        }
        DetectInteractionStats monitor = new DetectInteractionStats(icName) ;
        try
        {
           // When two threads race, only the thread whose object lands in the map registers it;
           // the other thread's new stats are dropped, and it still returns true.
           DetectInteractionStats monitorPut = registry.putIfAbsent(interactChannelId, monitor);
           if ( monitorPut == null )
           {
                MonitoringService.getInstance().register(monitor );
            }
            return true;
        }
        catch(Exception e)
        {
            // A failure in the monitoring service is reported by returning false instead of
            // throwing.
            logger.error("Unable to register Detect Interact Monitor for ic " + interactChannelId, e);
            return false ;
        }
    }
    
    public void unRegisterICMonitoring(long interactChannelId)
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug("DeRegistering Detect Interact Monitor for ic " + interactChannelId);
        }

        if ( !registry.containsKey(interactChannelId))
        {
            return   ;
        }

        // get can still return null if another thread removed the entry after containsKey, hence
        // the second check.
        DetectInteractionStats monitor = registry.get(interactChannelId) ;
        if ( monitor == null )
        {
            return  ;
        }
       
        try
        {
            // The stats are removed from the registry, so a later register call for the
            // same channel registers with the monitoring service again.
            registry.remove(interactChannelId, monitor);
            MonitoringService.getInstance().unregister(monitor );
        }
        catch(Exception e)
        {
            // Errors from unregistering are logged and not rethrown.
            logger.error("Unable to De-register Detect Interact Monitor for ic " + interactChannelId, e);
        }
    }
    
    public DetectInteractionStats getDetectInteractionMonitor(long interactChannelId)
    {
        return registry.get(interactChannelId) ;
    }
}
