package com.pridaria.interact.patternetl.util;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.DropdownProperty;
import com.pridaria.interact.logging.InteractLogger;

/**
 *
 * Class ExtendedConfigurationUtils<br>
 *
 * Util class for dealing with extended Configuration elements (Dropdown)
 */
public class ExtendedConfigurationUtils {
    private static final InteractLogger logger = InteractLogger.getLogger(ExtendedConfigurationUtils.class);

    /**
     * Get the Configuration Manager
     *
     * @return
     */
    public static IConfigurationManager getConfigManager() {
        // Uses ConfigurationManager directly, unlike CategoryConfigurationUtils, which goes
        // through ConfigurationUtils.
        return ConfigurationManager.getInstance();
    }

    /**
     * Reads the value of the dropdown property at the given path.
     *
     * @param elementPath
     * @param refreshNow whether to refresh the element before reading it
     * @return the value, or null if the element is not found or cannot be read
     */
    public static String getElementDropDownValue(String elementPath, boolean refreshNow) {

        if (logger.isDebugEnabled()) {
            logger.debug("Reading Configuration property from Platform:" + elementPath);
        }

        String val = null;
        try {
            ConfigurationElement element = getConfigManager().getElementByPath(elementPath);
            // In case of Hot Reload - we should Refresh the configuration
            if (element != null && refreshNow) {
                getConfigManager().refreshElement(element);
                element = getConfigManager().getElementByPath(elementPath);
            }

            if (element != null) {
                // An element that is not a dropdown throws ClassCastException, which is caught and
                // logged, and null is returned.
                val = ((DropdownProperty) element).getValue();
            }
        } catch (Exception ex) {
            logger.error("Error reading Configuration property " + elementPath, ex);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Read Configuration property from Platform:" + elementPath + " =>" + val);
        }
        return val;
    }
}
