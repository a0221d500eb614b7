package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartEngine;
import com.pridaria.interact.flowchart.FlowchartExecutionState;
import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.flowchart.FlowchartScheduler;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.services.contact.TreatmentDataManager;
import com.pridaria.interact.services.contact.TreatmentDataRepository;
import com.pridaria.interact.treatment.OfferCodeCellCodeKey;
import com.pridaria.interact.treatment.PersonalizedTreatment;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.IScoreOverride;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.util.CommonDataCache;
import com.pridaria.interact.util.MutableInteger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InteractSession implements IInteractSession, Serializable {
	public static final long serialVersionUID = 7L;
	private String _id;

	private boolean _debug;

    // Whether event pattern states are read live or from the stored session data
    private boolean live = true;
	
	// Cached deployment of the interactive channel; not serialized
	private transient DeploymentCache icDeployment;
	
	/**
	 * This tells whether blacklisted/suppressed offers should be filtered by offer's response
	 * within this session, or globally.
	 */
	public static enum OfferSuppressionBehavior {
		NoSuppression,
		SuppressionTillAudienceChange,
		SuppressionForAudience,
		SuppressionInSession		
	}
	
	/**
	 * Suppression information kept for a single audience.
	 */
	public static class SuppressedOffers implements Serializable{

		private static final long serialVersionUID = 8693921271927635089L;

		/**
		 * Keeps track of the offer codes that have been responded
		 */
		private Set<IOfferCode> respondedOfferCodes = new HashSet<IOfferCode>();
		
		/**
		 * Keeps track of the offer codes that have been suppressed based on rules
		 */
		private Set<IOfferCode> suppressedOfferCodes = new HashSet<IOfferCode>();
		
		/**
		 * group name (and its corresponding value) to skip to avoid recomputation
		 */
		private Map<String, Object> suppressedOfferGroups = new HashMap<String, Object>();
	}
	
	/**
	 *  Based on what constraints the offer history should be viewed
	 *   and suppression behaviour should be utilized.
	 */
	OfferSuppressionBehavior _offerSuppressionBehavior;	

	/**
	 * Keeps track of suppressed and responded offers per audience.
	 */
	private Map<IAudienceID, SuppressedOffers> _suppressedOffers;
	
	private Set<IOfferCode> _blacklistOfferCodes;

	/**
	 * used to hold the dynamic whitelists
	 */
	private Map<OfferCodeCellCodeKey, IScoreOverride> _offersBySQLMap;

	/**
	 * used to hold a map of static whitelist offer codes
	 */
	private Map<OfferCodeCellCodeKey, IScoreOverride> _scoreOverrideByOfferCodeMap;

	/**
	 * Used to hold the list of treatments last recommended to
	 * the visitor in the current session
	 */
	private List<String> _lastRecommendedList;

	/**
	 * Used to hold the #times the offer has been previously presented
	 * to this visitor
	 */
	private Map<Long, MutableInteger> _offerToNumberPresentedMap;

	/**
	 * Interact ID of the deployment that this session represents
	 */
	private long _deploymentId;
	
	/**
	 * Used to generate the next batch id. This number is appended to 
	 * the end of the id generated using time so that ids generated at the same
	 * millisecond still differ.
	 */
	private int _counter = 1;

	/**
	 * Execution state of the current flowchart batch.
	 */	
	private volatile InteractSessionBatchExecutionContext _sessionBatchExecutionContext =
			new InteractSessionBatchExecutionContext(null, 0, null);

	private InteractSessionData _sessionData;
	
	private static final InteractLogger _logger = InteractLogger.getLogger(InteractSession.class);
	
	/**
	 * Instantiates a live interact session.
	 */
	public InteractSession() {
		this(true);
	}
	
	/**
	 * @param isLive false for a session whose event pattern states come from stored data.
	 */
	public InteractSession(boolean isLive){
		this.live = isLive;
		this._sessionData = new InteractSessionData();
		
		this._suppressedOffers = new HashMap<IAudienceID, SuppressedOffers>();
		this._blacklistOfferCodes = new HashSet<IOfferCode>();
		this._offersBySQLMap = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		this._scoreOverrideByOfferCodeMap = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		this._lastRecommendedList = new ArrayList<String>();
		this._offerToNumberPresentedMap = new HashMap<Long, MutableInteger>();
		// This constructor alone falls back to SuppressionInSession when the configuration cannot
		// be read. The other constructors let that exception propagate.
		try {
			this._offerSuppressionBehavior = ConfigurationManager.getInstance().getServicesBean().getSuppressionActionOnResponse();
		}catch (Exception ex) {
			this._offerSuppressionBehavior = OfferSuppressionBehavior.SuppressionInSession;						
		}
	}
	
	/**
	 * Creates the interact session around the given session data
	 * for the given audience.
	 * @param audienceId
	 * @param sessionData
	 */
	public InteractSession(IAudienceID audienceId, InteractSessionData sessionData) {
		this._sessionData = sessionData;
		this._sessionData.setAudienceId(audienceId);
		this._suppressedOffers = new HashMap<IAudienceID, SuppressedOffers>();		
		this._blacklistOfferCodes = new HashSet<IOfferCode>();
		this._offersBySQLMap = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		this._scoreOverrideByOfferCodeMap = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		this._lastRecommendedList = new ArrayList<String>();
		this._offerToNumberPresentedMap = new HashMap<Long, MutableInteger>();
		this._offerSuppressionBehavior = ConfigurationManager.getInstance().getServicesBean().getSuppressionActionOnResponse();		
	}
	
	/**
	 * Creates the interact session with new session data for the given
	 * interactive channel and audience.
	 * @param icName The name of the interactive channel.
	 * @param audienceId
	 */
	public InteractSession(String icName, IAudienceID audienceId) {
		this._sessionData = SessionDataManager.createSessionData(icName, audienceId);
		
		this._suppressedOffers = new HashMap<IAudienceID, SuppressedOffers>();		
		this._blacklistOfferCodes = new HashSet<IOfferCode>();
		this._offersBySQLMap = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		this._scoreOverrideByOfferCodeMap = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		this._lastRecommendedList = new ArrayList<String>();
		this._offerToNumberPresentedMap = new HashMap<Long, MutableInteger>();
		this._offerSuppressionBehavior = ConfigurationManager.getInstance().getServicesBean().getSuppressionActionOnResponse();		
	}	
	
	public boolean isDebug() {
		return this._debug;
	}
	
	/**
	 * @return whether this session holds live data.
	 */
	public boolean isLive() {
		return this.live;
	}

	public void setDebug(boolean debugFlag) {
		this._debug = debugFlag;
	}	
	
	public String getId() {
		return this._id;
	}
	
	public synchronized void loadProfileData(IAudienceID audienceId) throws SystemException {
		SessionDataManager.loadData(this._sessionData, audienceId);
	}
	
	public void setId(String id) {
		_id = id;
		synchronized(this) {
			_sessionData.setValue("UACISessionID", _id);
		}
	}

	public void setSessionData(InteractSessionData sessionData) {
		this._sessionData = sessionData;
	}
	
	@Override
	public IInteractSessionData getSessionData() {
		return this._sessionData;
	}
	
	public boolean hasSessionData(String name) {
		return this._sessionData.hasNode(name);
	}
	
	/**
	 * Method looks for the definition of the name given to know whether it
	 * has been defined by user as an event pattern. If so, the live pattern state
	 * is checked for a live session, and the stored state for a stored session.
	 * Otherwise the plain session attribute is returned.
	 */
	public Object getSessionData(String name) {
		Object value = null;

		String eventPatternPrefix = DeploymentCacheManager.getInstance().getEventPatternPrefix();
		
		name = CommonDataCache.getCaseInsensitiveInternedString(name);
		
		// Only names with the deployment's event pattern prefix are looked up as patterns. Other
		// names, and patterns with no definition, go straight to the plain attribute lookup below.
		if (name.startsWith(eventPatternPrefix)) {
			IStatefulEventPattern patternDef = DeploymentCacheManager.getInstance().
					getEventPattern(name);
			
			if (patternDef != null) {	
				if (live) {
					value = EventPatternStateManager.getInstance().
							getEventPatternStatus(patternDef, this);
					
					if(_logger.isTraceEnabled()) {
						_logger.trace("Got live value for event pattern " +
								name + "=" + value);
					}
					
				} else {
					Object sessObj = _sessionData.getValue(name);
					
					Object ptnStateInSession = null;
					
					// Stored pattern state may be a single value or a collection. Only the first
					// element of a collection is used, and an empty collection counts as no state.
					if ((sessObj != null) && (sessObj instanceof Collection<?>)) {
						Collection<?> objCol = (Collection<?>) sessObj;
						
						if (!objCol.isEmpty()) {
							ptnStateInSession = objCol.iterator().next();
						}
					} else {
						ptnStateInSession = sessObj;
					}
					
					// Stored state is decoded only from a Number, by its byte value. Anything else
					// leaves the value null, and then the plain session attribute is returned.
					if (ptnStateInSession instanceof Number) {
						value = EventPatternStatus.getStatus(((Number) ptnStateInSession).byteValue());
					}	
					
					if(_logger.isTraceEnabled()) {
						_logger.trace("Got stored value for event pattern " +
								name + "=" + value + " (" + sessObj + ")");
					}
				}
			} else {
				if(_logger.isTraceEnabled()) {
					_logger.trace("Unable to find the definition of event pattern " + name);
				}
			}
		}
		
		// Also reached when a pattern lookup yields null, so the raw stored attribute is returned
		// in that case.
		if (value == null) {
			value = this._sessionData.getValue(name);
			if(_logger.isTraceEnabled()) {
				_logger.trace("Got value for attribute " + name + "=" + value);
			}
		}
		
		return value;
	}

	/**
	 * @return holder of information data about flowchart execution. 
	 */
	public InteractSessionBatchExecutionContext getInteractSessionBatchExecutionContext() {
		return _sessionBatchExecutionContext;
	}
	
	/**
	 * Replaces the holder of information data about flowchart execution.
	 */
	public void setInteractSessionBatchExecutionContext(InteractSessionBatchExecutionContext batchContext){
		this._sessionBatchExecutionContext = batchContext;
	}
	
	@Override
	public IAudienceID getAudienceId() {
		return this._sessionData.getAudienceId();
	}	
	
	/**
	  * This method updates the audience id on session data.
	  * @param audienceId
	  */
	 public void setAudienceId(IAudienceID audienceId) {
         this._sessionData.setAudienceId(audienceId);
	 }

    public void addSessionData(NameValuePair[] nvps) {
        synchronized(this) {
            for (NameValuePair nvp : nvps) {
                _sessionData.setValue(nvp);
            }
        }
        
    }
    
    public void addSessionData(Map<String, Object> map) {
        synchronized(this) {
        	this._sessionData.addData(map);
        }
    }
    
    /**
     * This method takes care of updating or setting data on the session data
     * existing in this interactsession.
     * @param data
     */
    public void addSessionData(IInteractSessionData data) {
        synchronized(this) {
            this._sessionData.addSessionData(data);
        }
    }
    
	/**
	 * Offer groups suppressed for the current audience, or an empty map
	 * when suppression rules are ignored.
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getSuppressedOfferGroups() {
		SuppressedOffers suppressedForAudience = _suppressedOffers.get(getAudienceId()); 
		if ((suppressedForAudience != null) && 
				(!getBooleanParameterValue("UACIIgnoreSuppressionRules", false))) {
			return Collections.unmodifiableMap(suppressedForAudience.suppressedOfferGroups);
		} else {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Consults blacklisted attributes to see whether this offer code should be suppressed.
	 * Also consults the offers that have been suppressed and responded to previously
	 * with the way the offer suppression behavior is configured. 
	 * @param offerCode
	 */
	public boolean shouldSuppressOffer(IOfferCode offerCode) {
		boolean suppress = false;
		
		// The blacklist is checked first and is not scoped by audience. UACIIgnoreSuppressionRules
		// does not bypass it; only UACIIgnoreBlackList does.
		if (!getBooleanParameterValue("UACIIgnoreBlackList", false)) {		
			 suppress = (_blacklistOfferCodes.contains(offerCode));
			 if (suppress)  {
				 return true;
			 }
		}
		
		if (getBooleanParameterValue("UACIIgnoreSuppressionRules", false)) {
			return false;
		}

		IAudienceID audienceId = getAudienceId();
		
		SuppressedOffers suppressedForAudience = _suppressedOffers.get(audienceId);
		
		if (suppressedForAudience != null &&
				(suppressedForAudience.respondedOfferCodes.contains(offerCode) ||
				suppressedForAudience.suppressedOfferCodes.contains(offerCode))) {
			return true;
		}
		// In SuppressionInSession mode, a response made under any audience of this session
		// suppresses the offer for every audience. Only responded codes count here, not
		// rule-suppressed codes or groups.
		if (_offerSuppressionBehavior == OfferSuppressionBehavior.SuppressionInSession) {
			// check the responses of the other audiences in this session
			 for (Map.Entry<IAudienceID, SuppressedOffers> e : _suppressedOffers.entrySet()) {
				 if (e.getKey().equals(audienceId)) continue;

				 suppress = e.getValue().respondedOfferCodes.contains(offerCode);
				 if(suppress) return suppress;
			 }	
		}
		return suppress;
	}
	
	/**
	 * Suppresses an offer group for the current audience.
	 * @param attributeName
	 * @param attributeValue
	 */
	public void addSuppressedOfferGroup(String attributeName, Object attributeValue) {
		synchronized(this) {
			SuppressedOffers suppressedForAudience = getSuppressedOffersForAudience();
			suppressedForAudience.suppressedOfferGroups.put(attributeName, attributeValue);
		}
	}
	
	/**
	 * Suppresses an offer code for the current audience.
	 * @param suppressedOfferCode
	 */
	public void addSuppressedOfferCode(IOfferCode suppressedOfferCode) {
		synchronized(this) {
			SuppressedOffers suppressedForAudience = getSuppressedOffersForAudience();
			suppressedForAudience.suppressedOfferCodes.add(suppressedOfferCode);
		}
	}	
	
	/**
	 * Records an offer code the current audience responded to; ignored
	 * when suppression is disabled.
	 * @param suppressedOfferCode
	 */
	public void addRespondedOfferCode(IOfferCode suppressedOfferCode) {
		// With NoSuppression, responses are never recorded, so shouldSuppressOffer only ever sees
		// rule-based suppressions.
		if (this._offerSuppressionBehavior == OfferSuppressionBehavior.NoSuppression)
			return;
		synchronized(this) {
			SuppressedOffers suppressedForAudience = getSuppressedOffersForAudience(); 
			suppressedForAudience.respondedOfferCodes.add(suppressedOfferCode);
		}
	}
	
	/**
	 * Creates the entry for the current audience on first use. Callers hold the session lock,
	 * because the map is a plain HashMap.
	 */
	private SuppressedOffers getSuppressedOffersForAudience() {
		IAudienceID audienceId = getAudienceId();
		SuppressedOffers suppressedForAudience = _suppressedOffers.get(audienceId);
		if (suppressedForAudience == null) {
			suppressedForAudience = new SuppressedOffers();
			_suppressedOffers.put(audienceId, suppressedForAudience);
		}
		return suppressedForAudience;
	}

	/**
	 * Adds offer codes to the blacklist.
	 * @param suppressedOfferCodes
	 */
	public void addBlacklistOfferCodes(List<IOfferCode> suppressedOfferCodes) {
		if(null == suppressedOfferCodes || suppressedOfferCodes.size() == 0)
			return;
		synchronized(this) {
			this._blacklistOfferCodes.addAll(suppressedOfferCodes);
		}
		
	}

	/**
	 * @return Map<OfferCodeCellCodeKey, IScoreOverride>
	 */
	public Map<OfferCodeCellCodeKey, IScoreOverride> getOffersBySQLByOfferCodeMap() {
		return Collections.unmodifiableMap(_offersBySQLMap);
	}

	/**
	 * @param map Map<OfferCodeCellCodeKey, IScoreOverride>
	 */
	public void addOffersBySQLByOfferCodeMap(Map<OfferCodeCellCodeKey, IScoreOverride> map) {
		if(null == map) return;
		
		synchronized(this) {
			this._offersBySQLMap.putAll(map);
		}
	}

	/**
	 * @return Map<OfferCodeCellCodeKey, IScoreOverride>
	 */
	public Map<OfferCodeCellCodeKey, IScoreOverride> getScoreOverrideByOfferCodeMap() {
		return Collections.unmodifiableMap(_scoreOverrideByOfferCodeMap);
	}

	/**
	 * @param map Map<OfferCodeCellCodeKey, IScoreOverride>
	 */
	public void addScoreOverrideByOfferCodeMap(Map<OfferCodeCellCodeKey, IScoreOverride> map){
		if(null == map || map.size() == 0)
				return;
		synchronized(this) {
			this._scoreOverrideByOfferCodeMap.putAll(map);
		}
	}		
	
	/**
	 * Set the interactive channel based on id and name
	 *  @param interactiveChannelId
	 *  @param interactiveChannelName
	 */
	public void setInteractiveChannel(long interactiveChannelId, String interactiveChannelName) {
		synchronized(this) {
			// Channel, event and interaction point ids are stored as Double, and their getters
			// cast back from Double. Writing these keys with another numeric type would cause a
			// ClassCastException there.
			this._sessionData.setValue("UACIInteractiveChannelID", (double)interactiveChannelId);		
			this._sessionData.setValue("UACIInteractiveChannelName", interactiveChannelName);
		}
	}

	/**
	 *  Returns interactive channel id. Can be 0. Must check return value.
	 */
	public long getInteractiveChannelId() {
		// A missing channel id is reported as 0, so callers cannot tell it apart from a channel
		// whose id is 0.
		Double icId = (Double)_sessionData.getValue("UACIInteractiveChannelID");
		if (icId != null) {
			return icId.longValue();
		} else {
			return 0;
		}
	}

	/**
	 *  Returns interactive channel name or null if not present
	 */
	public String getInteractiveChannelName() {
		String value = (String) _sessionData.getValue("UACIInteractiveChannelName");
		return value;
	}	
	
	/**
	 * Set the event id and name on the interact session.
	 * @param eventId
	 * @param eventName
	 */
	public void setEvent(long eventId, String eventName) {
		synchronized(this) {
	 		this._sessionData.setValue("UACIEventID", (double)eventId);
	 		this._sessionData.setValue("UACIEventName", eventName);
		}
 	}
	
	/**
	 * Get the event name from Interact session.
	 */
	public String getEventName() {
		String eventName = (String)this._sessionData.getValue("UACIEventName");
		return eventName;
	}
	
	/**
	 * Get the event id from Interact session.
	 */
	public long getEventId() {
		Double eventIdDbl = (Double)this._sessionData.getValue("UACIEventID");		
		if (eventIdDbl != null) {
			return eventIdDbl.longValue();
		} else {
			return 0;
		}
	}

	/**
	 * Set the interaction point id and name on the interact session.
	 * @param interactionPointId
	 * @param interactionPointName
	 */
	public void setInteractionPoint(long interactionPointId, String interactionPointName) {
		synchronized(this) {
			// A null name clears both the id and the name, whatever id is passed.
			if(interactionPointName == null) {
				this._sessionData.setValue("UACIInteractionPointID", null);
				this._sessionData.setValue("UACIInteractionPointName", null);		
			} else {
				this._sessionData.setValue("UACIInteractionPointID", (double)interactionPointId);
				this._sessionData.setValue("UACIInteractionPointName", interactionPointName);
			}
		}
	}

	public String getInteractionPointName() {
		String eventPointName = (String)this._sessionData.getValue("UACIInteractionPointName");
		return eventPointName;
	}
	
	public long getInteractionPointId() {
		Double eventPointIdDbl = (Double)this._sessionData.getValue("UACIInteractionPointID");
		if (eventPointIdDbl != null) {
			return eventPointIdDbl.longValue();
		} else {
			return 0;
		}
	}	

	/**
	 * Get the set of segments returned by the current flowchart batch.
	 */
	public Set<Segment> getSegments() {
		SegmentationResultCacheObject flowchartResultCache = 
				this._sessionBatchExecutionContext.getSegmentationResults();
		if(null != flowchartResultCache) {
			return flowchartResultCache.getSegments();		
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Whether segmentation of the current batch is still running. If not, the
	 * flowchart results are collected into the session data.
	 */
	public boolean isFlowchartRunning() {
		boolean running = _sessionBatchExecutionContext.isSegmentationRunning();

		if (_logger.isDebugEnabled()) {
			_logger.debug("Is flowchart running? " + 
					running + " batchid:" + _sessionBatchExecutionContext.flowchartExecutionBatchId);
		}
				
		// Checking whether segmentation is done also collects finished results into the session
		// data as a side effect.
		if (!running) getFlowchartResult();
		
		return running;
	}

	public boolean waitForFlowchart(ResponseImpl res) {
		boolean running = isFlowchartRunning();
		boolean didWeBeatTheClock = true;
		
		if(running) {
			if(_logger.isDebugEnabled()) {
				_logger.debug("Going to wait for flowchart to complete");
			}
			
			// Waits at most the configured segmentation time. On timeout an advisory message is
			// added to the response, when one is given, and false is returned.
			didWeBeatTheClock = SegmentationResultUtil.getInstance().waitForUpdate(this._id, 
				ConfigurationManager.getInstance().getOfferServingBean().
					getSegmentationMaxWaitTimeInMS());
			
			if(!didWeBeatTheClock) {
				_logger.warn("Flowchart execution timed out for session " + this._id);
				if(null != res) {
					AdvisoryMessageUtil.getInstance().addMessage(_logger, res,
							Response.STATUS_WARNING,
							AdvisoryMessageCodes.TIMEOUT_REACHED_ON_GET_OFFERS_CALL, null, this._id);
				}
			}
		}
		return didWeBeatTheClock;
	}
	
	public void getFlowchartResult() {	
		List<Map<String,Object>> attributes =  _sessionBatchExecutionContext.processFlowchartResult();
		
		// Null or empty results leave the session data unchanged.
		if (attributes == null || attributes.size() == 0) {
			return;
		}
		
		synchronized (this) {
			for (Map<String,Object> attrMap: attributes) {		
		 		addSessionData(attrMap);			
			}
		}
	}
	
	public synchronized void addFlowchartResult(FlowchartResult result) {
		this._sessionBatchExecutionContext.addFlowchartResult(result);
	}

	public Map<Long, List<SystemException>> getFlowchartExceptions() {
		// Throws NullPointerException when the current batch has no segmentation results yet, for
		// example right after construction.
		return this._sessionBatchExecutionContext.getSegmentationResults().getExceptions();
	}
	/**
	 * This method will generate an identifier that can be used as a unique identifier for every
	 * flowchart execution request. This id keeps the flowchart request and its
	 * callback consistent.
	 * @return
	 */
	private long generateBatchId() {
        // current time in millis followed by 4 digits of the counter
        return System.currentTimeMillis() * 10000 + _counter++;
	}
	
	/**
	 * Starts a new flowchart batch: generates a batch id, prepares the given flowcharts,
	 * maps each flowchart id to its execution id, makes the new batch current and runs
	 * the flowcharts.
	 * 
	 * @param audienceId
	 * @param flowcharts list of Flowchart
	 * @return the batch id, or the current one if no flowcharts are given
	 */
	public long initSegmentation(IAudienceID audienceId, List<Flowchart> flowcharts) {
		// An empty list starts no batch and returns the current batch id unchanged. A null list
		// throws here, unlike initReSegmentation, which accepts null.
		if(flowcharts.isEmpty())
			return _sessionBatchExecutionContext.flowchartExecutionBatchId;

		long newBatchId = generateBatchId();
		
		//We keep track of all flowcharts that were launched for this session
		int numberOfFlowchartsLaunched = 0;
		
		SegmentationCompletionHandler segCmpletionHandler = new SegmentationCompletionHandler();
		// The callback data carries the new batch id, so completions from an older batch can be
		// told apart from those of the batch made current below.
		SegmentationCallbackData callbackData = new SegmentationCallbackData(_id, newBatchId);
		
		HashMap<Long, FlowchartScheduler> flowchartsToRun = 
			FlowchartEngine.getInstance().prepareFlowChartSchedulersToRun(flowcharts,
				audienceId, _sessionData, this._debug, false, segCmpletionHandler, callbackData);
		
		// Keys are flowchart ids and values are the execution ids returned by the engine, so a
		// later reseg can find and abort the earlier run of the same flowchart.
		ConcurrentHashMap<Long, Long> flowchartIdToExecutionIdMap = 
						new ConcurrentHashMap<Long, Long>(flowcharts.size());
		
		for (Map.Entry<Long, FlowchartScheduler> e : flowchartsToRun.entrySet()) {
			
			Long flowchartExecId = e.getKey();
			FlowchartScheduler scheduler = e.getValue();
			flowchartIdToExecutionIdMap.put(scheduler.getFlowchartId(), flowchartExecId);
		}
		
		InteractSessionBatchExecutionContext batchExecContext = new InteractSessionBatchExecutionContext(_id,
					newBatchId, flowchartIdToExecutionIdMap);
		// The context is swapped and the flowcharts are started under the session lock, so reseg
		// or result handling on another thread never sees the new context without its runs, or the
		// runs without the context.
		synchronized(this) {
			//Set the context on the session
			//Start the execution
			this._sessionBatchExecutionContext = batchExecContext;
			if (_logger.isDebugEnabled()) {
				_logger.debug(_id, "calling executeFlowchart for sessionID:" + _id + " and batch id: " + newBatchId);				
			}
			
			for (Map.Entry<Long, FlowchartScheduler> e : flowchartsToRun.entrySet()) {
				Long flowchartExecutionId = e.getKey();
				FlowchartScheduler scheduler = e.getValue();
				FlowchartEngine.getInstance().run(flowchartExecutionId, scheduler);
				if (_logger.isDebugEnabled()) {
					_logger.debug(_id, "SessionID:" + _id + " flowchartExecutionId:" + String.valueOf(flowchartExecutionId)); 
				}
				numberOfFlowchartsLaunched++;
			}
			
		}
		
		if (_logger.isDebugEnabled()) 
			_logger.debug("Launched : " + numberOfFlowchartsLaunched + " from Provided flowcharts: "
					+ flowcharts.size());

		return newBatchId;
	}
	
	/**
	 * Reruns the given flowcharts within the current batch. Flowcharts still scheduled
	 * are left alone; other earlier executions are aborted and replaced.
	 * @param audienceId
	 * @param flowcharts
	 */
	public void initReSegmentation(IAudienceID audienceId, List<Flowchart> flowcharts) {	
		if(null == flowcharts || flowcharts.size() == 0) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Nothing requested to run for reseg");
			}
			return;
		}
		
		if (_logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			
			for (Flowchart fc : flowcharts) {
				buf.append(fc.getFlowchartName()).append("(")
					.append(fc.getFlowchartId()).append("), ");
			}
				
			_logger.debug(_id, "Interactsession initresgmenation for sessionID: " 
					+ _id + " batch id: " + 
					_sessionBatchExecutionContext.flowchartExecutionBatchId +
					" for flowcharts " + buf.toString());				
		}
		
		//We keep track of all flowcharts that were launched for this session
		int numberOfFlowchartsLaunched = 0;
		
		synchronized(this) {
			// Reseg runs inside the current batch and never creates a new batch id, so its results
			// join the results already gathered for this batch.
			long currentBatchId = _sessionBatchExecutionContext.flowchartExecutionBatchId;
			List<Flowchart> flowchartsToReRun = new LinkedList<Flowchart>();
			
			for(Flowchart fc : flowcharts) {							
				Long currentExecutionId = _sessionBatchExecutionContext.
						getFlowchartExecutionId(fc.getFlowchartId());			
				if(currentExecutionId != null) {
					FlowchartExecutionState state = FlowchartEngine.getInstance()
								.getExecutionState(currentExecutionId);

					// A flowchart that is still only scheduled has not read the session data yet,
					// so it will see the latest values without being run again.
					if(state == FlowchartExecutionState.SCHEDULED) {
						//we're already set up to run, so no need to reexecute again
						if (_logger.isDebugEnabled()) {
							_logger.debug("Not reexecuting Flowchart: " + fc.getFlowchartName() +
									" (" + fc.getFlowchartId() + ") as found previous scheduled execution id: " + currentExecutionId);
						}
					} else {										
						// The old execution is unregistered before the abort is tried. If the
						// abort fails, the failure is only logged and the flowchart is still
						// rerun, so a late result from the old execution no longer maps to this
						// flowchart.
						_sessionBatchExecutionContext.removeflowchartExecution(fc.getFlowchartId());						
						flowchartsToReRun.add(fc);	
						
						try {							
							if (_logger.isDebugEnabled()) {
								_logger.debug("Initiating flowchart execution abortion: " + fc.getFlowchartName() +
										" (" + fc.getFlowchartId() + ") for execution id: " + currentExecutionId);
							}							
							
							FlowchartEngine.getInstance().abortExecution(currentExecutionId);
						} catch (SystemException e) {
							if (_logger.isDebugEnabled()) {
								_logger.debug("Could not abort flowchart execution id: " + 
										currentExecutionId + " - " + e.getLocalizedMessage());
							}
						}
					}				
				} else {
					flowchartsToReRun.add(fc);
					
					if (_logger.isDebugEnabled()) {
						_logger.debug("Initiating flowchart execution: " + fc.getFlowchartName() +
								" (" + fc.getFlowchartId() + ") for the first run in this session");
					}	
				}		
			}
			
			//nothing to run in this cycle
			if(flowchartsToReRun.isEmpty()) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Nothing should be run for reseg");
				}
				// When every requested flowchart is still scheduled, no schedulers are prepared at
				// all.
				return;
			}
			
			SegmentationCompletionHandler segCmpletionHandler = 
					new SegmentationCompletionHandler();
			SegmentationCallbackData callbackData = new SegmentationCallbackData(_id, currentBatchId);
			HashMap<Long, FlowchartScheduler> flowchartsToRun = 
				FlowchartEngine.getInstance().prepareFlowChartSchedulersToRun(flowchartsToReRun,
				audienceId, _sessionData, this._debug, false, segCmpletionHandler, callbackData);
			
			if (_logger.isDebugEnabled()) {
				StringBuilder buf = new StringBuilder();
				
				for (Flowchart fc : flowchartsToReRun) {
					buf.append(fc.getFlowchartName()).append("(")
						.append(fc.getFlowchartId()).append("), ");
				}
					
				_logger.debug(_id, "initReSegmentation calling executeFlowchart for sessionID:" + _id +
						" and batch id: " + currentBatchId +
						" for flowcharts " + buf.toString());				
			}
			
			for (Map.Entry<Long, FlowchartScheduler> e : flowchartsToRun.entrySet()) {
				long flowchartExecutionId = e.getKey().longValue();
				FlowchartScheduler scheduler = e.getValue(); 
				//register it
				_sessionBatchExecutionContext.addflowchartExecution(scheduler.getFlowchartId(),
						flowchartExecutionId);

				FlowchartEngine.getInstance().run(flowchartExecutionId, scheduler);
				
				if (_logger.isDebugEnabled()) {
					_logger.debug(_id, "SessionID:" + _id + " flowchartExecutionId:" + 
								String.valueOf(flowchartExecutionId) + 
								" for flowchart " + String.valueOf(scheduler.getFlowchartId())); 
				}
				numberOfFlowchartsLaunched++;
			}			
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Launched : " + numberOfFlowchartsLaunched + " from Provided flowcharts: "
					+ flowcharts.size() + " - " + _sessionBatchExecutionContext.isSegmentationRunning());			
		}		
	}
	
	public long getCurrentFlowchartBatchID() {
		return _sessionBatchExecutionContext.flowchartExecutionBatchId;
	}

	public void setLastRecommendedList(List<com.pridaria.interact.treatment.optimization.v2.ITreatment> lastRecommendedList) {
		addLastRecommendedList(lastRecommendedList, true);		
	}
	
	/**
	 * Each treatment added here is regarded as presented to the end user.
	 * Personalized treatments are recorded as TreatmentData and their treatment
	 * codes kept as the last recommended list. 
	 * @param lastRecommendedList
	 * @param replaceExistingRecords whether the previous list is cleared first
	 */
	public void addLastRecommendedList(List<ITreatment> lastRecommendedList, boolean replaceExistingRecords) {
		if(null == lastRecommendedList || lastRecommendedList.size() == 0)
			return;
		synchronized(this) {
			if(replaceExistingRecords) {
				clearLastRecommendedList();
			}
			
			DeploymentCache deploymentCache = getDeployment();
			
			// Only personalized treatments are recorded. Other treatments are skipped and do not
			// appear in the last recommended list.
			for(ITreatment treatment : lastRecommendedList) {
				if(treatment instanceof PersonalizedTreatment) {
					 TreatmentData cData = addTreatmentData((PersonalizedTreatment) treatment, deploymentCache);
					 this._lastRecommendedList.add(cData.getTreatmentCode());
				}
			}
		}
	}

	/**
	 * Lazily resolves the deployment of the session's interactive channel.
	 * @return the deployment, or null if no interactive channel is set
	 */
	public DeploymentCache getDeployment() {
		// The deployment is cached once found. If no channel id is set yet, null is returned and
		// the lookup is tried again on the next call. A later channel change does not refresh the
		// cache.
		if(null == this.icDeployment) {
			Double icId = (Double)this._sessionData.getValue("UACIInteractiveChannelID");
			if(null != icId) {
				this.icDeployment = DeploymentCacheManager.getInstance().getDeploymentCache(icId.longValue());
			}
		}
		return this.icDeployment;
	}
	
	public List<String> getLastRecommendedList() {
		return this._lastRecommendedList;
	}
	
	public void clearLastRecommendedList() {
		this._lastRecommendedList.clear();
	}

	public int getNumberOfTimesOfferHasBeenPresented(long offerId) {
		Long id = Long.valueOf(offerId);
		
		MutableInteger number = this._offerToNumberPresentedMap.get(id);
		
		// Offers never presented report 0.
		if(number == null)
			return 0;
		
		return number.get();
	}
	
	public void incrementNumberOfTimesOfferHasBeenPresented(long offerId) {
		Long id = Long.valueOf(offerId);
		synchronized(this) {
			MutableInteger number = this._offerToNumberPresentedMap.get(id);
			// The first presentation stores a count of 1.
			if(number == null) {
				this._offerToNumberPresentedMap.put(id, new MutableInteger(1));
			} else {
				number.incrementAndGet();
			}	
		}
	}

	public long getDeploymentId() {
		return this._deploymentId;
	}

	public void setDeploymentId(long deploymentId) {
		this._deploymentId = deploymentId;
	}

	/**
	 * Cleans the session data associated with blacklists and whitelists.
	 * The parameters UACIPurgePriorBlackListOnLoad (default true) and
	 * UACIPurgePriorWhiteListOnLoad (default false) tell whether the old lists
	 * should be purged. Responded offers are cleared when suppression only
	 * lasts till the audience changes.
	 * 
	 * @param parameters
	 */
	public void cleanOldData(NameValuePair[] parameters) {
		boolean purgeBlackList = getBooleanParameterValue(parameters, "UACIPurgePriorBlackListOnLoad", true);
		boolean purgeWhiteList = getBooleanParameterValue(parameters, "UACIPurgePriorWhiteListOnLoad", false);

		synchronized(this) {
			if(purgeBlackList) {
				this._blacklistOfferCodes.clear();
			}
			
			if(purgeWhiteList) {
				this._scoreOverrideByOfferCodeMap.clear();
			}
			
			// Responded codes are cleared for every audience, not only the current one.
			// Rule-suppressed codes and groups are kept.
			if (_offerSuppressionBehavior == OfferSuppressionBehavior.SuppressionTillAudienceChange) {
				for (SuppressedOffers suppression : this._suppressedOffers.values()) {
					suppression.respondedOfferCodes.clear();
				}
			}
		}
	}
	
	/**
	 * Clears the suppressed offer codes and groups of the current audience.
	 */
	public synchronized void purgeSuppressedLists() {
		SuppressedOffers suppression = _suppressedOffers.get(getAudienceId());
		
		if (suppression != null) {
			suppression.suppressedOfferCodes.clear();
			suppression.suppressedOfferGroups.clear();
		}		
	}
	
	/**
	 * Lifts the suppression of an offer code for the current audience.
	 * @param offerCode the offer code to remove from suppression list.
	 */
	public synchronized void removeSuppression(IOfferCode offerCode) {	
		SuppressedOffers suppression = _suppressedOffers.get(getAudienceId());
		
		if (suppression != null) {
			suppression.suppressedOfferCodes.remove(offerCode);
		}
	}
	
	/**
	 * Lifts the suppression of an offer group for the current audience; also
	 * clears the suppressed offer codes.
	 * @param attributeName - the offer groups with this name to remove from suppression list.
	 */
	public synchronized void removeSuppressedOfferGroup(String attributeName) {
		SuppressedOffers suppression = _suppressedOffers.get(getAudienceId());
		
		if (suppression != null) {
			// Removing one group also clears all suppressed offer codes of the audience, since
			// codes derived from the group cannot be told apart from the rest.
			suppression.suppressedOfferCodes.clear();
			suppression.suppressedOfferGroups.remove(attributeName);
		}		
	}	
	
	/**
	 * This looks up a parameter value to determine its boolean value.
	 * A parameter that is found but not recognized as true is false.
	 * 
	 * This will do the following based on the parameter's data type:
	 *  String: check if the value equals true or yes (ignoring case). Otherwise,
	 *  parses parameter value into a double and compares to 1.
	 *  Numeric: compares the integer part of the value to 1
	 *  If the parameter is not in the list, the session value is used.
	 *  @param parameters list that should be searched.
	 *  @param paramName the parameter to find
	 *  @param defaultValue The value to use if parameter is not found 
	 */
	public boolean getBooleanParameterValue(NameValuePair[] parameters, String paramName,
			boolean defaultValue) {

		Boolean value = null;
		
		if(parameters != null) {
			NameValuePair theParameter = null;
			
			for(NameValuePair nvp : parameters) {
				if(nvp.getName().equalsIgnoreCase(paramName)) {
					theParameter = nvp;
					break;
				}
			}

			if(theParameter != null) {
				
				// A parameter that is present but unrecognized counts as false, and in that case
				// the session value and the default are not consulted.
				value = Boolean.FALSE;
				
				// Numeric values are truncated before the comparison, so 1.9 counts as true and
				// 0.9 counts as false.
				if (theParameter.getValueDataType().equals("numeric")) {
					if(theParameter.getValueAsNumeric().intValue() == 1) {
						value = Boolean.TRUE;
					}
				} else if(theParameter.getValueDataType().equals("string")) {
					String flagStr = theParameter.getValueAsString();
					// Expected is either 1 or 0, but handle the more human representation. 
					if(flagStr.equalsIgnoreCase("true") || flagStr.equalsIgnoreCase("yes")) {
						value = Boolean.TRUE;
					} else {
						try {
							// A string is true only when it parses exactly to 1.0. Unparsable text
							// is logged and left false.
							if(Double.parseDouble(flagStr) == 1.0) {
								value = Boolean.TRUE;
							}
						} catch (Exception ex) {
							_logger.debug("Expected a double value of either 1 or 0 from parameter " +
												paramName + ", but was provided " + flagStr);
						}
					}
				}
 			}
		}
		
		// Reached only when the parameters are null or do not contain the name. The value then
		// falls back to the session attribute, and to the default after that.
		if(value == null) {
			value = getBooleanParameterValue(paramName, defaultValue);
		}
		
		return value == null? defaultValue : value.booleanValue();
	}
	
	/**
	 * This is a convenience method for looking up a boolean parameter by name.
	 * return a configured value from session or default value if parameter is not
	 * set in session. The possible configured values are based on the NVPUtil.getBooleanValue();
	 * See that method for more details.
	 */
	public boolean getBooleanParameterValue(String paramName, boolean defaultValue) {
		
		boolean value = defaultValue;
		
		NameValuePair nvp = _sessionData.getDataAsNameValuePair(paramName);
		
		if(nvp != null) {
			Boolean paramValue = NVPUtil.getBooleanValue(nvp);
			if(paramValue != null) {
				value = paramValue;
			}
		}
		
		return value;		
	}
	

	/**
	 * Holds the treatments recorded by addLastRecommendedList; the lookups below search it by the
	 * current audience.
	 */
	private TreatmentDataRepository contactRepository = new TreatmentDataRepository();
	private TreatmentData addTreatmentData(PersonalizedTreatment treatment,
							DeploymentCache deploymentCache) {
		
		TreatmentData cData = TreatmentDataManager.getInstance().create(treatment, this, deploymentCache);
		
		contactRepository.addTreatmentData(cData);
		
		return cData;
	}

	public TreatmentData findByTreatmentCode(String trmtCode) {
		return contactRepository.findByTreatmentCode(getAudienceId(), trmtCode);
	}

	public TreatmentData findByOfferCode(IOfferCode offerCode) {
		return contactRepository.findByOfferCode(getAudienceId(), offerCode, null, null, null);
	}

	public Collection<TreatmentData> getAllPresentedTreatments() {
		return contactRepository.getAllPresentedTreatments();
	}
}
