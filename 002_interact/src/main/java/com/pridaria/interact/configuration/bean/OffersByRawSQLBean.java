/*
 * Loads one audience level's raw-SQL offer settings from the configuration tree and exposes them
 * as typed values. initialize reads the enable flag, cache size, cache lifetime and default
 * template from paths built from the audience level key. It then walks the child nodes of the same
 * node to collect named SQL templates into a table. The getters unwrap the stored values, so they
 * can be used only after initialize has run, and getOfferByRawSQLConfig bundles everything into
 * one OffersByRawSQLConfig.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Bean for configuration parameters in the Offers By Raw SQL path
 *
 */
public class OffersByRawSQLBean implements ConfigBean {
    private BooleanValue _enableOffersByRawSQL;
    private StringValue _defaultSQLTemplate;
    private IntValue _cacheSize;
    private IntValue _cacheLifeInMinutes;
    /**
     * Template SQL keyed by each template's configured name; as a Hashtable it accepts no null key
     * or value, so each stored template needs both a name and an SQL value.
     */
    private Hashtable<String, String> _sqlTemplates = new Hashtable<String, String>();

    public List getDependencies() {
        return Collections.emptyList();
    }

    public String getSubkeyEnumerationPath() {
        // Names the node that lists audience levels; initialize prefixes every path it reads with
        // this node plus the subKey.
        return "profile|Audience Levels";
    }

    public void initialize(String subKey,
            String partitionName,
            ConfigReader reader,
            ConfigBeanSource otherBeanSource,
            ConfigErrors errors) throws ConfigurationException, EnvironmentException {
        _enableOffersByRawSQL = reader.getBooleanValue(
                new PropertyPath("profile|Audience Levels|" + subKey + "|Offers By Raw SQL|enableOffersByRawSQL"), 
                partitionName, errors);
        _cacheSize = reader.getIntValue(
                new PropertyPath("profile|Audience Levels|" + subKey + "|Offers By Raw SQL|cacheSize"), 
                partitionName, null, errors);
        _cacheLifeInMinutes = reader.getIntValue(
                new PropertyPath("profile|Audience Levels|" + subKey + "|Offers By Raw SQL|cacheLifeInMinutes"), 
                partitionName, null, errors);
        _defaultSQLTemplate = reader.getStringValue(new PropertyPath("profile|Audience Levels|" + subKey + "|Offers By Raw SQL|defaultSQLTemplate"), 
                partitionName, null, errors);
        // Each child key of the Offers By Raw SQL node is read as a template node holding name and
        // SQL entries; a null key list leaves the table empty.
        List<String> offerBySQLTemplateKeys = reader.getBeanKeys(partitionName, new PropertyPath(
                        "profile|Audience Levels|" + subKey + "|Offers By Raw SQL"));
        if(offerBySQLTemplateKeys != null) { 
            for (Iterator<String> iterator = offerBySQLTemplateKeys.iterator(); iterator.hasNext();) {
                String offerBySQLTemplate = iterator.next();
                StringValue name = reader.getStringValue(
                        new PropertyPath("profile|Audience Levels|" + subKey + "|Offers By Raw SQL|" + offerBySQLTemplate + "|name"), 
                        partitionName, null, errors);
                StringValue sql = reader.getStringValue(
                        new PropertyPath("profile|Audience Levels|" + subKey + "|Offers By Raw SQL|" + offerBySQLTemplate + "|SQL"), 
                        partitionName, null, errors);
                // A child whose name entry comes back as a null StringValue is skipped.
                if(name != null) {
                    // The table is keyed by the name value, not the child node key: child T1 with
                    // name gold and SQL select 1 yields gold -> select 1, and a later child also
                    // named gold replaces that SQL.
                    _sqlTemplates.put(name.getValue(), sql.getValue());
                }
            }
        }
    }

    public boolean isUnderPartition() {
        return false;
    }

    public boolean getEnableOffersByRawSQL() {
        return _enableOffersByRawSQL.getValue();
    }
    
    public String getDefaultSQLTemplate() {
        return _defaultSQLTemplate.getValue();
    }
    
    /**
     * Returns the bean's own table rather than a copy, so changes made through it also reach later
     * getOfferByRawSQLConfig calls.
     */
    public Hashtable<String, String> getSQLTemplateMap() {
        return _sqlTemplates;
    }

    public int getCacheSize() {
        return _cacheSize.getValue();
    }

    public int getCacheLifeInMinutes() {
        return _cacheLifeInMinutes.getValue();
    }

    /**
     * Reads each value through the getters, so initialize must have run first; the template table
     * is passed by reference.
     */
    public OffersByRawSQLConfig getOfferByRawSQLConfig() {
        return new OffersByRawSQLConfig(getEnableOffersByRawSQL(), getDefaultSQLTemplate(), getCacheSize(),
                getCacheLifeInMinutes(), _sqlTemplates);
    }

}
