/*
 * Gathers table-driven offer mappings from up to three sources (default global offers, offers by
 * SQL, per-individual score overrides) and merges them into one map; each source is read only when
 * its configuration flag is on. The sources are merged in a fixed order (global, then SQL, then
 * per-individual), and because HashMap.putAll replaces existing keys, a later source wins over an
 * earlier one for the same offer/cell key. Call initialize once per session before using the
 * getters; until then every map is null.
 */
package com.pridaria.interact.treatment;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.runtime.DefaultOffersManager;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.ScoreOverrideManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages several types of table-driven offer mappings. All of them get merged into a single map that is maintained by this class.
 */
public class TableDrivenOfferMappings
{
    /**
     * Merged map built by initialize; stays null when no enabled source contributed any entries.
     */
    private Map<OfferCodeCellCodeKey, IScoreOverride> preassignedOffers=null;
    private Map<OfferCodeCellCodeKey, IScoreOverride> scoreOverrideMap = null;
    private Map<OfferCodeCellCodeKey, IScoreOverride> offersBySQLMap = null;
    private Map<OfferCodeCellCodeKey, IScoreOverride> globalOffers = null;
    
    public boolean anyTableDrivenOffersAssigned()
    {
        // True only when at least one enabled source added an entry to the merged map, so callers
        // can skip lookups otherwise.
        return preassignedOffers != null && preassignedOffers.size() > 0;
    }
    
    public boolean globalOffersExist()
    {
        return globalOffers != null && globalOffers.size() > 0;
    }
    
    public boolean offersPerIndividualExist()
    {
        return scoreOverrideMap != null && scoreOverrideMap.size() > 0;
    }
    
    public boolean offersBySQLExist()
    {
        return offersBySQLMap != null && offersBySQLMap.size() > 0;
    }
    
    public Map<OfferCodeCellCodeKey, IScoreOverride> getMergedTableDrivenOffers()
    {
        // May return null; it returns the internal map itself, so changes made by the caller are
        // seen by this object.
        return preassignedOffers;
    }
    
    public Map<OfferCodeCellCodeKey, IScoreOverride> getOffersPerIndividualMap()
    {
        return scoreOverrideMap;
    }
    
    public Map<OfferCodeCellCodeKey, IScoreOverride> getOffersBySQLMap()
    {
        return offersBySQLMap;
    }
    
    public Map<OfferCodeCellCodeKey, IScoreOverride> getGlobalOffers()
    {
        return globalOffers;
    }
    
    /**
     * Loads the offer mappings from various sources: the default offer table, 
     * the offers by SQL service, and the offers per individual service.
     * These mappings are merged into a single map. 
     */
    public void initialize(InteractSession session, DeploymentCache deploymentCache)
    {
        if (ConfigurationManager.getInstance().getProfileBean().getEnableDefaultOfferLookup())
        {
            // get the global offers for the specified audience type from the given deployment
            globalOffers = DefaultOffersManager.getInstance().getDefaultOffers(session.getAudienceId().getAudienceLevel(), deploymentCache);
            // The merged map is created only if there is something to add, which keeps it null
            // when nothing is assigned.
            if (globalOffers != null && globalOffers.size() > 0)
            {
                preassignedOffers = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
                preassignedOffers.putAll(globalOffers);
            }
        }

        if (ConfigurationManager.getInstance().getOffersByRawSQLBean(session.getAudienceId().getAudienceLevel()).getEnableOffersByRawSQL())
        {
            offersBySQLMap = session.getOffersBySQLByOfferCodeMap();
            if (offersBySQLMap.size() > 0)
            {
                // Created lazily because the global step may have left it null.
                if (preassignedOffers == null)
                {
                    preassignedOffers = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
                }
                // Entries sharing a key with a global offer replace it.
                preassignedOffers.putAll(offersBySQLMap);
            }
        }

        if (ScoreOverrideManager.isScoreOverrideEnabled(session.getAudienceId().getAudienceLevel(), deploymentCache.getIC()))
        {
            scoreOverrideMap = session.getScoreOverrideByOfferCodeMap();
            if (scoreOverrideMap.size() > 0)
            {
                if (preassignedOffers == null)
                {
                    preassignedOffers = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
                }
                // Applied last, so a per-individual override takes priority: if key K maps to A in
                // the global offers and to B here, the merged map ends with K mapped to B.
                preassignedOffers.putAll(scoreOverrideMap);
            }
        }
    }
}
