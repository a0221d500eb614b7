package com.pridaria.interact.session.profiledataservice;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileDataServiceBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.util.CaseInsensitiveHashMap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class manages the Profile
 * data sources.  It keeps a map containing
 * one instance for each profile audience level.
 * 
 * This class is responsible for creating a ProfileDataServiceContainer
 * for each enabled data source defined in the configuration, and storing it
 * in a set sorted by priority, represented by the member variable dataSources. 
 * 
 */
public class InteractProfileDataServiceManager {
	
	// Logger
	private static InteractLogger _logger = InteractLogger.getLogger(InteractProfileDataServiceManager.class.getName());
	
	/**
	 * Keys are lower-cased by initialize and reinitialize, and the case-insensitive map lets
	 * callers look up an audience level in any case.
	 */
	private static Map<String, InteractProfileDataServiceManager> dsManagerMap = new CaseInsensitiveHashMap<InteractProfileDataServiceManager>();
	
	/**
	 * Shared across all audience levels and keyed by data source name, so a source configured
	 * under several levels gets one MBean, built from the first enabled entry seen.
	 */
	private static Map<String, ProfileDataServiceStats> mbeanMap = new HashMap<String, ProfileDataServiceStats>();
		
	/**
	 * Sorted by the priority comparator, highest priority first; containers with equal priority
	 * are ordered by name, as the session's loaded data is.
	 */
	private Set<ProfileDataServiceContainer> dataSources;
	private String audienceLevel;
	
	private static final String JMX_GROUP_NAME = "Profile Data Sources";
	
	
	/**
	 * Returns null before initialize has run or for an audience level that is not configured.
	 */
	public static InteractProfileDataServiceManager getInstance(String audienceLevel)
	{
		return dsManagerMap.get(audienceLevel);
	}
	
	
	/**
	 * Initialize the data source managers.  They are class-level
	 * instances per audience level, and this method creates them and
	 * initializes all of them, all at once.
	 * Note: Should be called during system init, not lazy-initialized
	 * @throws MonitoringException
	 */
	public synchronized static void initialize() throws MonitoringException
	{
		ProfileBean profileBean = ConfigurationManager.getInstance().getProfileBean();
		for (String audienceLevel: profileBean.getAudienceLevels()){			
			// Each manager is built in full before the put, so a lookup sees either the old
			// manager or the new one, never a partial one.
			dsManagerMap.put(audienceLevel.toLowerCase(), new InteractProfileDataServiceManager(audienceLevel.toLowerCase()));
		}					
	}
	
	/**
	 * Reinitialize the data source managers.  It creates a new set of manager
	 * instances for all audience levels and puts them into the statically-held
	 * map.  
	 */
	public synchronized static void reinitialize() throws MonitoringException
	{
		ProfileBean profileBean = ConfigurationManager.getInstance().getProfileBean();
		for (String audienceLevel: profileBean.getAudienceLevels()){				
			// Levels no longer in the configuration keep their old manager, and mbeanMap is left
			// as is, so stats of renamed or removed sources stay registered.
			dsManagerMap.put(audienceLevel.toLowerCase(), new InteractProfileDataServiceManager(audienceLevel.toLowerCase()));
		}	
		
	}
	
	public static ProfileDataServiceStats getMBean(String dataSourceName)
	{
		return mbeanMap.get(dataSourceName);
	}
	
	/**
	 * Private constructor, called by the initialize and reinitialize methods.
	 */
	private InteractProfileDataServiceManager(String audienceLevel) throws MonitoringException  {
		
		if (_logger.isDebugEnabled()) _logger.debug("Creating profile data service manager for audience level " + audienceLevel);
		
		ProfileForAudienceBean audienceBean = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
		
		// Disabled entries are skipped below, so a level whose sources are all disabled ends up
		// with an empty set.
		List<ProfileDataServiceBean> dsBeans = audienceBean.getDataSources();
		Comparator<ProfileDataServiceContainer> byPriority = ProfileDataServiceContainer.getComparator();
		dataSources = new TreeSet<ProfileDataServiceContainer>(byPriority.thenComparing(ProfileDataServiceContainer::getDataSourceName));		
		
		for (ProfileDataServiceBean ds: dsBeans) {				
			
			try {				
				
				if (!ds.isEnabled())
					continue;
				
				// Get the name... we'll need it
				String dsName = ds.getName();		
				String dsClassname = ds.getClassName();
				int dsPriority = ds.getPriority();
				
				// Create and add the container
				ProfileDataServiceContainer container = new ProfileDataServiceContainer(dsName, dsClassname, ds.getClassPath(), 
						dsPriority, ds.getParameters());
				
				dataSources.add(container);
				if (_logger.isDebugEnabled()) _logger.debug("Profile data service <"+dsName+"> created for audience level "+audienceLevel);
				
				// Create and register the MBean if it has not been added to the map
				if (!mbeanMap.containsKey(dsName))
				{
					// Check which DS implementation it is
					ProfileDataServiceStats mbean = container.isSupportLazyLoading() ? 
							new ProfileDataServiceStatsEx(dsName, dsClassname, dsPriority) : new ProfileDataServiceStats(dsName, dsClassname, dsPriority);
					// Registration comes before the map put; if it throws MonitoringException, the
					// name stays out of the map and a later manager tries again.
					MonitoringService.getInstance().register(mbean);
					mbeanMap.put(dsName, mbean);
				}
				
			} catch (CalloutException e) {
				// A failing callout class aborts the whole initialize or reinitialize; managers
				// put before the failure stay in the map.
				throw new RuntimeException("Exception initializing data source", e);
			}
		}		
		
		this.audienceLevel = audienceLevel;
	}
	
	
	/**
	 * Gets the sorted set of all data source containers.
	 */
	public Set<ProfileDataServiceContainer> getDataServices() {
		// Goes through the static map rather than this instance, so after reinitialize an older
		// instance returns the current manager's sources.
		return dsManagerMap.get(this.audienceLevel).dataSources;
	}
	
	public String getAudienceLevel()
	{
		return this.audienceLevel;
	}
	
}
