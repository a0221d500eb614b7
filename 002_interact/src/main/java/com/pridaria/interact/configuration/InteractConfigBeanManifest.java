/*
 * Gives the configuration framework the Interact configuration beans to load. The full list and
 * the non-partition list hold the same eighteen beans in the same order, and the
 * partition-specific list is always empty. Each call builds new bean instances, so separate calls
 * never share bean objects. The load order is fixed.
 */
package com.pridaria.interact.configuration;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanManifest;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorBean;
import com.pridaria.interact.configuration.bean.CacheConfigurationBean;
import com.pridaria.interact.configuration.bean.CacheManagementBean;
import com.pridaria.interact.configuration.bean.CacheManagerBean;
import com.pridaria.interact.configuration.bean.ConstraintsBean;
import com.pridaria.interact.configuration.bean.ExternalCalloutBean;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.configuration.bean.LearningBean;
import com.pridaria.interact.configuration.bean.MonitoringBean;
import com.pridaria.interact.configuration.bean.OfferServingBean;
import com.pridaria.interact.configuration.bean.OffersByRawSQLBean;
import com.pridaria.interact.configuration.bean.OverridePerAudienceBean;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.configuration.bean.ServicesBean;
import com.pridaria.interact.configuration.bean.SimulatorBean;
import com.pridaria.interact.configuration.bean.TriggeredMessageBean;

import java.util.ArrayList;
import java.util.List;

public class InteractConfigBeanManifest implements ConfigBeanManifest {

	@Override
	public List<ConfigBean> getBeans() {
		// Beans appear in the order added here. getNonPartitionSpecificBeans repeats the same
		// eighteen in the same order, so a bean added to only one of the two methods would make
		// the lists differ.
		ArrayList<ConfigBean> list = new ArrayList<>();
		
		list.add(new ProfileBean());
		list.add(new RuntimeBean());
		list.add(new ProfileForAudienceBean());
		list.add(new FlowchartBean());
		list.add(new ExternalCalloutBean());
		list.add(new ServicesBean());
		list.add(new OfferServingBean());
		list.add(new MonitoringBean());
		list.add(new LearningBean());
		list.add(new OverridePerAudienceBean());
		list.add(new OffersByRawSQLBean());
		list.add(new ConstraintsBean());
		list.add(new CacheManagementBean());
		list.add(new CacheManagerBean());
		list.add(new CacheConfigurationBean());
		list.add(new TriggeredMessageBean());
		list.add(new ActivityOrchestratorBean());
		list.add(new SimulatorBean());
		
		return list;
	}

	@Override
	public List<ConfigBean> getPartitionSpecificBeans() {
		// Always empty: no bean is listed as partition-specific.
		ArrayList<ConfigBean> list = new ArrayList<>();

		return list;
	}

	@Override
	public List<ConfigBean> getNonPartitionSpecificBeans() {
		// A new list and new bean instances are built on each call; nothing is cached.
		ArrayList<ConfigBean> list = new ArrayList<>();

		
		list.add(new ProfileBean());
		list.add(new RuntimeBean());
		list.add(new ProfileForAudienceBean());
		list.add(new FlowchartBean());
		list.add(new ExternalCalloutBean());
		list.add(new ServicesBean());
		list.add(new OfferServingBean());
		list.add(new MonitoringBean());
		list.add(new LearningBean());
		list.add(new OverridePerAudienceBean());
		list.add(new OffersByRawSQLBean());
		list.add(new ConstraintsBean());
		list.add(new CacheManagementBean());
		list.add(new CacheManagerBean());
		list.add(new CacheConfigurationBean());
		list.add(new TriggeredMessageBean());
		list.add(new ActivityOrchestratorBean());
		list.add(new SimulatorBean());
		
		return list;
	}

	@Override
	public LoadOrder getLoadOrder() {
		// Fixed at PARTITION_LAST; setLoadOrder below discards its argument, so this value cannot
		// be changed through that setter.
		return ConfigBeanManifest.LoadOrder.PARTITION_LAST;
	}

	@Override
	public void setLoadOrder(LoadOrder newVal) {
	}

}
