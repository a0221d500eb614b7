package com.pridaria.interact.treatment;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepCampaign;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepTargetCell;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.ConfigurationSettingsHolder;
import com.pridaria.interact.configuration.bean.OfferServingBean;
import com.pridaria.interact.constraints.ConstraintManager;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.flowchart.processbox.DecisionProcessBox;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.macrolang.IOfferInclusionRuleParser;
import com.pridaria.interact.macrolang.OfferInclusionRuleParserImpl;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EnableState;
import com.pridaria.interact.runtime.types.OfferEffectiveDateFlag;
import com.pridaria.interact.runtime.types.OfferExpirationDateFlag;
import com.pridaria.interact.runtime.types.OverrideType;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.IPredicate;
import com.pridaria.interact.treatment.optimization.IScoreOverride;
import com.pridaria.interact.treatment.optimization.OptimizerManager;
import com.pridaria.interact.treatment.optimization.OptimizerStats;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Class to manage treatment requests and to apply the required business rules to provide the requested treatments.
 * <p>
 * Some of the logic includes:
 * <ul>
 * <li>Applying predicates defined on the treatments</li>
 * <li>Applying inclusion, exclusion and scoring overrides from the table driven offers of the audience level</li>
 * <li>Applying offer suppression and offer threshold logic as per global options configured for Interact</li>
 * <li>Calling the optimizer to ask for a recommendation</li>
 * </ul>
 */
public class TreatmentManager {
	/**
	 * Milliseconds of 24 hours.
	 */
	public static final long MILLIS_IN_DAY = 24 * 3600 * 1000;
    
    private static InteractLogger logger = InteractLogger.getLogger(TreatmentManager.class);
    
    private static TreatmentManager _treatmentManager = new TreatmentManager();
    
    private static boolean disableDecisionProcessBoxAndAdvOptTreatmentLogging = System.getProperty("DisableDecisionProcessBoxAndAdvOptTreatmentLogging", "false").equalsIgnoreCase("true");
    private static TreatmentManager testImpl = null;
    
    public static TreatmentManager getInstance () {
    	// A test instance, once set, is returned instead of the singleton for every caller.
    	if (testImpl != null) {
    		return testImpl;
    	}
        return _treatmentManager;
    }

    public static enum OfferSuppressionScope {Rule, Offer};   
    private OfferSuppressionScope offerSuppressionLevel;
    
    protected TreatmentManager() {
    	// The system property takes precedence over configuration. Any value other than "true"
    	// (ignoring case and surrounding whitespace) selects rule scope.
    	String offerLevelSuppressionStr = System.getProperty("com.ibm.interact.offerLevelSuppression");
        if (offerLevelSuppressionStr != null) {
        	offerSuppressionLevel = offerLevelSuppressionStr.trim().equalsIgnoreCase("true") ? OfferSuppressionScope.Offer : OfferSuppressionScope.Rule;
        }else {
        	offerSuppressionLevel = ConfigurationManager.getInstance().getOfferServingBean().getOfferSuppressionScope();
        }
    }
    
    /**
	 * Set the treatment manager instance returned by getInstance, for testing purposes. This instance can be configured during the test for more control.
	 * 
	 * @param instance The TreatmentManager implementation to use for these tests.
	 */
	public static void initializeUnitTestMode(TreatmentManager instance) {
		testImpl = instance;
	}

    /**
     * Get a recommended list of treatments for each of the presented requests.
     * <p>
     * <ul>
     * <li>If no requests are passed in, one request is created per interaction point in the deployment cache, plus one request without an interaction point</li>
     * <li>For each request the candidate list of treatments is retrieved and put through the filtering and optimization processes</li>
     * <li>Offers returned for earlier requests are excluded from later requests, unless the request allows duplicates</li>
     * </ul>
     * </p>
     * @param requests The requests for the interactive channel's interaction points
     * @param session The session the requests are tied to
     * @param deploymentCache The deployment cache associated with the session
     * @param checkOfferEffective Set to true if the effective date should be checked during request fulfillment, false otherwise
     * @return A recommended list of treatments per request
     * @throws SystemException if an error is encountered during the recommendation process
     */
    public List<List<ITreatment>> getRecommendedTreatmentList(GetOfferRequest[] requests, InteractSession session, DeploymentCache deploymentCache, boolean checkOfferEffective)
    throws SystemException {
        try {
            Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList1_Begin);
            if (requests == null) {
                Set<String> allIPs = deploymentCache.getIPMap().keySet();
                // One slot per interaction point plus one extra. The final slot gets a request
                // with no interaction point name.
                requests = new GetOfferRequest[allIPs.size()+1]; // +1 for the request without an interaction point that we append at the end
                int idx=0;
                for (String ipName:allIPs) {
                    GetOfferRequest req = new GetOfferRequest(1, 2);
                    req.setIpName(ipName);
                    requests[idx++] = req;
                }
                
                // This request has no interaction point name, so retrieveCandidateList builds
                // nothing from an interaction point for it.
                GetOfferRequest req = new GetOfferRequest(1, 2);
                requests[idx] = req;
            }
            
            List<List<ITreatment>> treatmentLists = new ArrayList<List<ITreatment>>();
            Set<IOfferCode> servicedOffers = new HashSet<IOfferCode>();
			List<ITreatment> consolidatedReturnedList = new ArrayList<ITreatment>();
			for(GetOfferRequest req : requests) {
				long startTS = System.currentTimeMillis();
				CandidateList candidateList = retrieveCandidateList(null, req.getIpName(), session, deploymentCache);  			
				APIDetailStatsBean.getInstance().logCounterAndExecTime("RetrieveCandidateList-byIP", (System.currentTimeMillis()-startTS));
				if (candidateList == null) {
					treatmentLists.add(new ArrayList<ITreatment>());
					continue;
				}
			
				// consolidatedReturnedList is passed in while it still grows. Attribute dedupe for
				// this request compares against everything returned by the earlier requests.
				List<ITreatment> returnList = getRecommendedTreatmentList(consolidatedReturnedList, candidateList, 
							new OfferRequestInternal(req), session, deploymentCache, 
							(req.getDuplicationPolicy() == 2)? null: servicedOffers , checkOfferEffective);

				consolidatedReturnedList.addAll(returnList);
				treatmentLists.add(returnList);
				
				// for a subsequent request with default duplication policy
				// make sure we take servicedOffer into account for de-dupe
				for(ITreatment trmt : returnList){
					// This set must be updated after the request is served and before the next one
					// runs. Offers chosen for request N are then excluded from request N+1 onward,
					// but never from request N itself.
					servicedOffers.add(trmt.getOffer().getOfferCode());
				}
			}
            // The combined list is recorded once, after every request has run. Later requests
            // therefore see earlier results only through consolidatedReturnedList and
            // servicedOffers, not through the session.
            session.addLastRecommendedList(consolidatedReturnedList, true);
			return treatmentLists;
        } finally {
            Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList1_End);
        }
    }
    
    /**
     * Get a recommended list of treatments for a specific interaction point
     * <p>
     * This method is very similar to {@link #getRecommendedTreatmentList(GetOfferRequest[], InteractSession, DeploymentCache, boolean)}, except
     * it creates a single request using the given ipName and relies on that to create the candidate list and retrieve the treatments.
     * </p>
     * @param ipName The name of the interaction point to get a recommended list
     * @param numberRequested How many treatments are requested
     * @param session The session to tie the requests to
     * @param deploymentCache The deployment cache associated with the session, or null if not passed in
     * @param checkOfferEffective Set to true if the effective date should be checked during request fulfillment, false otherwise
     * @return A recommended list of treatments for a specific interaction point
     * @throws SystemException if an error is encountered during the recommendation process
     */
    public List<ITreatment> getRecommendedTreatmentList(String ipName, int numberRequested, InteractSession session, DeploymentCache deploymentCache, boolean checkOfferEffective)
    throws SystemException {
    	try {
	        Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList2_Begin);
	        if (session == null) {
	            return null;
	        }
	        if (deploymentCache == null) {
	            deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelName());
	        }
	        if (deploymentCache == null) {
	            return null;
	        }
	        long startTS = System.currentTimeMillis();
	        OfferRequestInternal req = new OfferRequestInternal(numberRequested, 2);
	        CandidateList candidateList = retrieveCandidateList(null , ipName, session, deploymentCache);
	        APIDetailStatsBean.getInstance().logCounterAndExecTime("RetrieveCandidateList-byIP", (System.currentTimeMillis()-startTS));
	        if (candidateList == null) {
	            return null;
	        }
	        
	        List<ITreatment> eligibleList = getRecommendedTreatmentList(null, candidateList, req, session, deploymentCache, null, checkOfferEffective);

	        // subList returns a view backed by eligibleList, not a copy. If fewer treatments are
	        // eligible than requested, all of them are returned.
	        List<ITreatment> returnList = (eligibleList.size() <= numberRequested)? eligibleList : eligibleList.subList(0,numberRequested);
	        session.addLastRecommendedList(returnList, true);
	        return returnList;
    	} finally {
    		Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList2_End);
    	}
    }  
    
    
    /**
     * Get a recommended list of treatments for a list of zones.
     * <p>
     * This method is very similar to the 
     * {@link #getRecommendedTreatmentList(String, int, InteractSession, DeploymentCache, boolean)} method, except it retrieves the candidate list using
     * given zones and then sends it on for recommendation and returns the treatments.
     * </p>
     * @param zoneIds A collection of zone ids. If this is an empty collection, then all zones seen in the deployment cache will be searched for offers.
     * @param numberRequested How many treatments are requested
     * @param session The session to tie the requests to
     * @param deploymentCache The deployment cache associated with the session, or null if not passed in
     * @param checkOfferEffective Set to true if the effective date should be checked during request fulfillment, false otherwise
     * @return A recommended list of treatments for the given zones
     * @throws SystemException If an error is encountered during the recommendation process
     */
    public List<ITreatment> getRecommendedTreatmentList(Collection<Long> zoneIds, int numberRequested, InteractSession session, DeploymentCache deploymentCache, boolean checkOfferEffective) throws SystemException {
        try {
            Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList3_Begin);
            if (session == null) {
                return null;
            }
            if (deploymentCache == null) {
                deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelName());
            }
            if (deploymentCache == null) {
                return null;
            }
            long startTS = System.currentTimeMillis();
	        OfferRequestInternal req = new OfferRequestInternal(numberRequested, 2);
	        CandidateList candidateList = retrieveCandidateList(zoneIds, null, session, deploymentCache);
	        APIDetailStatsBean.getInstance().logCounterAndExecTime("RetrieveCandidateList-byZone", (System.currentTimeMillis()-startTS));
	        
	        List<ITreatment> eligibleList = getRecommendedTreatmentList(null, candidateList, req, session, deploymentCache, null, checkOfferEffective);

	        // This is also a subList view. For example, 7 eligible with 3 requested returns
	        // elements 0 to 2 of the same list.
	        List<ITreatment> returnList = (eligibleList.size() <= numberRequested)? eligibleList : eligibleList.subList(0,numberRequested);
            return returnList;
        } finally {
            Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList3_End);
        }
    }
    
    /**
     * Get a recommended list of treatments from a candidate list.
     * <p>
     * <ul>
     * <li>Filters the candidate list using the filterRecommendList method</li>
     * <li>Removes the excluded offers from the filtered list</li>
     * <li>Sends the filtered list for optimization and post processing via the processTreatmentList method</li>
     * </ul>
     * <p>
     * @param returnedList The list of previously recommended treatments. May be null.
     * @param candidateList The initial list of candidate treatments.
     * @param request The offer request as created by the user
     * @param session The session to tie the requests to
     * @param deploymentCache The deployment cache for this request
     * @param excludedList The set of offers to exclude from the list. May be null.
     * @param checkOfferEffective Set to true if the effective date should be checked during request fulfillment, false otherwise
     * @return The recommended treatment list for this list
     * @throws SystemException if an error occurs during the recommendation process
     */
    private List<ITreatment> getRecommendedTreatmentList(List<ITreatment> returnedList, CandidateList candidateList, OfferRequestInternal request, InteractSession session, DeploymentCache deploymentCache,
    		Set<IOfferCode> excludedList, boolean checkOfferEffective )
    throws SystemException {
    	try {
    		Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList_Begin);
	    	boolean isDebugEnabled = logger.isDebugEnabled();
	        Calendar now = Calendar.getInstance();
	        long startTS = now.getTime().getTime();
	        List<ITreatment> recList = null;
	        logToDebug("Initial list of candidate offers", candidateList.getAllTreatments(), isDebugEnabled);
	        
	        Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList_GenerateInitialListOfOffers);
	        long endTS1 = System.currentTimeMillis();
	        CandidateList filteredList = filterRecommendList(candidateList, session, now, deploymentCache, checkOfferEffective, isDebugEnabled, true);          
	        // Exclusion runs after filtering, so excluded offers still go through the predicate
	        // and table-driven processing before they are dropped.
	        if(excludedList != null && excludedList.size() > 0){
	        	filteredList.removeTreatments(excludedList);
			}
	        logToDebug("Filtered list of candidate offers", filteredList.getAllTreatments(), isDebugEnabled);
	        long endTS2 = System.currentTimeMillis();
	        APIDetailStatsBean.getInstance().logCounterExecTimeAndSize("FilterOffers", endTS2-endTS1, filteredList.getAllTreatments().size());
	        
	        Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList_FilterOfferList);
	        recList = processTreatmentList(returnedList, filteredList, request, session, deploymentCache);
	        if(recList == null)
	        	recList = Collections.emptyList();
	        
	        APIDetailStatsBean.getInstance().logCounterExecTimeAndSize("GetRecommendedTreatmentsList", (System.currentTimeMillis()-startTS), recList.size());
	        
	        return recList;
    	} finally {
    		Performance.record(Performance.TreatmentManager_getRecommendedTreatmentList_End);
    	}
	}
    
    /**
	 * Uses a list of zones or a single interaction point to get a candidate list from the passed in deployment cache
	 * <p>
	 * <ul> 
	 * <li>Validates that the interaction point or zone(s) exist in this cache</li>
	 * <li>Add the offers of the session's segments in the target zones to the candidate list</li>
	 * </ul>
	 * </p>
	 * @param zoneIds The list of zone ids from which to create a zone based candidate list
	 * @param ipName The interaction point name to use as primary for the candidate list and to get the zone from.
	 * @param session The session used to retrieve the segments
	 * @param deploymentCache The deployment cache to use to retrieve the zones/ips and treatment list.
	 * @return The populated candidate list, or null if the zones/interaction point are not valid
	 * @throws SystemException if an error occurs during the candidate list processing and retrieval
	 */
    private CandidateList retrieveCandidateList(Collection<Long> zoneIds, String ipName, InteractSession session, DeploymentCache deploymentCache) throws SystemException {
    	try { 
    		Performance.record(Performance.TreatmentManager_retrieveCandidateList_Begin);
    		List<DepZone> targetZones = new ArrayList<DepZone>();
    		DepIntPoint ip = null;
    		CandidateList candidateList = null;

    		if(ipName != null) {
    			ip = deploymentCache.getInteractionPoint(ipName);
    			// A null candidate list means the name or zone did not resolve in this deployment
    			// cache.
    			if(ip == null) // skip this ip in the request
    				return null;

    			DepZone zone = deploymentCache.getIPZone(ip.getId());
    			if(zone == null) // skip this ip in the request... this really shouldn't happen
    				return null;

    			targetZones.add(zone);

    		} else if (zoneIds != null) {
    			// An empty collection means "search every zone". A non-empty collection whose ids
    			// all fail to resolve yields null instead.
    			if(zoneIds.isEmpty()) 
    				targetZones.addAll(deploymentCache.getAllZones());
    			else {
    				for(Long zId : zoneIds) {
    					DepZone zone = deploymentCache.getZone(zId);
    					if(zone != null)
    						targetZones.add(zone);
    				}
    				if(targetZones.isEmpty()) //skip creation of this empty request item
    					return null;
    			}
    		}


    		// Create the candidate list 
    		if(ip != null)
    			candidateList = new CandidateListImpl(ip);
    		else {
    			// first zone if it's only one zone
    			if(targetZones.size() == 1)   
    				candidateList = new CandidateListImpl(targetZones.get(0));
    			else
    				candidateList = new CandidateListImpl(deploymentCache.getIC());

    		}

    		// get the segments from the session
    		for (Segment segment : session.getSegments()) {
    			// Offers are gathered per session segment. If two segments map the same treatment,
    			// it is added once per segment.
    			List<Treatment> treatmentsPerSegment = deploymentCache.getOffers(segment.getSegmentId(), targetZones);

    			if(treatmentsPerSegment != null) {
    				for(Treatment trmt : treatmentsPerSegment)
    					candidateList.add(trmt);
    			}
    		}

    		return candidateList;
    	} finally {
    		Performance.record(Performance.TreatmentManager_retrieveCandidateList_End);
    	}

    }

    //
    // Triggered Message Interface
    //
    /**
     * Used by the triggered messaging subsystem to recommend treatments from the given candidate offers
     * <p> 
     * <ul> 
     * <li>Retrieve the deployment cache of the session's interactive channel if it was not passed in</li>
     * <li>Create a new candidate list for the interactive channel</li>
     * <li>Create a treatment in the given cell for each offer found in the deployment cache and add it to the candidate list</li>
     * <li>Filter the list via filterRecommendList</li>
     * <li>Process the list into return objects via processTreatmentList</li>
     * </ul>
     * </p>
     * @param deploymentCache The current deployment cache to retrieve offer information from
     * @param session The session to tie the request to
     * @param cell The target cell to use for the returned offer
     * @param candidateOffers The list of offers to include in the candidate list
     * @param numberRequested The number of requests desired for the call
     * @param checkOfferEffective Set to true if the effective date should be checked during request fulfillment, false otherwise
     * @return A recommended treatment list for the selected offers.
     * @throws SystemException if an error occurs during the retrieval process
     */
    public List<ITreatment> getRecommendedTreatment(DeploymentCache deploymentCache, InteractSession session, DepTargetCell cell, Collection<OfferSelection.OfferEntry> candidateOffers, int numberRequested, boolean checkOfferEffective) throws SystemException {
        if (session == null) {
            return null;
        }
        if (deploymentCache == null) {
            deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelName());
        }
        if (deploymentCache == null) {
            return null;
        }
        DepInteractChannel ic = deploymentCache.getIC();
        CandidateList candidateList = new CandidateListImpl(ic);

        for (OfferSelection.OfferEntry offerInfo : candidateOffers) {
            long offerId = offerInfo.getId();
            IOffer offer = deploymentCache.getOffer(offerId);
            if (offer == null) { // cannot find this id in the system
                continue;
            }
            Treatment trmt = new Treatment(null, offer);
            // The cell fields come from the given cell, not from the offer. Every triggered
            // treatment in one call shares the same cell.
            trmt.setCellCode(cell.getCellCode());
            trmt.setCellId(cell.getId());
            trmt.setCellName(cell.getName());

            double score = offerInfo.getScore();
            trmt.setScore(score);

            int predicateEnableState = offerInfo.getPredicateEnableState();
            // A predicate is attached only for the two enable states that use it. Any other value
            // leaves the treatment with no predicate.
            if (predicateEnableState == EnableState.UsePredicateAsBoolean.ordinal() || predicateEnableState == EnableState.UsePredicateAsScore.ordinal()) {
                Predicate predicate = new Predicate();
                predicate.setEnableStateId(predicateEnableState);
                predicate.setPredicate(offerInfo.getPredicate());
                trmt.setPredicate(predicate);
            }

            candidateList.add(trmt);            
        }

        // Triggered requests use duplication policy 1. The filter call below passes false, so
        // table-driven AddOffer rows are not added for them.
        OfferRequestInternal request = new OfferRequestInternal(numberRequested, 1);
        CandidateList filteredList = filterRecommendList(candidateList, session, new GregorianCalendar(), deploymentCache, checkOfferEffective, logger.isDebugEnabled(), false);
        List<ITreatment> returnList = processTreatmentList(null, filteredList, request, session, deploymentCache);

        return returnList;
    }
    
    /**
     * Process the candidate list into a recommended list.
     *<p>
     * 1. Optimize the candidate list and post process it into the recommended list
     * 2. Log the statistics for the eligible (optimized) and returned treatments
     * </p>
     * @param returnedList The List of previously recommended treatments.  May be null.
     * @param candidateList The filtered list of candidate treatments
     * @param request The offer request as created by the user
     * @param session The session to tie the requests to
     * @param deploymentCache The deployment cache for this request
     * @return The final recommended treatment list
     * @throws SystemException if an error occurs during the recommendation process
     */
    private List<ITreatment> processTreatmentList(List<ITreatment> returnedList, CandidateList candidateList, OfferRequestInternal request, InteractSession session, DeploymentCache deploymentCache)
    throws SystemException {
    	try {
    		Performance.record(Performance.TreatmentManager_processTreatmentList_Begin);
    		boolean isDebugEnabled = logger.isDebugEnabled();
    		int numberRequested = request.getNumberRequested();
    		List<ITreatment> recList = null;
    		Calendar now = Calendar.getInstance();
    		long startTS = now.getTime().getTime();

    		// Call the optimizer to figure out the treatments to return
    		List<ITreatment> optimizedList = optimizeRecommendList(numberRequested, candidateList, session);
    		logToDebug("Final Optimized list of candidate offers", optimizedList, isDebugEnabled);

    		long endTS3 = System.currentTimeMillis();
    		APIDetailStatsBean.getInstance().logCounterExecTimeAndSize("OptimizeOffers", (endTS3-startTS), optimizedList.size());

    		Performance.record(Performance.TreatmentManager_processTreatmentList_OptimizeRecommendedList);
    		recList = postProcessRecommendedOffers(returnedList, request, optimizedList, session, deploymentCache);
    		long endTS4 = System.currentTimeMillis();
    		APIDetailStatsBean.getInstance().logCounterExecTimeAndSize("PostProcessRecommendOffers", (endTS4-endTS3), optimizedList.size());

    		// Log the stats for the eligible treatments and for those of them that are returned
    		Performance.record(Performance.TreatmentManager_processTreatmentList_PostProcessRecommendedOffers);
    		List<ITreatment> eligibilityList = new ArrayList<ITreatment>();
    		Iterator<ITreatment> iterTrmt = optimizedList.iterator();
    		while (iterTrmt.hasNext()) {
    			ITreatment treatment = iterTrmt.next();
    			
    			// generate stats for the eligible list
    			TreatmentStatsBean mbeanInstance = TreatmentStatsBean.getInstance();
    			if (mbeanInstance.isEnabled()) {
    				StringBuilder sb = new StringBuilder();
    				String localPrefix = ConfigurationSettingsHolder.getSettings().getTreatmentCodePrefix();
    				if (localPrefix != null && localPrefix.trim().length() > 0) {
    					sb.append(localPrefix);
    				}
    				// The stat key is the optional prefix, then the cell id in hex, a dot, and the
    				// offer id in hex. For example, cell 255 with offer 16 gives "ff.10".
    				sb.append(Long.toHexString(treatment.getCellId())).append(".").append(Long.toHexString(treatment.getOffer().getOfferId()));
    				mbeanInstance.logMetrics("eligible." + sb.toString(), MonitoringStatElementType.CounterOnly);
    			}
    			if (ServicesManager.isEligibleOppStatsLogEnabled()) {
    				eligibilityList.add(treatment);
    			}
    			// This is a contains check on the returned list, so only eligible treatments that
    			// were also returned count under "return.".
    			if (recList.contains(treatment)) {
    				if (mbeanInstance.isEnabled()) {
    					mbeanInstance.logMetrics("return." + treatment.getTreatmentCode(), MonitoringStatElementType.CounterOnly);
    				}
    			}
    		}

    		Performance.record(Performance.TreatmentManager_processTreatmentList_ApplyOfferConstraints);
    		if (ServicesManager.isEligibleOppStatsLogEnabled()) {
    			DepIntPoint ip = candidateList.getInteractionPoint();
    			// Without an interaction point, the id 0 and an empty name are logged.
    			ServicesManager.getServicesInstance().logEligibilityStats(eligibilityList,ip==null?0:ip.getId(),ip==null?"":ip.getName(),now,session.getInteractiveChannelId(),session.getInteractiveChannelName(),deploymentCache);
    		}
    		long endTS = System.currentTimeMillis();
    		APIDetailStatsBean.getInstance().logCounterExecTimeAndSize("EligibilityOffers", (endTS-endTS4), optimizedList.size());
    		APIDetailStatsBean.getInstance().logCounterExecTimeAndSize("ProcessTreatmentList", (endTS-startTS), optimizedList.size());

    		return recList;
    	} finally {
    		Performance.record(Performance.TreatmentManager_processTreatmentList_End);
    	}

    }
    
    /**
     * Post process the recommended list to return the correct number of requested offers back to the user
     * <ul>
     * <li>Order the treatments with a maximum score flag first</li>
     * <li>Limit the list to the first positive suppression count found (at most the requested number), or to the requested number</li>
     * <li>Determine the treatments that duplicate an offer attribute value via suppressOfferBasedOnAttributes</li>
     * <li>Filter the remaining offers using the filterRecommendedOffers method</li>
     * </ul>
     * @param returnedList The returned list from the previous requests in the API call.  May be null.
     * @param request The offer request as created by the user
     * @param recommended The base list of recommended offers
     * @param session The session to tie the requests to
     * @param deploymentCache The deployment cache for this request
     * @return The trimmed list of treatments for this request
     * @throws SystemException if an error occurs retrieving the optimized list
     */
    final List<ITreatment> postProcessRecommendedOffers( List<ITreatment> returnedList,  OfferRequestInternal request, List<ITreatment> recommended, InteractSession session, DeploymentCache deploymentCache) throws SystemException {
    	try {
    		Performance.record(Performance.TreatmentManager_postProcessRecommendedOffers_Begin);
    		List<ITreatment> filteredTreatments = null;
    		
    		OfferAttributeRequirements attrs = request.getOfferAttributes();
    		
    		filteredTreatments =  new ArrayList<ITreatment>(recommended);
            attrs.flattenAttributes();
            
            int offerSuppressionCount = 0;
            List<ITreatment> processedTrmts = new ArrayList<ITreatment>();
            for (ITreatment trmt : filteredTreatments) {
				// Two passes split the list into max-score treatments first and the rest after.
				// Each group keeps its optimizer order; for example, A(0) B(1) C(0) D(1) becomes B
				// D A C.
				if (trmt.getMaxScoreFromList() == 1) {
					processedTrmts.add(trmt);
				}
			}
			for (ITreatment trmt : filteredTreatments) {
				if (trmt.getMaxScoreFromList() != 1) {
					processedTrmts.add(trmt);
				}
			}
			for (ITreatment iTreatment : processedTrmts) {
				// Only the first positive suppression count in the reordered list is used. Counts
				// on later treatments are ignored.
				if (iTreatment.getSuppressCountFromList() > 0) {
					offerSuppressionCount = iTreatment.getSuppressCountFromList();
					break;
				}
			}
			// If suppressionCount > 0 -> serve 'suppressCount' offers
				int offersToReturn = 0;
			// The suppression count caps the number returned but never raises it above the
			// request. Suppress 2 with 5 requested gives 2, suppress 7 with 5 requested gives 5,
			// and no count gives 5.
			if (offerSuppressionCount > 0) {
				if (offerSuppressionCount < request.getNumberRequested()) {
					offersToReturn = offerSuppressionCount;
				} else {
					// in case suppressCount > 'requested', still we serve top 'request number' offers
					offersToReturn = request.getNumberRequested();
				}
			}
			// if suppressionCount == 0 -> serve 'requested' offers
			if (offerSuppressionCount == 0) {
				offersToReturn = request.getNumberRequested();
			}

			// If fewer treatments exist than allowed, the whole list is kept. The result is a
			// subList view, so removals made through it below also change processedTrmts.
			int size = processedTrmts.size();
			if (size < offersToReturn) {
				filteredTreatments = processedTrmts.subList(0, size);
			} else {
				filteredTreatments = processedTrmts.subList(0, offersToReturn);
			}
            
            Set<String> suppressedTreatments = suppressOfferBasedOnAttributes(returnedList, session, filteredTreatments);
            // The cap is the smaller of the request's count and the attribute requirements' count.
            filteredTreatments =  filterRecommendedOffers(attrs, filteredTreatments, suppressedTreatments, Math.min(request.getNumberRequested(), attrs.getNumberRequested()), session, deploymentCache);            

            return filteredTreatments;
    	} finally {
    		Performance.record(Performance.TreatmentManager_postProcessRecommendedOffers_End);
    	}
	}
    
    /**
     * Dedupe the treatments by the offer attribute configured in the session.
     * <ul>
     * <li>Determine the attribute to use for dedupe. If there is no attribute then there is nothing to dedupe</li>
     * <li>Collect the attribute values of the previously returned treatments</li>
     * <li>Loop through the filtered list (list of treatments seen for this request)
     *  <ul>
     *  <li>The first treatment with a not yet seen attribute value is kept</li>
     *  <li>If the attribute value has been seen and dedupe may be skipped when there are fewer offers, add the treatment code to the suppressed treatment set</li>
     *  <li>Otherwise remove the treatment from the filtered list</li>
     *  </ul>
     * </ul>
     * @param returnedList The list of treatments previously returned from the current API call
     * @param session The session to pull the attribute preferences from
     * @param filteredTreatments The list of treatments for this request
     * @return the set of duplicate treatment codes found in filteredTreatments, or null if there is no such set to keep
     */
    private Set<String> suppressOfferBasedOnAttributes(List<ITreatment> returnedList, InteractSession session, List<ITreatment> filteredTreatments) {
        //check session to see if the dedupe attribute is set
		Object obj = session.getSessionData("UACIOfferDedupeAttribute");
		String targetAttrName = null;
		// The attribute name must be a non-blank String. Any other session value disables dedupe.
		if (obj instanceof String && !StringUtils.isBlank((String) obj) ) {
			targetAttrName = ((String) obj).trim();
		}
		
		if (targetAttrName == null) {
			//no dedupe rule on offers -> return
			return null;
		}

		Set<String> suppressedTreatments = null;
		// This defaults to true. Duplicates are then only marked and can be added back when the
		// list would otherwise be short; false removes them outright.
		boolean noDedupeForFewerOffers = session.getBooleanParameterValue("UACINoAttributeDedupeIfFewerOffer", true);
		if (noDedupeForFewerOffers) {
			suppressedTreatments = new HashSet<String>();
		}
		
		Set<Object> foundAttrValues = new HashSet<Object>();
		
		// Values already returned by earlier requests in this call count as seen, so dedupe spans
		// requests and not just this list.
		if (returnedList != null && !returnedList.isEmpty()) {
			Iterator<ITreatment> iterator = returnedList.iterator();
			while (iterator.hasNext()) {
				ITreatment trmt = iterator.next();
				Object actAttrValue = null;
				try {
					actAttrValue = getTreatmentAttributeValue(trmt, targetAttrName);
				} catch (ExprEvalException e) {
					//we don't expect any exception here (answer could be NOT_EXIST)
					iterator.remove();
					logTreatmentRemoval(trmt, e);
					continue;
				}
				foundAttrValues.add(actAttrValue);
			}
		}
	
		Iterator<ITreatment> iterTrmt = filteredTreatments.iterator();
		while (iterTrmt.hasNext()) {
			ITreatment trmt = iterTrmt.next();
			Object actAttrValue;
			try {
				actAttrValue = getTreatmentAttributeValue(trmt, targetAttrName);
			} catch (ExprEvalException e) {
				//we don't expect any exception here (answer could be NOT_EXIST)
				iterTrmt.remove();
				logTreatmentRemoval(trmt, e);
				continue;
			}
			
			// Treatments that lack the attribute are never deduped. The comparison is by identity
			// against the sentinel, so a stored null value still takes part in dedupe.
			if (actAttrValue != NOT_EXIST ) {
				// The first treatment with each value wins, so the order of the list decides which
				// duplicate survives.
				if (!foundAttrValues.contains(actAttrValue)) {
					foundAttrValues.add(actAttrValue);
					continue;
				}
				if (noDedupeForFewerOffers) {
					suppressedTreatments.add(trmt.getTreatmentCode());
				} else {
					iterTrmt.remove();
				}
			}
		}
		// This is null when duplicates were removed in place. Otherwise it holds the treatment
		// codes to keep in reserve.
		return suppressedTreatments;
	}
    
    /**
     * Filter the optimized recommended list for the maximum number allowed (request's and attribute's) from the optimized and reparameterized list.  The method ensures:
     * <ul>
     * <li>Constraints are enforced for each treatment</li>
     * <li>Personalization and re-parameterization takes place if necessary</li>
     * <li>Treatments in a suppressed offer group of the session are removed</li>
     * <li>Treatments must match the requested offer attributes</li>
     * <li>If the list has fewer treatments than the max allows and there are suppressed treatments, add them back to the list and remove them from the recommended list</li>
     * </ul>
     * @param reqtAttrs The filter attributes used to eliminate treatments from the optimized list
     * @param recommended The optimized list of treatments to choose the filtered list from
     * @param suppressedTreatments The set of suppressed treatment codes. These treatments are only added back if the list would otherwise be too short
     * @param maxNumberAllowed The request's maximum number allowed
     * @param session The session to use to track the collected filtered list
     * @param deploymentCache The deployment cache which is used by the PersonalizedTreatment object
     * @return A filtered list of treatments taken from the recommended list
     */
    private List<ITreatment> filterRecommendedOffers(OfferAttributeRequirements reqtAttrs, List<ITreatment> recommended, Set<String> suppressedTreatments, int maxNumberAllowed, InteractSession session, DeploymentCache deploymentCache ) {
    	
    	// The budget is the smaller of this requirement's own count and what the caller still
    	// allows.
    	int maxNumOfTreatment = Math.min(reqtAttrs.getNumberRequested(), maxNumberAllowed);
    	
    	List<ITreatment> filtered = new ArrayList<ITreatment>();

		// if there are child requirements, process them recursively in order and return the merged requirements.
        List<OfferAttributeRequirements> childAttrs = Arrays.asList(reqtAttrs.getChildRequirements());
        // Child requirements share the same recommended list and budget in order. With a budget of
        // 5 where the first child takes 3, the second child may take at most 2. Treatments taken
        // by one child are removed from recommended, so no later child can reuse them.
        if (childAttrs !=  null && childAttrs.size() > 0 ) {
        	for (OfferAttributeRequirements childA : childAttrs) {
				List<ITreatment> qualifyingTrmt = filterRecommendedOffers(childA, recommended, suppressedTreatments, maxNumOfTreatment, session, deploymentCache);
				filtered.addAll(qualifyingTrmt);
				maxNumOfTreatment -= qualifyingTrmt.size();
			}

            return filtered;
        }

        int numOfQualifiedOffers = 0;
        List<ITreatment> suppressedTrmtForThisReqt = new ArrayList<ITreatment>();
        List<NameValuePair> criteria = new ArrayList<NameValuePair>(Arrays.asList(reqtAttrs.getAttributes()));
        boolean hasAttributeRequirement = criteria != null && criteria.size() > 0;
		Iterator<ITreatment> iterTrmt = recommended.iterator();
		// The loop stops as soon as the budget is filled. Remaining treatments are neither checked
		// nor removed.
		while ( iterTrmt.hasNext() && numOfQualifiedOffers < maxNumOfTreatment) {
			ITreatment trmt = iterTrmt.next();

			// check constraints for this treatment
			boolean trmtQualify = true;
			// The constraint check comes first. Personalization and group suppression run only for
			// treatments that pass it.
			if (ConstraintManager.getInstance().requestOffer(deploymentCache, trmt)) {
				// check suppression groups
				try {
					if ( trmt instanceof PersonalizedTreatment) {
						//prepare the treatment to get the right content
						((PersonalizedTreatment) trmt).personalize();
					}
					if (shouldSuppress(trmt, session)) {
						trmtQualify  = false;		
					}
				} catch (ExprEvalException e) {
					logTreatmentRemoval(trmt, e);
					trmtQualify  = false;
				}
			} else {
				trmtQualify  = false;
			}
			if (!trmtQualify) {
				// Treatments that fail constraints, personalization or group suppression are
				// removed from recommended for good. Treatments that only fail the attribute match
				// below stay there for a sibling requirement.
				iterTrmt.remove();
				continue;
			}

			if ( hasAttributeRequirement) {
				// With attribute criteria, every treatment reaching here is cast to
				// PersonalizedTreatment.
				Map<String, Object> trmtAttrs = ((PersonalizedTreatment) trmt).getAllOfferAttributesMapByName();
				Iterator<NameValuePair> iterCriteria = criteria.iterator();
				while (iterCriteria.hasNext()) {
					NameValuePair nvp = iterCriteria.next();
					String attrName = nvp.getName();
					if (StringUtils.isBlank(attrName)) {
						//we ignore the invalid attribute name
						iterCriteria.remove();
						continue;
					}
					// Every criterion must match. A missing attribute counts as a mismatch.
					if ( (! trmtAttrs.containsKey(attrName)) ||  !MiscellaneousUtils.isEqual(trmtAttrs.get(attrName), NVPUtil.getValue(nvp))) {
						trmtQualify = false;
						break;
					}
				}
			}
			
			if (!trmtQualify) {
				continue;
			}
				
			// Dedupe duplicates are held back, not removed. They stay in recommended, so a sibling
			// requirement could still pick them.
			if (suppressedTreatments != null && suppressedTreatments.contains(trmt.getTreatmentCode())) {
				//need to check if we could add this back if recommended list is less than requested number needed
				suppressedTrmtForThisReqt.add(trmt);
				trmtQualify  = false;
			}
			
			if (trmtQualify) {
				iterTrmt.remove(); 
				filtered.add(trmt);
				numOfQualifiedOffers ++;
			}
		}

		if (filtered.size() < maxNumOfTreatment && !suppressedTrmtForThisReqt.isEmpty()) {
			//add back suppressed (but still qualified) treatments from this list
			int suppressedOffersToAddBack = Math.min(maxNumberAllowed - filtered.size() , suppressedTrmtForThisReqt.size());
			for (int idx = 0; idx < suppressedOffersToAddBack; ++idx) {
				ITreatment backupTrmt = suppressedTrmtForThisReqt.get(idx);
				filtered.add(backupTrmt);
				recommended.remove(backupTrmt);
			}
		}
        return filtered;
    }

	
    /**
     * Checks whether this offer should be suppressed for this request or not
     * <ul>
     * <li>Parse out the suppressed offer list into attributes to check</li>
     * <li>Determine if any of the treatment's offer attributes matches a suppression attribute</li>
     * </ul>
     * @param trmt The treatment to check against the suppression list
     * @param session The session containing the defined suppression list
     * @return True if the given treatment should not be considered by this request
     * @throws ExprEvalException if an error occurs retrieving attribute values from the treatment
     */
    private boolean shouldSuppress(ITreatment trmt, InteractSession session) throws ExprEvalException {
    	
    	Map<String,Object> suppressedOfferAttributes = session.getSuppressedOfferGroups();
    	boolean shouldSuppress = false;
    	// The first matching suppression group decides. Groups whose attribute the offer lacks are
    	// skipped and never match.
    	for (Map.Entry<String, Object> attr : suppressedOfferAttributes.entrySet()) {
			String attrName = attr.getKey();
			Object expAttrValue = attr.getValue();
			Object actAttrValue = getTreatmentAttributeValue(trmt, attrName);

			if ( actAttrValue == NOT_EXIST){
				//not equal, check next one
				continue;
			}
			
			shouldSuppress = MiscellaneousUtils.isEqual(expAttrValue,actAttrValue );
			if (shouldSuppress) {
				break;
			}
		}

    	return shouldSuppress;
    }

    
	/**
	 * A unique sentinel object, so an attribute that is absent can be told apart from one whose
	 * stored value is null.
	 */
	private static final Object NOT_EXIST = new Object();

	/**
	 * Retrieve the offer attribute value from an ITreatment object
	 * 
	 * @param trmt
	 *            The desired treatment from which to pull the attribute value
	 * @param attributeName
	 *            The name of the desired attribute
	 * @return value of attribute in treatment's offer, or NOT_EXIST if requested attribute name is not found in treatment's offer.
	 * @throws ExprEvalException
	 *             if an error occurs evaluating the expression in the attribute
	 */
	private Object getTreatmentAttributeValue(ITreatment trmt, String attributeName) throws ExprEvalException {
        Object attributeValue = NOT_EXIST;
        if (trmt instanceof PersonalizedTreatment) {
            PersonalizedTreatment pTrmt = (PersonalizedTreatment) trmt;
            // Personalization runs before the map is read, so the values seen are the personalized
            // ones, not the static offer values.
            pTrmt.personalize(); //figure out the actual value
            
            Map<String, Object> offerAttrs = pTrmt.getAllOfferAttributesMapByName();
            if (offerAttrs.containsKey(attributeName)) {
            	// found the attribute
            	attributeValue = offerAttrs.get(attributeName); 
            }
        } else {
        	//basic treatment -> just use static offer attributes for filtering
        	if (trmt.getOffer().getOfferAttributes().getParameterNames().contains(attributeName)) {
        		//found the attribute
            	attributeValue = trmt.getOffer().getOfferAttributes().getValue( attributeName);
            }
        }
		return attributeValue;
    }
    
    /**
     * Checks if the Interact system is configured for built in or external learning.
     * @return True if the optimization type is built in or external learning
     */
    private boolean isGlobalLearningEnabled() {
    	OfferServingBean offerServingBean = ConfigurationManager.getInstance().getOfferServingBean();
        boolean globalLearningEnabled = false;
        String optimizerType = offerServingBean.getOptimizationType();
        // Only these two optimization types, compared case-insensitively, count as learning.
        if ("BuiltInLearning".equalsIgnoreCase(optimizerType) || "ExternalLearning".equalsIgnoreCase(optimizerType)) {
        	globalLearningEnabled = true;
        }
        return globalLearningEnabled;
    }
    
    /**
     * Filter the given candidate list for this request
     * <p>
     * <ul>
     * <li>Skip treatments that exceed the offer threshold, are suppressed, expired, not yet effective, or whose campaign is not active</li>
     * <li>Skip treatments whose predicate yields false</li>
     * <li>Apply the table driven offers (global offers, offers by SQL and offers per individual) to the remaining treatments, skipping those whose table predicate yields false</li>
     * <li>If requested, add the table driven offers that add offers for this zone</li>
     * <li>With offer level suppression, remove all treatments of the offers whose predicate yielded false</li>
     * </ul>
     *</p>
     * @param candidateList The initial list of candidate treatments.
     * @param session The session to tie the requests to
     * @param now The current date and time
     * @param deploymentCache The deployment cache for this request
     * @param checkOfferEffective Set to true if the effective date should be checked during request fulfillment, false otherwise
     * @param isDebugEnabled The indicator if debug logging is enabled
     * @param addTableDrivenOffers True indicates whether table driven offers should be added
     * @return The filtered candidate list
     * @throws SystemException if an error occurs filtering the list
     */
	protected CandidateList filterRecommendList(CandidateList candidateList, InteractSession session,
			Calendar now, DeploymentCache deploymentCache, boolean checkOfferEffective, boolean isDebugEnabled, boolean addTableDrivenOffers ) throws SystemException {
		try {
			Performance.record(Performance.TreatmentManager_filterRecommendList_Begin);
			List<ITreatment> recList = candidateList.getAllTreatments();
			DepZone zone = candidateList.getZone();
			DepIntPoint ip = candidateList.getInteractionPoint();
			OfferServingBean offerServingBean = ConfigurationManager.getInstance().getOfferServingBean();
			boolean globalLearningEnabled = isGlobalLearningEnabled();
			IOfferInclusionRuleParser parser = OfferInclusionRuleParserImpl.getInstance();

			CandidateList filteredList = ((CandidateListImpl) candidateList).createEmptyCopy();

			Set<OfferCodeCellCodeKey> offerCodeCellKeys = new HashSet<OfferCodeCellCodeKey>();

			// Offers with a false predicate are collected only with offer-level suppression. With
			// rule-level suppression the set is null and a false predicate drops just the one
			// treatment.
			Set<IOfferCode> falsePredicateKeySet = (offerSuppressionLevel == OfferSuppressionScope.Offer) ? new HashSet<IOfferCode>() : null;
					
			//Initialize the offers that are table driven
			TableDrivenOfferMappings tdo = new TableDrivenOfferMappings();
			long startTS = System.currentTimeMillis();
			tdo.initialize(session, deploymentCache);
			ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.InitializeTDO, startTS);
			
			String iPZoneName = zone == null ? null : zone.getName(); //Set it to null if no Zone provided.
			int offerThreshold = deploymentCache.getIC().getOfferThreshold();
            startTS = System.currentTimeMillis();
			TreatmentLoop: for (ITreatment trmt : recList) {
			    // The key is recorded before the skip checks. A strategy treatment that is skipped
			    // still blocks a table-driven AddOffer row for the same cell and offer code.
			    OfferCodeCellCodeKey key = new OfferCodeCellCodeKey(trmt.getCellCode(), trmt.getOffer().getOfferCode(), null);
			    offerCodeCellKeys.add(key);
			    
			    if(shouldWeSkipTreatment(trmt, offerThreshold, session, deploymentCache, now, offerServingBean, checkOfferEffective, isDebugEnabled)){
                    continue TreatmentLoop;
                }
			    
				PersonalizedTreatment treatment = new PersonalizedTreatment(trmt, session, ip, deploymentCache, globalLearningEnabled);

				if ( treatment.getPredicate() != null) {
					final IPredicate predicate = treatment.getPredicate();
					try {
                        // Only the boolean enable state can reject a treatment here. The score
                        // state is handled by setPredicateScore below.
                        if (predicate.getEnableStateId() == EnableState.UsePredicateAsBoolean.ordinal() && !evaluatePredicate(predicate.getPredicate(), session, deploymentCache, 
								treatment, parser, isDebugEnabled)) {
							//do not serve the treatment, predicate yielded to false
                        	MiscellaneousUtils.addElementsToCollection(falsePredicateKeySet, new IOfferCode[]{key.getOfferCode()});
							if (isDebugEnabled) {
								logger.debug("Skipping this strat treatment because strat tab predicate yields false:" + treatment );
							}
							continue TreatmentLoop;
						}
					} catch (SystemException e) {
                        if (!disableDecisionProcessBoxAndAdvOptTreatmentLogging) {
                            logger.debug("Error: [" + e.getMessage() + "] while evaluating expression in advanced options for treatment: " + treatment + ".");
                        }
						// An ignorable evaluation error drops only this treatment. Any other error
						// aborts filtering for the whole list.
						if (DecisionProcessBox.shouldIgnoreExceptionForBranchAndAdvTreatmentLogic(e)) {
							continue TreatmentLoop;
						} else {
							throw e;
						}
					}
				}
                    
				// The table order is global, then SQL, then the predicate score, then per
				// individual. Rejection by any table ends processing for the treatment, and
				// per-individual overrides are applied last.
				if (tdo.globalOffersExist()) {
					if (!processTableDrivenOffers(session, tdo.getGlobalOffers(), deploymentCache, treatment, parser, iPZoneName, falsePredicateKeySet, isDebugEnabled)) {
						continue TreatmentLoop;
					}
				}

				if (tdo.offersBySQLExist()) {
					if (!processTableDrivenOffers(session, tdo.getOffersBySQLMap(), deploymentCache, treatment, parser, iPZoneName, falsePredicateKeySet, isDebugEnabled)) {
						continue TreatmentLoop;
					}
				}

				// if predicate is to be used to boost the score
				setPredicateScore(treatment, null, session, parser, deploymentCache);

				if (tdo.offersPerIndividualExist()) {
					if (!processTableDrivenOffers(session, tdo.getOffersPerIndividualMap(), deploymentCache, treatment, parser, iPZoneName, falsePredicateKeySet, isDebugEnabled)) {
						continue TreatmentLoop;
					}
				}

				filteredList.add(treatment);
			} //end for
			long startTS1 = System.currentTimeMillis();
			ServiceAPIMonitorObject.increaseMeasurementWithDuration(
					PerformanceMeasurementEntry.CreateStrategyOffers, (startTS1-startTS));
			
			// Now add the table driven offers (whiteList and default offers) that add offers
			if (addTableDrivenOffers && tdo.anyTableDrivenOffersAssigned()) {
			    long tsGetCell = 0L;
			    long tsShouldSkipTreatment = 0L;
			    long tsEvaluatePredicate = 0L;
			    long tsSetPredicateScore = 0L;
			    long ts1 = 0L;
			    long ts2 = 0L;
			    long ts3 = 0L;
			    long ts4 = 0L;
			    long ts5 = 0L;
			    long ts6 = 0L;
			    long ts7 = 0L;

			    //the merged table driven offers
				for (IScoreOverride scoreOverride : tdo.getMergedTableDrivenOffers().values()) {

					// An empty or missing zone means the row applies to every zone.
					String zoneName = (String) scoreOverride.getValue("ZONE");
					
					// The override type is stored as a Double and truncated to int for the
					// comparison.
					int overrideType = getAsDouble(scoreOverride, "OVERRIDETYPEID").intValue();

					if ( (StringUtils.isEmpty(zoneName) || zoneName.equals(iPZoneName)) && overrideType == OverrideType.AddOffer.ordinal()) {
						ts1 = System.currentTimeMillis();

						DepTargetCell cell = getCell(scoreOverride, session, deploymentCache, isDebugEnabled);
						if ( cell == null ) {
						    continue;
						}
						ts2 = System.currentTimeMillis();
						
						IOffer offer = deploymentCache.getDepOffer(scoreOverride.getOfferCode());
						if ( offer == null ) {
							if (isDebugEnabled) {
								logger.debug("OfferCode not recognized from whiteList table.. skipping it..:" + scoreOverride );
							}
							continue;
						}
                        ts3 = System.currentTimeMillis();

                        // Later timestamps are preset to ts3, so an early skip adds nothing to the
                        // later phase totals for this row.
                        ts4 = ts3;
                        ts5 = ts3;
                        ts6 = ts3;
                        ts7 = ts3;

                        OfferCodeCellCodeKey offerCodeCellKey = new OfferCodeCellCodeKey(cell.getCellCode(), scoreOverride.getOfferCode(), null);
						// A row is added only when no strategy treatment already uses the same
						// cell code and offer code.
						if (!offerCodeCellKeys.contains(offerCodeCellKey)) {
							Treatment treatment = new Treatment(cell, ((Offer) offer).createNewInstance(),
																(scoreOverride instanceof ScoreOverride)? ((ScoreOverride)scoreOverride).getOfferParameterizationMap(): null );

                            if (shouldWeSkipTreatment(treatment, offerThreshold, session, deploymentCache, now, offerServingBean, checkOfferEffective, isDebugEnabled)) {
							    continue;
							}

							ts4 = System.currentTimeMillis();
							// With no interaction point the treatment is personalized against the
							// zone, which may be null when several zones were requested.
							PersonalizedTreatment personalizedTreatment = ip!=null
							    ? new PersonalizedTreatment(treatment, session, ip, deploymentCache, globalLearningEnabled)
							    : new PersonalizedTreatment(treatment, session, zone, deploymentCache, globalLearningEnabled);
							    
                            // set the values coming from OFFERS_BY_SQL/Default offers table to the new treatment object
                            personalizedTreatment.setScore(getAsDouble(scoreOverride, "SCORE"));
                            
                            personalizedTreatment.setOverrideValues(scoreOverride);
                            
                            //set suppressedCount from OFFERS_BY_SQL/Default offers table to the personalizedTreatment.
                            personalizedTreatment.setSuppressCount(getAsDouble(scoreOverride, "SUPPRESSCOUNT"));
                            
                            //set maxScore from OFFERS_BY_SQL/Default offers table to the personalizedTreatment.
                            personalizedTreatment.setMaxScore(getAsDouble(scoreOverride, "MAXSCORE"));

							// A missing ENABLESTATEID is treated as 0.
							Double enableState = (Double) (scoreOverride.getValue("ENABLESTATEID") != null ? scoreOverride.getValue("ENABLESTATEID"):Double.valueOf(0));
							ts5 = System.currentTimeMillis();
							if (enableState.doubleValue() == EnableState.UsePredicateAsBoolean.ordinal() && !evaluatePredicate((String) scoreOverride.getValue("PREDICATE"), 
									session, deploymentCache, personalizedTreatment, parser, isDebugEnabled)) {
								//do not serve the treatment, predicate yielded to false
								MiscellaneousUtils.addElementsToCollection(falsePredicateKeySet, new IOfferCode[]{personalizedTreatment.getOfferCode()});
								if (isDebugEnabled) {
									logger.debug("Skipping this whitelist/defaulOffer entry because predicate results in false:" + scoreOverride );
								}
								continue;
							}
							
							ts6 = System.currentTimeMillis();
							// if predicate is to be used to boost the score
							if (enableState.doubleValue() == EnableState.UsePredicateAsScore.ordinal()) {
								setPredicateScore(personalizedTreatment, (String) scoreOverride.getValue("PREDICATE"), session, parser, deploymentCache);
							}
							
							ts7 = System.currentTimeMillis();
							if (isDebugEnabled) {
								logger.debug("adding to the recommend list (from either DefaultOffers or WhiteList):" + scoreOverride);
							}
							filteredList.add(personalizedTreatment);
						}
					}else {
						// Only in debug mode is the reason built. Both reasons can appear in the
						// same message.
						if (isDebugEnabled) {
							StringBuilder msg = new StringBuilder();
							msg.append("Skipping offer " + scoreOverride + " because");
							boolean zoneMatched = (StringUtils.isEmpty(zoneName) || zoneName.equals(iPZoneName));
							if ( !zoneMatched) {
								msg.append(" Zone in offer table <" + zoneName + "> does not match the requested zone <" + iPZoneName + ">.");
							}
							boolean overrideTypeMatch = (overrideType == OverrideType.AddOffer.ordinal()); //condition for adding new offers...
							if ( !overrideTypeMatch) {
								msg.append(" Override type in table " + overrideType + " is not for adding offer.");
							}
							logger.debug(msg.toString());
						}
					}
                    // These are totals over all rows, reported once after the loop.
                    tsGetCell += ts2-ts1;
                    tsShouldSkipTreatment += ts4-ts3;
                    tsEvaluatePredicate += ts6-ts5;
                    tsSetPredicateScore += ts7-ts6;
				}
				ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetCell, tsGetCell);
				ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.ShouldSkipTreatment, tsShouldSkipTreatment);
				ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.EvaluatePredicate, tsEvaluatePredicate);
				ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.SetPredicateScore, tsSetPredicateScore);
			}
			
			ServiceAPIMonitorObject.increaseMeasurementWithStartTime(
					PerformanceMeasurementEntry.CreateTableDrivenOffers, startTS1);

			// Every treatment of an offer whose predicate yielded false is removed, in any cell.
			// This includes treatments already accepted earlier in the loop and those added from
			// the tables.
			filteredList.removeTreatments(falsePredicateKeySet);
			return filteredList;
		} finally {
			Performance.record(Performance.TreatmentManager_filterRecommendList_End);
		}
	}

    
    
    /**
     * Performs the optimization on the filtered list of treatments that will determine which ones will be recommended 
     * @param numberRequested The number of offers requested
     * @param recList The filtered list of treatments to determine the final recommendation list from
     * @param session The session of the connector being called
     * @return An optimized and recommended list of treatments
     * @throws SystemException if the optimizer runs into an error determining the recommendation. 
     */
    protected List<ITreatment> optimizeRecommendList(int numberRequested, CandidateList recList, InteractSession session)  throws SystemException {
        try {
            Performance.record(Performance.TreatmentManager_optimizeRecommendList_Begin);

            List<ITreatment> optimizedList = null;
            OptimizerStats.getInstance().increaseRecommendCalls();
            long start = System.currentTimeMillis();
            logger.debug("Calling optimizeRecommendList");
            optimizedList = OptimizerManager.getInstance().getRecommendedList(numberRequested, recList, session);
            logger.debug("Calling optimizeRecommendList completed");
            OptimizerStats.getInstance().increaseRecommendDuration((System.currentTimeMillis() - start) );   
            return optimizedList;
        } finally {
            Performance.record(Performance.TreatmentManager_optimizeRecommendList_End);
        }
    }

    private static void setPredicateScore(ITreatment treatment, String ruleExpr, InteractSession session, IOfferInclusionRuleParser parser, DeploymentCache deploymentCache) throws SystemException {
		// An explicit expression from a table row takes precedence over the treatment's own
		// predicate.
		if ( ruleExpr != null) {
			((PersonalizedTreatment) treatment).setPredicateScore( getPredicateScore( ruleExpr, session, treatment, parser, deploymentCache) );
		}
        //if score has to be boosted by predicate
        else if ( ((PersonalizedTreatment) treatment).getPredicate() != null) {
        	IPredicate predicate = ((PersonalizedTreatment) treatment).getPredicate();
        	if ( predicate.getEnableStateId() == EnableState.UsePredicateAsScore.ordinal()) {
        		//evaluate the score
        		((PersonalizedTreatment) treatment).setPredicateScore( getPredicateScore( predicate.getPredicate(), session, treatment, parser, deploymentCache) );
        	}
        }
    }
    
    /**
     * This has a side effect. A treatment with no override values gets an empty ScoreOverride
     * attached, and it is kept afterwards.
     */
    private static boolean evaluatePredicate( String ruleExpr, InteractSession session, DeploymentCache deploymentCache, ITreatment treatment, IOfferInclusionRuleParser parser, boolean isDebugEnabled) throws SystemException {

		IScoreOverride overrideValues = treatment.getOverrideValues();
		Double marketerScore = null;

		if ( overrideValues == null) {
			Map<String, Object> scoreOverrideMap = new HashMap<String, Object>();
			overrideValues = new ScoreOverride(scoreOverrideMap);
			((PersonalizedTreatment) treatment).setOverrideValues(overrideValues);
			// With no overrides, MarketerScore comes from the treatment. With overrides, it comes
			// from their SCORE column, which is 0 when missing.
			marketerScore = treatment.getMarketerScore();
		} else {
			marketerScore = getAsDouble(overrideValues, "SCORE");
		}

		((ScoreOverride) overrideValues).put("MarketerScore", marketerScore);

		// The rule can read MarketerScore through the treatment's override values, which is why
		// the value is stored just above.
		if (!parser.evaluateRule(ruleExpr, session.getAudienceId(), session.getSessionData(), deploymentCache.getTableMappingInfo(session.getAudienceId().getAudienceLevel()), treatment)) {
			if (isDebugEnabled) {
				logger.debug("Not serving offer:" + treatment.getOffer().getOfferName() + " because predicate is false.");
			}
			return false;
		}

		return true;
		
	}
    
	/**
	 * Like evaluatePredicate, this attaches override values to the treatment and sets
	 * MarketerScore before the expression runs.
	 */
	private static double getPredicateScore(String ruleExpr, InteractSession session, ITreatment treatment, IOfferInclusionRuleParser parser, DeploymentCache deploymentCache) throws SystemException {
		IScoreOverride overrideValues = treatment.getOverrideValues();
		Double marketerScore = null;
		Double predicateScore = null;

		if (overrideValues == null) {
			Map<String, Object> scoreOverrideMap = new HashMap<String, Object>();
			overrideValues = new ScoreOverride(scoreOverrideMap);
			((PersonalizedTreatment) treatment).setOverrideValues(overrideValues);
			marketerScore = treatment.getMarketerScore();
		} else {
			marketerScore = getAsDouble(overrideValues, "SCORE");
		}

		((ScoreOverride) overrideValues).put("MarketerScore", marketerScore);

		try {
			predicateScore = parser.getScoreEnhancer(ruleExpr, session.getAudienceId(), session.getSessionData(), deploymentCache.getTableMappingInfo(session
					.getAudienceId().getAudienceLevel()), treatment);
		} catch (NumberFormatException e) {
			logger.error(e);
		}

		return (predicateScore == null) ? 0 : predicateScore.doubleValue();
	}
  
    /**
     * Print to the logger for debugging 
     * @param title The title to append to the debug print
     * @param recList The list of items to print to the logger
     * @param isDebugEnabled True if the logger has debugging enabled
     */
    protected static void logToDebug(String title, List<? extends ITreatment> recList, boolean isDebugEnabled) {
        if (isDebugEnabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            sb.append(": ");
            if (recList == null || recList.isEmpty()) {
                sb.append("<empty>");
            } else {
                for (ITreatment treatment : recList) {
                    sb.append(treatment.toString());
                    sb.append("\n");
                }
            }
            logger.debug(sb.toString());
        }
    }
    
    /**
     * Check to see if the campaign for a given treatment is running. 
     * @param treatment The treatment for which to check the campaign against
     * @param now The current time
     * @param deploymentCache The deployment cache associated with this call
     * @param isDebugEnabled True if the logger is in debug mode
     * @return True if the campaign is active on the treatment, or no campaign is found for its cell
     */
    protected static boolean isCampaignActive(ITreatment treatment, Calendar now, DeploymentCache deploymentCache, boolean isDebugEnabled) {
        DepCampaign campaign = deploymentCache.getCellToCampaignMap().get(treatment.getCellId());
        // With no campaign for the cell, the treatment is treated as active.
        if (campaign == null) {
            // Don't think that should ever happen but just in case
            return true;
        }
        Calendar startDate = new GregorianCalendar();
        startDate.setTime(campaign.getStartDate());
        if (!haveWeReachedStartDate(now, startDate)) {
            // we have not reached the start date yet
            if (isDebugEnabled) {
                logger.debug("Not serving offer:" + treatment.getOffer().getOfferName() + " for cell code " + treatment.getCellCode() + " because parent campaign does not start until " + String.valueOf(campaign.getStartDate()));
            }
            return false;
        }
        // The calendar form of the end date is preferred. The Date form is the fallback.
        Calendar endDate = campaign.getEndDateAsCalendar();
        if (endDate == null) {
        	endDate = Calendar.getInstance();
        	endDate.setTime(campaign.getEndDate());
        }
        if (haveWePassedEndDate(now, endDate)) {
            // we are past the end date
            if (isDebugEnabled) {
                logger.debug("Not serving offer:" + treatment.getOffer().getOfferName() + " for cell code " + treatment.getCellCode() + " because today's date has passed the parent campaign end date " + String.valueOf(campaign.getEndDate()));
            }
            return false;
        }
        if (isDebugEnabled) {
            logger.debug("Offer " + treatment.getOffer().getOfferName() + " still a candidate because today's date falls within Campaign start date:" + campaign.getStartDate().toString() + " and end date:" + campaign.getEndDate().toString());
        }
        return true;
    }
    
    /**
     * Check if a start date has been reached by comparing year, then day of year if years are equal.
     * @param cNow the current date
     * @param cStartDate the start date to compare.
     * @return true if the start date has been reached, false otherwise.
     */
    protected static boolean haveWeReachedStartDate(Calendar cNow, Calendar cStartDate) {
        // Comparison is by calendar day, and the time of day is ignored. For a start of 10 March
        // 23:00, a call at 10 March 08:00 counts as reached.
        if (cNow.get(Calendar.YEAR) > cStartDate.get(Calendar.YEAR)) {
            return true;
        } else if (cNow.get(Calendar.YEAR) < cStartDate.get(Calendar.YEAR)) {
            return false;
        }
        return cNow.get(Calendar.DAY_OF_YEAR) >= cStartDate.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Check if an end date has been passed by comparing year, then day of year if years are equal.
     * @param cNow the current date
     * @param cEndDate the end date to compare.
     * @return true if the end date has been passed, false otherwise.
     */
    protected static boolean haveWePassedEndDate(Calendar cNow, Calendar cEndDate) {
        // The end day itself still counts as not passed. For an end of 10 March, the date is
        // passed only from 11 March.
        if (cNow.get(Calendar.YEAR) > cEndDate.get(Calendar.YEAR)) {
            return true;
        } else if (cNow.get(Calendar.YEAR) < cEndDate.get(Calendar.YEAR)) {
            return false;
        }
        return cNow.get(Calendar.DAY_OF_YEAR) > cEndDate.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * Checks if the treatment should be even considered for the recommendation
     * <p>
     * This method will detect any conditions that could cause a treatment to no longer be relevant (offer threshold, offer suppression,
     * effective date / expiration date and campaign dates).
     * </p>
     * @param treatment The treatment to check for relevancy
     * @param offerThreshold The offer threshold
     * @param session The session of the connection calling this call
     * @param deploymentCache The deployment cache associated with this call
     * @param now The current date time
     * @param offerServingBean The offer serving object for treatment relevancy
     * @param checkOfferEffective True if the call wants to consider the effective date of the treatment
     * @param isDebugEnabled True if the debug logger has debug enabled
     * @return True if the treatment is no longer relevant to the recommendation
     */
    protected static boolean shouldWeSkipTreatment(ITreatment treatment, int offerThreshold, InteractSession session, DeploymentCache deploymentCache, Calendar now,
                                            OfferServingBean offerServingBean, boolean checkOfferEffective, boolean isDebugEnabled) {
        // check against offer threshold for this session
        if ((offerThreshold > 0) && (session.getNumberOfTimesOfferHasBeenPresented(treatment.getOffer().getOfferId()) >= offerThreshold)) {
            if (isDebugEnabled) {
            	logger.debug(session.getId(),"Not serving offer:" + treatment.getOffer().getOfferName() + " because threshold exceeded for sessionId." + session.getId());
            }
            return true;
        }
        
        if (session.shouldSuppressOffer(treatment.getOffer().getOfferCode())) {
        	// offer exists in offer suppression table
        	if (isDebugEnabled) {
            	logger.debug(session.getId(),"Not serving offer:" + treatment.getOffer().getOfferName() + " because offer exists in offer suppression table for sessionId." + session.getId());
            }
            return true;
        }

       
        // Expiration is checked only for offers flagged with an absolute date that carry the
        // attribute with id 2. Without that attribute, the offer never expires here.
        if ( ((Treatment)treatment).getExpirationDateFlag() == OfferExpirationDateFlag.AbsoluteDate.ordinal()) {
        	// the expiration date must be specified as a value of the expiration date attribute
        	DepOfferAttribute expirationAttribute = ((Treatment)treatment).getOfferAttribute(2L);
        	if ( expirationAttribute != null) {
	        	Calendar expirationDate = new GregorianCalendar();
	        	expirationDate.setTime(expirationAttribute.getDatetimeValue());              
	        	if (haveWePassedEndDate(now, expirationDate)) {
	        		// we are past the end date
	        		if (isDebugEnabled) {
	        			logger.debug("Not serving offer:" + treatment.getOffer().getOfferName() + " because offer expired " + String.valueOf(expirationDate));
	        		}
	        		return true;
	        	}
        	}
        }
        
        if(checkOfferEffective && ((Treatment)treatment).getEffectiveDateFlag() == OfferEffectiveDateFlag.AbsoluteDate.ordinal()){
            int gracePeriod = offerServingBean.getEffectiveDateBehavior();
            // A global value of -1 or less disables the effective date check entirely.
            if(gracePeriod > -1){            //effective date checking is enabled
                DepOfferAttribute effectiveAttribute = ((Treatment)treatment).getOfferAttribute(1L);
                    if(effectiveAttribute != null){
                        Date effectiveDate = effectiveAttribute.getDatetimeValue();
                        int gp = gracePeriod;
                        String gracePeriodAttrName = offerServingBean.getEffectiveDateGracePeriodOfferAttr();
                        // A configured per-offer attribute overrides the global grace period. If
                        // the attribute cannot be found, a warning is logged and the global value
                        // is kept.
                        if (StringUtils.isNotBlank(gracePeriodAttrName)) {
                            DepOfferAttribute offerAttr = null;
                            DepAttributeDef attrDef = deploymentCache.getAttributeDefByName(gracePeriodAttrName);
                            if (attrDef != null) {
                                offerAttr = ((Treatment)treatment).getOfferAttribute(attrDef.getId());
                            }
                            if (offerAttr != null) {
                                gp = (int)offerAttr.getNumberValue();
                            } else {
                                logger.warn("Invalid offer attribute name, " + gracePeriodAttrName + ", specified for effectiveDateGracePeriodOfferAttr");
                            }
                        }
                        Calendar startDate = new GregorianCalendar();
                        startDate.setTime(effectiveDate);
                        // The grace period serves the offer early. An effective date of the 20th
                        // with a grace of 3 serves it from the 17th. A zero or negative value
                        // gives no shift.
                        if (gp > 0) {
                            startDate.add(Calendar.DATE, -gp);
                        }
                        if (!haveWeReachedStartDate(now, startDate)) {     // we have not reached the start date yet
                            if (isDebugEnabled) {
                                logger.debug(session.getId(),"Not serving offer: " + ((Treatment) treatment).getOfferName() + " because effective date is in the future. " + session.getId());
                            }
                            return true;
                        }
                    }
            }
        }
        
        
        
        // The campaign check runs last, after the cheaper session and offer checks.
        if (!isCampaignActive(treatment, now, deploymentCache, isDebugEnabled)) {
            // if campaign is not active then the treatment should not be served
            return true;
        }
        
        return false;
    }
    
    /**
	 * Get the value of a column of a score override as a double.
	 *@param  scoreOverride The score override to read the value from
	 *@param column The column to retrieve the value from
	 *@return                    double value, or 0 if it is not present
	 **/
	protected static Double getAsDouble(IScoreOverride scoreOverride, String column) {
		
		Double defaultVal = new Double(0);

		// A null override or a blank column gives 0 rather than null.
		if ( scoreOverride == null || StringUtils.isBlank(column)) {
			return defaultVal;
		}

		if (scoreOverride.getValue(column) != null) {
			// This assumes the column holds a Double when present.
			return (Double) scoreOverride.getValue(column);
		}
		
		return defaultVal;
	}
    
    /**
     * Returns false only when a matching row's boolean predicate is false. A missing row or any
     * other enable state keeps the treatment.
     */
    protected static boolean processTableDrivenOffers(final InteractSession session, final Map<OfferCodeCellCodeKey, IScoreOverride> tableDrivenOffers, DeploymentCache deploymentCache, 
    		PersonalizedTreatment personalizedTreatment, IOfferInclusionRuleParser parser,String iPZoneName, Set<IOfferCode> falsePredicateKeySet, boolean isDebugEnabled) throws SystemException {
		
		//  key for tdo -> offercode, cellcode, zone
		OfferCodeCellCodeKey key = new OfferCodeCellCodeKey(personalizedTreatment.getCellCode(), personalizedTreatment.getOffer().getOfferCode(),iPZoneName);
		// The lookup goes from most to least specific: cell and zone, then any cell with this
		// zone, then this cell with any zone, then neither. The same key object is changed between
		// lookups.
		IScoreOverride scoreOverride = tableDrivenOffers.get(key);
		
		//if not found with the given cell code lets check with null one.
		if(scoreOverride == null){
			key.setCellCode(null);
			scoreOverride = tableDrivenOffers.get(key);
		}
		
		if(scoreOverride == null){
			key.setCellCode(personalizedTreatment.getCellCode());
			key.setZone(null);
			scoreOverride = tableDrivenOffers.get(key);
		}
		
		//check with both cell code and zone null
		if(scoreOverride == null){
			key.setCellCode(null);
			key.setZone(null);
			scoreOverride = tableDrivenOffers.get(key);
		}
		
		if(scoreOverride != null){
			//enable state defaults to 0 if it is not present.
			Double enableState = (Double) (scoreOverride.getValue("ENABLESTATEID") != null ? scoreOverride.getValue("ENABLESTATEID"):Double.valueOf(0));
			if (enableState.doubleValue() == EnableState.UsePredicateAsBoolean.ordinal() && !evaluatePredicate((String) scoreOverride.getValue("PREDICATE"), 
							session, deploymentCache, personalizedTreatment, parser, isDebugEnabled)) {
				//do not serve the treatment, predicate yielded to false
				MiscellaneousUtils.addElementsToCollection(falsePredicateKeySet, new IOfferCode[]{personalizedTreatment.getOfferCode()});
				if (isDebugEnabled) {
					logger.debug("Skipping this strat treatment because " + scoreOverride.getClass().getName() + " predicate yields false:" + personalizedTreatment + " and from table:" + scoreOverride );
				}
				return false;
			}
			
			//else override values, as asked..
			if (scoreOverride instanceof OffersPerIndividual) {
					personalizedTreatment.setOverrideValues(scoreOverride);
					int overrideType = getAsDouble(scoreOverride, "OVERRIDETYPEID").intValue();

					// Score, suppression count and max score are replaced only for the
					// override-offer type. Other types still attach the override values and
					// parameterization.
					if ( overrideType == OverrideType.OverrideOffer.ordinal()) {
						//set the values coming from OfferPerIndividual table to the strategy processed treatment object
						personalizedTreatment.setScore(getAsDouble(scoreOverride, "SCORE"));

						//set suppressedCount from OfferPerIndividual table to the personalizedTreatment.
						personalizedTreatment.setSuppressCount(getAsDouble(scoreOverride, "SUPPRESSCOUNT"));

						//set maxScore from OfferPerIndividual table to the personalizedTreatment.
						personalizedTreatment.setMaxScore(getAsDouble(scoreOverride, "MAXSCORE"));
					}

					if (isDebugEnabled) {
						logger.debug("Overriding Values for offer:'" + personalizedTreatment.getOffer().getOfferName() + "' Cell Code: '" + personalizedTreatment.getCellCode() + "'");
					}

					//set score from predicate
					if (enableState.doubleValue() == EnableState.UsePredicateAsScore.ordinal()) {
						setPredicateScore(personalizedTreatment, (String) scoreOverride.getValue("PREDICATE"), session, parser, deploymentCache);
					}

					//add any overridden offer attributes, if needed.
					personalizedTreatment.getStaticData().addOfferAttributeParameterizationMappings(
							(scoreOverride instanceof ScoreOverride)? ((ScoreOverride)scoreOverride).getOfferParameterizationMap(): null);
			}
			return true;
		}
		return true;
	}

	protected static DepTargetCell getCell(IScoreOverride scoreOverride,InteractSession session,DeploymentCache deploymentCache, boolean isDebugEnabled) {
		// figure out which cell to associate with the table driven offer
		String cellCode = (String) scoreOverride.getValue("CELLCODE");  
		DepTargetCell cell;
		// Without a cell code, the default cell depends on the table type and the session's
		// audience level.
		if (cellCode == null) {
			if (scoreOverride instanceof DefaultOffer) {
				// use the default offers default cell of the audience level
				cell = deploymentCache.getDefaultOffersDefaultCell(session.getAudienceId().getAudienceLevel());
			} else if (scoreOverride instanceof OffersBySQL) {
				cell = deploymentCache.getOffersBySQLDefaultCell(session.getAudienceId().getAudienceLevel());
			} else {
				// use Default cellcode when it is not specified in the white list
				cell = deploymentCache.getScoreOverrideDefaultCell(session.getAudienceId().getAudienceLevel()); 
			}
			if ( cell == null) {
				logger.error("Default CellCode not defined for whiteList audience level [" + session.getAudienceId().getAudienceLevel() + "].. skipping it..:" + scoreOverride );
				return null;
			}
		} else {
			cell = deploymentCache.getDepCell(cellCode);
			if ( cell == null) {
				if (isDebugEnabled) {
					logger.debug("CellCode not recognized from whiteList table.. skipping it..:" + scoreOverride );
				}
				return null;
			}
		}

		return cell;
	}
	
	private void logTreatmentRemoval(ITreatment treatment, Exception e) {
		if (logger.isDebugEnabled()) {
			String offerName = null;
			IOfferCode offerCode = null;

			if (treatment.getOffer() != null) {
				offerName = treatment.getOffer().getOfferName();
				offerCode = treatment.getOffer().getOfferCode();
			}
			String treatmentCode = treatment.getTreatmentCode();

			StringBuilder builder = new StringBuilder();
			builder.append("Removed treatment. Treatment details: ").append("[Offer code:").append(offerCode)
					.append(", Offer name: ").append(offerName)
					.append(", Treatment code: ").append(treatmentCode)
					.append("]. Reason: ").append(e.getMessage());

			logger.debug(builder.toString());
		}
	}
	
	/**
	 * The count comes from a randomly chosen max-score treatment with a positive count. Failing
	 * that, the first positive count in list order is used, else 0.
	 */
	private int getSuppressionCountFromMaxScoreOffer(List<ITreatment> optimizedList) {
			List<ITreatment> maxScoreList = new ArrayList<ITreatment>();
			int suppressionCount = 0;
			for (ITreatment iTreatment : optimizedList) {
				if (iTreatment.getMaxScoreFromList() == 1) {
					maxScoreList.add(iTreatment);
				}
			}
			Collections.shuffle(maxScoreList);
			for (ITreatment iTreatment : maxScoreList) {
				suppressionCount = iTreatment.getSuppressCountFromList();
				if (suppressionCount > 0) {
					return suppressionCount;
				}
			}
			for (ITreatment iTreatment : optimizedList) {
				suppressionCount = iTreatment.getSuppressCountFromList();
				if (suppressionCount > 0) {
					return suppressionCount;
				}
			}
			return suppressionCount;
	}

	private List<ITreatment> postProcessMaxScoreSuppressCountList(
			OfferRequestInternal request, List<ITreatment> optimizedList,
			int suppressCount,InteractSession session,DeploymentCache cache) {
		int noOfRequestedOffer = request.getNumberRequested();
		// The budget is the smaller of the suppression count and the request. Max-score treatments
		// fill it first, then the rest in list order.
		int counter = (suppressCount < noOfRequestedOffer) ? suppressCount
				: noOfRequestedOffer;
		OfferAttributeRequirements attrs = request.getOfferAttributes();

		List<ITreatment> maxScoreSuppressCountList = new ArrayList<ITreatment>();
		for (ITreatment iTreatment : optimizedList) {
			if (counter > 0) {
				if (!maxScoreSuppressCountList.contains(iTreatment)) {
					int maxScore = iTreatment.getMaxScoreFromList();
					if (maxScore == 1) {
						maxScoreSuppressCountList.add(iTreatment);
						counter--;
					}
				}

			}
		}
		for (ITreatment iTreatment : optimizedList) {
			if (counter > 0) {
				if (!maxScoreSuppressCountList.contains(iTreatment)) {
					maxScoreSuppressCountList.add(iTreatment);
					counter--;
				}
			}
		}

		Set<String> suppressedTreatments = suppressOfferBasedOnAttributes(null, session, maxScoreSuppressCountList);
		List<ITreatment> filteredTreatments = filterRecommendedOffers(attrs, maxScoreSuppressCountList, suppressedTreatments, Math.min(noOfRequestedOffer, attrs.getNumberRequested()), session, cache);
		
		return filteredTreatments;
	}

	/**
	 * This repeats the constructor's logic. The system property, when set, overrides
	 * configuration; "true" selects offer scope and any other value selects rule scope.
	 */
	public void reinitializeForOfferServing() {
		String offerLevelSuppressionStr = System.getProperty("com.ibm.interact.offerLevelSuppression");
        if (offerLevelSuppressionStr != null) {
        	offerSuppressionLevel = offerLevelSuppressionStr.trim().equalsIgnoreCase("true") ? OfferSuppressionScope.Offer : OfferSuppressionScope.Rule;
        }else {
        	offerSuppressionLevel = ConfigurationManager.getInstance().getOfferServingBean().getOfferSuppressionScope();
        }		
	}

}
