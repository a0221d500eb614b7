package com.pridaria.interact.eventhandler;

import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.eventhandler.eventpatterns.PatternEvaluator;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.util.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class captures the context that is present at the time when the event has
 * been fired from within a session. This is used by the event handler to determine
 * what actions, if any, would need to be executed as a consequence of the event
 * posted by the client application.
 *
 */
public class EventHandlingContext
{
	private String eventName;
	private IInteractSession session;
	/**
	 * Case-insensitive maps let parameter names match regardless of case.
	 */
	private Map<String, Object> eventParameters = new CaseInsensitiveHashMap<Object>();
	private Map<String, Object> executionParameters = new CaseInsensitiveHashMap<Object>();
	private List<ITreatment> associatedTreatments;
	private AdvisoryMessageUtil messages = AdvisoryMessageUtil.getInstance();
	
	/**
	 * Default constructor
	 */
	private EventHandlingContext()
	{
		associatedTreatments = new ArrayList<ITreatment>();
	}
	
	private EventHandlingContext(IInteractSession session)
	{
		this();
		this.session = session;
	}
	
	public EventHandlingContext (IInteractSession session, NameValuePair[] parameters)
	{
		this(session);
		
		if (parameters != null && parameters.length > 0)
		{
			for (NameValuePair nvp : parameters)
			{
				Object value = null;
				
				try
				{
					// If the typed conversion fails, falls back to date, then numeric, then
					// string. If all three are null, the name is stored with a null value.
					value = NVPUtil.getValue(nvp);	
				}
				catch (Exception e)
				{
					// Try and read from other attribute types.
					if (nvp.getValueAsDate() != null)
						value = nvp.getValueAsDate();
					else if (nvp.getValueAsNumeric() != null)
						value = nvp.getValueAsNumeric();
					else if (nvp.getValueAsString() != null)
						value = nvp.getValueAsString();
				}
				
				// A later pair with the same name, ignoring case, replaces the earlier one.
				eventParameters.put(nvp.getName(), value);
			}
		}
	}
	
	public EventHandlingContext (IInteractSession session, Map<String, Object> parameters)
	{
		this(session);
		
		if (parameters != null && parameters.size() > 0)
			executionParameters.putAll(parameters);
	}
	
	public String getEventName()
	{
		return eventName;
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}

	public IInteractSession getSession()
	{
		return session;
	}
	
	/**
	 * Execution parameters are merged after event parameters, so they win on a name clash. The
	 * result is a fresh, read-only snapshot, so changes made after the call do not show in it.
	 */
	public Map<String, Object> getParameters()
	{
		Map<String, Object> params = new CaseInsensitiveHashMap<Object>();
		params.putAll(eventParameters);
		params.putAll(executionParameters);
		return Collections.unmodifiableMap(params);
	}
	
	/**
	 * Retrieves a parameter from the set of event parameters.
	 * @param paramName the event parameter to be retrieved.
	 * @return the value of the event parameter, null if the event parameter is not specified.
	 */
	public Object getEventParamaterValue(String paramName)
	{
		// Reads only event parameters; execution parameters added later are not visible here.
		Object value = null;
		
		if (paramName != null)
		{
			value = eventParameters.get(paramName);
		}
		
		return value;
	}
	
	/**
	 * Adds a parameter into the map hosting the associated parameters
	 * @param paramName the parameter to be added
	 * @param paramValue the value of the parameter to be added
	 */
	public void addParameter(String paramName, Object paramValue)
	{
		if (paramName != null)
		{
			// Writes go only to execution parameters, which each handler copies, so event
			// parameters are never changed through this method.
			executionParameters.put(paramName, paramValue);
		}
	}
	
	/**
	 * Removes the specified parameter name from the executing parameters that has been set.
	 * @param paramName
	 */
	public void removeParameter(String paramName)
	{
		if (paramName != null)
		{
			executionParameters.remove(paramName);
		}
	}
	
	/**
	 * Gets the list of associated treatments, if any treatment has been associated with
	 * the current event this will be returned as required. If no treatments have been
	 * associated then an empty list will be returned. This function shall never
	 * return a null list.
	 * 
	 * @return The list of treatments associated with the specified event or
	 * an empty list if no treatments have been associated.
	 */
	public List<ITreatment> getAssociatedTreatments()
	{
		// Returns the live list, so callers can change it. The list is not carried into copies
		// made for further processing, which start empty.
		return associatedTreatments; 
	}
	
	/**
	 * Adds a single or set of associated treatment(s) to the currently executing event.
	 * @param treatments array containing at least one or more treatment that needs to be
	 * associated with the currently executing event.
	 */
	public void addAssociatedTreatment (ITreatment ...treatments)
	{
		// Calling with no arguments adds nothing. Null elements are added as given.
		for (ITreatment trmt : treatments)
		{
			associatedTreatments.add(trmt);
		}
	}
	
	/**
	 * This determines whether the specified event needs to be handled, used by the EventHandler to
	 * avoid multiple processing of the same event. At the moment this is disabled.
	 * @param eventId
	 * @return True to mandate further processing, false otherwise
	 */
	public boolean needToHandleEvent(Long eventId)
	{
		// Always true, so no event is ever skipped as already handled.
		return true;
	}
	
	public AdvisoryMessageUtil getMessages()
	{
		return messages;
	}
	
	public AdvisoryMessageUtil getMessages(PatternEvaluator patternEvaluator)
	{
		// These overloads return null only for a null argument; otherwise they return the shared
		// message utility.
		if (patternEvaluator == null )
		{
			return null;
		}
		else 
		{
			return messages;
		}
	}	
	
	public AdvisoryMessageUtil getMessages(EventHandler eventHandler)
	{
		if (eventHandler == null )
		{
			return null;
		}
		else 
		{
			return messages;
		}
	}
	
	public AdvisoryMessageUtil getMessages(EventProcessor eventProcessor)
	{
		if (eventProcessor == null )
		{
			return null;
		}
		else 
		{
			return messages;
		}
	}
	
	/**
	 * Used by the event handling engine to create a copy of the current context for further
	 * processing. The event parameters are shared while the execution parameters are copied.
	 */
	public EventHandlingContext createCopyForFurtherProcessing()
	{
		EventHandlingContext copy = new EventHandlingContext();
		copy.eventName = eventName;
		copy.session = session;
		// The event parameter map is shared by reference, not copied.
		copy.eventParameters = eventParameters;
		copy.messages = messages;
		// Execution parameters are copied, so additions made by the copy stay local to it.
		copy.executionParameters = new CaseInsensitiveHashMap<Object>(); 
		copy.executionParameters.putAll(executionParameters);
		return copy;
	}
}
