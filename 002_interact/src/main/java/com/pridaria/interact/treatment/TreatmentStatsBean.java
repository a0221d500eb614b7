/*
 * Holds one shared treatment statistics bean, created and initialized when the class loads and
 * passed a fixed JMX object name.
 */
package com.pridaria.interact.treatment;

import com.pridaria.interact.monitoring.BasePerformanceStatsBean;

/**
 * JMX statistics on treatments.
 */
public class TreatmentStatsBean extends BasePerformanceStatsBean
{
    private static final TreatmentStatsBean stats = new TreatmentStatsBean();
    
    static
    {
        // Runs once, before getInstance can return the bean.
        stats.initialize();
    }
    
    public static TreatmentStatsBean getInstance()
    {
        return stats;
    }

    private TreatmentStatsBean()
    {
        super("com.pridaria.interact:group=treatment,x=Treatment Stats,type=com.pridaria.interact.treatment.TreatmentStatsBean");
    }
}
