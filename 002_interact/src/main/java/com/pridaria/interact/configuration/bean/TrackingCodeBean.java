/*
 * Loads one tracking-code entry from configuration under a given key prefix and exposes its name,
 * numeric type, SQL mode, override SQL and stored-procedure flag. The prefix's ending picks the
 * case: the treatment-code and offer-code entries get a fixed name and type, and any other prefix
 * is a custom type whose name and type are read from configuration. The getters read fields that
 * only initialize sets, so initialize must run first.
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
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.runtime.types.TrackingCodeType;

import java.util.Collections;
import java.util.List;

public class TrackingCodeBean implements ConfigBean
{
    /**
     * Key suffixes that select the two built-in cases in initialize; each also becomes the bean's
     * name.
     */
    public static final String BY_TREATMENT_CODE = "byTreatmentCode";
    public static final String BY_OFFER_CODE = "byOfferCode";
    /**
     * Forced as the SQL mode of every custom type, which has no SQL dropdown of its own.
     */
    public static final String OVERRIDE_SQL_TYPE = "Override SQL";
    public static final String DEFAULT_SQL_TYPE = "Use System Generated SQL";
    
    private String _category;
    private StringValue _name;
    private IntValue _type;
    private StringValue _sql;
    private StringValue _sqlOverride;
    private BooleanValue _useStoredProcedure;

    public List<ConfigBean> getDependencies()
    {
        // An empty list, so no other bean is declared as a dependency.
        return Collections.EMPTY_LIST;
    }

    public String getSubkeyEnumerationPath()
    {
        return null;
    }

    public void initialize(String keyPrefix, String partitionName, ConfigReader preloadedReader, ConfigBeanSource itemReader, ConfigErrors errors) throws ConfigurationException, EnvironmentException
    {

        // The whole prefix is kept, not just the part that picked the branch.
        _category = keyPrefix;
        if(keyPrefix.endsWith(BY_TREATMENT_CODE))
        {
            // Built in code with an empty path, so the name is never read from configuration.
            _name = new StringValue(new PropertyPath(""), BY_TREATMENT_CODE);
            // The stored type is the enum ordinal, so reordering TrackingCodeType changes these
            // numbers.
            _type = new IntValue(new PropertyPath(""), TrackingCodeType.TreatmentCode.ordinal());
            _sql = preloadedReader.getDropdownValue(new PropertyPath(keyPrefix+"|SQL"), partitionName, null, errors);
        }
        else if (keyPrefix.endsWith(BY_OFFER_CODE))
        {
            _name = new StringValue(new PropertyPath(""), BY_OFFER_CODE);
            _type = new IntValue(new PropertyPath(""), TrackingCodeType.OfferCode.ordinal());
            _sql = preloadedReader.getDropdownValue(new PropertyPath(keyPrefix+"|SQL"), partitionName, null, errors);
        }
        else
        {
            // custom tracking code types start at 3
            _name = preloadedReader.getStringValue(new PropertyPath(keyPrefix+"|Name"), partitionName, null, errors);
            _type = preloadedReader.getIntValue(new PropertyPath(keyPrefix+"|Type"), partitionName, new NotLessThanIntValidator(3), errors);
            _sql = new StringValue(new PropertyPath(""), OVERRIDE_SQL_TYPE);
        }
        // Read in all three branches, so custom types get their override SQL here too.
        _sqlOverride = preloadedReader.getStringValue(new PropertyPath(keyPrefix+"|OverrideSQL"), partitionName, null, errors);
        _useStoredProcedure = preloadedReader.getBooleanValue(new PropertyPath(keyPrefix+"|useStoredProcedure"), partitionName, errors);
    }

    public boolean isUnderPartition()
    {
        return false;
    }

    public String getCategory() {
        return _category;
    }

    public String getName() {
        return _name.getValue();
    }

    public int getType() {
        return _type.getValue();
    }

    /**
     * For built-in codes this is the selected dropdown value, and for custom types it is
     * OVERRIDE_SQL_TYPE; the SQL text itself comes from getSQlOverride.
     */
    public String getSQl() {
        return _sql.getValue();
    }

    public String getSQlOverride() {
        return _sqlOverride.getValue();
    }

    public boolean getUseStoredProcedure() {
        return _useStoredProcedure.getValue();
    }
}
