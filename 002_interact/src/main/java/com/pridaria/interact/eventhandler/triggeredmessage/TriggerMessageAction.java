package com.pridaria.interact.eventhandler.triggeredmessage;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.EligibilityRule;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.InteractTriggeredMessage;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.InteractTriggeredMessage.TriggeredMessageBranch;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OutboundChannelSelector;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferUtil;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.constraints.ConstraintManager;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.eventactions.IEventAction;
import com.pridaria.interact.eventhandler.eventactions.LogContactEventAction;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.ChannelSelectionHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler.HandlerMode;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.OutboundChannelData;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatcherContainer;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatchingHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.monitoring.TriggeredMessageStats;
import com.pridaria.interact.eventhandler.triggeredmessage.offerselection.BaseOfferSelection;
import com.pridaria.interact.eventhandler.triggeredmessage.offerselection.OfferSelectionMethodManager;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * The class that is is executed on receiving an event that matches a triggered message.
 *
 */

public class TriggerMessageAction implements IEventAction {
	
	private final static InteractLogger _logger = InteractLogger.getLogger(TriggerMessageAction.class);
	/**
	 * One stats MBean per triggered-message id, shared by every action built with that id, so all
	 * of them report to the same JMX counters.
	 */
	private static ConcurrentMap<Long, TriggeredMessageStats> _mbeanMap = new ConcurrentHashMap<Long, TriggeredMessageStats>();
	
	/**
	 * Read once at class load; a change to the auto log contact setting takes effect only after
	 * the class is reloaded.
	 */
	private static boolean autoLogContact = ConfigurationManager.getInstance().
			getTriggeredMessageBean().isAutoLogContact();	
	
	/**
	 * Set via a JVM system property; when true, start time and message id are added to each
	 * gateway's parameter map.
	 */
	private static boolean addPerfData = Boolean.getBoolean("com.ibm.interact.triggeredmessage.addPerfData");
	
	private final Long tmId;
	private final InteractTriggeredMessage tm;
	private TriggeredMessageStats mbean;

	/**
	 * Constructor 
	 * 
	 * @param rule - the triggered message that this object wraps
	 */
	public TriggerMessageAction(InteractTriggeredMessage rule, long actionId) {
		//initialize the identifiers
		this.tmId = actionId;
		this.tm = rule;
		
		//initialize the mbean - only if one does not exist already
		this.mbean = _mbeanMap.get(this.tmId);
		// Only the first action for an id creates and registers the MBean; later ones reuse the
		// map entry even if its registration failed.
		if (this.mbean == null) {
			this.mbean = new TriggeredMessageStats();
			_mbeanMap.put(this.tmId, mbean);
			
			mbean.setName("TM-" + actionId);
			try {
				MonitoringService.getInstance().register(this.mbean);
			} catch (MonitoringException e) {
				_logger.warn("Error registering the corresponding MBean for triggered message " + actionId 
						+ " - no JMX stats will be available for it");
				// The failed MBean stays in the shared map, so later actions with this id pick it
				// up and record stats to an unregistered bean; this instance alone stops
				// recording.
				this.mbean = null;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.eventhandler.eventactions.IEventAction#getName()
	 */
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.eventhandler.eventactions.IEventAction#invoke(com.pridaria.interact.eventhandler.EventHandlingContext)
	 */
	@Override
	public Object invoke(EventHandlingContext context) throws SystemException {
		// Taken before branch selection so the success and error stats cover the whole invocation,
		// delivery included.
		long startTS = System.currentTimeMillis();
		
		try {
			if (_logger.isTraceEnabled()) 
				_logger.trace("Invoking triggered message: " + this.tm);
			
			//evaluate the branches to find a true one
			long ts = System.currentTimeMillis();
			TriggeredMessageBranch selectedBranch = selectBranch(this.tm, context);
			if (this.mbean != null)
				this.mbean.branchSelected(ts);
			if(selectedBranch == null) {
				if (_logger.isDebugEnabled()) 
					_logger.debug("No valid branch");
			}
			else {
				pushOffers(selectedBranch, context.getSession(), startTS);
			}
			
			if (this.mbean != null)
				this.mbean.processSuccess(startTS);
		} catch (Exception e) {
			// Every failure is logged and counted, never rethrown, so the caller always gets null
			// and the event handling carries on.
			_logger.error("Error invoking triggered message " + this.tm, e);
			if (this.mbean != null)
				this.mbean.processError(startTS);
		}
		
		return null;
	}
	
	/**
	 * Evaluates the message rules and returns the first valid branch that evaluates to true
	 * 
	 * @param message
	 * @param context
	 * @return
	 * @throws SystemException 
	 * @throws InteractException 
	 */
	private TriggeredMessageBranch selectBranch(InteractTriggeredMessage message, EventHandlingContext context) 
			throws SystemException, InteractException {
		//find the branch whose rule is true.
		InteractSession session = (InteractSession)context.getSession();
		
		WaitForFlowchartAction flowchartAction = 
				ConfigurationManager.getInstance().
				getTriggeredMessageBean().getFlowchartAction();
		// MandatoryWait aborts the message when segmentation times out; OptionalWait only logs and
		// evaluates the branches anyway.
		if (flowchartAction != WaitForFlowchartAction.DoNotWait) {
			//wait till segmentation is finished
			if (_logger.isDebugEnabled())
				_logger.debug("Checking if segmentation finished");
			
			long startTS = System.currentTimeMillis();
			// Returns false when segmentation did not finish within the wait, which the stats
			// record as a timeout.
			boolean segmentationCompleted = session.waitForFlowchart(null);
			if (this.mbean != null)
				this.mbean.waitedForFlowchart(startTS, !segmentationCompleted);
			
			//if segmentation didn't finish within the timeout
			if (!segmentationCompleted) {
				if (flowchartAction == WaitForFlowchartAction.OptionalWait) {
					_logger.warn("Segmentation does not finish in time, but will continue any way");
				} else if (flowchartAction == WaitForFlowchartAction.MandatoryWait) {
					_logger.error("Segmentation does not finish in time, abort the execution of this TM");
					return null;
				}
			}
		}
		
		TriggeredMessageBranch validBranch = null;
		TriggeredMessageBranch[] tmBranches = message.getAllBranches();
		// Branches are tried in order and the first true one wins, so a branch with no rule
		// shadows every branch after it.
		for (TriggeredMessageBranch branch : tmBranches) {
			EligibilityRule rule = branch.getEligibilityRule();
			String audienceLevel = session.getAudienceId().getAudienceLevel();
			
			boolean result;
			if (rule == null) {
				result = true;
			} else {
				String expAudienceLevel = rule.getAudienceLevel();
				String ruleExpression = rule.getRuleExpression();
				// A blank audience level or blank expression counts as a match; the level
				// comparison ignores case.
				result = (StringUtils.isBlank(expAudienceLevel) || audienceLevel.equalsIgnoreCase(expAudienceLevel))
						&& (StringUtils.isBlank(ruleExpression) || 
							TriggeredMessageRuleEvaluator.getInstance().evaluateExpr(ruleExpression, session));
				if (_logger.isTraceEnabled())
					_logger.trace("Evaluating rule " + ruleExpression + " for expected audience level " + expAudienceLevel + " which results in " + result);
			}

			if (result) {
				validBranch = branch;
				break;
			}
		}
		return validBranch;
	}
	
	/**
	 * Performs offer selection, channel selection and offer delivery.
	 *
	 * @param selectedBranch The selected branch.
	 * @param session The Interact session.
	 * @param startTime The start time stamp for the operation
	 * @throws SystemException
	 * @throws InteractException
	 */
	private void pushOffers( TriggeredMessageBranch selectedBranch, IInteractSession session, Long startTime) 
			throws SystemException, InteractException {
		//invoke the appropriate Offer Selection
		OfferSelection offerSelectionBean = selectedBranch.getOfferSelection();
		OutboundChannelSelector channelSelectorBean = selectedBranch.getOutboundHandler();
		// Both an offer selection and a channel selector are needed; with either missing nothing
		// is delivered and no offer request is cancelled.
		if (offerSelectionBean==null || channelSelectorBean == null) {
			_logger.info("No further action because the offer selection" +
					" and/or channel selection is not specified");
			return;
		}
		
		BaseOfferSelection offerSelectionImpl = 
				OfferSelectionMethodManager.getOfferSelectionMethod(offerSelectionBean);
		if (offerSelectionImpl == null) {
			_logger.info("No further action because the specified offer selection is invalid: " 
					+ offerSelectionBean.getMethod());
			return;
		}
		
		DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(
				((InteractSession)session).getInteractiveChannelName());
		long ts = System.currentTimeMillis();
		List<ITreatment> candidateTreatments = 
				offerSelectionImpl.getOffers((InteractSession)session, deploymentCache, offerSelectionBean);
		if (this.mbean != null)
			this.mbean.offerSelected(ts);
		
		// With no candidates, the method ends without channel selection, persistence or
		// cancellation.
		if (candidateTreatments == null || candidateTreatments.size() == 0) { //no valid offers were returned
			if (_logger.isDebugEnabled()) {
				_logger.debug("No further action because no offer is valid based on " 
						+ "the specified offer selection: " + offerSelectionBean);
			}
		}else{
			if (_logger.isDebugEnabled()) {
				StringBuilder msg = new StringBuilder();
				msg.append("The following treatment will be evaluated for delivery:\n");
				for (ITreatment trmt : candidateTreatments) {
					String offerName = trmt.getOffer().getOfferName();
					IOfferCode offerCode = trmt.getOffer().getOfferCode();
					String trmtCode = trmt.getTreatmentCode();
										
					msg.append("\t").
						append(offerName).append(" (").append(offerCode.toString()).append("; ").
						append("treatment code: ").append(trmtCode).append("\n");
				}
				
				_logger.debug(msg.toString());
			}
			
			//channel selection
			Date timeOfDelivery = TriggeredMessageManager.getTimeOfDelivery(channelSelectorBean.getParamMap());
			if (_logger.isTraceEnabled())
				_logger.trace("Scheduled to be delivered at: " + timeOfDelivery);
			
			Object obj = channelSelectorBean.getParameter("guarantee");
			// Only a Boolean true turns on guaranteed redelivery; a missing parameter or one of
			// any other type means failed deliveries are stored as FAILED.
			boolean guaranteedDelivery = obj instanceof Boolean && ((Boolean)obj);
			Date now = new Date();
			
			TriggeredMessageManager tmManager = TriggeredMessageManager.getInstance();
			//if this is the only offer to be delivered, then UUID and List should be null
			int totalNumberOfOffersToDeliver = 1;
			// With the count fixed at 1, there is no batch id and no dispatcher list, so the batch
			// commit after the loop never runs.
			List<DispatcherContainer> affectedDispatchers = totalNumberOfOffersToDeliver == 1 ? 
					null : new ArrayList<DispatcherContainer>();			
			UUID batchId = totalNumberOfOffersToDeliver == 1 ? null : UUID.randomUUID();
			
			//keep a set of offers were not sent correctly so that they can be 
			//cancelled in the end
			Set<ITreatment> unsentOffers = new HashSet<ITreatment>(candidateTreatments);
			for (ITreatment trmt : candidateTreatments) {
				Offer offer = OfferUtil.convertTreatmentToOffer(
						(InteractSession) session, 
						Arrays.asList(trmt))[0];
				
				ts = System.currentTimeMillis();
				List<OutboundChannelData> channels = 
						ChannelSelectionHelper.getInstance().selectChannels(
								session, channelSelectorBean, tmManager, offer);
				if (this.mbean != null)
					this.mbean.channelSelected(ts);
				if (_logger.isDebugEnabled())
					_logger.debug("For offer " + Arrays.asList(offer.getOfferCode()) + ", the eligible channels are: " + channels);
				
				// Returning here skips the cancellation at the end, so the offer requests of all
				// candidates stay open.
				if (channels.isEmpty()) {
					//no channel found to deliver the offers to, thus 
					//ther is no need to continue processing th rest of them
					return;
				}
				
				boolean offerSent = false;
				for (OutboundChannelData channel : channels) {
					String channelName = channel.getName();

					//check if delayed delivery
					Date chTimeOfDelivery = TriggeredMessageManager.getTimeOfDelivery(channel.getParamMap());
					// A time set on the channel overrides the one from the channel selector; with
					// neither, delivery is immediate.
					if (chTimeOfDelivery == null)
						chTimeOfDelivery = timeOfDelivery;
					
					boolean delayedDelivery = chTimeOfDelivery == null ? false : 
						chTimeOfDelivery.after(now);
					if (delayedDelivery) {
						if(_logger.isDebugEnabled()) {
							StringBuilder logMsg = new StringBuilder();
							logMsg.append("\n***** A Trigger Message Delayed Deliver (begin) *****\n");
							logMsg.append("Offer '" + offer.getOfferName() + 
									"' will be delivered to channel '" + channelName + "' at " + chTimeOfDelivery + "\n");
							logMsg.append("Now time is " + now + "\n");
							logMsg.append("***** A Trigger Message Delayed Deliver (end) *****");
							_logger.debug(logMsg.toString());
						}
					}
					
					Collection<DeliveryHandler> handlers = channel.getHandlers();
					Map<String, NameValuePair[]> handlerMap = new HashMap<String, NameValuePair[]>();
					boolean offerSentToChannel = false;
					for (DeliveryHandler h : handlers) {
						DeliveryHandler.HandlerMode mode = h.getMode();
						
						//if a failover handler and the offer was sent successfully, then don't
						//send it via this handler
						if (offerSentToChannel && mode == HandlerMode.Failover)
							continue;
							
						DispatcherContainer dispatcher = h.getDispatcher();
						GatewayContainer gateway = h.getGateway();
						
						//gateway parameters
						Map<String, Object> paramMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
						
						if (addPerfData) {
							paramMap.put("Perf:StartTime", startTime);
							paramMap.put("Perf:TmId", this.tmId);
						}
						
						Collection<Offer> offersEligibleForDelivery = gateway.validate(
								session.getSessionData(), 
								Arrays.asList(offer), 
								paramMap,
								channelName);
						//if the gateway could not validate this offer, there is nothing to do
						if (offersEligibleForDelivery == null || offersEligibleForDelivery.isEmpty()) {
							if (_logger.isDebugEnabled())
								_logger.debug("Offer " + Arrays.asList(offer.getOfferCode()) 
										+ " not valid for being delivered by gateway " + gateway.getName());
							continue;
						}
						
						// Converted after validation, so any parameters the gateway added to the
						// map go with the dispatch and with the persisted record.
						NameValuePair[] profileData = NVPUtil.convertMapToNVP(paramMap);

						//only a single offer is delivered at this point
						Offer offerForDelivery = offersEligibleForDelivery.iterator().next();
						boolean dispatched = false;
						// Delayed offers are never dispatched here; they fall through to the
						// not-dispatched branch and are stored for later.
						if (!delayedDelivery) {
							//try delivering the offer
							dispatched = DispatchingHelper.getInstance().dispatch(
									batchId, 
									dispatcher,
									channelName,
									gateway.getName(),
									Arrays.asList(offerForDelivery), 
									profileData);
							
							if (!dispatched) {
								_logger.info("Delivery of offer " + 
										Arrays.asList(offer.getOfferCode()) + 
										" failed with dispatcher " + dispatcher.getName() + 
										" with intentioned gateway " + gateway.getName());
							} else {
								if (_logger.isDebugEnabled()) {
									_logger.debug("Delivery of offer " 
											+ Arrays.asList(offer.getOfferCode())
											+ " succeeded with dispatcher " 
											+ dispatcher.getName() 
											+ " with intentioned gateway " 
											+ gateway.getName());
								}
							}
						}

						if (dispatched) {
							offerSentToChannel = true;
							if (affectedDispatchers != null)
								affectedDispatchers.add(dispatcher);
						} else {
							//if delivery fails, save it for redelivery later
							handlerMap.put(h.getName(), profileData);
							
							//if delayed delivery, then it should be sent to the DB with
							//its status set to new. When it is time for it to be sent,
							//TriggeredMessageBackendProcessor will schedule it for
							//delivery.
							if (delayedDelivery) { //asynch
								// A delayed offer counts as sent, so it leaves the unsent set and
								// is persisted as NEW rather than failed.
								offerSentToChannel = true;
							} 
							else {
								if (_logger.isDebugEnabled()) {
									_logger.debug("Failed to deliver offer " + offerForDelivery.getOfferName() + " to channel " + channelName + " via handler " + h.getName());
								}
							}
						}
					}//end handler map loop
					
					if (offerSentToChannel) {
						offerSent = true;
						// Sent on any one channel is enough to keep the offer request from being
						// cancelled.
						unsentOffers.remove(trmt);
						
						//if delayed delivery, then persist it to the DB
						if (delayedDelivery) {
							if(_logger.isTraceEnabled())
								_logger.trace("Persiting triggered message " + this.tm + " for delayed delivery");
							// Dispatched handlers have no entry in this map, so a later backend
							// run will not send the offer again through them.
							tmManager.persistForFutureProcessing(Arrays.asList(offer),
									channelName, 
									handlerMap,
									chTimeOfDelivery,
									TriggeredMessageDeliveryStatus.NEW);
						}
					}
					else {
						//failed to deliver offer; save it to the persistent store and to be
						//redelivered when guarantee flag is set
						TriggeredMessageDeliveryStatus status = guaranteedDelivery ? 
								TriggeredMessageDeliveryStatus.TO_BE_REDELIVERED :
								TriggeredMessageDeliveryStatus.FAILED;
						if (_logger.isTraceEnabled())
							_logger.trace("Persiting triggered message " + this.tm + " with status " + status);
						// An offer that failed on one channel is stored for that channel even if
						// another channel delivers it.
						tmManager.persistForFutureProcessing(Arrays.asList(offer),
								channelName, 
								handlerMap,
								chTimeOfDelivery,
								status);
					}
				}//end of channel data loop

				//an offer that was not sent does not count towards the offers to deliver
				if (!offerSent)
					continue;
				
				//add them to the history map for offer fatigue
				if (session instanceof InteractSession) {
					((InteractSession)session).addLastRecommendedList(Arrays.asList(trmt), true);

					//log an auto contact event on this offer
					if (autoLogContact) {					
						Map<String, Object> evtParams = new HashMap<String, Object>();
						
						evtParams.put("UACIOfferTrackingCode", trmt.getTreatmentCode());
						
						EventHandlingContext context = new EventHandlingContext(session, evtParams);
						Object objRes = LogContactEventAction.getInstance().invoke(context);
						if (objRes instanceof Collection<?>) {
							for (Object objEvt : (Collection<?>) objRes) {
								if (objEvt instanceof EventHandler) {
									EventHandler evtHandler = (EventHandler)objEvt;
									// Each event handler returned by the contact logging is fired
									// right away with no extra context.
									evtHandler.handleEvent(null);
								}
							}
						}
					}
				}//end of if for history map
				
				// Only delivered offers count, so the loop goes on to the next candidate until one
				// is delivered.
				--totalNumberOfOffersToDeliver;
				if (totalNumberOfOffersToDeliver == 0)
					break;
			}//end for loop for offer objects
			
			//if batched, then flush all dispatchers that received offers
			if (batchId != null && 
				affectedDispatchers != null && 
				!affectedDispatchers.isEmpty()) {
				//finished adding offers to the channels; commit all channels
				DispatchingHelper.getInstance().
					dispatch(batchId, null, null, null, null, null);
			}
			
		    //if any offer request is not successfully sent, it should be canceled
			if (!unsentOffers.isEmpty()) {
				// Frees constraint reservations for offers that were never delivered on any
				// channel.
				ConstraintManager constraintMgr = ConstraintManager.getInstance();
				for (ITreatment o : unsentOffers)
					constraintMgr.cancelOfferRequest(deploymentCache, o.getOffer());
			}
		}
	}
}
