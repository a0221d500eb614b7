/*
 * Keeps one shared performance-statistics bean for the history database loader. The class creates
 * and initializes it at load time, and getInstance returns it to every caller.
 */
package com.pridaria.interact.services.jmx;

import com.pridaria.interact.monitoring.BasePerformanceStatsBean;

public class HistoryDBLoaderStatsBean extends BasePerformanceStatsBean
{

    /***************************************************************
     * Class Members
     ***************************************************************/


    /** Stats data structure (singleton) */
    private static final HistoryDBLoaderStatsBean stats = new HistoryDBLoaderStatsBean();

    static {
        // Runs once at class load, right after the field is assigned, so getInstance only hands
        // out a bean on which initialize has already run.
        stats.initialize();
    }

    /***************************************************************
     * Public Constructors
     ***************************************************************/

    public HistoryDBLoaderStatsBean()
    {
        // The name string is in JMX ObjectName form and is passed up to the base class.
        super("com.pridaria.interact:group=services.jmx,x=History Database Loader Stats,type=com.pridaria.interact.services.jmx.HistoryDBLoaderStatsBean");

    }

    /***************************************************************
     * Public Members
     ***************************************************************/

    /**
     * Get instance of singleton
     */
    public static HistoryDBLoaderStatsBean getInstance()
    {
        return stats;

    }

}
