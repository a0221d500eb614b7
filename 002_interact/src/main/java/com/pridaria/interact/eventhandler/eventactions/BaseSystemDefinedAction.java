package com.pridaria.interact.eventhandler.eventactions;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.TrackingCodeBean;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.EventType;
import com.pridaria.interact.runtime.types.TrackingCodeType;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IOffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * BaseSystemDefinedAction is the base class for all system defined events
 *
 */
public abstract class BaseSystemDefinedAction extends BaseEventAction
{
	/**
	 * The logger used to write information, warning or error messages.
	 */
	private static InteractLogger logger = InteractLogger.getLogger(BaseSystemDefinedAction.class);
	
	/**
	 * The Constructor, passing a class name to the parent.
	 * @param name
	 */
	protected BaseSystemDefinedAction(final String name)
	{
		super(name);
	} // constructor
	
	/**
	 * Utility method to get value associate to a given name form a map.
	 * 
	 * @param parameters
	 * @param parameterName
	 * @return retValue with the value.
	 */
	protected static Object getParameterValue(final Map<String,Object> parameters, final String parameterName)
	{
		if(parameters == null) return null;
		return parameters.get(parameterName);
	} // getParameterValue(Map<String,Object>, String)
	
	/**
	 * Determine the tracking code type from the parameters, falling back to the treatment code type.
	 * 
	 * @param parameters
	 * @param audienceLevel
	 * @return the tracking code type
	 */
	protected int getTrackingCodeType(final Map<String,Object> parameters, final String audienceLevel)
	{
		// The treatment code type is the default when the parameter is missing or unrecognised.
		int trackingCodeType = TrackingCodeType.TreatmentCode.ordinal();
	
		Object trackingCodeTypeObj = getParameterValue(parameters, "UACIOfferTrackingCodeType");
		if (trackingCodeTypeObj == null)
		{
			logger.debug("Tracking Code Type is not found. Treatment Code type is used.");
		}
		else
		{
			boolean isTrackingCodeTypeCustom = false;
			
			// Numeric values other than the treatment or offer code ordinals, and names other than
			// those two types, are treated as custom types.
			if (trackingCodeTypeObj instanceof Number)
			{
				int trackingCodeTypeInt = ((Number) trackingCodeTypeObj).intValue();
				if (trackingCodeTypeInt == TrackingCodeType.TreatmentCode.ordinal()
						|| trackingCodeTypeInt == TrackingCodeType.OfferCode.ordinal())
				{
					trackingCodeType = trackingCodeTypeInt;
				}
				else
				{
					isTrackingCodeTypeCustom = true;
				}
			}
			else
			{
				String trackingCodeTypeStr = String.valueOf(trackingCodeTypeObj);
				if (TrackingCodeType.TreatmentCode.toString().equalsIgnoreCase(trackingCodeTypeStr))
				{
					trackingCodeType = TrackingCodeType.TreatmentCode.ordinal();
				}
				else if (TrackingCodeType.OfferCode.toString().equalsIgnoreCase(trackingCodeTypeStr))
				{
					trackingCodeType = TrackingCodeType.OfferCode.ordinal();
				}
				else
				{
					isTrackingCodeTypeCustom = true;
				}
			}
			
			if (isTrackingCodeTypeCustom)
			{
				TrackingCodeBean bean = null;
				try
				{
					// Custom types must be configured for the audience level. A lookup failure is
					// handled the same way as a missing bean.
					bean = ConfigurationManager.getInstance().getOverridePerAudienceBean(audienceLevel).getTrackingCodeBean(trackingCodeTypeObj);
				}
				catch (Exception e)
				{
					// do nothing, let the bean be null
				}
				if (bean == null)
				{
					logger.warn("Tracking Code Type (" + trackingCodeTypeObj + ") is not valid. Treatment Code type is used.");
					trackingCodeType = TrackingCodeType.TreatmentCode.ordinal();
				}
				else
				{
					trackingCodeType = bean.getType();
				}
			}
		} // if
		
		return trackingCodeType;
	} // getTrackingCodeType(Map<String,Object>, String)
	
	/**
	 * 
	 * @param triggeringAction
	 * @param isTrueAction
	 * @param context
	 * @param targetTreatmentList
	 * @return retValue with the events to be handled, or null when there are no treatments.
	 */
	public static List<EventHandler> handleLoggedTreatments(
			final EventActionEnum triggeringAction, 
			final boolean isTrueAction,
			final EventHandlingContext context, 
			final TreatmentData ... targetTreatmentList)
	{
		// Returns null, not an empty list, when no treatments are given. Callers must allow for
		// that.
		if(targetTreatmentList == null || targetTreatmentList.length == 0) return null;
		List<EventHandler> events = new ArrayList<EventHandler>();

		for (TreatmentData trmt : targetTreatmentList)
		{
			// Null treatments and treatments without an offer are skipped and add no events.
			if(trmt == null) continue;
			IOffer offer = trmt.getOffer();
			if(offer == null)
			{
				if(logger.isDebugEnabled()) logger.debug("No offer associate to treatment "+trmt.getTreatmentCode());
			}
			else
			{
				// Each treatment gets its own copy of the context, so the internal parameters of
				// one treatment do not overwrite those of another.
				EventHandlingContext ctx = context.createCopyForFurtherProcessing();
				ctx.addParameter("Internal_BaseEventType", triggeringAction);
				ctx.addParameter("Internal_TriggerAction", isTrueAction);	
				// This key is the one OfferCondition reads to find the treatment under test.
				ctx.addParameter("Internal_TargetTreatment", trmt);
				
				EventType eventType;
				switch(triggeringAction)
				{
					case LogCH:
						eventType = EventType.LogContact;
						break;
					case LogAccept:
						eventType = EventType.LogAccept;
						break;
					case LogReject:
						eventType = EventType.LogReject;
						break;
					// Actions other than the three logging actions give a null event type for the
					// system event lookup.
					default:
						eventType = null;
				}
			
				Collection<EventDefinition> evtLst = DeploymentCacheManager.getInstance()
						.getDeploymentCache(((InteractSession) context.getSession()).getInteractiveChannelId()).getSystemEvent(eventType);
				if(evtLst != null)
				{
					if(logger.isDebugEnabled())
					{
						StringBuilder buf = new StringBuilder();
						for(EventDefinition evt : evtLst)
							buf.append(evt.getName()).append(" (").append(evt.getId()).append("), ");
						logger.debug("There are system defined events triggered: "+buf.toString());
					}

					for(EventDefinition evt : evtLst)
					{
						EventHandler responseTrigerer = new EventHandler(ctx, evt);
						events.add(responseTrigerer);				
					}
				}
				
				// The offer's suppression rule is preferred. The deployment cache copy of the
				// offer is used only when the offer itself has no rule.
				EventDefinition suppressionRule = offer.getSuppressionRule();
				 // read suppression rule from the offer in the deployment cache
				if (suppressionRule == null)
				{
				  long icId = ((InteractSession) context.getSession()).getInteractiveChannelId();
				  IOffer offerInDepCache = 
				         DeploymentCacheManager.getInstance().getOffer(icId, offer.getOfferCode());
				  suppressionRule = offerInDepCache.getSuppressionRule();				  
				}
				if( suppressionRule != null)
				{
				   if(logger.isDebugEnabled())
				       logger.debug("There is a suppresion rule for treatment "+trmt.getTreatmentCode()+" with action "+triggeringAction.name());
				   
				   // The suppression rule handler is added after the system events for the same
				   // treatment.
				   EventHandler ruleHandler = new EventHandler(ctx, suppressionRule);
				   events.add(ruleHandler);
				}				
			}
		}
		
		return events;
	} // handleLoggedTreatments(final EventActionEnum, final boolean, final EventHandlingContext, final TreatmentData ... )
} // class BaseSystemDefinedAction
