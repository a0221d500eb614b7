/*
 * Wraps a generated SOAP stub so that callers can invoke Interact session operations with plain
 * arguments instead of building request beans. getInstance binds one stub to a service URL. Each
 * operation copies its arguments into a new request object, sends it through that shared stub, and
 * unwraps the reply with get_return. The stub is the only state, and it is set once at
 * construction. The wrapper does not check call order; session calls just forward the session ID
 * the caller gives.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.api.soap.InteractSoapServiceStub;

public class InteractAPIWrapper {
    /**
     * Set only by the one-argument constructor and never reassigned, so every call on an instance
     * goes through the same stub.
     */
    private InteractSoapServiceStub _stub;
    /**
     * Both constructors are private, so code outside this class gets instances only through
     * getInstance.
     */
    private InteractAPIWrapper()
    { 
    }
    private InteractAPIWrapper(InteractSoapServiceStub stub)
    { 
        _stub = stub;
    }
    /**
     * Builds a new stub on every call, with no caching. Any exception thrown while the stub is
     * constructed for the URL reaches the caller unchanged.
     */
    public static InteractAPIWrapper getInstance(String URL) throws Exception
    {
        return new InteractAPIWrapper(new InteractSoapServiceStub(URL));
    }
    public InteractSoapServiceStub.Response startSession(String sessionID,
                                                         String interactiveChannel,
                                                         InteractSoapServiceStub.NameValuePairImpl[] audienceID,
                                                         String audienceLevel,
                                                         InteractSoapServiceStub.NameValuePairImpl[] parameters,
                                                         boolean relyOnExistingHTTPSession,
                                                         boolean debug) 
                                                         throws Exception
    {
        InteractSoapServiceStub.StartSession req=new InteractSoapServiceStub.StartSession();  
        req.setSessionID(sessionID);
        req.setInteractiveChannel(interactiveChannel);
        req.setAudienceID(audienceID);
        req.setAudienceLevel(audienceLevel);
        // The relyOnExistingHTTPSession argument is sent as the request's relyOnExistingSession
        // property.
        req.setRelyOnExistingSession(relyOnExistingHTTPSession);
        req.setDebug(debug);
        req.setParameters(parameters);        
        // The two trailing nulls fill the stub method's extra parameters. get_return takes the
        // Response out of the reply wrapper the stub returns, and the other operations below
        // follow the same pattern.
        return _stub.startSession(req, null, null).get_return();
    }
    public InteractSoapServiceStub.Response setDebug(String sessionID, boolean debug) throws Exception
    {
        InteractSoapServiceStub.SetDebug req = new InteractSoapServiceStub.SetDebug(); 
        req.setSessionID(sessionID);
        req.setDebug(debug);
        return _stub.setDebug(req, null, null).get_return();
    }
    public InteractSoapServiceStub.Response setAudience(String sessionID,
                                                        InteractSoapServiceStub.NameValuePairImpl[] audienceID,
                                                        String audienceLevel,
                                                        InteractSoapServiceStub.NameValuePairImpl[] parameters) 
                                                        throws Exception
    {
        InteractSoapServiceStub.SetAudience  req = new InteractSoapServiceStub.SetAudience(); 
        req.setSessionID(sessionID);
        req.setAudienceID(audienceID);
        req.setAudienceLevel(audienceLevel);
        req.setParameters(parameters);
        return _stub.setAudience(req, null, null).get_return();
    }
    public InteractSoapServiceStub.Response postEvent(String sessionID,
                                                      String eventName,
                                                      InteractSoapServiceStub.NameValuePairImpl[] eventParameters)
                                                      throws Exception
    {
        InteractSoapServiceStub.PostEvent  req = new InteractSoapServiceStub.PostEvent(); 
        req.setSessionID(sessionID);
        req.setEventName(eventName);
        req.setEventParameters(eventParameters);
        return _stub.postEvent(req, null, null).get_return();
    }
    public InteractSoapServiceStub.Response getVersion() throws Exception
    {
        // Unlike the other operations, getVersion sends no request object and takes no session ID;
        // only the two null arguments are passed.
        return _stub.getVersion(null,null).get_return();
    }
    public InteractSoapServiceStub.Response getProfile(String sessionID) throws Exception
    {
        InteractSoapServiceStub.GetProfile req=new InteractSoapServiceStub.GetProfile();
        req.setSessionID(sessionID);
        return _stub.getProfile(req,null,null).get_return();
    }
    public InteractSoapServiceStub.Response getOffers(String sessionID,
                                                      String iPoint,
                                                      int numberRequested) 
                                                      throws Exception
    {
        InteractSoapServiceStub.GetOffers req=new InteractSoapServiceStub.GetOffers();
        req.setSessionID(sessionID);
        req.setIPoint(iPoint);
        req.setNumberRequested(numberRequested);
        return _stub.getOffers(req,null,null).get_return();
    }
    /**
     * Sends the whole commands array as given in one request, and returns a BatchResponse rather
     * than the single Response the other operations return.
     */
    public InteractSoapServiceStub.BatchResponse executeBatch(String sessionID, InteractSoapServiceStub.CommandImpl[] commands)
                                                              throws Exception
    {
        InteractSoapServiceStub.ExecuteBatch req=new InteractSoapServiceStub.ExecuteBatch();
        req.setSessionID(sessionID);
        req.setCommands(commands);
        return _stub.executeBatch(req, null, null).get_return();
    }
    public InteractSoapServiceStub.Response endSession(String sessionID) throws Exception
    {
        InteractSoapServiceStub.EndSession req = new InteractSoapServiceStub.EndSession();
        req.setSessionID(sessionID);
        return _stub.endSession(req, null, null).get_return();
    }
    
}
