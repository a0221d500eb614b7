/*
 * Receives Axis2 in-out SOAP requests for the interaction service and dispatches each one by
 * operation name to an InteractServiceSkeleton. invokeBusinessLogic works in a set order. It
 * converts the first body element into a request bean through fromOM, checks the token with
 * ServletUtils.validateToken, calls the skeleton, and serializes the result through the matching
 * toEnvelope overload. It then adds a session cookie and a token header to the reply. A
 * SecurityException is answered with an ordinary response carrying error status 2, built by the
 * string-based toEnvelope; any other exception is rethrown as an AxisFault.
 */
package com.pridaria.interact.api.soap.service.v1;

import com.pridaria.interact.api.ServletUtils;
import com.pridaria.interact.api.soap.service.v1.xsd.AdvisoryMessage;
import com.pridaria.interact.api.soap.service.v1.xsd.BatchResponse;
import com.pridaria.interact.api.soap.service.v1.xsd.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.transport.http.ServletBasedOutTransportInfo;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * message receiver object. the operations of the messages are dispatched from
 * here
 */
public class InteractServiceMessageReceiverInOut extends AbstractInOutMessageReceiver {

    /**
     * Handles one request and sets the reply on newMsgContext. Each branch follows the same order:
     * parse the body, pick the error wrapper, validate the token, call the skeleton, record the
     * session id and build the envelope. Cookie and token header are added only after a branch
     * completes without throwing.
     */
    public void invokeBusinessLogic(MessageContext msgContext, MessageContext newMsgContext) throws AxisFault {
        // Declared outside the try so the SecurityException handler can still read the operation
        // name when it builds the error element name.
        String methodName = null;
        // Holds the operation-specific wrapper used for an error reply. It stays null for
        // executeBatch and for any failure before a branch assigns it, which makes the error
        // builder fall back to a batch-shaped response.
        SOAPResponse exceptionResponse = null;

        try {

            // get the implementation object for the service
            Object obj = getTheImplementationObject(msgContext);

            // The implementation object must be an InteractServiceSkeleton. Any other type throws
            // ClassCastException, which the generic catch turns into an AxisFault.
            InteractServiceSkeleton skel = (InteractServiceSkeleton) obj;
            // Out Envelop
            SOAPEnvelope envelope = null;
            // Find the axisOperation that has been set by the Dispatch phase.
            AxisOperation op = msgContext.getOperationContext().getAxisOperation();
            if (op == null) {
                // Thrown inside the try, so it leaves through the generic catch as an AxisFault.
                throw new AxisFault("Operation is not located, if this is doclit style the SOAP-ACTION should specified via the SOAP Action to use the RawXMLProvider");
            }

            // tokenId feeds the response header and sessionId feeds the Set-Cookie header; both
            // stay null for branches that do not assign them.
            String tokenId = null;
            String sessionId = null;
            // The operation's local name is turned into a Java identifier and compared against the
            // known names, so the WSDL operation name must map exactly, for example "getOffers" to
            // "getOffers". If the operation has no name, nothing below runs and newMsgContext gets
            // no envelope here.
            if (op.getName() != null && (methodName = JavaUtils.xmlNameToJavaIdentifier(op.getName().getLocalPart())) != null) {
                if ("getOffers".equals(methodName)) {
                    GetOffersResponse getOffersResponse22 = null;
                    GetOffers wrappedParam = (GetOffers) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), GetOffers.class, getEnvelopeNamespaces(msgContext.getEnvelope()));
                    // The wrapper is assigned before validateToken so that, if a SecurityException
                    // follows, the error reply uses the getOffersResponse element rather than the
                    // batch fallback.
                    exceptionResponse = new GetOffersResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "getOffers");
                    // The skeleton is called only after validateToken returns, so a rejected token
                    // never reaches business logic.
                    getOffersResponse22 = skel.getOffers(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), getOffersResponse22, false);
                } else if ("executeBatch".equals(methodName)) {
                    ExecuteBatchResponse executeBatchResponse24 = null;
                    // No exceptionResponse is set in this branch, so a SecurityException here
                    // yields an ExecuteBatchResponse whose BatchResponse holds one error Response.
                    ExecuteBatch wrappedParam = (ExecuteBatch) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), ExecuteBatch.class, getEnvelopeNamespaces(msgContext
                            .getEnvelope()));
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "executeBatch");
                    executeBatchResponse24 = skel.executeBatch(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), executeBatchResponse24, false);
                } else if ("setAudience".equals(methodName)) {
                    SetAudienceResponse setAudienceResponse26 = null;
                    SetAudience wrappedParam = (SetAudience) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), SetAudience.class, getEnvelopeNamespaces(msgContext
                            .getEnvelope()));
                    exceptionResponse = new SetAudienceResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "setAudience");
                    setAudienceResponse26 = skel.setAudience(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), setAudienceResponse26, false);
                } else if ("postEvent".equals(methodName)) {
                    PostEventResponse postEventResponse28 = null;
                    PostEvent wrappedParam = (PostEvent) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), PostEvent.class, getEnvelopeNamespaces(msgContext
                            .getEnvelope()));
                    exceptionResponse = new PostEventResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "postEvent");
                    postEventResponse28 = skel.postEvent(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), postEventResponse28, false);
                } else if ("endSession".equals(methodName)) {
                    EndSessionResponse endSessionResponse30 = null;
                    // The session id is not recorded in this branch, so an endSession reply
                    // carries no Set-Cookie header.
                    EndSession wrappedParam = (EndSession) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), EndSession.class, getEnvelopeNamespaces(msgContext.getEnvelope()));
                    exceptionResponse = new EndSessionResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "endSession");
                    endSessionResponse30 = skel.endSession(wrappedParam);
                    envelope = toEnvelope(getSOAPFactory(msgContext), endSessionResponse30, false);
                } else if ("setDebug".equals(methodName)) {
                    SetDebugResponse setDebugResponse32 = null;
                    SetDebug wrappedParam = (SetDebug) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), SetDebug.class, getEnvelopeNamespaces(msgContext.getEnvelope()));
                    exceptionResponse = new SetDebugResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "setDebug");
                    setDebugResponse32 = skel.setDebug(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), setDebugResponse32, false);
                } else if ("getOffersForMultipleInteractionPoints".equals(methodName)) {
                    GetOffersForMultipleInteractionPointsResponse getOffersForMultipleInteractionPointsResponse34 = null;
                    GetOffersForMultipleInteractionPoints wrappedParam = (GetOffersForMultipleInteractionPoints) fromOM(msgContext.getEnvelope().getBody().getFirstElement(),
                            GetOffersForMultipleInteractionPoints.class, getEnvelopeNamespaces(msgContext.getEnvelope()));

                    exceptionResponse = new GetOffersForMultipleInteractionPointsResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "getOffersForMultipleInteractionPoints");
                    getOffersForMultipleInteractionPointsResponse34 = skel.getOffersForMultipleInteractionPoints(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), getOffersForMultipleInteractionPointsResponse34, false);
                } else if ("startSession".equals(methodName)) {
                    StartSessionResponse startSessionResponse36 = null;
                    StartSession wrappedParam = (StartSession) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), StartSession.class, getEnvelopeNamespaces(msgContext
                            .getEnvelope()));
                    exceptionResponse = new StartSessionResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "startSession");
                    startSessionResponse36 = skel.startSession(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), startSessionResponse36, false);
                } else if ("getProfile".equals(methodName)) {
                    GetProfileResponse getProfileResponse38 = null;
                    GetProfile wrappedParam = (GetProfile) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), GetProfile.class, getEnvelopeNamespaces(msgContext.getEnvelope()));
                    exceptionResponse = new GetProfileResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), wrappedParam.getSessionID(), "getProfile");
                    getProfileResponse38 = skel.getProfile(wrappedParam);
                    sessionId = wrappedParam.getSessionID();
                    envelope = toEnvelope(getSOAPFactory(msgContext), getProfileResponse38, false);
                } else if ("getVersion".equals(methodName)) {
                    GetVersionResponse getVersionResponse40 = null;
                    // getVersion has no request bean to parse, so null is passed as the session id
                    // to the token check.
                    exceptionResponse = new GetVersionResponse();
                    // security
                    tokenId = ServletUtils.validateToken(msgContext.getEnvelope(), null, "getVersion");
                    getVersionResponse40 = skel.getVersion();
                    envelope = toEnvelope(getSOAPFactory(msgContext), getVersionResponse40, false);
                } else {
                    // Unknown operation names reach the generic catch and become an AxisFault, not
                    // an error response.
                    throw new RuntimeException("method not found");
                }
                // A cookie is set only for a non-blank id. For example, " " trims to length 0 and
                // is skipped, while "abc" produces "<cookie name>=abc".
                if (sessionId != null && sessionId.trim().length() > 0) {
                    Object property = newMsgContext.getProperty("OutTransportInfo");
                    // Only servlet-based transports can carry the header, so other transports get
                    // no cookie.
                    if (property instanceof ServletBasedOutTransportInfo) {
                        ((ServletBasedOutTransportInfo) property).addHeader("Set-Cookie", ServletUtils.getSessionIdCookieName() + "=" + sessionId);
                    }
                }

                // Set token in header
                setTokenInHeader(getSOAPFactory(msgContext), envelope, tokenId);
                // The envelope is set last, after the token header has been added to it.
                newMsgContext.setEnvelope(envelope);
            }
        } catch (SecurityException e) {
            // answer with an error response instead of a fault
            try {
                // The error reply is returned as a normal SOAP body, not a fault, and it gets
                // neither cookie nor token header. If building it fails, that failure becomes the
                // AxisFault instead.
                newMsgContext.setEnvelope(toEnvelope(getSOAPFactory(msgContext), e.getMessage(), methodName, exceptionResponse));
            } catch (Exception e1) {
                // Wraps a failure while building the error envelope itself.
                throw AxisFault.makeFault(e1);
            }

        }

        catch (Exception e) {
            // This handler sits after the SecurityException handler, which must stay first because
            // SecurityException is a RuntimeException and would otherwise be caught here.
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Adds the token to the response header unless it is blank.
     */
    private void setTokenInHeader(SOAPFactory factory, SOAPEnvelope respEnv, String tokenId) {
        // Blank or null tokens add no header element, for example when the token check returned
        // nothing.
        if (!StringUtils.isBlank(tokenId)) {
            // Used without a null check, so the envelope must already carry a header; the
            // envelopes built in this class come from getDefaultEnvelope.
            SOAPHeader soapHeader = respEnv.getHeader();
            // The element is named m_tokenId and placed in the namespace the SOAP factory returns.
            OMElement respToken = factory.createOMElement("m_tokenId", factory.getNamespace());
            respToken.setText(tokenId);
            soapHeader.addChild(respToken);
        }
    }

    /**
     * Builds an error reply from a message text. A single Response gets status code 2 and one
     * advisory message whose text and detail are both errorMessage, with message code 0 and status
     * level 2. That Response is wrapped either in the operation's own response element or, when no
     * wrapper was chosen, in a batch response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, String errorMessage, String methodName, SOAPResponse exceptionResponse) throws ADBException, OMException {
        SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
        Response res = new Response();
        // error status code
        res.setStatusCode(2);
        AdvisoryMessage errorAdvisoryMessage = new AdvisoryMessage();
        errorAdvisoryMessage.setDetailMessage(errorMessage);
        errorAdvisoryMessage.setMessage(errorMessage);
        errorAdvisoryMessage.setMessageCode(0);
        errorAdvisoryMessage.setStatusLevel(2);
        res.addAdvisoryMessages(errorAdvisoryMessage);

        // A null wrapper means executeBatch or a failure before a branch chose one. The Response
        // is then put into a BatchResponse list of one inside an ExecuteBatchResponse.
        if (null == exceptionResponse) {
            BatchResponse batchResponse = new BatchResponse();
            batchResponse.addResponses(res);
            ExecuteBatchResponse resDoc = new ExecuteBatchResponse();
            resDoc.set_return(batchResponse);
            emptyEnvelope.getBody().addChild(resDoc.getOMElement(ExecuteBatchResponse.MY_QNAME, factory));
        } else {
            // The element name comes from the operation name, so "setAudience" gives
            // "setAudienceResponse" in the service namespace with prefix ns2. A null methodName
            // would give "nullResponse".
            QName MY_QNAME = new javax.xml.namespace.QName("http://soap.api.interact.pridaria.com", methodName + "Response", "ns2");
            // Relies on every wrapper implementing SOAPResponse so its return value can be set to
            // the error Response.
            exceptionResponse.set_return(res);
            emptyEnvelope.getBody().addChild(exceptionResponse.getOMElement(MY_QNAME, factory));
        }

        return emptyEnvelope;
    }

    /**
     * Serializes the bean under its own MY_QNAME with the default OM factory. An ADBException is
     * rethrown as an AxisFault, and the toOM overloads below all follow this pattern.
     */
    private OMElement toOM(GetOffers param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetOffers.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the getOffers response bean.
     */
    private OMElement toOM(GetOffersResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetOffersResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(ExecuteBatch param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(ExecuteBatch.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same serialization for the batch response, which the error path also builds by hand.
     */
    private OMElement toOM(ExecuteBatchResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(ExecuteBatchResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(SetAudience param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(SetAudience.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the setAudience response bean.
     */
    private OMElement toOM(SetAudienceResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(SetAudienceResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(PostEvent param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(PostEvent.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the postEvent response bean.
     */
    private OMElement toOM(PostEventResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(PostEventResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(EndSession param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(EndSession.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the endSession response bean.
     */
    private OMElement toOM(EndSessionResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(EndSessionResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(SetDebug param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(SetDebug.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the setDebug response bean.
     */
    private OMElement toOM(SetDebugResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(SetDebugResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(GetOffersForMultipleInteractionPoints param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetOffersForMultipleInteractionPoints.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the multi-interaction-point offers response.
     */
    private OMElement toOM(GetOffersForMultipleInteractionPointsResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetOffersForMultipleInteractionPointsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(StartSession param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(StartSession.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the startSession response bean.
     */
    private OMElement toOM(StartSessionResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(StartSessionResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private OMElement toOM(GetProfile param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetProfile.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Same pattern for the getProfile response bean.
     */
    private OMElement toOM(GetProfileResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetProfileResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Serializes the version response; unlike the other operations, no request-side overload
     * exists here because getVersion takes no request bean.
     */
    private OMElement toOM(GetVersionResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetVersionResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Wraps the response element in a fresh default envelope built by the caller's SOAP factory,
     * so the envelope matches the request's SOAP version. Serialization errors become an
     * AxisFault. The following toEnvelope overloads differ only in the bean type and its QName.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetOffersResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetOffersResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns a new, empty response bean. The other wrap methods do the same for their own
     * operations.
     */
    private GetOffersResponse wrapgetOffers() {
        GetOffersResponse wrappedElement = new GetOffersResponse();
        return wrappedElement;
    }

    /**
     * Also used by the executeBatch branch for normal replies; error replies for that operation go
     * through the string-based overload instead.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, ExecuteBatchResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(ExecuteBatchResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private ExecuteBatchResponse wrapexecuteBatch() {
        ExecuteBatchResponse wrappedElement = new ExecuteBatchResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the setAudience response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, SetAudienceResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(SetAudienceResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private SetAudienceResponse wrapsetAudience() {
        SetAudienceResponse wrappedElement = new SetAudienceResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the postEvent response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, PostEventResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(PostEventResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private PostEventResponse wrappostEvent() {
        PostEventResponse wrappedElement = new PostEventResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the endSession response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, EndSessionResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(EndSessionResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private EndSessionResponse wrapendSession() {
        EndSessionResponse wrappedElement = new EndSessionResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the setDebug response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, SetDebugResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(SetDebugResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private SetDebugResponse wrapsetDebug() {
        SetDebugResponse wrappedElement = new SetDebugResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the multi-interaction-point offers response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetOffersForMultipleInteractionPointsResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetOffersForMultipleInteractionPointsResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private GetOffersForMultipleInteractionPointsResponse wrapgetOffersForMultipleInteractionPoints() {
        GetOffersForMultipleInteractionPointsResponse wrappedElement = new GetOffersForMultipleInteractionPointsResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the startSession response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, StartSessionResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(StartSessionResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private StartSessionResponse wrapstartSession() {
        StartSessionResponse wrappedElement = new StartSessionResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the getProfile response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetProfileResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetProfileResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private GetProfileResponse wrapgetProfile() {
        GetProfileResponse wrappedElement = new GetProfileResponse();
        return wrappedElement;
    }

    /**
     * Same envelope wrapping for the getVersion response.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetVersionResponse param, boolean optimizeContent) throws AxisFault {
        try {
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetVersionResponse.MY_QNAME, factory));
            return emptyEnvelope;
        } catch (ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    private GetVersionResponse wrapgetVersion() {
        GetVersionResponse wrappedElement = new GetVersionResponse();
        return wrappedElement;
    }

    /**
     * get the default envelope
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory) {
        // Returns an envelope with no body content added.
        return factory.getDefaultEnvelope();
    }

    /**
     * Picks the bean factory by exact class equality and parses the element through it. A class
     * not listed falls through and returns null, so callers must pass one of these types. Any
     * exception during parsing, checked or runtime, comes back as an AxisFault.
     */
    private Object fromOM(OMElement param, Class type, Map extraNamespaces) throws AxisFault {

        try {

            if (GetOffers.class.equals(type)) {

                // The element is read as a stream without caching, so its content is not built
                // into the object model and should not be reread from the tree afterwards.
                return GetOffers.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetOffersResponse.class.equals(type)) {

                return GetOffersResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (ExecuteBatch.class.equals(type)) {

                return ExecuteBatch.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (ExecuteBatchResponse.class.equals(type)) {

                return ExecuteBatchResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetAudience.class.equals(type)) {

                return SetAudience.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetAudienceResponse.class.equals(type)) {

                return SetAudienceResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (PostEvent.class.equals(type)) {

                return PostEvent.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (PostEventResponse.class.equals(type)) {

                return PostEventResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (EndSession.class.equals(type)) {

                return EndSession.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (EndSessionResponse.class.equals(type)) {

                return EndSessionResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetDebug.class.equals(type)) {

                return SetDebug.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetDebugResponse.class.equals(type)) {

                return SetDebugResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetOffersForMultipleInteractionPoints.class.equals(type)) {

                return GetOffersForMultipleInteractionPoints.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetOffersForMultipleInteractionPointsResponse.class.equals(type)) {

                return GetOffersForMultipleInteractionPointsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (StartSession.class.equals(type)) {

                return StartSession.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (StartSessionResponse.class.equals(type)) {

                return StartSessionResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetProfile.class.equals(type)) {

                return GetProfile.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetProfileResponse.class.equals(type)) {

                return GetProfileResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetVersionResponse.class.equals(type)) {

                return GetVersionResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

        } catch (Exception e) {
            // Parse failures from malformed or unexpected XML leave here as an AxisFault, which
            // invokeBusinessLogic passes on as a fault rather than an error response.
            throw AxisFault.makeFault(e);
        }
        return null;
    }

    /**
     * Collects the namespaces declared directly on the envelope element into a prefix-to-URI map.
     * Declarations on inner elements are not included, and a later equal prefix overwrites an
     * earlier one.
     */
    private Map getEnvelopeNamespaces(SOAPEnvelope env) {
        Map returnMap = new HashMap();
        Iterator namespaceIterator = env.getAllDeclaredNamespaces();
        while (namespaceIterator.hasNext()) {
            OMNamespace ns = (OMNamespace) namespaceIterator.next();
            returnMap.put(ns.getPrefix(), ns.getNamespaceURI());
        }
        return returnMap;
    }

    /**
     * Builds a fault carrying the message of e. When e has a cause, that cause, not e itself, is
     * attached, so e's own stack trace is not kept. For example, an exception with message "bad"
     * and cause C becomes AxisFault("bad", C).
     */
    private AxisFault createAxisFault(Exception e) {
        AxisFault f;
        Throwable cause = e.getCause();
        if (cause != null) {
            f = new AxisFault(e.getMessage(), cause);
        } else {
            f = new AxisFault(e.getMessage());
        }

        return f;
    }

}
