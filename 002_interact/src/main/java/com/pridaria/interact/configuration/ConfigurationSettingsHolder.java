/*
 * Holds the current snapshot of runtime, flowchart, services, offer serving and profile settings
 * in a static AtomicReference, and works out which areas changed between snapshots. Building a
 * ConfigurationSettings reads every value from the ConfigurationManager beans and records them in
 * a keyed map. It then compares that map with the map of the snapshot still installed, filling a
 * set of changed areas. refresh builds a new snapshot, takes its change set and only then installs
 * it, so each comparison is made against the previous snapshot. The first snapshot, created during
 * class initialization, finds no predecessor and reports FIRSTTIME_CHANGE.
 */
package com.pridaria.interact.configuration;

import com.pridaria.interact.configuration.bean.DataSourceConfigWithAlias;
import com.pridaria.interact.configuration.bean.DataSourceConfigWithLoader;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.configuration.bean.FlowchartConfig;
import com.pridaria.interact.configuration.bean.LoggingConfig;
import com.pridaria.interact.configuration.bean.OfferServingBean;
import com.pridaria.interact.configuration.bean.OfferServingConfig;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileConfig;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.configuration.bean.ServicesBean;
import com.pridaria.interact.configuration.bean.ServicesSettingsConfig;
import com.pridaria.interact.configuration.bean.ThreadManagementConfig;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is to store all configuration settings information.
 * 
 */
public class ConfigurationSettingsHolder {
	
	private static InteractLogger logger = InteractLogger.getLogger(ConfigurationSettingsHolder.class);

	/**
	 * While the constructor of this initial snapshot runs, the field itself is still null, and
	 * that sends checkConfigChangeArea down its first-time branch.
	 */
	private static AtomicReference<ConfigurationSettings> settings = new AtomicReference<ConfigurationSettingsHolder.ConfigurationSettings>(new ConfigurationSettings());
	
	/**
	 * Returns whichever snapshot was installed last. A caller holding this reference keeps one
	 * snapshot even if refresh installs a newer one in the meantime.
	 */
	public static ConfigurationSettings getSettings() {
		return settings.get();
	}
	
	/**
	 * The order matters: the new snapshot computes its changes in its constructor while the old
	 * one is still installed, and set comes after. If building fails, the error is logged, the old
	 * snapshot stays and an empty set is returned, so callers see no change. For example, moving
	 * the interval from 5 to 10 minutes returns a set holding GENERAL_CONFIG; that set is the new
	 * snapshot's own live set.
	 */
	public static EnumSet<ConfigChangeArea> refresh()  {		
		EnumSet<ConfigChangeArea> result = EnumSet.noneOf(ConfigChangeArea.class);
		try {
			ConfigurationSettings currentConfigurationSettings = new ConfigurationSettings();
			result = currentConfigurationSettings.getConfigChangeArea();
			ConfigurationSettingsHolder.settings.set(currentConfigurationSettings);
		} catch (Exception e) {
			logger.error("Error refresh Configuration Setting's Holder", e);
		}			
		return result;
	}
	
	/**
	 * The constructor is private, so snapshots are built only here, through refresh or the static
	 * field. Most fields are final and set once, and the change set is filled while the snapshot
	 * is built.
	 */
	public static class ConfigurationSettings {
		
		

		private final DataSourceConfig learningTablesDsConfig;

		private final DataSourceConfig prodDsConfig;

		private final DataSourceConfig testDsConfig;

		private final DataSourceConfig systemTablesDsConfig;

		private final DataSourceConfig contactAndRespHistDsConfig;

		private final String treatmentCodePrefix;

		private final boolean persistUnknownUserStates;
		
		private final boolean mergeUnknowUserInSessionStates;
		
		/**
		 * Keyed by setting path, and its values are what the next snapshot compares against.
		 * ConcurrentHashMap accepts no null values, which is why the nullable entries below are
		 * put only when present.
		 */
		private final Map<String, Object> configurationSettingMap = new ConcurrentHashMap<String, Object>();
		 
		/**
		 * Each checkConfigChangeArea call replaces this set rather than only clearing it, and
		 * getConfigChangeArea hands out the live set.
		 */
		private EnumSet<ConfigChangeArea> configChangeAreaSet = EnumSet.noneOf(ConfigChangeArea.class);
		
		/**
		 * The order is fixed as learning, production, system, test, then contact history. The
		 * change check compares whole lists in order, so reordering the adds would report a data
		 * source change.
		 */
		private List<DataSourceConfig> currentDSConfigs = new ArrayList<DataSourceConfig>();
		 
		private final FlowchartConfig flowchartConfig;
		
		private final ThreadManagementConfig treadManagement;
		
		private final ServicesSettingsConfig contactHist;
		
		private final ServicesSettingsConfig responseHist;
		
		private final ServicesSettingsConfig defaultedStats;
		
		private final ServicesSettingsConfig eligOpsStats;
		
		private final ServicesSettingsConfig eventActivity;
		
		private final ServicesSettingsConfig customLogger;
		
		private final ServicesSettingsConfig eventPattern;
		
		private final ServicesSettingsConfig xsessionOneResponse;
		
		private final OfferServingConfig offerServingConfig;
		
		private final ProfileConfig profileConfig;
		
		/**
		 * Reads every setting from the ConfigurationManager singleton. A null bean, or a null
		 * value put into the map without a guard, throws out of this constructor; refresh catches
		 * that and keeps the previous snapshot.
		 */
		private ConfigurationSettings() {
			
			ConfigurationManager configMgr = ConfigurationManager.getInstance();			
			
			RuntimeBean runtimeBean = configMgr.getRuntimeBean();

			DataSourceConfigWithAlias prodDsConfigAlias = runtimeBean.getProdUserDataSource();			
			com.pridaria.interact.configuration.bean.DataSourceConfig learningDsConfig = runtimeBean.getLearningTablesDataSource();
			// Only the production and test sources carry an alias prefix. The learning, system and
			// contact history sources get an empty prefix, and all five get an empty last
			// argument.
			learningTablesDsConfig = new DataSourceConfig(learningDsConfig.getJndiName(), "", learningDsConfig.getSchema(), learningDsConfig.getType(), learningDsConfig.getConnectionRetryPeriod(), learningDsConfig.getConnectionRetryDelay(), "");

			prodDsConfig =  new DataSourceConfig(
																	prodDsConfigAlias.getJndiName(), 
																	prodDsConfigAlias.getAliasPrefix(),
																	prodDsConfigAlias.getSchema(),
																	prodDsConfigAlias.getType(),
																	prodDsConfigAlias.getConnectionRetryPeriod(),
																	prodDsConfigAlias.getConnectionRetryDelay(),
																	""
															);

			DataSourceConfigWithLoader systemTDsConfig = runtimeBean.getSystemTablesDataSource();
			systemTablesDsConfig = new DataSourceConfig(systemTDsConfig.getJndiName(), "", systemTDsConfig.getSchema(), systemTDsConfig.getType(), systemTDsConfig.getConnectionRetryPeriod(), systemTDsConfig.getConnectionRetryDelay(), "");
			
			DataSourceConfigWithAlias testDsConfigAlias = runtimeBean.getTestRunDataSource();
			testDsConfig = new DataSourceConfig(
																	testDsConfigAlias.getJndiName(), 
																	testDsConfigAlias.getAliasPrefix(),
																	testDsConfigAlias.getSchema(),
																	testDsConfigAlias.getType(), 
																	testDsConfigAlias.getConnectionRetryPeriod(),
																	testDsConfigAlias.getConnectionRetryDelay(),
																	""
									);

			com.pridaria.interact.configuration.bean.DataSourceConfig contactAndRHDsConfig = runtimeBean.getContactResponseHistoryDataSource();
			contactAndRespHistDsConfig = new DataSourceConfig(contactAndRHDsConfig.getJndiName(), "", contactAndRHDsConfig.getSchema(), contactAndRHDsConfig.getType(), contactAndRHDsConfig.getConnectionRetryPeriod(), contactAndRHDsConfig.getConnectionRetryDelay(), "");
			
			treatmentCodePrefix = configMgr.getOfferServingBean().getTreatmentCodePrefix();
			
			currentDSConfigs.add(learningTablesDsConfig);
			currentDSConfigs.add(prodDsConfig);
			currentDSConfigs.add(systemTablesDsConfig);
			currentDSConfigs.add(testDsConfig);
			currentDSConfigs.add(contactAndRespHistDsConfig);
			
			FlowchartBean flowchartBean = configMgr.getFlowchartBean();
			flowchartConfig = flowchartBean.getFlowchartConfig();
			
			ServicesBean servicesBean = configMgr.getServicesBean();
			treadManagement = servicesBean.getTreadManagementConfigs();
			contactHist = servicesBean.getContactHistConfigs();
			responseHist = servicesBean.getResponseHist();
			defaultedStats = servicesBean.getServicesSettingsConfig(ConfigChangeArea.DEFAULTEDSTATS_CONFIG);
			eligOpsStats = servicesBean.getServicesSettingsConfig(ConfigChangeArea.ELGOPSSTATS_CONFIG);
			eventActivity = servicesBean.getServicesSettingsConfig(ConfigChangeArea.EVENTACTIVITY_CONFIG);
			customLogger = servicesBean.getServicesSettingsConfig(ConfigChangeArea.CUSTOMLOGGER_CONFIG);
			eventPattern = servicesBean.getEventPatternConfig();
			xsessionOneResponse = servicesBean.getCrossSessionResponseConfig();
			mergeUnknowUserInSessionStates = servicesBean.getMergeUnknowUserInSessionStates();
			persistUnknownUserStates = servicesBean.getPersistUnknownUserStates();
			
			OfferServingBean offerServingbean = configMgr.getOfferServingBean();
			offerServingConfig = offerServingbean.getOfferServingConfig();
			
			ProfileBean profileBean = configMgr.getProfileBean();
			profileConfig = profileBean.getProfileConfig();
			

			if (runtimeBean.getLog4jConfig() != null) {
				configurationSettingMap.put("general|log4jConfig", runtimeBean.getLog4jConfig());
			}
			// Stored as strings so that checkConfigChangeArea can compare them with string tests;
			// an interval of 5 is stored as "5".
			configurationSettingMap.put("general|configurationRefreshInMins", ""+runtimeBean.getConfigurationRefreshIntervalInMin());
			configurationSettingMap.put("general|enableSessionLevelDebug", ""+runtimeBean.getEnableSessionLevelDebug().toString());
			configurationSettingMap.put("general|centralizedLogger", runtimeBean.getLoggingConfig());
			if (flowchartConfig != null) {
				configurationSettingMap.put("flowchart", flowchartConfig);
			}
			configurationSettingMap.put("services|threadManagement", treadManagement);
			configurationSettingMap.put("services|contactHist", contactHist);
			configurationSettingMap.put("services|responseHist", responseHist);
			configurationSettingMap.put("services|defaultedStats", defaultedStats);
			configurationSettingMap.put("services|eligOpsStats", eligOpsStats);
			configurationSettingMap.put("services|eventActivity", eventActivity);
			configurationSettingMap.put("services|customLogger", customLogger);
			configurationSettingMap.put("services|eventPattern", eventPattern);
			configurationSettingMap.put("services|crossSessionResponse", xsessionOneResponse);
			configurationSettingMap.put("offerserving", offerServingConfig);
			if (profileConfig != null) {
				configurationSettingMap.put("profile", profileConfig);
			}
			// The data source list goes under the plain general key, apart from the general|...
			// string entries.
			configurationSettingMap.put("general", currentDSConfigs);
			
			// Runs last, once every field and map entry exists, and while the previous snapshot is
			// still installed in the holder.
			checkConfigChangeArea();
			
		}

		public Map<String, Object> getConfigurationSettingMap() {
			return configurationSettingMap;
		}

		public DataSourceConfig getProdDsConfig() {
			return prodDsConfig;
		}

		public DataSourceConfig getTestDsConfig() {
			return testDsConfig;
		}

		public String getTreatmentCodePrefix() {
			return treatmentCodePrefix;
		}
		
		public boolean isPersistUnknownUserStates() {
			return persistUnknownUserStates;
		}
		
		public boolean isMergeUnknowUserInSessionStates() {
			return mergeUnknowUserInSessionStates;
		}
		
		public EnumSet<ConfigChangeArea> getConfigChangeArea() {
			return configChangeAreaSet;
		}		
		
		public FlowchartConfig getFlowchartConfig() {
			return flowchartConfig;
		}
		
		/**
		 * Rebuilds the change set by comparing this snapshot's values with the map of the snapshot
		 * currently installed, so calling it on a snapshot already installed compares that
		 * snapshot with itself. Exceptions are logged and leave the set holding whatever areas
		 * were added before the failure.
		 */
		public void checkConfigChangeArea() {
			try {	
				
				configChangeAreaSet.clear();									
				configChangeAreaSet = EnumSet.noneOf(ConfigChangeArea.class);
				if(logger.isDebugEnabled()) {
					logger.debug("Start check configuration change status ...");
				}

				RuntimeBean runtimeBean = ConfigurationManager.getInstance().getRuntimeBean();

				// During class initialization the AtomicReference field itself is still null, so
				// the very first snapshot lands in this branch.
				if(ConfigurationSettingsHolder.settings == null || ConfigurationSettingsHolder.settings.get() == null ) {				

					configChangeAreaSet.add(ConfigChangeArea.FIRSTTIME_CHANGE);

				} else {								
					Map<String,Object> previousConfigSettingMap = ConfigurationSettingsHolder.settings.get().getConfigurationSettingMap();
					
					// Because && binds tighter than ||, each condition is a pair made of a
					// not-null test and a comparison, and any one true pair marks GENERAL_CONFIG.
					// Current values are trimmed and compared without regard to case against
					// stored values that were not trimmed, and a missing stored value counts as
					// different. For example, a stored "log4j.xml" against a current " LOG4J.XML "
					// is no change.
					if ((runtimeBean.getLog4jConfig() != null) && (!runtimeBean.getLog4jConfig().trim().equalsIgnoreCase((String)previousConfigSettingMap.get("general|log4jConfig")))
							|| (runtimeBean.getEnableSessionLevelDebug() != null) && (!runtimeBean.getEnableSessionLevelDebug().toString().trim().equalsIgnoreCase((String)previousConfigSettingMap.get("general|enableSessionLevelDebug")))
							|| (!(runtimeBean.getConfigurationRefreshIntervalInMin()+"").trim().equalsIgnoreCase((String)previousConfigSettingMap.get("general|configurationRefreshInMins")))
							|| (!runtimeBean.getLoggingConfig().equals((LoggingConfig)previousConfigSettingMap.get("general|centralizedLogger")))) {
						configChangeAreaSet.add(ConfigChangeArea.GENERAL_CONFIG);

					}
					// Only when the flowchart settings differ does it ask the new config which
					// area changed, passing the previous config, which is null if none was stored;
					// the area it returns is added.
					if (flowchartConfig!=null && !flowchartConfig.equals(previousConfigSettingMap.get("flowchart"))){
						ConfigChangeArea flowchartConfigArea = flowchartConfig.getFlowchartConfigArea((FlowchartConfig)previousConfigSettingMap.get("flowchart"));
						configChangeAreaSet.add(flowchartConfigArea);
					}
					// Each services block, and offer serving below, passes the shared set, its
					// previous map entry and its own area to verifyChanges on the new config
					// object.
					treadManagement.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|threadManagement"), ConfigChangeArea.THREAD_MGM_CONFIG);
					contactHist.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|contactHist"), ConfigChangeArea.CONTACTHIST_CONFIG);
					responseHist.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|responseHist"), ConfigChangeArea.RESPONSEHIST_CONFIG);
					defaultedStats.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|defaultedStats"), ConfigChangeArea.DEFAULTEDSTATS_CONFIG);
					eligOpsStats.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|eligOpsStats"), ConfigChangeArea.ELGOPSSTATS_CONFIG);
					eventActivity.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|eventActivity"), ConfigChangeArea.EVENTACTIVITY_CONFIG);
					customLogger.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|customLogger"), ConfigChangeArea.CUSTOMLOGGER_CONFIG);
					eventPattern.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|eventPattern"), ConfigChangeArea.EVENTPATTERN_CONFIG);
					xsessionOneResponse.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("services|crossSessionResponse"), ConfigChangeArea.XSESSRESPONSE_CONFIG);
					offerServingConfig.verifyChanges(configChangeAreaSet, previousConfigSettingMap.get("offerserving"), ConfigChangeArea.OFFERSERVING_CONFIG);
					// Handled like the flowchart case; a profile that was absent before is
					// compared against null.
					if (profileConfig!=null && !profileConfig.equals(previousConfigSettingMap.get("profile"))){
						ConfigChangeArea profileConfigArea = profileConfig.getProfileConfigArea((ProfileConfig) previousConfigSettingMap.get("profile"));
						configChangeAreaSet.add(profileConfigArea);
					}				
					// List equality compares the five data source configs in order using
					// DataSourceConfig.equals, and any difference adds DATASOURCE_CONFIG.
					if (currentDSConfigs != null && !currentDSConfigs.equals(previousConfigSettingMap.get("general"))) {
						configChangeAreaSet.add(ConfigChangeArea.DATASOURCE_CONFIG);
					}

				}
				if(logger.isDebugEnabled()) {
					logger.debug("check configuration change status completed");
				}
				
			} catch(Exception e) {
				logger.error("Error check configuration change status", e);
			}
		}		
	}
	
}
