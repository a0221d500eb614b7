/*
 * Adds three configuration rows showing whether eligibility, event activity and defaulted stats
 * logging are enabled, read from the services bean of the ConfigurationManager singleton.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ServicesBean;

public class RunTab extends BaseTab
{

  
  @Override
  public void addConfiguration() 
  {
    ConfigurationManager cm =  ConfigurationManager.getInstance();
    ServicesBean sbean = cm.getServicesBean();
    boolean es =  sbean.getEnableEligibleOppStatsLog();
    boolean ds =  sbean.getEnableDefaultedStatsLog();
    boolean ea =  sbean.getEnableEventActivityStatsLog();
    
    // The rows are added in a different order from the reads, with defaulted stats last.
    addConfig("Eligibility Stats",""+es);
    addConfig("Event Activity Stats",""+ea);
    addConfig("Defaulted Stats",""+ds);
    
  }

}
