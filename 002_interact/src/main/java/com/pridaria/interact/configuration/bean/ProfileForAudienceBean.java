/*
 * Reads one audience level's settings from the configuration tree into mutable fields and later
 * turns them into an immutable snapshot. initialize fills ten table-name values and the
 * set-audience mode. It also builds one ProfileDataServiceBean per key listed under the level's
 * "Profile Data Services" node, plus one OffersByRawSQLBean. manipulateTableNames may then rewrite
 * bare table names by prefixing schemas taken from the runtime bean. getProfileForAudienceConfig
 * copies the current field values into a ProfileForAudienceConfig. It must run after initialize,
 * and whether its names carry schemas depends on whether manipulateTableNames ran first.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.configuration.ConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileForAudienceBean implements ConfigBean
{
    /**
     * Holds the subKey given to initialize, which names this level's node under the
     * audience-levels path.
     */
    private String audienceLevel;

    /**
     * Each StringValue keeps its configuration path and its text; manipulateTableNames replaces
     * these objects with new ones that keep the path but carry schema-qualified text.
     */
    private StringValue _profileTable;

    private StringValue _offerSuppressionTable;

    private StringValue _scoreOverrideTable;

    private StringValue _contactHistoryTable;

    private StringValue _chOfferAttribTable;
    
    private StringValue _responseHistoryTable;

    private StringValue _xSessionResponseTable;
    
    private StringValue _userEventLoggingTable;
    
    private StringValue _patternStateTable;
    
    private StringValue _treatmemtTable;
    
    private SetAudienceMode  _setAudienceMode;
    
    /**
     * Starts empty and is never reassigned; initialize appends to it, so each call adds to
     * whatever it already holds.
     */
    private List<ProfileDataServiceBean> _dataSources=new ArrayList<ProfileDataServiceBean>();
    
    private OffersByRawSQLBean offerByRawSQLBean;
    
    public static enum SetAudienceMode
    {
    	PARAMETER_PRIORITY,
    	PROFILE_PRIORITY
    }

    /**
     * Returns the bean's own list rather than a copy, so changes made by a caller show up in later
     * snapshots.
     */
    public List<ProfileDataServiceBean> getDataSources() {
		return _dataSources;
	}

	public OffersByRawSQLBean getOfferByRawSQLBean() {
		return offerByRawSQLBean;
	}

	public void setOfferByRawSQLBean(OffersByRawSQLBean offerByRawSQLBean) {
		this.offerByRawSQLBean = offerByRawSQLBean;
	}

	public List<ConfigBean> getDependencies()
    {
        return Collections.emptyList();
    }
    
    public String getSubkeyEnumerationPath()
    {
        // The same prefix that initialize extends with the subKey to address this level's
        // settings.
        return "profile|Audience Levels";
    }

    public void initialize(String subKey, String partitionName, ConfigReader reader,ConfigBeanSource otherBeanSource, ConfigErrors errors)
            throws ConfigurationException, EnvironmentException
    {
        // For a subKey of "Retail", the profile table is read from "profile|Audience
        // Levels|Retail|profileTable".
        audienceLevel=subKey;
    	String theAudienceKey="profile|Audience Levels|"+subKey;
        _profileTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|profileTable"),
                partitionName, null, errors);

        _offerSuppressionTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|offerSuppressionTable"),
                partitionName, null, errors);

        _scoreOverrideTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|scoreOverrideTable"),
                partitionName, null, errors);

        _contactHistoryTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|contactHistoryTable"),
                partitionName, null, errors);

        _chOfferAttribTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|chOfferAttribTable"),
                partitionName, null, errors);

        _responseHistoryTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|responseHistoryTable"),
                partitionName, null, errors);

        _xSessionResponseTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|crossSessionResponseTable"),
                partitionName, null, errors);
        
        _userEventLoggingTable = reader.getStringValue(
                new PropertyPath(theAudienceKey+"|userEventLoggingTable"),
                partitionName, null, errors);
        
        _patternStateTable=reader.getStringValue(
                new PropertyPath(theAudienceKey+"|patternStateTable"),
                partitionName, null, errors);

        _treatmemtTable=reader.getStringValue(
                new PropertyPath(theAudienceKey+"|treatmentTable"),
                partitionName, null, errors);
        // Unlike the table reads, which pass null in this position, the mode read passes the name
        // of PARAMETER_PRIORITY.
        StringValue setAudienceModeStr=reader.getDropdownValue(
                new PropertyPath(theAudienceKey+"|setAudienceMode"),
                partitionName, SetAudienceMode.PARAMETER_PRIORITY.name(), errors);
        
        // The stored text must spell a constant name exactly, such as "PROFILE_PRIORITY"; any
        // other text makes valueOf throw IllegalArgumentException.
        _setAudienceMode=SetAudienceMode.valueOf(setAudienceModeStr.getValue());
        
        // Each key found under the level's "Profile Data Services" node becomes one data-service
        // bean, initialized with both the level's subKey and its own key.
        List<String> dsNames=reader.getBeanKeys(partitionName, new PropertyPath(theAudienceKey+"|"+"Profile Data Services"));
        
        for(String ds: dsNames)
        {
        	ProfileDataServiceBean dsBean=new ProfileDataServiceBean();
        	dsBean.initialize(subKey, ds, partitionName, reader, otherBeanSource, errors);
        	_dataSources.add(dsBean);
        	
        }
        
        // A fresh bean is created on every call, replacing any set earlier through
        // setOfferByRawSQLBean.
        offerByRawSQLBean=new OffersByRawSQLBean();
        offerByRawSQLBean.initialize(subKey, partitionName, reader, otherBeanSource, errors);    	
    }

    public boolean isUnderPartition()
    {
        return false;
    }

    /**
     * The table getters dereference fields that only initialize sets, so calling them earlier
     * throws NullPointerException.
     */
    public String getOfferSuppressionTable()
    {
        return _offerSuppressionTable.getValue();
    }

    public String getProfileTable()
    {
        return _profileTable.getValue();
    }

    public String getScoreOverrideTable()
    {
        return _scoreOverrideTable.getValue();
    }

    public String getContactHistoryTable()
    {
        return _contactHistoryTable.getValue();
    }

    public String getCHOfferAttribTable()
    {
        return _chOfferAttribTable.getValue();
    }

    public String getResponseHistoryTable()
    {
        return _responseHistoryTable.getValue();
    }
    
    public String getXSessionResponseTable()
    {
        return _xSessionResponseTable.getValue();
    }
    
    
    public String getUserEventLoggingTable()
    {
        return _userEventLoggingTable.getValue();
    }
    
    public String getPatternStateTable()
    {
    	return _patternStateTable.getValue();
    }
	
    public String getTreatmentTable()
    {
    	return _treatmemtTable.getValue();
    }
    
    public SetAudienceMode getSetAudienceMode()
    {
    	return _setAudienceMode;
    }
    
    public String getAudienceLevel()
    {
    	return audienceLevel;
    }

    /**
     * Initially it is assume user has specified table names either in fully qualified form including
     * schema names or in bare form without schema. In later case bare table names will be prefixed by schema name.
     *
     * @param configMgr ConfigurationManager
     */
	public void manipulateTableNames(ConfigurationManager configMgr)
    {
        // The three schemas come from separate runtime data sources, so each table group can live
        // in a different schema.
        String prodSchemaName = configMgr.getRuntimeBean().getProdUserDataSource().getSchema();
        String sysSchemaName = configMgr.getRuntimeBean().getSystemTablesDataSource().getSchema();
        String chrhSchemaName = configMgr.getRuntimeBean().getContactResponseHistoryDataSource().getSchema();


        // If no schema name given for specific table, uses default schema name used for production/system/contact tables
        _profileTable = getTableNameWithSchema(_profileTable, prodSchemaName);
        // Profile, offer-suppression and score-override tables fall back to the production schema.
        _offerSuppressionTable = getTableNameWithSchema(_offerSuppressionTable, prodSchemaName);
        _scoreOverrideTable = getTableNameWithSchema(_scoreOverrideTable, prodSchemaName);

        // Contact history, offer attribute, response history, user-event logging, pattern state
        // and treatment tables fall back to the system-tables schema.
        _contactHistoryTable = getTableNameWithSchema(_contactHistoryTable, sysSchemaName);
        _chOfferAttribTable = getTableNameWithSchema(_chOfferAttribTable, sysSchemaName);
        _responseHistoryTable = getTableNameWithSchema(_responseHistoryTable, sysSchemaName);

        // The cross-session response table alone falls back to the contact/response history
        // schema.
        _xSessionResponseTable = getTableNameWithSchema(_xSessionResponseTable, chrhSchemaName);
        _userEventLoggingTable = getTableNameWithSchema(_userEventLoggingTable, sysSchemaName);
        _patternStateTable = getTableNameWithSchema(_patternStateTable, sysSchemaName);
        _treatmemtTable = getTableNameWithSchema(_treatmemtTable, sysSchemaName);
    }

    /**
     * Builds a new StringValue and leaves the argument unchanged. With "CUST" and schema "PROD"
     * the result is "PROD.CUST". "SALES.CUST" and any name paired with a null schema come back
     * unchanged. A repeat call is therefore a no-op once a name contains a dot.
     */
    private static StringValue getTableNameWithSchema(StringValue tableStringValue, String schemaName)
    {
        final char SCHEMA_SEPARATOR = '.';
        String tableName = tableStringValue.getValue();
        String retVal = tableName;
        // A null name is passed through as null. The dot test treats any name already containing
        // '.' as qualified.
        if ((tableName != null) && (tableName.indexOf(SCHEMA_SEPARATOR) < 0) && (schemaName != null)) {
            retVal = schemaName + SCHEMA_SEPARATOR + tableName;
        }
        return new StringValue(tableStringValue.getPath(), retVal);
    }

    public ProfileForAudienceConfig getProfileForAudienceConfig()
    {
    	List<ProfileDataServiceConfig> profileDataServiceConfigList = new ArrayList<ProfileDataServiceConfig>();
    	// Each data-service bean contributes its own snapshot, so the result list holds one entry
    	// per configured service, in reading order.
    	if(_dataSources!=null)
    	{
    		for(ProfileDataServiceBean profileDataServiceBean:_dataSources)
    			profileDataServiceConfigList.add(profileDataServiceBean.getProfileDataServiceConfig());
    	}
    	// A null raw-SQL bean becomes a null raw-SQL config rather than an error.
    	OffersByRawSQLConfig offerByRawSQLConfig=(offerByRawSQLBean!=null?offerByRawSQLBean.getOfferByRawSQLConfig():null);
    	ProfileForAudienceConfig profileForAudienceConfig = new ProfileForAudienceConfig(getAudienceLevel(), getProfileTable(), getOfferSuppressionTable(), getScoreOverrideTable(), 
    																						getContactHistoryTable(), getCHOfferAttribTable(), getResponseHistoryTable(), 
    																						getXSessionResponseTable(), getUserEventLoggingTable(), getPatternStateTable(), getTreatmentTable(), getSetAudienceMode(), profileDataServiceConfigList, offerByRawSQLConfig);
    	return profileForAudienceConfig;
    }
}
