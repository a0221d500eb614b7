/*
 * Exposes the Interact operations as public methods. Each method passes its arguments to the
 * InteractService that the constructor obtains from InteractServiceFactory, and returns that
 * service's Response or BatchResponse unchanged. The class holds no state besides that one
 * service, and it adds no checks or translation. Only startSession changes the order of its
 * arguments on the way through.
 */
package com.pridaria.interact.api.soap;

import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Response;

public class InteractSoapService
{
	/**
	 * Every method uses this delegate. It is assigned only in the constructor, so all calls on one
	 * instance reach the same service object.
	 */
	private InteractService service;

	public InteractSoapService()
	{
		service = InteractServiceFactory.getServiceImpl();
	}

	public Response getVersion()
	{
		return service.getVersion();
	}

	public Response endSession(String sessionID)
	{
		return service.endSession(sessionID);
	}

	public BatchResponse executeBatch(String sessionID, CommandImpl[] commands)
	{
		return service.executeBatch(sessionID, commands);
	}

	public Response getOffers(String sessionID, String iPoint, int numberRequested)
	{
		return service.getOffers(sessionID, iPoint, numberRequested);
	}

	public Response getOffersForMultipleInteractionPoints(String sessionID, GetOfferRequest[] params)
	{
		return service.getOffersForMultipleInteractionPoints(sessionID, params);
	}
	
	public Response getProfile(String sessionID)
	{
		return service.getProfile(sessionID);
	}
	
	public Response postEvent(String sessionID, String eventName, NameValuePairImpl[] parameters)
	{
		return service.postEvent(sessionID, eventName, parameters);
	}

	public Response setDebug(String sessionID, boolean debug)
	{
		return service.setDebug(sessionID, debug);
	}

	public Response setAudience(String sessionID, NameValuePairImpl[] audienceID, String audienceLevel, NameValuePairImpl[] parameters)
	{
		return service.setAudience(sessionID, audienceID, audienceLevel, parameters);
	}

	public Response startSession(String sessionID, boolean relyOnExistingSession, boolean debug, String interactiveChannel, NameValuePairImpl[] audienceID, String audienceLevel, NameValuePairImpl[] parameters)
	{
		// The delegate takes the two booleans last, after parameters, while this method takes them
		// second and third. Both are boolean, so swapping relyOnExistingSession and debug here
		// would still compile but would exchange their meanings.
		return service.startSession(sessionID, interactiveChannel, audienceID, audienceLevel, parameters, relyOnExistingSession, debug);
	}
}
