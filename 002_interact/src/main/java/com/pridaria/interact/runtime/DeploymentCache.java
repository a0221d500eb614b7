/*
 * Builds an in-memory lookup cache for one interactive channel from a deployment package, and then
 * answers runtime queries against it. loadDeploymentPackage is the entry point. It copies the
 * package identifiers, then runs a fixed sequence of cache* steps, each filling one or more of the
 * maps held in fields. The order of those steps matters because later steps read maps filled by
 * earlier ones: treatments need offers and attributes, table mappings need audience levels, and
 * event patterns need event definitions. When the package carries no global data, audience levels,
 * attributes and custom macros are taken from the global data held by the DeploymentCacheManager
 * singleton. Most string lookups trim and upper-case both the stored key and the queried key, and
 * most getters hand back the live internal maps rather than copies.
 */
package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.InteractTriggeredMessage;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OutboundChannel;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OutboundChannelSelector;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.TriggeredMessageJSONParser;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepCampaign;
import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.Campaign.interact.deployment.model.DepCustomMacro;
import com.pridaria.Campaign.interact.deployment.model.DepDetectConfig;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventAction;
import com.pridaria.Campaign.interact.deployment.model.DepEventActionExpression;
import com.pridaria.Campaign.interact.deployment.model.DepEventActionInferred;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.Campaign.interact.deployment.model.DepIntFlowchart;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepNameValue;
import com.pridaria.Campaign.interact.deployment.model.DepOffer;
import com.pridaria.Campaign.interact.deployment.model.DepPredicate;
import com.pridaria.Campaign.interact.deployment.model.DepProfileMap;
import com.pridaria.Campaign.interact.deployment.model.DepRule;
import com.pridaria.Campaign.interact.deployment.model.DepRuleGroup;
import com.pridaria.Campaign.interact.deployment.model.DepStrategy;
import com.pridaria.Campaign.interact.deployment.model.DepTargetCell;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.Campaign.interact.deployment.model.IGlobalData;
import com.pridaria.Campaign.interact.tablemapping.exception.TableMappingValidationException;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.SimpleCondition;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventactions.DoNothingEventAction;
import com.pridaria.interact.eventhandler.eventactions.ExpressionAction;
import com.pridaria.interact.eventhandler.eventactions.IEventAction;
import com.pridaria.interact.eventhandler.eventactions.InferEventsAction;
import com.pridaria.interact.eventhandler.eventactions.LogContactEventAction;
import com.pridaria.interact.eventhandler.eventactions.LogResponseEventAction;
import com.pridaria.interact.eventhandler.eventactions.ResegmentationEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.ConditionalEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.DummyEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.reset.EventPatternResetAction;
import com.pridaria.interact.eventhandler.triggeredmessage.ComponentRepository;
import com.pridaria.interact.eventhandler.triggeredmessage.TriggerMessageAction;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.EventType;
import com.pridaria.interact.treatment.Offer;
import com.pridaria.interact.treatment.OfferAttributesSorter;
import com.pridaria.interact.treatment.OfferCode;
import com.pridaria.interact.treatment.Predicate;
import com.pridaria.interact.treatment.Treatment;
import com.pridaria.interact.treatment.TreatmentGroupKey;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.util.DeploymentUtil;
import com.pridaria.interact.util.DoubleKeyMap;
import com.pridaria.interact.util.IdAndNameKeyedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds every lookup structure for one deployment of an interactive channel; subclasses may reach
 * the protected maps directly, while the four target-cell maps are only reachable through the
 * getters below.
 */
public class DeploymentCache {

	private static final InteractLogger _logger = InteractLogger.getLogger(DeploymentCache.class);
	/**
	 * Read once when the class loads, through Boolean.getBoolean, so it is true only when the
	 * system property is set to "true" (case ignored); when true, cacheEvents gives each event
	 * pattern that has no actions a single do-nothing action.
	 */
	private static final boolean addDumbActionForPatterns = Boolean.getBoolean("com.pridaria.interact.addDumbActionForPatterns");

	/**
	 * Stamped when this object is constructed, not when loadDeploymentPackage runs, so the two
	 * times differ if the cache is created before it is loaded.
	 */
	protected Date _timeOfDeployment = new Date();
	protected DepInteractChannel _ic;
	/**
	 * System-defined events grouped by type; each group is a TreeSet, so its members are kept in
	 * EventDefinition's natural ordering, and a definition that compares equal to one already
	 * present is not added.
	 */
	protected Map<EventType, Set<EventDefinition>> _sysEventsMap = new EnumMap<>(EventType.class);
	/**
	 * Keyed by the interaction point name after trim and upper-case, for example " Home " is
	 * stored as "HOME".
	 */
	protected Map<String, DepIntPoint> _iPMap = new HashMap<>();
	protected Map<Long, DepZone> _zoneMap = new HashMap<>();
	/**
	 * Upper-cased audience level mapped to that level's deployed flowcharts, in the order they
	 * appear in the channel.
	 */
	protected Map<String, List<DepIntFlowchart>> _depFlowchartMap = new HashMap<>();
	/**
	 * Filled only through addRuntimeFlowcharts; loadDeploymentPackage does not touch it.
	 */
	protected Map<String, List<Flowchart>> _runtimeFlowchartMap = new HashMap<>();
	protected Map<Long, Set<DepEventAction>> _eventActionMap = new HashMap<>();
	protected List<DepCustomMacro> _customMacroList = new ArrayList<>();
	/**
	 * Maps an interaction point id to the zone that contains it, built together with _iPMap in
	 * cacheIPoints.
	 */
	protected Map<Long, DepZone> _iPZoneMap = new HashMap<>();
	/**
	 * Treatments grouped by segment id and zone id; a null zone id in the key marks the rules that
	 * are not tied to any zone.
	 */
	protected Map<TreatmentGroupKey, List<Treatment>> _treatmentMap = new HashMap<>();
	protected Map<String, DepAudienceLevel> _audienceMap = new HashMap<>();
	protected IdAndNameKeyedMap<DepAttributeDef> _attributeMap = new IdAndNameKeyedMap<>();
	/**
	 * Each offer is reachable both by its numeric id (first key) and by its offer code (second
	 * key).
	 */
	protected DoubleKeyMap<Long,IOfferCode,IOffer> _offerMap = new DoubleKeyMap<>();
	protected Map<Long, DepCampaign> _cellToCampaignMap = new HashMap<>();
	/**
	 * Holds the same Treatment objects as _treatmentMap, indexed by offer code;
	 * _offerIdTreatmentMap indexes them again by offer id.
	 */
	protected Map<IOfferCode, List<Treatment>> _offerCodeTreatmentMap = new HashMap<>();
	protected Map<Long, List<Treatment>> _offerIdTreatmentMap = new HashMap<>();	
	protected Map<String, TableMappingInfo> _tableMappingsMap = new HashMap<>();
	/**
	 * Cell code mapped to target cell, with no case normalization; it is filled first from the
	 * package cells, then overwritten by rule-group cells and by the default cells.
	 */
	private Map<String, DepTargetCell> _cellMap = new HashMap<>();
	/**
	 * This map and the next two hold the default cells copied as-is from the package maps, so
	 * getters must query them with exactly the keys the package used.
	 */
	private Map<String, DepTargetCell> _defaultOffersCellMap = new HashMap<>();
	private Map<String, DepTargetCell> _scoreOverrideCellMap = new HashMap<>();
	private Map<String, DepTargetCell> _offersBySQLCellMap = new HashMap<>();
	protected Map<Long, DepConstraint> _constraintMap = new HashMap<>();
	/**
	 * Event definitions by id and by upper-cased name; event macros are stored under the name with
	 * a "__" prefix.
	 */
	protected IdAndNameKeyedMap<EventDefinition> _eventDefMap = new IdAndNameKeyedMap<>();
	/**
	 * Patterns by id and by name; patterns from offer suppression rules use their plain name,
	 * while patterns built in cacheEvents use the event pattern prefix plus their name.
	 */
	protected IdAndNameKeyedMap<IStatefulEventPattern> _patternMap = new IdAndNameKeyedMap<>();
	
	private long deploymentId;
    private int versionNumber;
    private DepDetectConfig detectConfig;

    
	/**
     * Load information from a DeploymentPackage object.
     * @param pkg the DeploymentPackage to load.
     * @throws SystemException if an error occurs while loading the data from the deployment package.
     */
    public void loadDeploymentPackage(DeploymentPackage pkg, DataSourceConfig dataSourceConfig, DeploymentCache oldCache) throws SystemException {
        // The identifiers are copied first so that the debug line and any later call to getIC see
        // the new channel even if a cache step fails part way through.
        this._ic = pkg.getInteractChannel();
        this.deploymentId = pkg.getDeploymentId();
        versionNumber = pkg.getVersionNumber();
        detectConfig = pkg.getDetectConfig();

        _logger.debug("building cache deployment for ic:"+this._ic.getName()+":"+this._ic.getId());
        // Must run before cacheTableMappings, which looks up each profile map's audience level in
        // _audienceMap.
        cacheAudienceLevels(pkg, _audienceMap);
        // Fills attributes before offers because each Offer is built from the id-keyed attribute
        // map; suppression-rule patterns land in _patternMap here, before cacheEvents adds the
        // channel's own patterns.
        cacheAttributesAndOffers(pkg, _attributeMap, _offerMap, _patternMap);
        cacheCustomMacros(pkg, _customMacroList);
        // Builds event definitions, event patterns and inferred-event links; it reads nothing from
        // the maps filled above except _patternMap, which it adds to.
        cacheEvents(_ic, _eventDefMap, _sysEventsMap, _patternMap);
        cacheIPoints(_ic, _iPMap, _zoneMap, _iPZoneMap);
        cacheFlowcharts(_ic, _depFlowchartMap);
        // Cells from the package go in first; the next two steps may overwrite entries that share
        // a cell code, so the cell from the last step wins.
        cacheCellMap(pkg, _ic, _cellMap);
        // Depends on _offerMap and _attributeMap from step 139; rules whose offer code is missing
        // from _offerMap are skipped.
        cacheTreatments(pkg, _ic, _offerMap, _treatmentMap, _cellMap, _cellToCampaignMap, _attributeMap, _offerCodeTreatmentMap, _offerIdTreatmentMap);
        cacheWhiteListData(pkg, _cellToCampaignMap, _cellMap, _defaultOffersCellMap, _scoreOverrideCellMap, _offersBySQLCellMap);
        cacheConstraints(_ic,_constraintMap);
        // The table-mapping validation error is rethrown as a SystemException that keeps the
        // original error code and arguments, so callers only have to handle one checked exception
        // type.
        try {					
            cacheTableMappings(_ic, _tableMappingsMap, _audienceMap, dataSourceConfig);
        } catch (TableMappingValidationException e) {			
            throw new SystemException(e.getErrorCodeWithBundle(), e.getSerializableArguments());
        } 
    }

   public DepInteractChannel getIC() {
        return _ic;
    }
    public void setIC(DepInteractChannel ic) {
        this._ic = ic;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(long deploymentId) {
        this.deploymentId = deploymentId;
    }

    /**
     * Returns null, not an empty collection, when no system event of that type was deployed.
     */
    public Collection<EventDefinition> getSystemEvent(EventType eventType) {
        return _sysEventsMap.get(eventType);
    }
   
    public Map<String, DepIntPoint> getIPMap() {
        return _iPMap;
    }
   
    /**
     * A null name gives null; otherwise the name is trimmed and upper-cased to match how
     * cacheIPoints stored it, so " home " finds "HOME".
     */
    public DepIntPoint getInteractionPoint(String interactionPoint) {
    	DepIntPoint depIntPoint = null;
		if (interactionPoint != null) {
			depIntPoint = this.getIPMap().get(interactionPoint.trim().toUpperCase());
		}
		return depIntPoint;
	}
   
	public Map<String, List<DepIntFlowchart>> getDepFlowchartMap() {
        return _depFlowchartMap;
    }
   
	/**
	 * A null level gives an empty list, but a level with no entry gives null, because the map
	 * lookup result is returned unchanged.
	 */
	public List<DepIntFlowchart> getDepInteractiveFlowcharts(String audienceLevel) {
		List<DepIntFlowchart> flowcharts = Collections.emptyList();
		if (audienceLevel != null) {
			flowcharts = this.getDepFlowchartMap().get(audienceLevel.trim().toUpperCase());
		}
		return flowcharts;
	}
   
	public Map<String, List<Flowchart>> getRuntimeFlowchartMap() {
        return _runtimeFlowchartMap;
    }
   
	/**
	 * Same rules as getDepInteractiveFlowcharts: empty list for a null level, null for an unknown
	 * one.
	 */
	public List<Flowchart> getRuntimeFlowcharts(String audienceLevel) {
		List<Flowchart> flowcharts = Collections.emptyList();
		if (audienceLevel != null) {
			flowcharts = this.getRuntimeFlowchartMap().get(audienceLevel.trim().toUpperCase());
		}
		return flowcharts;
	}
   
	public void addRuntimeFlowcharts(String audienceLevel, List<Flowchart> runtimeFlowcharts) {
		// Normalizes the key the same way getRuntimeFlowcharts does, so a put under "retail " is
		// found by a get for "RETAIL"; a null level throws NullPointerException at trim.
		audienceLevel = audienceLevel.trim().toUpperCase();
        this._runtimeFlowchartMap.put(audienceLevel, runtimeFlowcharts);
    }
   
	public Map<Long, Set<DepEventAction>> getEventActionMap() {
        return _eventActionMap;
    }

    /**
     * The primitive id is autoboxed to a Long key; the result is null when no actions are recorded
     * for that event.
     */
    public Set<DepEventAction> getActions(long eventID) {
        return this.getEventActionMap().get(eventID);
    }
   
    public List<DepCustomMacro> getCustomMacroList() {
        return _customMacroList;
    }

    public Map<Long, DepZone> getIPZoneMap() {
        return _iPZoneMap;
    }

    public Collection<DepZone> getAllZones() {
        return this._zoneMap.values();
    }
    
    /**
     * A null id short-circuits to null instead of querying the map.
     */
    public DepZone getZone(Long zoneId) {
    	return zoneId == null ? null : this._zoneMap.get(zoneId);
    }

    /**
     * Looks up the zone that contains the given interaction point, as recorded by cacheIPoints;
     * the result is null for an unknown id.
     */
    public DepZone getIPZone(long interactionPointID) {
        return this.getIPZoneMap().get(interactionPointID);
    }

    public Map<TreatmentGroupKey,List<Treatment>> getTreatmentMap() {
        return _treatmentMap;
    }

    /**
     * Collects treatments for each zone, in the order the zones are given, and then appends the
     * segment's zone-less treatments; for segment 5 with zones 10 and 11 it reads keys (5,10),
     * (5,11) and (5,null). Duplicates are not removed, and the zones list must not be null.
     */
    public List<Treatment> getOffers(long segmentID, List<DepZone> zones) throws SystemException  {
        
    	List<Treatment> result = new ArrayList<>();
        Map<TreatmentGroupKey,List<Treatment>> tMap = this.getTreatmentMap();
        if (tMap == null) {
            return result;
        }
        for(DepZone zone : zones) {
            TreatmentGroupKey tKey = new TreatmentGroupKey(segmentID,zone.getId());
            List<Treatment> tmp = tMap.get(tKey);
            if (tmp != null) {
                result.addAll(tmp);
    		}
        }
    	//now add the zone-less treatments
        TreatmentGroupKey tKey = new TreatmentGroupKey(segmentID,null);
        List<Treatment> tmp = tMap.get(tKey);
        if (tmp != null) {
            result.addAll(tmp);
        }
        return result;        
    }

    public Map<Long, DepCampaign> getCellToCampaignMap() {
        return _cellToCampaignMap;
    }

    /**
     * Returns null both when the cell has no entry and when its entry holds a null campaign, which
     * cacheTreatments and cacheWhiteListData store when the campaign id is not found in the
     * package.
     */
    public Long getCampaignId(long cellId) {
    	DepCampaign campaign = this.getCellToCampaignMap().get(cellId);
    	if (campaign != null) {
    		return campaign.getId();
    	}
    	return null;
    }
    
	public Map<String, DepAudienceLevel> getAudienceMap() {
        return _audienceMap;
    }

    /**
     * Uses the same trim and upper-case normalization as cacheAudienceLevels, and returns null for
     * a null level.
     */
    public DepAudienceLevel getAudienceLevel(String audienceLevel) {
    	DepAudienceLevel depAudienceLevel = null;
		if (audienceLevel != null) {
			depAudienceLevel = this.getAudienceMap().get(audienceLevel.trim().toUpperCase());
		}
		return depAudienceLevel;
	}
    
	/**
	 * Returns the id-keyed view held inside _attributeMap, the same map that Offer and Treatment
	 * objects were built from.
	 */
	public Map<Long, DepAttributeDef> getAttributeMap() {
		return this._attributeMap.getMapById();
	}

	public DepAttributeDef getAttributeDefByName(String displayName) {
		return this._attributeMap.getValueByName(displayName);
	}
	
	public DepAttributeDef getAttributeDefById(long attributeId) {
		return this._attributeMap.getValueById(attributeId);		
	}
    
	public Map<IOfferCode, List<Treatment>> getOfferCodeTreatmentMap() {
        return _offerCodeTreatmentMap;
    }
	
    /**
     * Returns null when the code has no treatments; the debug message is only built when debug
     * logging is on.
     */
    public List<Treatment> getTreatmentList(IOfferCode offerCode) {
        List<Treatment> treatmentList = null;
        Map<IOfferCode, List<Treatment>> offerCodeTreatmentMap = getOfferCodeTreatmentMap();
        if (offerCodeTreatmentMap != null) {
            treatmentList = offerCodeTreatmentMap.get(offerCode);
            if (_logger.isDebugEnabled() && (treatmentList == null || treatmentList.size() == 0)) {
            	_logger.debug("Could not find Treatment for the Offer Code: '" + offerCode.toString() + "'");
            }
        }
        return treatmentList;
    }    
    
    /**
     * Same lookup as the offer-code version, keyed by offer id; the id is boxed to a Long for the
     * map lookup.
     */
    public List<Treatment> getTreatmentList(long offerId) {
        List<Treatment> treatmentList = null;
        Map<Long, List<Treatment>> offerIdTreatmentMap = getOfferIdTreatmentMap();
        if (offerIdTreatmentMap != null) {
            treatmentList = offerIdTreatmentMap.get(offerId);
            if (_logger.isDebugEnabled() && (treatmentList == null || treatmentList.size() == 0)) {
            	_logger.debug("Could not find Treatment for the Offer Id: '" + offerId + "'");
            }
        }
        return treatmentList;
    }    
    
    
    /**
     * Replaces the map wholesale; getTreatmentList, getOffer(IOfferCode) and
     * getTreatmentsByOfferMapAsString all read whatever map was set last.
     */
    public void setOfferCodeTreatmentMap(Map<IOfferCode, List<Treatment>> offerCodeTreatmentMap) {
       _offerCodeTreatmentMap = offerCodeTreatmentMap;
    }

	public Map<Long, List<Treatment>> getOfferIdTreatmentMap() {
		return _offerIdTreatmentMap;
	}

	public void setOfferIdTreatmentMap(Map<Long, List<Treatment>> idTreatmentMap) {
		this._offerIdTreatmentMap = idTreatmentMap;
	}
	
	public Map<String, TableMappingInfo> getTableMappingsMap() {
		return _tableMappingsMap;
	}

	/**
	 * Keys were stored upper-cased and trimmed by cacheTableMappings, so the query is normalized
	 * the same way before the lookup.
	 */
	public TableMappingInfo getTableMappingInfo(String audienceLevel) {
		TableMappingInfo tableMappingInfo = null;
	    if (audienceLevel != null) {
	    	tableMappingInfo = this.getTableMappingsMap().get(audienceLevel.trim().toUpperCase());
	    }
	    return tableMappingInfo;
	}
	
	/**
	 * Takes audience levels from the package's global data when it has any, otherwise from the
	 * manager's current global data; keys are trimmed and upper-cased, so two levels differing
	 * only in case or spaces collapse into one, with the last one kept.
	 */
	private void cacheAudienceLevels(DeploymentPackage pkg, Map<String, DepAudienceLevel> audienceMap) {
        DepAudienceLevel audienceLevel = null;
        if (pkg.getGlobalData() != null) {
            _logger.info("Caching audience levels");
            Iterator<DepAudienceLevel> audIter = pkg.getGlobalData().getAudienceLevels().iterator();
            while (audIter.hasNext()) {
                audienceLevel = audIter.next();
                _logger.info("Caching audience level:" + audienceLevel.toString());
                audienceMap.put(audienceLevel.getAudienceName().trim().toUpperCase(), audienceLevel);
            }
        } else {
            _logger.info("Global data is null; using previously cached audience levels");
            Iterator<DepAudienceLevel> audIter = DeploymentCacheManager.getInstance().getGlobalData().getAudienceLevels().iterator();
            while (audIter.hasNext()) {
                audienceLevel = audIter.next();
                _logger.info("Caching audience level:" + audienceLevel.toString());
                audienceMap.put(audienceLevel.getAudienceName().trim().toUpperCase(), audienceLevel);
            }
        }
    }

	/**
	 * First caches offer attribute definitions, then offers. Offers are de-duplicated by offer
	 * code, so when several package offers share a code only the first is kept. Only attributes
	 * that come from the package's own global data are registered with the manager; attributes
	 * copied from the manager's global data are not registered again.
	 */
	protected static void cacheAttributesAndOffers(DeploymentPackage pkg, 
										IdAndNameKeyedMap<DepAttributeDef> attributeMap,
										DoubleKeyMap<Long,IOfferCode,IOffer> offerMap,
										IdAndNameKeyedMap<IStatefulEventPattern> patternMap) {
        if (pkg.getGlobalData() != null) {
            _logger.info("Caching attributes map");

            // Each attribute is stored under both its id and its name, so both getAttributeDefById
            // and getAttributeDefByName can find it.
            for (long attrId : pkg.getGlobalData().getOfferAttributeDefMap().keySet()) {
                DepAttributeDef attr = pkg.getGlobalData().getOfferAttributeDefMap().get(attrId);
                _logger.info("Caching attribute: " + attr.getId() + ", " + attr.toString());
                attributeMap.put(attr.getId(), attr.getName(),attr);
                
                DeploymentCacheManager.getInstance().registerOfferAttribute(attr);
            }
        } else {
            _logger.info("Global data is null; using previously cached attributes map");
            IGlobalData globalData = DeploymentCacheManager.getInstance().getGlobalData(); 
            if (globalData != null && globalData.getOfferAttributeDefMap() != null) {
	            for (DepAttributeDef attr : globalData.getOfferAttributeDefMap().values()) {
	                _logger.info("Caching attribute: " + attr.getId() + ", " + attr.toString());
	                attributeMap.put(attr.getId(), attr.getName(),attr);
	            }
            }            
            else {
            	_logger.warn("No global data available");
            }
            
        }
        
        _logger.info("Caching offers");
        //cache Offers
        for(DepOffer depOffer : pkg.getOffers()) {
            // Equal offer codes yield equal keys, which is what the getValueByKey2 check below
            // relies on to detect an offer already cached.
            IOfferCode oc = new OfferCode(depOffer.getOfferCodes());
            IOffer offer = offerMap.getValueByKey2(oc);
            if(offer==null) {
                // Built from the id-keyed attribute map, so all attributes must be in attributeMap
                // before any offer is created.
                offer = new Offer(depOffer,attributeMap.getMapById());
                offerMap.put(offer.getOfferId(), oc, offer);
                
                EventDefinition suppressionRule = offer.getSuppressionRule();
                if (suppressionRule != null) {
                	Collection<ConditionalEventPattern> condRules = suppressionRule.getPatterns();
                	if (condRules != null && !condRules.isEmpty()) {
                		for (ConditionalEventPattern cr : condRules) {
                			IEventPattern pattern = cr.getPattern();
                			if (pattern instanceof InteractEventPattern) {
                				// Only InteractEventPattern instances are cached, and under their
                				// plain name; other pattern kinds in a suppression rule stay
                				// reachable only through the offer.
                				patternMap.put(pattern.getId(), pattern.getName(), (InteractEventPattern)pattern);
                			}
                		}
                	}
                }
            }
        }
    }

	/**
	 * Appends to the given list without clearing it, so a second call on the same list would
	 * duplicate every macro.
	 */
	private void cacheCustomMacros(DeploymentPackage pkg, List<DepCustomMacro> customMacroList) {
        if (pkg.getGlobalData() != null) {
            _logger.info("Caching custom macros");
            Iterator<DepCustomMacro> iter = pkg.getGlobalData().getCustomMacros().iterator();
            while (iter.hasNext()) {
                DepCustomMacro cm = iter.next();
                _logger.info("Caching custom macro:" + cm.toString());
                customMacroList.add(cm);
            }
        } else {
            _logger.debug("Global data is null; using previously cached custom macros");
            Collection<DepCustomMacro> cmList = DeploymentCacheManager.getInstance().getGlobalData().getCustomMacros();
            Iterator<DepCustomMacro> iter = cmList.iterator();
            while (iter.hasNext()) {
                DepCustomMacro cm = iter.next();
                _logger.info("Caching custom macro:" + cm.toString());
                customMacroList.add(cm);
            }
        }
    }

	/**
	 * Rebuilds audience levels, attributes and custom macros from the manager's current global
	 * data; each collection is cleared first so entries dropped from global data also disappear
	 * here. Offers, treatments and events are left untouched.
	 */
	public void updateGlobalSettings() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Updating global settings in interactive channel cache; name=" + _ic.getName() + ", id=" + _ic.getId());
		}
		IGlobalData globalData = DeploymentCacheManager.getInstance().getGlobalData();
		
		//audience levels
		_audienceMap.clear();
		DepAudienceLevel audienceLevel = null;
		Iterator<DepAudienceLevel> audIter = globalData.getAudienceLevels().iterator();
		while(audIter.hasNext()){
			audienceLevel = audIter.next();
			_audienceMap.put(audienceLevel.getAudienceName().trim().toUpperCase(), audienceLevel);
		}
		
		//attributes
		_attributeMap.clear();
        // Mirrors the attribute step of cacheAttributesAndOffers but does not register attributes
        // with the manager again.
        for (long attrId : globalData.getOfferAttributeDefMap().keySet()) {
            DepAttributeDef attr = globalData.getOfferAttributeDefMap().get(attrId);
            _attributeMap.put(attr.getId(), attr.getName(),attr);
        }
        
        //custom macros
        _customMacroList.clear();
        Iterator<DepCustomMacro> cmIter = globalData.getCustomMacros().iterator();
        while (cmIter.hasNext()) {
            this._customMacroList.add(cmIter.next());
        }
	}

	/**
	 * Works in three passes. The first pass builds definitions for plain events. The second builds
	 * event patterns, which need those definitions so that each pattern item can be attached to
	 * the event it references. The third resolves inferred-event ids, which can only be looked up
	 * once every event definition exists. InferEventsAction objects created in the first two
	 * passes are remembered in inferActionMap until the third pass.
	 */
	void cacheEvents(DepInteractChannel ic, IdAndNameKeyedMap<EventDefinition> eventDefMap,
					 Map<EventType, Set<EventDefinition>> sysEventsMap,
					 IdAndNameKeyedMap<IStatefulEventPattern> patternMap) {
		_logger.debug("Caching events and actions");
		//remember infer action details for step 2
		Map<InferEventsAction,List<Long>> inferActionMap = new HashMap<>();
        
		//
		// creating event definitions
		//
        for (DepCategory cat : ic.getCategories()) {
            for (DepEvent event : cat.getEvents()) {

            	//cache only regular events here
            	if (event instanceof DepEventPattern) {
            		// Patterns are skipped here and handled in the second pass, after all plain
            		// events exist.
            		continue;
            	}
            	
                if(_logger.isDebugEnabled()) {
                	_logger.debug("caching event:" + event.toString());
                }
                //create event definition and actions objects
                EventType evtType = EventType.getEventType(event.getEventTypeId());
                // Actions are parsed for every plain event, even one of undefined type that is
                // dropped below; the parsing still records any infer-events action in
                // inferActionMap.
                List<ConditionalEventAction> actions = parseEventAction(inferActionMap, event);
                
                // Events of type Other are stored under their upper-cased name; their actions run
                // through a DummyEventPattern, which is only attached when there is at least one
                // action.
                if (evtType == EventType.Other) {
                	EventDefinition evtDef = new EventDefinition(
                			event.getId(), event.getName(),	evtType, cat.getId(), cat.getName(),event.getDescription(), false);
                	
                	if (actions.size() > 0) {
                		IEventPattern pattern = new DummyEventPattern(actions);
                		evtDef.addPattern(pattern);
                	}
                	eventDefMap.put(event.getId(), getCaseInsensitiveString(event), evtDef);
                }
                else if (evtType.isSystemDefined()) { 	//cache system defined events
               		EventDefinition evtDef = new EventDefinition(
               				event.getId(), event.getName(), evtType, cat.getId(), cat.getName(), event.getDescription(), true);
               		
                	Set<EventDefinition> events = sysEventsMap.get(evtType);
                	if (events == null) {
                		events = new TreeSet<>();
                		sysEventsMap.put(evtType, events);
                	}
                	events.add(evtDef);
                	
               		// event macros are also registered in the event lookup map
                	if (EventType.isEventMacro(evtType)) {
                		// The "__" prefix keeps a macro's name apart from user event names, and
                		// isUserEvent rejects macros found by id.
                		eventDefMap.put(event.getId(), "__"+getCaseInsensitiveString(event), evtDef);
                	}
                }
                else if (evtType == EventType.Undefined) {
                	_logger.warn("Event "+event.getName()+" (ID: "+event.getId()+") has an undefined type, and is ignored");
                }
            }
        }
        
        //
        // create event patterns
        //
        for (DepCategory cat : ic.getCategories()) {
            for (DepEvent event : cat.getEvents()) {
            	
            	if (!(event instanceof DepEventPattern)) {
            		continue;	//skip regular events
            	}
            	
            	DepEventPattern depPattern = (DepEventPattern)event;
                if(_logger.isDebugEnabled()) {
                	_logger.debug("caching event pattern:" + depPattern.toString());
                }
                List<ConditionalEventAction> actions = parseEventAction(inferActionMap, depPattern);
                
                // With the system property on, a pattern with no actions gets one synchronous
                // do-nothing action and an empty condition.
                if (addDumbActionForPatterns) {
                	if (actions.size() == 0) {
                		IEventAction action = new DoNothingEventAction(event.getId(), event.getName());
                		actions.add(new ConditionalEventAction(null, action, true));
                	}
                }
                
                // Returns null when the pattern cannot be built; otherwise each referenced event
                // definition now carries this pattern.
                IStatefulEventPattern pattern = createInteractEventPattern(depPattern, eventDefMap, actions);
                if (pattern != null) {
                	// Stores the pattern under the event pattern prefix plus its name, and
                	// replaces any suppression-rule pattern that had the same id in the id view.
                	setEventPatterns(true, patternMap, pattern);
                	
                	DeploymentCacheManager.getInstance().registerEventPattern(depPattern);
                }
                else {
                	_logger.warn("Unable to create an event pattern based on: " + depPattern.toString());
                }
            }
        }
        
        //
        //fill in inferred events 
        //
        for (Map.Entry<InferEventsAction,List<Long>> e : inferActionMap.entrySet()) {
        	List<Long> inferredEventIds = e.getValue();
        	for (Long evtId : inferredEventIds) {
        		EventDefinition eventDef = eventDefMap.getValueById(evtId);
        		if (eventDef == null) {
        			_logger.warn("Event " + evtId + " associated to an inferredEventAction is not valid in this deployment");
        			continue;
        		}
        		InferEventsAction action = e.getKey();
        		action.addInferredEvent(eventDef);
        	}
        }
    }
	
	/*
	 * converting event action from deployment package format to more suitable runtime 
	 */
	private List<ConditionalEventAction> parseEventAction(Map<InferEventsAction,List<Long>> inferActionMap, DepEvent event) {
		// Turns the event's deployment actions into runtime ConditionalEventAction objects,
		// ordered as the comparator below sets, and skips any action that cannot be built.
		List<ConditionalEventAction> actions = new ArrayList<>();
		
		//sort actions by execution order, action type and id
		Set<DepEventAction> depActions = new TreeSet<>(new Comparator<DepEventAction>() {
			@Override
			public int compare(DepEventAction action1, DepEventAction action2) {
				
				// Orders by execution order, then action type id, then event action id. For
				// example (1,3,7) sorts before (1,5,2), and (1,5,2) before (2,1,1). Two actions
				// equal in all three fields compare as 0, so the TreeSet keeps only the first of
				// them.
				int order1 = action1.getExecutionOrder();
				int order2 = action2.getExecutionOrder();
				if (order1 < order2) {
					return -1;
				}
				if(order1 > order2) {
					return 1;
				}
				int type1 = action1.getActionId();
				int type2 = action2.getActionId();
				if (type1 < type2) {
					return -1;
				}
				if(type1 > type2) {
					return 1;
				}
				long id1 = action1.getEventActionId();
				long id2 = action2.getEventActionId();
				if (id1 < id2) {
					return -1;
				}
				if(id1 > id2) {
					return 1;
				}
				return 0;
			}
        }); 
        for (DepEventAction depAction : event.getEventActions()) {
        	// Actions whose action value is 0 never reach the sorted set and so produce no runtime
        	// action.
        	if (depAction.getActionValue() != 0) { //skip actions with zero action value
        		depActions.add(depAction);
        	}
        }
		
		//cache actions
		for (DepEventAction depAction : depActions) {
			
			if(_logger.isDebugEnabled()) {
                _logger.debug("caching action:" + depAction.toString());
            }
            
            //parse conditions
			Set<DepNameValue> depConditions = depAction.getCondition();
            // The condition map stays null when the action has no condition set, and
            // SimpleCondition is still built with that null.
            Map<String,Object> conditions = null;
            if (depConditions != null) {
            	conditions = new HashMap<>(depConditions.size());
            	for (DepNameValue nv : depConditions) {
            		conditions.put(nv.getParamName(), nv.getParamValue());
            	}
            }
            ICondition condition = new SimpleCondition(conditions);
            
            //check action type
            EventActionEnum actionType = EventActionEnum.getEventAction(depAction.getActionId());
            // Unknown action ids become Undefined, which the default branch of the switch logs and
            // skips.
            if (actionType == null) {
            	actionType = EventActionEnum.Undefined;
            }
            
            //create action
			IEventAction action = null;
			switch (actionType) {
				case LogCH:
					action = LogContactEventAction.getInstance();
					break;
				case LogAccept:
				case LogReject:
					action = LogResponseEventAction.getInstance(actionType);
					break;
				case Resegment:
					action = ResegmentationEventAction.getInstance();
					break;
				// The runtime action is created here without its target events; the ids are stored
				// in inferActionMap, and cacheEvents adds the matching EventDefinition objects
				// once all events exist.
				case InferEvent:
					//Step 1:
					//extract inferred events into an action object
					if (depAction instanceof DepEventActionInferred) {
						Set<DepEvent> depInferredEvents = ((DepEventActionInferred)depAction).getInferredEvents();
						//remember infer action details for step 2
						List<Long> inferredEventIds = new ArrayList<>();
						for (DepEvent evt : depInferredEvents) {
							// Patterns cannot be inferred, so only plain events contribute ids.
							if (evt instanceof DepEventPattern) {
								_logger.warn("Event pattern "+evt.getName()+" (ID: "+evt.getId()+") cannot be used as an inferred event - skipped");
							} else {
								action = new InferEventsAction();
								inferredEventIds.add(Long.valueOf(evt.getId()));
							}
						}
						inferActionMap.put((InferEventsAction)action, inferredEventIds);
					} else {
						_logger.warn("Event acton (ID: "+depAction.getActionId()+") is not a valid inferEventAction - skipped");
					}
					break;
				case Expression:
					if (depAction instanceof DepEventActionExpression) {
						String fieldName = ((DepEventActionExpression)depAction).getFieldName();
						String expression = ((DepEventActionExpression)depAction).getExpression();
						action = new ExpressionAction(fieldName, expression);
					} else {
						_logger.warn("Event acton (ID: "+depAction.getActionId()+") is not a valid expressionEventAction - skipped");
					}
					break;
				case TriggerMessage:
					// May return null when the message is invalid or cannot be parsed, in which
					// case no action is added.
					action = createTriggeredMessage(depAction);					
					break;
				case EventPatternReset:
					action = new EventPatternResetAction(depAction);
					break;
				default:
					_logger.warn("Invalid action type "+depAction.getActionId()+" in event/pattern "+event.getName()+" (id: "+event.getId()+"). Skipped.");
			}

            //package condition and action as single object
			if (action != null) {
				// The third argument is true for synchronous actions, the inverse of the
				// deployment's async flag.
				actions.add(new ConditionalEventAction(condition, action, !depAction.isAsync()));
			}
		}
        return actions;
	}
	
	/**
	 * Parses the action's JSON details into a message, prunes it with validateTriggeredMessage,
	 * and prepares it for execution only when something valid remains. Any exception during
	 * parsing or preparation is logged and yields null instead of failing the whole deployment
	 * load.
	 */
	private static IEventAction createTriggeredMessage(DepEventAction depAction) {
		String details = "";
		try {
			InteractTriggeredMessage message = TriggeredMessageJSONParser.fromJSON(depAction.getDetails());
			boolean isValid = validateTriggeredMessage(message);
			
			TriggerMessageAction action = isValid ? new TriggerMessageAction(message, depAction.getEventActionId()) : null;
			if (isValid) {
				message.prepareForExecution();
			}
			return action;
		}
		catch (Exception e) {
			_logger.error("Error parsing the rule for message to be triggered by event " +
					(depAction == null ? "" : depAction.getEventId())+ ": " + details, e);
			return null;
		}
	}
	
	/*
	 * remove all invalid messages/branches
	 * returns true if message valid
	 */
	private static boolean validateTriggeredMessage(InteractTriggeredMessage message) {
		// Changes the message in place: it drops invalid channels from each branch, then drops any
		// branch that has no offer selection or no channel left. It returns true when at least one
		// branch survives.
		Iterator<InteractTriggeredMessage.TriggeredMessageBranch> iterBranch = message.getBranchIterator();
		while (iterBranch.hasNext()) {
			InteractTriggeredMessage.TriggeredMessageBranch branch = iterBranch.next();
			
			boolean valid = true;
			//branch should have offer selection information
			OfferSelection offerSel = branch.getOfferSelection();
			if (offerSel == null) {
				valid = false;
			}
			else {
				//at least one channel should be valid for the branch
				OutboundChannelSelector channelSelector = branch.getOutboundHandler();
				// Channels are checked by name against ComponentRepository. For example, with
				// channels A and B where only B is registered, A is removed and the branch is
				// kept.
				Iterator<OutboundChannel> iterChannel = channelSelector.getChannels().iterator();
				while (iterChannel.hasNext()) {
					OutboundChannel channel = iterChannel.next();
					if (!ComponentRepository.getInstance().isChannelValid(channel.getName())) {
						iterChannel.remove();
					}
				}					
				
				valid = !channelSelector.getChannels().isEmpty();
			}
			if (!valid) {
				iterBranch.remove();
			}
		}
		// Whether the message counts as empty is decided by InteractTriggeredMessage.
		return !message.isEmpty();
	}
	
	/*
	 * returns null if event pattern cannot be created 
	 */
	private static IStatefulEventPattern createInteractEventPattern(DepEventPattern patternDef, IdAndNameKeyedMap<EventDefinition> eventMap,
			List<ConditionalEventAction> actions) {
		
		//create pattern
		IStatefulEventPattern pattern = InteractEventPattern.createPattern(patternDef, actions);
		
		// For each pattern item, the referenced event definition receives this pattern along with
		// the item's condition, so an occurrence of that event can feed the pattern. Items whose
		// event is not in eventMap are skipped.
		if (pattern != null) {
			for (DepEventPatternItem item: patternDef.getPatternItems()) {
				long itmEvtId = item.getItemEvent().getId();

				EventDefinition itmEvt = eventMap.getValueById(itmEvtId);	//retrieve Interact event (or event macro) this pattern references
				if (itmEvt == null) {
					continue;
				}
	
				ICondition condition = InteractEventPattern.createPatternItemCondition(item);
				itmEvt.addPattern(condition, pattern);
			}
		}
		return pattern;
	}
	
	private static String getCaseInsensitiveString(DepEvent event) {
		// Trimmed and upper-cased, so "Page View " and "page view" map to the same key.
		return event.getName().trim().toUpperCase();
	}
    
	private static void cacheIPoints(DepInteractChannel ic,
			Map<String, DepIntPoint> iPMap,
			Map<Long, DepZone> zoneMap,
			Map<Long, DepZone> iPZoneMap) {
        _logger.debug("Caching ipoints and zones");
        // Every zone is cached by id, and every interaction point inside it is cached twice: by
        // upper-cased name and as an id mapped back to its zone. If two points share a name, the
        // one seen last wins.
        Iterator<DepZone> iter = ic.getZones().iterator();
        while(iter.hasNext()) {
            DepZone zone = iter.next();
            zoneMap.put(zone.getId(), zone);
            Iterator<DepIntPoint> iter2 = zone.getIntPoints().iterator();
            while(iter2.hasNext()) {
                DepIntPoint ip = iter2.next();
                _logger.debug("Caching:" + ip.toString());
                iPMap.put(ip.getName().trim().toUpperCase(), ip);
                iPZoneMap.put(ip.getId(), zone);
            }
        }
    }

	private static void cacheFlowcharts(DepInteractChannel ic, Map<String, List<DepIntFlowchart>> flowchartMap) {
        _logger.debug("Caching flowcharts");
        Iterator<DepIntFlowchart> iter = ic.getIntFlowchart().iterator();
        DepIntFlowchart fc = null;
        while(iter.hasNext()) {
            fc = iter.next();
            _logger.debug("Caching:" + fc.toString());
            // Groups flowcharts by upper-cased audience level, creating each level's list on first
            // use.
            List<DepIntFlowchart> list = flowchartMap.get(fc.getAudienceLevel().trim().toUpperCase());
            if (list == null) {
                list = new ArrayList<>();
                flowchartMap.put(fc.getAudienceLevel().trim().toUpperCase(), list);
            }
            list.add(fc);
        }
    }

	/**
     * This method is responsible for caching table mappings.
     */
	protected static void cacheTableMappings(DepInteractChannel ic,
									   Map<String, TableMappingInfo> tableMappingsMap,
									   Map<String, DepAudienceLevel> audienceMap, 
									   DataSourceConfig dataSourceConfig) throws TableMappingValidationException, DataAccessException {
		String audienceLevel=null;
		TableMappingInfo tableMappingInfo=null;
		_logger.debug("Caching tableMapping objects");
		
		// A channel without profile maps leaves the table-mapping map empty.
		if (ic.getProfileMaps() == null){
			return;
		}
		Iterator<DepProfileMap> iter = ic.getProfileMaps().values().iterator();
		while(iter.hasNext()){
			DepProfileMap profileMap = iter.next();
			audienceLevel = profileMap.getAudienceLevel();
			// Relies on _audienceMap being filled already; a profile map whose level is not cached
			// passes null as the audience level to createTableMappingInfo.
			tableMappingInfo=DeploymentUtil.createTableMappingInfo(audienceMap.get(audienceLevel.trim().toUpperCase()), profileMap.getProfileMapXML(), dataSourceConfig);
			tableMappingsMap.put(audienceLevel.trim().toUpperCase(), tableMappingInfo);
		}
	}

	protected static void cacheCellMap(DeploymentPackage pkg, DepInteractChannel ic, Map<String, DepTargetCell> cellMap) {
		_logger.debug("Caching cellmap");
        // Cell codes are stored as given, with no trimming or case change.
        if (pkg.getTargetCells() != null) {
            for (DepTargetCell cell : pkg.getTargetCells()) {
                cellMap.put(cell.getCellCode(), cell);
            }
        }
    }

	protected static void cacheTreatments(DeploymentPackage pkg,
								  DepInteractChannel ic, 
								  DoubleKeyMap<Long,IOfferCode,IOffer> offerMap,
								  Map<TreatmentGroupKey,List<Treatment>> tMap,
								  Map<String, DepTargetCell> cellMap,
								  Map<Long, DepCampaign> cellToCampaignMap,
								  IdAndNameKeyedMap<DepAttributeDef> attributeMap,
								  Map<IOfferCode, List<Treatment>> offerCodeTreatmentMap,
								  Map<Long, List<Treatment>> offerIdTreatmentMap){
        // Walks strategies, then rule groups, then rules, and turns each rule into one Treatment.
        // That Treatment is indexed by segment and zone, by offer code and by offer id. A null
        // collection or null rule group at any level is skipped.
        _logger.debug("Caching treatments");
        Set<DepStrategy> strategies = ic.getStrategies();
		if (strategies == null) {
			return;
		}
        for (DepStrategy strategy : strategies) {
            Set<DepRuleGroup> ruleGroups = strategy.getRuleGroups();
            if (ruleGroups == null) {
            	continue;
            }
            for (DepRuleGroup ruleGroup : ruleGroups) {
            	if (ruleGroup == null) {
            		continue;
            	}

            	Set<DepRule> rules = ruleGroup.getRules();
            	if (rules == null) {
            		continue;
            	}
                for (DepRule rule : rules) {
                    Long zoneId = null;
                    if (rule.getZone() != null) {
                    	zoneId = rule.getZone().getId();
                    }

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("loading segmentID:" + ruleGroup.getSegmentID() +
                                " zoneID:" + (zoneId == null ? -1L : zoneId.longValue()) +
                                " score:" + (rule.getMarketWeight() == null ? 0 : rule.getMarketWeight().intValue()) +
                                " offerid:" + rule.getOffer().getId());
                    }
                    TreatmentGroupKey tKey = new TreatmentGroupKey(ruleGroup.getSegmentID(),zoneId);
                    // Sorts the rule offer's attribute list in place, so the deployment object
                    // itself is reordered.
                    Collections.sort(rule.getOffer().getAttributeList(), new OfferAttributesSorter());
                    IOfferCode offerCode = new OfferCode(rule.getOffer().getOfferCodes());
                    IOffer offer = offerMap.getValueByKey2(offerCode);
                    // The offer must already have been cached by cacheAttributesAndOffers under
                    // the same code; otherwise the rule produces no treatment.
                    if (offer == null){
                    	_logger.warn("Offer "+offerCode+" is not included in the deployment package. Rule "+rule.getId()+" skipped");
                    	continue;
                    }
                    Treatment t = new Treatment(ruleGroup.getTargetCell(),
                    							offer, 
                    							attributeMap.getMapById(),
                    							rule.getOfferAttributeMappings());
                    t.setSegmentId(ruleGroup.getSegmentID());
                    t.rememberRuleGroupLearningSettings(ruleGroup.getLearningMode(), ruleGroup.getLearningModel());
                    // A null market weight is scored as 0, as the debug line above treats it.
                    t.setScore(new Double(rule.getMarketWeight() == null ? 0d : rule.getMarketWeight().doubleValue()));
                    // A missing maximum score or suppression count is stored as 0.
                    t.setMaxScore(rule.getMaxScore()==null ? 0d : rule.getMaxScore().doubleValue());
                    t.setSuppressCount(rule.getSuppressCount()==null ? 0d : rule.getSuppressCount().doubleValue());
                    
                    DepPredicate depPredicate = rule.getPredicate();
                    // The runtime predicate is a field-by-field copy of the deployed one, and is
                    // only set when the rule has one.
                    if(depPredicate!=null){
                    	Predicate predicate = new Predicate();
                    	predicate.setDescription(depPredicate.getDescription());
                    	predicate.setEnableStateId(depPredicate.getEnableStateId());
                    	predicate.setFolderId(depPredicate.getFolderId());
                    	predicate.setName(depPredicate.getName());
                    	predicate.setPredicate(depPredicate.getPredicate());
                    	predicate.setPredicateId(depPredicate.getId());
                    	t.setPredicate(predicate);
                    }
                    
                    List<Treatment> treatments = tMap.get(tKey);
                    if (treatments == null) {
                        treatments = new ArrayList<>();
                        tMap.put(tKey,treatments);
                    }
                    treatments.add(t);
                    
                    List<Treatment> offerCodeTreatments = offerCodeTreatmentMap.get(offerCode);
                    if (offerCodeTreatments == null) {
                    	offerCodeTreatments = new ArrayList<>();
                        offerCodeTreatmentMap.put(offerCode, offerCodeTreatments);
                    }
                    offerCodeTreatments.add(t);
                    
                    List<Treatment> offerIdTreatments = offerIdTreatmentMap.get(offer
                            .getOfferId());
                    if (offerIdTreatments == null) {
                    	offerIdTreatments = new ArrayList<>();
                        offerIdTreatmentMap.put(offer.getOfferId(), offerIdTreatments);
                    }
                    offerIdTreatments.add(t);

                    
                    // When the strategy's campaign id is not in the package's campaign map, the
                    // cell is mapped to null, which getCampaignId then reports as null.
                    if (pkg.getCampaigns() != null) {
	                    DepCampaign campaign = pkg.getCampaigns().get(strategy.getCampaignID());
	                    cellToCampaignMap.put(ruleGroup.getTargetCell().getId(), campaign);
                    }
                    
                    // Ensures every cell used by a rule is reachable by code, replacing any cell
                    // with the same code cached by cacheCellMap.
                    cellMap.put(ruleGroup.getTargetCell().getCellCode(), ruleGroup.getTargetCell());
                    
                }
            }
        }
    }

	/**
	 * Handles three kinds of default cells in the same way: default offers, score override and
	 * offers by SQL. Each kind is copied into its own map and also merged into the shared cell map
	 * and the cell-to-campaign map, so these cells behave like rule cells in getDepCell and
	 * getCampaignId.
	 */
	protected static void cacheWhiteListData(DeploymentPackage pkg,
								Map<Long, DepCampaign> cellToCampaignMap,
								Map<String, DepTargetCell> cellMap,
								Map<String, DepTargetCell> defaultOffersCellMap,
								Map<String, DepTargetCell> scoreOverrideCellMap,
								Map<String, DepTargetCell> offersBySQLCellMap) {
		
			if (pkg.getDefaultOffersDefaultCells() != null) {
	            defaultOffersCellMap.putAll(pkg.getDefaultOffersDefaultCells());

	            for(DepTargetCell depTargetCell: pkg.getDefaultOffersDefaultCells().values()){
	    			if (_logger.isDebugEnabled()) {
	    				_logger.debug("Adding into memory default offers defaultcell code:"+
	    						depTargetCell.getCellCode());
	    			}
	    			// Runs after cacheTreatments, so a default cell replaces a rule cell that has
	    			// the same code.
	    			cellMap.put(depTargetCell.getCellCode(), depTargetCell);
	    			DepCampaign campaign = pkg.getCampaigns().get(depTargetCell.getCampaignId());
	                cellToCampaignMap.put(depTargetCell.getId(), campaign);
	            }
			}
			
			if (pkg.getScoreOverrideDefaultCells()!=null) {
	            scoreOverrideCellMap.putAll(pkg.getScoreOverrideDefaultCells());
	            for(DepTargetCell depTargetCell: pkg.getScoreOverrideDefaultCells().values()){
	    			if (_logger.isDebugEnabled()) {
	    				_logger.debug("Adding into memory whitelist offers defaultcell code:"+
	    						depTargetCell.getCellCode());
	    			}

                    cellMap.put(depTargetCell.getCellCode(), depTargetCell);
                    DepCampaign campaign = pkg.getCampaigns().get(depTargetCell.getCampaignId());
	                cellToCampaignMap.put(depTargetCell.getId(), campaign);
	            }
			}
				
			if (pkg.getOffersBySQLDefaultCells()!=null) {
		            offersBySQLCellMap.putAll(pkg.getOffersBySQLDefaultCells());
		            for(DepTargetCell depTargetCell : pkg.getOffersBySQLDefaultCells().values()){
		    			if (_logger.isDebugEnabled()) {
		    				_logger.debug("Adding into memory  offers by sql defaultcell code:"+
		    						depTargetCell.getCellCode());
		    			}

                        cellMap.put(depTargetCell.getCellCode(), depTargetCell);
                        DepCampaign campaign = pkg.getCampaigns().get(depTargetCell.getCampaignId());
		                cellToCampaignMap.put(depTargetCell.getId(), campaign);	                }
			}

	}

	
	/**
     * Return the DataSourceConfig from the global settings.
     * 
     * @return the DataSourceConfig from the global settings.
     * @throws ConfigurationException if an error occurs reading the DataSourceConfig.
     */
    public DataSourceConfig getDataSourceConfig() throws ConfigurationException {
       // Delegates to a static method of the manager; the result does not depend on this cache.
       return DeploymentCacheManager.getDataSourceConfig();
    }
    
	/**
	 * Resolves the offer through the first treatment that uses the code. An offer that is cached
	 * but used by no rule therefore gives null here, whereas getDepOffer would find it.
	 */
	public IOffer getOffer(IOfferCode offerCode){
		IOffer offer=null;
    	List<Treatment> treatmentList = this.getTreatmentList(offerCode);
        if (treatmentList != null && treatmentList.size() > 0) {
        	offer = treatmentList.get(0).getOffer();
        	
        }    				
    	return offer;
	}
	
	/**
	 * @return all offers
	 */
	public Collection<IOffer> getAllOffers(){
		return this._offerMap.getValues();
	}	

	public IOffer getOffer(long offerId){
		// Looks up by offer id, the first key of the double-keyed map.
		return this._offerMap.getValueByKey1(offerId);
	}
	

	/**
	 * Return an IOffer object based on its offer code.  This method does not
	 * retrieve the offer from any order-bys or whitelists.
	 * @param offerCode the offer code to lookup.
	 * @return the found offer or null if the offer is not cached.
	 */
	public IOffer getDepOffer(IOfferCode offerCode){
    	// Reads _offerMap directly, so any cached offer is found even if no rule uses it.
    	return this._offerMap.getValueByKey2(offerCode);
	}
	
	public DepTargetCell getDepCell(String cellCode){
		// Exact-match lookup: codes are stored without normalization.
		return _cellMap.get(cellCode);
	}
	
	public DepTargetCell getDefaultOffersDefaultCell(String audienceLevel){
		// The key must match the package's own key exactly. On a miss, and only with debug logging
		// on, every known key is listed to help spot a mismatch in case or spacing.
		DepTargetCell result = _defaultOffersCellMap.get(audienceLevel);
		
		if(_logger.isDebugEnabled()){
			if(result==null){
				StringBuilder sb = new StringBuilder();
	    		sb.append("[");
	    		for(String aud: this._defaultOffersCellMap.keySet()){
		    		sb.append(aud);
		    		sb.append(" ");
	    		}
	    		sb.append("]");
	    		_logger.debug("could not find default cell for audience:"+audienceLevel+" from "+sb.toString());
			}
		}
		return result;
	}
	
	public DepTargetCell getScoreOverrideDefaultCell(String audienceLevel){
		// Same exact-key lookup as getDefaultOffersDefaultCell, without the debug listing.
		return _scoreOverrideCellMap.get(audienceLevel);
	}
	
	public DepTargetCell getOffersBySQLDefaultCell(String audienceLevel){
		return _offersBySQLCellMap.get(audienceLevel);
	}
	
	public String getTreatmentsByOfferMapAsString(){
		// Prints each offer code followed by every treatment indexed under it; codes with a null
		// treatment list print as an empty bracket.
		StringBuilder sb = new StringBuilder();
		Map<IOfferCode, List<Treatment>> offerCodeTreatmentMap = this.getOfferCodeTreatmentMap();
		
		sb.append("\nTreatments By OfferCode map:");
		if (offerCodeTreatmentMap != null) {
            for(Map.Entry<IOfferCode, List<Treatment>> entry : offerCodeTreatmentMap.entrySet()){
            	sb.append("\n[OfferCode:");
            	sb.append(entry.getKey().toString());
            	if(entry.getValue()!=null){
            		for(Treatment treatment:entry.getValue()){
                		sb.append("\n[T: ");
                		sb.append(treatment);
                		sb.append("] ");
            		}
            	}
            	sb.append("]");
            }
		}
		return sb.toString();
	}
	
	private String getDepOffersByOfferMapAsString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("\nDepOffers By OfferCode map:");
		if (this._offerMap != null) {
            // Iterates the offer-code view of _offerMap, so each cached offer appears once under
            // its code.
            for(Map.Entry<IOfferCode, IOffer> e : this._offerMap.getMapByKey2().entrySet()){
            	IOfferCode oc = e.getKey();
            	sb.append("\n[OfferCode:");
            	sb.append(oc.toString());
            	IOffer offer = e.getValue();
        		if(offer!=null){
        			sb.append("[Offer: ");
                	sb.append(offer.toString());
                	sb.append("] ");
        		}
            	sb.append("]");
            }
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Combines the channel with both offer dumps, which can get large for big deployments.
		StringBuilder sb = new StringBuilder();
		sb.append("\nDeploymentCache [");		
		sb.append(this._ic);		
		sb.append(this.getTreatmentsByOfferMapAsString());
		sb.append(this.getDepOffersByOfferMapAsString());
		sb.append("]");
		return sb.toString();
	}
	
	
	protected static void cacheConstraints(DepInteractChannel ic,
			Map<Long, DepConstraint> constraintMap) {
		// A channel without constraints leaves the constraint map empty; constraints sharing an id
		// keep the last one seen.
		if(ic.getConstraints() == null){
			return;
		}
		

		for (DepConstraint depConstraint : ic.getConstraints()) {
            constraintMap.put(depConstraint.getId(), depConstraint);
        }					
	}
	
	public DepConstraint getConstraint(long constraintID){
		// The id is boxed explicitly to match the Long keys written by cacheConstraints.
		return this._constraintMap.get(Long.valueOf(constraintID));
	}
	
	public Collection<DepConstraint> getConstraints(){
		return this._constraintMap.values();
	}
	
	public Set<Long> getConstraintIDs(){
		return this._constraintMap.keySet();
	}
	
	public Date getTimeOfDeployment(){
		return this._timeOfDeployment;
	}
	
	private boolean isUserEvent(String eventName, Long eventId, EventDefinition event) {
		// An event counts as a user event only if it exists, is not an event macro and is not
		// hidden. The name is used in log messages when it is given, otherwise the id.
		if (event == null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Event does not exist: " + (eventName != null ? eventName : eventId));
				}
			return false;
		}
		if (EventType.isEventMacro(event.getEventType())){
			if (_logger.isDebugEnabled()) {
				_logger.debug("Event is a macro: " + (eventName != null ? eventName : eventId));
			}
			return false;
		}
		if (event.isHidden()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Event is not visible: " + (eventName != null ? eventName : eventId));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * return event definition by name if the event is visible and is not an event macro 
	 */
	public EventDefinition getEventDefinition(String eventName) {
		if (eventName == null) {
			return null;
		}
		// Name lookups do not find event macros, because cacheEvents stores those under "__" plus
		// their name; id lookups can find them, so isUserEvent filters them out.
		EventDefinition event = this._eventDefMap.getValueByName(eventName);
		if (!isUserEvent(eventName, null, event)) {
			return null;
		}
		
		return event;
	}
	
	/**
	 * return event definition by ID if the event is visible and is not an event macro
	 */
	public EventDefinition getEventDefinition(Long eventId) {
		if (eventId == null) {
			return null;
		}
		EventDefinition event = this._eventDefMap.getValueById(eventId);
		if (!isUserEvent(null, eventId, event)) {
			return null;
		}
		
		return event;
	}
	
	/**
	 * @return list visible events other than event macroes
	 */
	public Collection<EventDefinition> getAllUserEvents(){
		List<EventDefinition> userEvents = new ArrayList<>();
		// Walks every cached definition and keeps those that pass isUserEvent, so macros and
		// hidden events are left out.
		for (EventDefinition evt: this._eventDefMap.getValues()) {
			if (isUserEvent(evt.getName(), null, evt)) { 	//skip all invalid events like event macros
				userEvents.add(evt);
			}
		}
		return userEvents;
	}
	
	/**
	 * @return IEventPattern object on success and null if this pattern has not been cached  
	 */
	public IStatefulEventPattern getEventPattern(Long patternId){
		IStatefulEventPattern pattern = null;
		if (patternId != null) {
			// Looks up by id; patterns from suppression rules and from cacheEvents share this id
			// view.
			pattern = _patternMap.getValueById(patternId);
		}
		return pattern;
	}
	
	/**
	 * @return IEventPattern object on success and null if this pattern has not been cached  
	 */
	public IStatefulEventPattern getEventPattern(String patternName){
		IStatefulEventPattern pattern = null;
		if (patternName != null) {
			// Patterns built in cacheEvents are stored under the event pattern prefix plus their
			// name, so callers must include the prefix; suppression-rule patterns use their plain
			// name.
			pattern = _patternMap.getValueByName(patternName);
		}
		return pattern;
	}
	
	/**
	 * @return event patterns' names
	 */
	public Set<String> getAllEventPatternNames(){
		// Returns the live key set of the name view, with names as stored, prefixed or not.
		return this._patternMap.getMapByName().keySet();
	}
	
	public String getEventPatternPrefix() {
		// The prefix comes from the manager at call time rather than being stored in this cache.
		return DeploymentCacheManager.getInstance().getEventPatternPrefix();
	}
	
	/**
	 * @return all event patterns
	 */
	public Collection<IStatefulEventPattern> getAllEventPatterns(){
		return this._patternMap.getValues();
	}
	
	public Map<String, IStatefulEventPattern> getAllRemoteEventPatterns() {
		// Only remote patterns are included, keyed by remote id; if two patterns share a remote
		// id, the one iterated last wins.
		Collection<IStatefulEventPattern> allEventPatterns = _patternMap.getValues();
		
		Map<String, IStatefulEventPattern> remoteIdToEvPatMap = new HashMap<>();
		
		for(IStatefulEventPattern evPat : allEventPatterns) {
			if(evPat.isRemotePattern()) {
				remoteIdToEvPatMap.put(evPat.getRemoteId(), evPat);
			}
		}
		
		return remoteIdToEvPatMap;
	}
	private void setEventPatterns(boolean register, 
								  IdAndNameKeyedMap<IStatefulEventPattern> patternMap,
							      IStatefulEventPattern ... patterns) {
		// The prefix is read once per call and added to every name, so all patterns stored in one
		// call share the same prefix; null entries in the array are skipped.
		String prefix = getEventPatternPrefix();
		for (IStatefulEventPattern p: patterns) {
			if (p != null) {
				patternMap.put(p.getId(), prefix + p.getName(), p);
			}
		}
	}
	
	public void setEventPatterns(boolean register, IStatefulEventPattern ... patterns) {
		// Adds or replaces patterns in this cache's own pattern map, under the same prefixed names
		// that cacheEvents uses.
		setEventPatterns(register, _patternMap, patterns);
	}

    public int getVersionNumber() {
        return versionNumber;
    }

    public DepDetectConfig getDetectConfig() {
        return detectConfig;
    }
}
