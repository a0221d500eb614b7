package com.pridaria.interact.runtime;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * A class for tracking assigned values for given attributes on given offers.
 *
 */
public class OfferAttributeValueTracker {
    private static final InteractLogger _logger = InteractLogger
            .getLogger(OfferAttributeValueTracker.class);

    /**
     * Holds the offer ID / attribute ID pairs named in the tracking system property. It stays
     * null, not empty, when nothing valid was configured, so lookups can skip building a Pair.
     */
    private static final Set<Pair<Long, Long>> _offerAttrIDsForTracking;
    
    /**
     * Both lookup maps use case-insensitive keys, so "Price" and "price" resolve to the same ID.
     * When several interactive channels share a name, the last channel iterated wins.
     */
    private static Map<String, Long> _offerAttrNameToIdMap = new TreeMap<>(
            String.CASE_INSENSITIVE_ORDER);

    private static Map<String, Long> _offerNameToIdMap = new TreeMap<>(
            String.CASE_INSENSITIVE_ORDER);

    static {
        // This is read once at class load, so a changed property takes effect only in a new JVM.
        // The format is pairs separated by "|", each written as "offerId,attrId", for example
        // "101,7|102,9".
        String offerAttrIdStr = System
                .getProperty("com.pridaria.interact.treatment.offerAttrIDsForTracking");
        List<Pair<Long, Long>> pairs = new ArrayList<Pair<Long, Long>>();
        if (StringUtils.isBlank(offerAttrIdStr) == false) {
            {
                // Map from offer attribute ID to attribute definition, across all ICs.
                Map<Long, DepAttributeDef> attrDefMap = new HashMap<Long, DepAttributeDef>();
                
                // The deployment cache must already be populated when this class first loads.
                // Otherwise both maps and the tracking set come out empty for the life of the JVM.
                DeploymentCacheManager deploymentCacheMgr = DeploymentCacheManager
                        .getInstance();
                Set<Long> icIds = deploymentCacheMgr.getICIds();
                for (Long icId : icIds) {
                    DeploymentCache deploymentCache = deploymentCacheMgr
                            .getDeploymentCache(icId.longValue());
                    Collection<IOffer> allOffers = deploymentCache.getAllOffers();
                    for (IOffer offer : allOffers) {
                        // The offer name-to-ID map is filled only when the tracking property is
                        // set. Without it, the name-based create() always returns null.
                        _offerNameToIdMap.put(offer.getOfferName(),
                                offer.getOfferId());
                    }
                    
                    Map<Long, DepAttributeDef> icAttributeMap = deploymentCache.getAttributeMap();
                    attrDefMap.putAll(icAttributeMap);
                    
                    for (Map.Entry<Long, DepAttributeDef> e : icAttributeMap.entrySet()) {
                        _offerAttrNameToIdMap.put(e.getValue().getName(), e.getKey());
                    }
                }
                
                // A pair is kept only if the offer ID belongs to some deployed offer and the
                // attribute ID has a definition. An entry without exactly two comma-separated
                // parts is dropped silently, as is one with a non-numeric part.
                String[] offerAttrIdPairs = offerAttrIdStr.split("\\|");
                for (String pairStr : offerAttrIdPairs) {
                    String[] pair = pairStr.split(",");
                    if (pair.length == 2) {
                        try {
                            Long offerId = Long.valueOf(pair[0]);
                            if (_offerNameToIdMap.containsValue(offerId)) {
                                Long attrId = Long.valueOf(pair[1]);
                                DepAttributeDef attrDef = attrDefMap.get(attrId);
                                if (attrDef != null) {
                                    pairs.add(new Pair<Long, Long>(
                                            offerId, attrId));
                                    _logger.info("Will track attribute "
                                            + attrDef.getName() + " ("
                                            + attrId + ") for offer " + offerId);
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            // Malformed offer ID / attribute ID pairs are ignored.
                        }
                    }
                }
            }
        }
        // The list is copied into a HashSet, so a duplicate pair in the property collapses to one
        // entry.
        _offerAttrIDsForTracking = (pairs.isEmpty()) ? null
                : new HashSet<Pair<Long, Long>>(pairs);
    }

    private static boolean shouldTrackOfferAttributeValue(long offerId, Long attributeId) {
        boolean toTrack = false;
        if (_offerAttrIDsForTracking != null) {
            // Set membership depends on Pair equality across both IDs, so a Long attribute ID must
            // match by value, not by reference.
            Pair<Long, Long> theOfferAttr = new Pair<Long, Long>(offerId, attributeId);
            toTrack = _offerAttrIDsForTracking.contains(theOfferAttr);
        }
        return toTrack;
    }

    /**
     * Track the assigned value for a given attribute for a given offer, if tracking for the given
     * offer / attribute pair is enabled.
     * 
     * If TRACE is enabled on the given logger, the entry is always logged at TRACE level.
     * 
     * Also, if INFO (or higher) is enabled on this class's logger, then the entry will be logged if
     * the configuration indicates that its databag value should be tracked.
     * 
     * @param logger
     * @param valueEntry
     */
    public static void trackOfferAttributeValue(InteractLogger logger,
            OfferAttributeValueLogEntry valueEntry) {
        // Neither the logger nor the entry may be null; this returns without logging.
        if ((logger == null) || (valueEntry == null)) {
            return;
        }
        // With TRACE off, an entry is emitted only when this class's logger has INFO on and the
        // pair is configured for tracking. Checking here avoids building the message string for
        // entries that would be discarded.
        if (!logger.isTraceEnabled()) {
            if (!(_logger.isInfoEnabled() && shouldTrackOfferAttributeValue(
                    valueEntry.offerId, valueEntry.attrId))) {
                // if looks as though the entry won't be logged under anything
                // except TRACE level, and we're
                // not currently set to TRACE, then just return.
                return;
            }
        }
        String msg = valueEntry.toString();
        // The level is re-checked here rather than reusing the earlier result, so a TRACE-enabled
        // caller always gets the entry at TRACE even when it is also a tracked pair.
        if (logger.isTraceEnabled()) {
            logger.trace(msg);
        } else {
            logger.info(msg);
        }
    }

    /**
     * Contains all needed information about the assigned value (or NameValuePair instance) for
     * a given "audience context" and its associated offer / attribute ID pair.
     * 
     * There are two separate factory methods here to provide a certain amount of flexibility in
     * handling situations where a specific databag ID for an attribute is *not* known ahead of time.
     *
     */
    public static class OfferAttributeValueLogEntry {
        private final String sessionId;
        private final IAudienceID audienceId;
        private final long offerId;
        private final Long attrId;
        
        private final Object rawValue;
        private final String valueSource;

        /**
         * Return a new OfferAttributeValueLogEntry for the given "raw" attribute value,
         * or <code>null</code> if the attribute ID is <code>null</code>.
         * 
         * @param sessionId
         * @param audienceId
         * @param offerId
         * @param attrId
         * @param attrValue
         * @return
         */
        public static OfferAttributeValueLogEntry create(String sessionId,
                IAudienceID audienceId, long offerId, Long attrId,
                Object attrValue, String valueSource) {
            // A null attribute ID yields null rather than an entry, which also keeps toString()
            // from unboxing a null attrId.
            if (attrId == null) {
                // if we don't know the offer / attribute ID pair at this time, then it's
                // practically speaking impossible to know whether we should track the attribute
                // assignment, so return null without additional comment.
                return null;
            }
            return new OfferAttributeValueLogEntry(sessionId, audienceId,
                    offerId, attrId, attrValue, valueSource);

        }

        /**
         * Return a new OfferAttributeValueLogEntry with the nvp being a NameValuePair instance,
         * resolving the offer and attribute IDs by offer name and NVP name.
         * 
         * @param sessionId
         * @param audienceId
         * @param offerName
         * @param nvp
         * @return An instance of OfferAttributeValueLogEntry, or <code>null</code> if any of the
         *         inputs are <code>null</code> or un-usable for determining the associated
         *         offer / attribute ID pair.
         */
        public static OfferAttributeValueLogEntry create(String sessionId,
                IAudienceID audienceId, String offerName, NameValuePair nvp, String valueSource) {
            if ((offerName != null) && (nvp != null)
                    && (nvp.getName() != null)) {
                // Lookups are case-insensitive but exact otherwise. An unknown offer or attribute
                // name yields null, so callers must handle a null entry.
                Long offerId = _offerNameToIdMap.get(offerName);
                if (offerId == null) {
                    return null;
                }
                Long attrId = _offerAttrNameToIdMap.get(nvp.getName());
                if (attrId == null) {
                    return null;
                }
                return new OfferAttributeValueLogEntry(sessionId, audienceId,
                        offerId.longValue(), attrId.longValue(), nvp,
                        valueSource);
            }
            return null;
        }

        private OfferAttributeValueLogEntry(String sessionId,
                IAudienceID audienceId, long offerId, Long attrId,
                Object attrValue, String valueSource) {
            super();
            // A null session ID is replaced with "NA" so the log line always has a value in that
            // slot.
            this.sessionId = (sessionId == null) ? "NA" : sessionId;
            this.audienceId = audienceId;
            this.offerId = offerId;
            this.attrId = attrId;
            this.rawValue = attrValue;
            this.valueSource = valueSource;
        }

        @Override
        public String toString() {
            String msg = "";
            String audienceStr = (audienceId == null) ? "NA" : audienceId
                    .toString();
            // For a NameValuePair, the logged value comes from NVPUtil and is followed by the
            // NVP's declared data type, so the declared type and the actual Java class appear side
            // by side.
            if (rawValue instanceof NameValuePair) {
                NameValuePair nvp = (NameValuePair) rawValue;
                Object value = NVPUtil.getValue(nvp);
                msg = String
                        .format("{Session [%s], Audience [%s]}: Value for offer %d, attribute %d: %s (%s, NVP type %s)",
                                sessionId,
                                audienceStr,
                                offerId,
                                attrId.longValue(),
                                (value == null) ? "<null>" : String
                                        .valueOf(value),
                                (value == null) ? "NA" : value.getClass()
                                        .getName(), nvp.getValueDataType());
            } else {
                // The "assigned from" suffix appears only when valueSource has non-whitespace
                // text.
                if (StringUtils.isBlank(valueSource)) {
                    msg = String
                            .format("{Session [%s], Audience [%s]}: Value for offer %d, attribute %d: %s (%s)",
                                    sessionId,
                                    audienceStr,
                                    offerId,
                                    attrId.longValue(),
                                    (rawValue == null) ? "<null>" : String
                                            .valueOf(rawValue),
                                    (rawValue == null) ? "NA" : rawValue
                                            .getClass().getName());
                } else {
                    msg = String.format("{Session [%s], Audience [%s]}: Value for offer %d, attribute %d: %s (%s) - assigned from %s",
                            sessionId, audienceStr, offerId, attrId.longValue(),
                            (rawValue == null) ? "<null>" : String
                                    .valueOf(rawValue),
                            (rawValue == null) ? "NA" : rawValue
                                    .getClass().getName(),
                            valueSource);
                }
            }
            return msg;
        }
    }
}
