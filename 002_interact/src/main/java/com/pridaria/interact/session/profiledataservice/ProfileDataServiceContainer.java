package com.pridaria.interact.session.profiledataservice;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.NodeName;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.ReflectionUtils;

import java.util.Comparator;
import java.util.Map;

/**
 * This is a wrapper that encapsulates a profile data source.
 * The wrapped object has to implement the IInteractProfileDataService interface.
 * Each instance has a name (used for the hashCode and equals methods) and a
 * loadData method which invokes the corresponding loadData method on the
 * wrapped object.
 */
public final class ProfileDataServiceContainer  {
	
	private String dataSourceName;
	
	private IInteractProfileDataService dataSource;
	private Map<String, String> configSettings;	
	private int priority;

		
	/**
	 * Leaves dataSource and configSettings null; shutdown checks for null, but loadData and the
	 * lazy-loading calls do not.
	 */
	public ProfileDataServiceContainer(String name, int priority) {	
		this.dataSourceName = name;
		this.priority = priority;
	}
	
	/**
	 * Constructor.  Creates the wrapped data source using reflection to instantiate
	 * a callout class.
	 * @param dsClassname The FQ name of the callout class being wrapped.  The class
	 * must implement the IInteractProfileDataService interface.
	 * @param dsClasspathUrl
	 * @param configSettings The settings used to initialize the profile data source.
	 * @throws CalloutException 
	 */
	public ProfileDataServiceContainer(String name, String dsClassname, String dsClasspathUrl, int priority, Map<String, String> configSettings) throws CalloutException {	
		this(name, priority);		
		this.configSettings = configSettings;
		// Loads the class through ReflectionUtils from the given class path; a failure surfaces as
		// CalloutException to the caller.
		this.dataSource = ReflectionUtils.loadClass(dsClassname, dsClasspathUrl, IInteractProfileDataService.class, configSettings);	
	}		
	
	public ProfileDataServiceContainer(IInteractProfileDataService dataSource, String name, int priority, Map<String, String> configSettings) {		
		this.dataSource = dataSource;
		this.dataSourceName = name;
		this.configSettings = configSettings;
		
		this.priority = priority;
	}
	

	/**
	 * Accessor.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}	

	
	/**
	 * Invokes the shutdown method on the wrapped object.
	 * @throws CalloutException
	 */
	public void shutdown() throws CalloutException {
		if (dataSource != null) {
			dataSource.shutdown(configSettings);
		}
	}
	
	
	/**
	 * Invokes the loadData method on the wrapped object.
	 * @throws AudienceNotFoundException 
	 * @throws SystemException 
	 */
	public ISessionDataRootNode loadData(AudienceId audienceId,
			IInteractSessionData sessionData) throws AudienceNotFoundException, SystemException {
		try {
			return dataSource.loadData(audienceId, sessionData, configSettings);
			
		} catch (CalloutException e) {
			// Callout failures become SystemException carrying the method name and the wrapped
			// class name as message arguments.
			throw new SystemException(
					InteractErrorCode.EXTERNAL_CALLOUT_METHOD_ERROR,
					new String[] {"loadData", dataSource.getClass().getName()}, e);
		}			
	}
	
	/**
	 * True when the wrapped object implements IInteractProfileDataServiceEx; the manager uses this
	 * to choose ProfileDataServiceStatsEx for the MBean.
	 */
	public boolean isSupportLazyLoading()
	{
		return (dataSource instanceof IInteractProfileDataServiceEx);
	}
	
	/**
	 * Both checks are needed: the extended interface must be implemented, and the data source must
	 * also agree for this audience and session.
	 */
	public boolean isSupportLazyLoadingForAudience(IAudienceID audienceId,
			IInteractSessionData sessionData)
	{
		return ((dataSource instanceof IInteractProfileDataServiceEx)
				&& ((IInteractProfileDataServiceEx)dataSource).isSupportLazyLoading(audienceId, sessionData, configSettings));
	}
	
	/**
	 * Does nothing for data sources without the extended interface, so callers need not check
	 * first.
	 */
	public void doLazyLoading(IAudienceID audienceId,
			IInteractSessionData sessionData, NodeName name) throws SystemException {
		
		if (!(dataSource instanceof IInteractProfileDataServiceEx))
			return;
		
		try {			
			// The cast assumes sessionData is an InteractSessionData; any other implementation
			// throws ClassCastException here.
			ISessionDataRootNode cache = ((InteractSessionData)sessionData).getLoadedDataCache(this);
			
			((IInteractProfileDataServiceEx)dataSource).doLazyLoading(cache, audienceId, sessionData,
					name, configSettings);
			
		} catch (CalloutException e) {
			throw new SystemException(
					InteractErrorCode.EXTERNAL_CALLOUT_METHOD_ERROR,
					new String[] {"loadDimensionalData", dataSource.getClass().getName()}, e);
		}		
	}
	
	public int getPriority()
	{
		return this.priority;
	}
	
	
	/**
	 * hashCode.  Use the hashCode of the data source name, so instances
	 * with the same name will be directly collectable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dataSourceName == null) ? 0 : dataSourceName.hashCode());
		return result;
	}


	/**
	 * equals.  Instances are equal if they have the same data source name
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProfileDataServiceContainer other = (ProfileDataServiceContainer) obj;
		if (dataSourceName == null) {
			if (other.dataSourceName != null)
				return false;
		} else if (!dataSourceName.equals(other.dataSourceName))
			return false;
		return true;
	}
	
	
	//========================================================================
	// ProfileDataServiceComparator
	//========================================================================
	
	private static final ProfileDataServiceComparator comparator = new ProfileDataServiceComparator();
	public static ProfileDataServiceComparator getComparator() { return comparator; }
	
	/**
	 * ProfileDataServiceComparator: A custom comparator for comparing profile data source
	 * containers for sorting.  It is implemented below as a private 
	 * static class.  It simply tests the priorities of the containers, and 
	 * returns a negative value if the first source has a greater priority, 
	 * a positive value if the other source has a greater priority.
	 * Null containers sort last.
	 */
	private static class ProfileDataServiceComparator implements Comparator<ProfileDataServiceContainer> {
	
	
		/**
		 * Disagrees with equals: containers with different names but equal priority compare as 0,
		 * so sorted sets treat them as duplicates.
		 */
		@Override
		public int compare(ProfileDataServiceContainer ds1,
				ProfileDataServiceContainer ds2) {
			
			if (ds1 == null && ds2 == null)
				return 0;
			
			if (ds1 == null && ds2 != null)
				return 1;
			
			if (ds1 != null && ds2 == null)
				return -1;
			
			// Higher priority sorts first, e.g. priorities 5 and 2 give 5 - 2 = 3, so the 2 goes
			// after the 5. The subtraction can overflow for priorities of opposite sign and very
			// large size.
			return ds2.getPriority() - ds1.getPriority();
			
		}
		
	}



}
