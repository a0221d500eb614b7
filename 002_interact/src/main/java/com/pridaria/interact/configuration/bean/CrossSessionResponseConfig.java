/*
 * Holds cross-session response settings on top of the common ServicesSettingsConfig values: the
 * audience levels that take part, a purge threshold for orphan responses, a processing interval,
 * and a one-record flag. All fields are final, are set once in the constructor and are read back
 * through getters. equals and hashCode both combine the superclass result with the same four
 * fields, so equal objects always hash alike.
 */
package com.pridaria.interact.configuration.bean;

import java.util.List;

/**
 * Configuration bean for the 'IBM Interact|server|interactionHistory|contactLog
 * notification (#)|crossSessionResponse|settings' section of the IBM Interact Runtime configuration.
 *
 */
public class CrossSessionResponseConfig extends ServicesSettingsConfig
{
	  // Cross Session Response
    private final List<String> _xSessionResponseAudienceLevels;
    private final int _purgeOrphanResponseThresholdInMinutes;
    private final int _xsessionProcessIntervalInSecs;
    private final boolean _xsessionOneResponseRecord;

    public CrossSessionResponseConfig(boolean enableLog,
                                  String cacheType,
                                  LogCacheConfig cache,
                                  List<String> xSessionResponseAudienceLevels,
                                  int purgeOrphanResponseThresholdInMinutes,
                                  int xsessionProcessIntervalInSecs,
                                  boolean xsessionOneResponseRecord)
    {
        super(enableLog, cacheType, cache);
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through the getter and in equals and hashCode.
        this._xSessionResponseAudienceLevels = xSessionResponseAudienceLevels;
        this._purgeOrphanResponseThresholdInMinutes = purgeOrphanResponseThresholdInMinutes;
        this._xsessionProcessIntervalInSecs = xsessionProcessIntervalInSecs;
        this._xsessionOneResponseRecord = xsessionOneResponseRecord;
    }

    /**
     * Audience levels included for cross session response
     * @return audience levels
     */
    public List<String> get_xSessionResponseAudienceLevels()
    {
		return _xSessionResponseAudienceLevels;
	}


    /**
     * Returns the threshold in minutes for purging orphan responses to offer contact records
     *
     * @return _purgeOrphanResponseThresholdInMinutes
     */
    public int get_purgeOrphanResponseThresholdInMinutes()
    {
        return _purgeOrphanResponseThresholdInMinutes;
    }

    /**
     * Returns the threshold in seconds for cross session process trigger interval
     *
     * @return _xsessionProcessIntervalInSecs
     */
    public int get_xsessionProcessIntervalInSecs()
    {
        return _xsessionProcessIntervalInSecs;
    }

    /**
     * If true, will only create one record per response type
     *
     * @return _xsessionOneResponseRecord
     */
    public boolean is_xsessionOneResponseRecord()
    {
        return _xsessionOneResponseRecord;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Fields fold in as 31 * result + fieldHash; for example, a super hash of 1 and a
        // threshold of 30 give 31 * 1 + 30 = 61.
        result = prime * result + _purgeOrphanResponseThresholdInMinutes;
        result = prime * result
                + ((_xSessionResponseAudienceLevels == null) ? 0 : _xSessionResponseAudienceLevels.hashCode());
        // The boolean contributes 1231 for true and 1237 for false, the same values
        // Boolean.hashCode uses.
        result = prime * result + (_xsessionOneResponseRecord ? 1231 : 1237);
        result = prime * result + _xsessionProcessIntervalInSecs;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CrossSessionResponseConfig other = (CrossSessionResponseConfig) obj;
        if (_purgeOrphanResponseThresholdInMinutes != other._purgeOrphanResponseThresholdInMinutes)
            return false;
        // List.equals compares element by element in order, so the same audience levels listed in
        // a different order make two configs unequal.
        if (_xSessionResponseAudienceLevels == null)
        {
            if (other._xSessionResponseAudienceLevels != null)
                return false;
        }
        else if (!_xSessionResponseAudienceLevels.equals(other._xSessionResponseAudienceLevels))
            return false;
        // The two primitive fields are compared directly, so any difference in the flag or the
        // interval makes the configs unequal.
        if (_xsessionOneResponseRecord != other._xsessionOneResponseRecord)
            return false;
        if (_xsessionProcessIntervalInSecs != other._xsessionProcessIntervalInSecs)
            return false;
        return true;
    }
}
