/*
 * Adds one configuration row showing whether learning is enabled, read from the
 * DeploymentCacheManager singleton each time it is called.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.runtime.DeploymentCacheManager;

public class LrnTab extends BaseTab
{  
    @Override
    public void addConfiguration() 
    {   
      boolean enableLearning = DeploymentCacheManager.getInstance().isLearningEnabled();
      addConfig("Learning enabled ", ""+enableLearning);
    }
      
}
