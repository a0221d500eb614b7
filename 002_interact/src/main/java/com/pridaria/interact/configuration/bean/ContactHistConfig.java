/*
 * Holds contact-history logging settings, adding to the enable flag, cache type and cache passed
 * to ServicesSettingsConfig a file cache, the treatment store type and parameters, a cross-session
 * day count and a map from contact status to ContactStatusCodeAction. All fields are final, are
 * set only through the constructor and are only read back. equals and hashCode both combine the
 * superclass result with the same five fields, so the two stay consistent with each other.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.services.contact.ContactStatusCodeAction;

import java.util.Map;

/**
 * Configuration bean for the 'IBM Interact|server|interactionHistory|contactLog|settings ContactLog[Config]' section of the IBM Interact
 * Runtime configuration.
 * 
 * 
 */
public class ContactHistConfig extends ServicesSettingsConfig
{
	private final LogCacheConfig fileCache;


    private final String treatmentStoreType;
    private final int daysBackForXSessContact;
    /**
     * Both maps are stored by reference, not copied, so changes the caller makes after
     * construction are visible here and alter equals and hashCode.
     */
    private final Map<String, String> treatmentStoreParameters;
    private final Map<String, ContactStatusCodeAction> contactStatusMap;

    public ContactHistConfig(boolean enableLog,
                                 String cacheType,
                                 LogCacheConfig cache,
                                 LogCacheConfig fileCache,
                                 String treatmentStoreType,
                                 int daysBackForXSessContact,
                                 Map<String, String> treatmentStoreParameters,
                                 Map<String, ContactStatusCodeAction> contactStatusMap)
    {
        super(enableLog, cacheType, cache);
        this.fileCache = fileCache;
        this.treatmentStoreType = treatmentStoreType;
        this.daysBackForXSessContact = daysBackForXSessContact;
        this.treatmentStoreParameters = treatmentStoreParameters;
        this.contactStatusMap = contactStatusMap;
    }

    /**
     * Method returns the class name of the Treatment History Store
     * 
     * @return Treatment History Store Class
     */
    public String getTreatmentStoreType()
    {
        return treatmentStoreType;
    }

    public int getDaysBackForXSessContact()
    {
        return daysBackForXSessContact;
    }

    /**
     * Method to access the treatment history store parameters in the configuration file
     * 
     * @return treatmentStoreParameters parameters map
     */
    public Map<String, String> getTreatmentStoreParameters()
    {
        return treatmentStoreParameters;
    }

    /**
     * Method to access the treatment status to contact code map in the configuration file
     * 
     * @return contact status to contact code map
     */
    public Map<String, ContactStatusCodeAction> getContactStatusMap()
    {
        return contactStatusMap;
    }

    public LogCacheConfig getFileCache()
    {
        return fileCache;
    }

    @Override
    public int hashCode()
    {
        // Each field folds into the running total as 31 * result + fieldHash, with a null field
        // counting as 0; for example, a super hash of 7 and a null contactStatusMap give 31 * 7 +
        // 0 = 217 before the next field is added.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((contactStatusMap == null) ? 0 : contactStatusMap.hashCode());
        result = prime * result + daysBackForXSessContact;
        result = prime * result + ((fileCache == null) ? 0 : fileCache.hashCode());
        result = prime * result + ((treatmentStoreParameters == null) ? 0 : treatmentStoreParameters.hashCode());
        result = prime * result + ((treatmentStoreType == null) ? 0 : treatmentStoreType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The superclass fields are checked first, and the exact getClass comparison that follows
        // means an instance of a subclass never equals a plain ContactHistConfig.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactHistConfig other = (ContactHistConfig) obj;
        // Each object field is compared null-safely: two nulls match, while a null against a value
        // does not.
        if (contactStatusMap == null)
        {
            if (other.contactStatusMap != null)
                return false;
        }
        else if (!contactStatusMap.equals(other.contactStatusMap))
            return false;
        if (daysBackForXSessContact != other.daysBackForXSessContact)
            return false;
        if (fileCache == null)
        {
            if (other.fileCache != null)
                return false;
        }
        else if (!fileCache.equals(other.fileCache))
            return false;
        if (treatmentStoreParameters == null)
        {
            if (other.treatmentStoreParameters != null)
                return false;
        }
        else if (!treatmentStoreParameters.equals(other.treatmentStoreParameters))
            return false;
        if (treatmentStoreType == null)
        {
            if (other.treatmentStoreType != null)
                return false;
        }
        else if (!treatmentStoreType.equals(other.treatmentStoreType))
            return false;
        return true;
    }
}
