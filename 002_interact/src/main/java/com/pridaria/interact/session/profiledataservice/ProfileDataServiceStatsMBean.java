package com.pridaria.interact.session.profiledataservice;

import java.util.Date;

/**
 * Attributes exposed through JMX. Counts are cumulative until reset, and durations are in the
 * units supplied to the increase methods.
 */
public interface ProfileDataServiceStatsMBean
{
	public String getDataSourceName();
	public String getDataSourceClassName();
	public int getPriority();
	
	/**
	 * Returns loadProfileData invocation total count.
	 * 
	 * @return Load Profile Data Invocation Total Count.
	 */
	public long getLoadProfileDataInvocationTotalCount();

	/**
	 * Returns successful loadProfileData invocation total count.
	 * 
	 * @return successful loadProfileData invocation total count.
	 */
	public long getLoadProfileDataInvocationSuccessCount();
	
	/**
	 * Returns the count of AudienceNotFoundException being thrown from loadProfileData 
	 * 
	 * @return the exception count
	 */
	public long getAudienceNotFoundCount();

    /**
     * Returns average loadProfileData invocation duration.
     * 
     * @return Average Load Profile Data Invoke Duration.
     */
    public float getAvgLoadProfileDataInvokeDuration();

    /**
     * Returns average loadProfileData merge duration.
     * 
     * @return Average Load Profile Data Merge Duration.
     */
    public float getAvgLoadProfileDataMergeDuration();

    /**
	 * Returns last loadProfileData invocation time.
	 * @return Last Load Profile Data Invoke Time.
	 */
	public Date getLastLoadProfileDataInvokeTime();

	/**
	 * Reset all parameters to initial values.
	 */
	public void reset();
}
