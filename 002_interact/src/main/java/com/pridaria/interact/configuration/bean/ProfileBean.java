/*
 * Loads the profile-level lookup switches, the list of audience levels, the default offer poll
 * period and the offer loading thread count, and offers them through typed getters. initialize
 * must run before any getter, since every field is set there. getProfileConfig goes further: it
 * asks the ConfigurationManager singleton for the bean of each audience level read here. It
 * combines their snapshots with these values into a ProfileConfig, so its result depends on what
 * the manager holds at call time.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.configuration.ConfigurationManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bean for configuration properties under the profile key.
 * 
 */
public class ProfileBean implements ConfigBean {

    /**
     * Child keys of profile|Audience Levels, in the order getBeanKeys returns them; they drive the
     * loop in getProfileConfig.
     */
    private List<String>  audienceLevels;
    private BooleanValue enableScoreOverrideLookup;
    private BooleanValue enableOfferSuppressionLookup;
    private BooleanValue enableProfileLookup;
    private BooleanValue enableDefaultOfferLookup;
    private IntValue defaultOfferUpdatePollPeriod;
    private IntValue offerLoadingThreads;

    /**
     * No dependencies are declared; the audience level beans that getProfileConfig reads are
     * fetched from ConfigurationManager when it is called, not during initialize.
     */
    public List<ConfigBean> getDependencies() {
        return Collections.EMPTY_LIST;
    }

    public String getSubkeyEnumerationPath() {
        return null;
    }

    public void initialize(String subKey, 
                    String partitionName,
                    ConfigReader reader,
                    ConfigBeanSource otherBeanSource,
                    ConfigErrors errors) throws ConfigurationException, EnvironmentException {
        enableScoreOverrideLookup = reader.getBooleanValue(new PropertyPath("profile|enableScoreOverrideLookup"), 
                        partitionName, 
                        errors);
        enableOfferSuppressionLookup = reader.getBooleanValue(new PropertyPath("profile|enableOfferSuppressionLookup"), 
                        partitionName, 
                        errors);
        enableProfileLookup = reader.getBooleanValue(new PropertyPath("profile|enableProfileLookup"), 
                        partitionName, 
                        errors);
        audienceLevels = reader.getBeanKeys(partitionName, new PropertyPath("profile|Audience Levels"));
        enableDefaultOfferLookup = reader.getBooleanValue(new PropertyPath("profile|enableDefaultOfferLookup"), 
                        partitionName, errors);
        // No default is passed here; the validator rejects any value below -1, so -1, 0 and 60
        // pass while -2 fails.
        defaultOfferUpdatePollPeriod = reader.getIntValue(new PropertyPath("profile|defaultOfferUpdatePollPeriod"), 
                                                          partitionName, 
                                                          new NotLessThanIntValidator(-1), 
                                                          errors);
        // Defaults to 0 when unset, and values below 0 fail the validator.
        offerLoadingThreads = reader.getIntValue(new PropertyPath("profile|offerLoadingThreads"), 
                partitionName, 0, new NotLessThanIntValidator(0), errors);
    }

    public boolean isUnderPartition() {
        return false;
    }

    public List<String> getAudienceLevels() {
        return audienceLevels;
    }

    public boolean getEnableScoreOverrideLookup() {
        return enableScoreOverrideLookup.getValue();
    }

    public boolean getEnableOfferSuppressionLookup() {
        return enableOfferSuppressionLookup.getValue();
    }

    public boolean getEnableProfileLookup() {
        return enableProfileLookup.getValue();
    }
    
    public boolean getEnableDefaultOfferLookup() {
        return enableDefaultOfferLookup.getValue();
    }

    public int getDefaultOfferUpdatePollPeriod() {
        return defaultOfferUpdatePollPeriod.getValue();
    }

    public int getOfferLoadingThreads() {
        return offerLoadingThreads.getValue();
    }

    /**
     * Snapshot of these settings and of every audience level's settings, taken from the current
     * ConfigurationManager, for change detection.
     */
    public ProfileConfig getProfileConfig() {
        // LinkedHashMap keeps the audience levels in the order of the list.
        Map<String, ProfileForAudienceConfig> audienceLevelConfigs = new LinkedHashMap<String, ProfileForAudienceConfig>();
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        for (String audienceLevel : audienceLevels) {
            ProfileForAudienceBean audienceBean = configMgr.getProfileForAudienceBean(audienceLevel);
            // Levels with no bean in the manager are left out rather than mapped to null; for
            // example, levels Customer and Household with only Customer loaded give a one-entry
            // map.
            if (audienceBean != null) {
                audienceLevelConfigs.put(audienceLevel, audienceBean.getProfileForAudienceConfig());
            }
        }
        return new ProfileConfig(getEnableScoreOverrideLookup(), getEnableOfferSuppressionLookup(), getEnableProfileLookup(),
                getEnableDefaultOfferLookup(), getDefaultOfferUpdatePollPeriod(), getOfferLoadingThreads(), audienceLevelConfigs);
    }

}
