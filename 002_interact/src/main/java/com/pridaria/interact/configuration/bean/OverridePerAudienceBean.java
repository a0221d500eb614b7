/*
 * Collects one audience level's cross-session tracking codes from the configuration tree and
 * indexes them two ways. initialize creates and initializes a TrackingCodeBean for each child
 * under the level's TrackingCodes node, then stores it both by its node key and by its numeric
 * type code. The first bean seen for a type code wins; a later bean with the same code is logged
 * as an error and left out of both maps. getTrackingCodeBean chooses the map from the runtime type
 * of its argument.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Bean for configuration parameters in the services|crossSessionResponse|OverridePerAudience path
 *
 */
public class OverridePerAudienceBean implements ConfigBean {

    /**
     * Both maps are LinkedHashMaps, so iteration follows the order in which getBeanKeys returned
     * the nodes, and since both puts happen together the two maps hold the same beans.
     */
    private Map<String, TrackingCodeBean> _trackingCodeBeansByCategory = new LinkedHashMap<String, TrackingCodeBean>();
    private Map<Integer, TrackingCodeBean> _trackingCodeBeansByCode = new LinkedHashMap<Integer, TrackingCodeBean>();
    
    public List<ConfigBean> getDependencies() {
        return Collections.EMPTY_LIST;
    }

    public String getSubkeyEnumerationPath() {
        return "services|crossSessionResponse|OverridePerAudience";
    }

    public void initialize(String subKey,
            String partitionName,
            ConfigReader reader,
            ConfigBeanSource otherBeanSource,
            ConfigErrors errors) throws ConfigurationException, EnvironmentException {
        List<String> _trackingTypes = reader.getBeanKeys(partitionName, 
                new PropertyPath(
                        "services|crossSessionResponse|OverridePerAudience|" + subKey + "|TrackingCodes"
                )
        );
        for (String trackingType : _trackingTypes) {
            String trackingCodeKey = 
                "services|crossSessionResponse|OverridePerAudience|" + subKey + "|TrackingCodes|" + trackingType;
            TrackingCodeBean trackingCodeBean = new TrackingCodeBean();
            // The child bean receives the full path of its own node in the subKey position, not an
            // audience level key.
            trackingCodeBean.initialize(trackingCodeKey, partitionName, reader, otherBeanSource, errors);

            // check for duplicate type semantic codes
            int typeCode = trackingCodeBean.getType();
            // Example: category A with type 1 is stored first; category B with type 1 is then
            // found here, logged and dropped, so a lookup by "B" returns null.
            TrackingCodeBean existingBean = _trackingCodeBeansByCode.get(typeCode);
            if(existingBean != null) {
                InteractLogger.getLogger(this.getClass()).error(
                        String.format(
                            "In audience level %s, Tracking code type %d has been defined in category %s, the category %s with the same code is a duplicate and will not be used",
                            subKey, typeCode, existingBean.getCategory(), trackingCodeBean.getCategory()));
            } else {
                _trackingCodeBeansByCode.put(typeCode, trackingCodeBean);
                _trackingCodeBeansByCategory.put(trackingType, trackingCodeBean);
            }
        }
    }

    public boolean isUnderPartition() {
        return false;
    }

    public Collection<TrackingCodeBean> getAllTrackingCodeBeans() {
        // Returns the map's live values view, ordered as the categories were read.
        return _trackingCodeBeansByCategory.values();
    }
    
    public TrackingCodeBean getTrackingCodeBean(Object trackingType) {
        if(trackingType instanceof Double) {
            // Numeric codes arrive as Double and are truncated by intValue, so 3.0 and 3.9 both
            // look up code 3; an Integer or any other type falls through to null.
            return _trackingCodeBeansByCode.get(((Double)trackingType).intValue());
        } else if(trackingType instanceof String) {
            return _trackingCodeBeansByCategory.get(trackingType);
        }
        return null;
    }
}
