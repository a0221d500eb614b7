/*
 * Adapts SOAP request and response documents to and from the InteractService API. Each public
 * operation reads the fields of its request wrapper and converts nested arrays (name-value pairs,
 * batch commands, get-offer requests with nested attribute requirements) into API types. It then
 * calls the one service instance held by the skeleton, creates an empty xsd Response or
 * BatchResponse, and fills it through convertResponse. That fills the scalar fields first and then
 * hands off to helpers for advisory messages, profile record and offer lists, each of which leaves
 * the outbound object untouched when its source is null or empty. The only state is the service
 * reference, which every operation shares.
 */
package com.pridaria.interact.api.soap.service.v1;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.soap.service.v1.xsd.CommandImpl;
import com.pridaria.interact.api.soap.service.v1.xsd.NameValuePairImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps SOAP requests onto the InteractService and its results back to SOAP responses.
 */
public class InteractServiceSkeleton {

    /**
     * Resolved once, when the skeleton is constructed, and reused by every operation on this
     * instance.
     */
    private InteractService service = InteractServiceFactory.getServiceImpl();

    /**
     * @param getOffers
     * @return getOffersResponse
     */
    public com.pridaria.interact.api.soap.service.v1.GetOffersResponse getOffers(com.pridaria.interact.api.soap.service.v1.GetOffers getOffers) {
        // Session ID, interaction point and requested count are passed through unchanged, with no
        // conversion step.
        Response response = service.getOffers(getOffers.getSessionID(), getOffers.getIPoint(), getOffers.getNumberRequested());
        com.pridaria.interact.api.soap.service.v1.GetOffersResponse resDoc = new com.pridaria.interact.api.soap.service.v1.GetOffersResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        // convertResponse fills res in place, so res has to exist before the call and is attached
        // to the document only afterwards.
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param executeBatch
     * @return executeBatchResponse
     */
    public com.pridaria.interact.api.soap.service.v1.ExecuteBatchResponse executeBatch(com.pridaria.interact.api.soap.service.v1.ExecuteBatch executeBatch) {
        // convertCommands turns both a null and an empty commands array into null, so the service
        // never receives an empty array from this path.
        BatchResponse response = service.executeBatch(executeBatch.getSessionID(), convertCommands(executeBatch.getCommands()));
        com.pridaria.interact.api.soap.service.v1.ExecuteBatchResponse resDoc = new com.pridaria.interact.api.soap.service.v1.ExecuteBatchResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.BatchResponse res = new com.pridaria.interact.api.soap.service.v1.xsd.BatchResponse();
        // The BatchResponse overload is chosen by static type; it copies the batch status code and
        // converts each inner Response with the single-response overload.
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param setAudience
     * @return setAudienceResponse
     */
    public com.pridaria.interact.api.soap.service.v1.SetAudienceResponse setAudience(com.pridaria.interact.api.soap.service.v1.SetAudience setAudience) {
        // Audience ID and parameters both go through convertNameValuePair, which returns null for
        // a null array and for one whose elements are all null; for example an array of two nulls
        // arrives at the service as null.
        Response response = service.setAudience(setAudience.getSessionID(),
                convertNameValuePair(setAudience.getAudienceID()), setAudience.getAudienceLevel(),
                convertNameValuePair(setAudience.getParameters()));
        com.pridaria.interact.api.soap.service.v1.SetAudienceResponse resDoc = new com.pridaria.interact.api.soap.service.v1.SetAudienceResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param postEvent
     * @return postEventResponse
     */
    public com.pridaria.interact.api.soap.service.v1.PostEventResponse postEvent(com.pridaria.interact.api.soap.service.v1.PostEvent postEvent) {
        // Event parameters take the same null-collapsing conversion as the audience arrays in
        // setAudience.
        Response response = service.postEvent(postEvent.getSessionID(), postEvent.getEventName(), convertNameValuePair(postEvent.getEventParameters()));
        com.pridaria.interact.api.soap.service.v1.PostEventResponse resDoc = new com.pridaria.interact.api.soap.service.v1.PostEventResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param endSession
     * @return endSessionResponse
     */
    public com.pridaria.interact.api.soap.service.v1.EndSessionResponse endSession(com.pridaria.interact.api.soap.service.v1.EndSession endSession) {
        // Only the session ID is sent; the result still goes through the full response conversion.
        Response response = service.endSession(endSession.getSessionID());
        com.pridaria.interact.api.soap.service.v1.EndSessionResponse resDoc = new com.pridaria.interact.api.soap.service.v1.EndSessionResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param setDebug
     * @return setDebugResponse
     */
    public com.pridaria.interact.api.soap.service.v1.SetDebugResponse setDebug(com.pridaria.interact.api.soap.service.v1.SetDebug setDebug) {
        // The debug value from the request is forwarded unchanged.
        Response response = service.setDebug(setDebug.getSessionID(), setDebug.getDebug());
        com.pridaria.interact.api.soap.service.v1.SetDebugResponse resDoc = new com.pridaria.interact.api.soap.service.v1.SetDebugResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param getOffersForMultipleInteractionPoints
     * @return getOffersForMultipleInteractionPointsResponse
     */
    public com.pridaria.interact.api.soap.service.v1.GetOffersForMultipleInteractionPointsResponse getOffersForMultipleInteractionPoints(com.pridaria.interact.api.soap.service.v1.GetOffersForMultipleInteractionPoints getOffersForMultipleInteractionPoints) {
        // Requests are converted by convertGetOfferRequest, so a null or empty request array
        // becomes null before reaching the service.
        Response response = service.getOffersForMultipleInteractionPoints(getOffersForMultipleInteractionPoints.getSessionID(), convertGetOfferRequest(getOffersForMultipleInteractionPoints.getRequests()));
        com.pridaria.interact.api.soap.service.v1.GetOffersForMultipleInteractionPointsResponse resDoc = new com.pridaria.interact.api.soap.service.v1.GetOffersForMultipleInteractionPointsResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param startSession
     * @return startSessionResponse
     */
    public com.pridaria.interact.api.soap.service.v1.StartSessionResponse startSession(com.pridaria.interact.api.soap.service.v1.StartSession startSession) {
        // Audience ID and parameters are converted; channel, audience level, the
        // rely-on-existing-session value and the debug value are forwarded unchanged.
        Response response = service.startSession(startSession.getSessionID(), startSession.getInteractiveChannel(),
                convertNameValuePair(startSession.getAudienceID()), startSession.getAudienceLevel(),
                convertNameValuePair(startSession.getParameters()), startSession.getRelyOnExistingSession(),
                startSession.getDebug());
        com.pridaria.interact.api.soap.service.v1.StartSessionResponse resDoc = new com.pridaria.interact.api.soap.service.v1.StartSessionResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @param getProfile
     * @return getProfileResponse
     */
    public com.pridaria.interact.api.soap.service.v1.GetProfileResponse getProfile(com.pridaria.interact.api.soap.service.v1.GetProfile getProfile) {
        // Any profile record in the result is copied into the outbound response by
        // convertProfileRecord.
        Response response = service.getProfile(getProfile.getSessionID());
        com.pridaria.interact.api.soap.service.v1.GetProfileResponse resDoc = new com.pridaria.interact.api.soap.service.v1.GetProfileResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * @return getVersionResponse
     */
    public com.pridaria.interact.api.soap.service.v1.GetVersionResponse getVersion() {
        // No request object is needed; the version result is converted like any other Response.
        Response response = service.getVersion();
        com.pridaria.interact.api.soap.service.v1.GetVersionResponse resDoc = new com.pridaria.interact.api.soap.service.v1.GetVersionResponse();
        com.pridaria.interact.api.soap.service.v1.xsd.Response res = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
        convertResponse(response, res);
        resDoc.set_return(res);
        return resDoc;
    }

    /**
     * Builds one API CommandImpl per inbound command at the same index, so the output has the same
     * length and order as the input; null or empty input yields null.
     */
    protected Command[] convertCommands(CommandImpl[] inboundCommands) {
        if (inboundCommands == null || inboundCommands.length == 0) {
            return null;
        }
        Command[] result = new Command[inboundCommands.length];
        int x = 0;
        for (CommandImpl inboundCommand : inboundCommands) {
            com.pridaria.interact.api.CommandImpl command = new com.pridaria.interact.api.CommandImpl();
            // Uses convertNameValuePairImpl, which, unlike convertNameValuePair, gives an empty
            // array rather than null when no non-null pairs remain.
            command.setAudienceID(convertNameValuePairImpl(inboundCommand.getAudienceID()));
            command.setAudienceLevel(inboundCommand.getAudienceLevel());
            command.setDebug(inboundCommand.getDebug());
            command.setEvent(inboundCommand.getEvent());
            command.setEventParameters(convertNameValuePairImpl(inboundCommand.getEventParameters()));
            // Nested get-offer requests are converted here too, so a command with none receives
            // null.
            command.setGetOfferRequests(convertGetOfferRequest(inboundCommand.getGetOfferRequests()));
            command.setInteractionPoint(inboundCommand.getInteractionPoint());
            command.setInteractiveChannel(inboundCommand.getInteractiveChannel());
            command.setMethodIdentifier(inboundCommand.getMethodIdentifier());
            command.setNumberRequested(inboundCommand.getNumberRequested());
            command.setRelyOnExistingSession(inboundCommand.getRelyOnExistingSession());
            // x advances once per element and cannot overrun, because result was sized to the
            // inbound array.
            result[x++] = command;
        }
        return result;
    }


    /**
     * Copies each non-null inbound pair into an API NameValuePairImpl. The date is copied only
     * when the data type is "datetime" in any letter case and a date is present; the numeric and
     * string values and the data type are always copied. A null array, an empty array, or one
     * holding only nulls returns null.
     */
    protected NameValuePair[] convertNameValuePair(NameValuePairImpl[] inboundNVP) {
        if (inboundNVP == null) {
            return null;
        }
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        for (NameValuePairImpl inputNVP : inboundNVP) {
            if (inputNVP == null) {
                continue;
            }
            com.pridaria.interact.api.NameValuePairImpl nvp = new com.pridaria.interact.api.NameValuePairImpl();
            nvp.setName(inputNVP.getName());
            // Calling equalsIgnoreCase on the literal keeps a null data type from throwing; such a
            // pair simply gets no date. A pair typed "DateTime" with a date keeps it, while a pair
            // typed "string" carrying a date loses it.
            if ("datetime".equalsIgnoreCase(inputNVP.getValueDataType()) && inputNVP.getValueAsDate() != null) {
                nvp.setValueAsDate(inputNVP.getValueAsDate());
            }
            nvp.setValueAsNumeric(inputNVP.getValueAsNumeric());
            nvp.setValueAsString(inputNVP.getValueAsString());
            nvp.setValueDataType(inputNVP.getValueDataType());
            result.add(nvp);
        }
        // Collapsing an empty result to null means callers see the same value for a missing array,
        // an empty one, and one of all-null elements.
        if (result.size() == 0) {
            return null;
        }
        return result.toArray(new NameValuePair[0]);
    }

    /**
     * Applies the same per-pair copy and datetime rule as convertNameValuePair but returns the
     * concrete array type, and returns an empty array, not null, when nothing survives; only a
     * null input gives null.
     */
    protected com.pridaria.interact.api.NameValuePairImpl[] convertNameValuePairImpl(NameValuePairImpl[] inboundNVP) {
        if (inboundNVP==null) {
            return null;
        }
        List<com.pridaria.interact.api.NameValuePairImpl> result = new ArrayList<com.pridaria.interact.api.NameValuePairImpl>();
        for (NameValuePairImpl inputNVP : inboundNVP) {
            if (inputNVP==null) {
                continue;
            }
            com.pridaria.interact.api.NameValuePairImpl nvp = new com.pridaria.interact.api.NameValuePairImpl();
            nvp.setName(inputNVP.getName());
            if ("datetime".equalsIgnoreCase(inputNVP.getValueDataType()) && inputNVP.getValueAsDate() != null) {
                nvp.setValueAsDate(inputNVP.getValueAsDate());
            }
            nvp.setValueAsNumeric(inputNVP.getValueAsNumeric());
            nvp.setValueAsString(inputNVP.getValueAsString());
            nvp.setValueDataType(inputNVP.getValueDataType());
            result.add(nvp);
        }
        return result.toArray(new com.pridaria.interact.api.NameValuePairImpl[0]);
    }

    /**
     * Converts each inbound request into a new API GetOfferRequest in the same position; a null or
     * empty array returns null.
     */
    protected GetOfferRequest[] convertGetOfferRequest(com.pridaria.interact.api.soap.service.v1.xsd.GetOfferRequest[] inboundGetOfferRequests) {
        if (inboundGetOfferRequests == null || inboundGetOfferRequests.length == 0) {
            return null;
        }
        GetOfferRequest[] result = new GetOfferRequest[inboundGetOfferRequests.length];
        int x = 0;
        for (com.pridaria.interact.api.soap.service.v1.xsd.GetOfferRequest inboundGetOfferRequest : inboundGetOfferRequests) {
            GetOfferRequest req = new GetOfferRequest();
            req.setDuplicationPolicy(inboundGetOfferRequest.getDuplicationPolicy());
            req.setIpName(inboundGetOfferRequest.getIpName());
            req.setNumberRequested(inboundGetOfferRequest.getNumberRequested());
            // Offer attribute requirements are converted recursively, so their whole nested tree
            // is copied with the request.
            req.setOfferAttributes(convertOfferAttributeRequirements(inboundGetOfferRequest.getOfferAttributes()));
            result[x++] = req;
        }
        return result;
    }

    /**
     * Recursively copies an attribute requirements tree. Attributes go through
     * convertNameValuePairImpl, so an empty inbound attribute list stays an empty array. A child
     * list is created only when the inbound children are non-null, otherwise the result's children
     * are never set.
     */
    protected OfferAttributeRequirements convertOfferAttributeRequirements(com.pridaria.interact.api.soap.service.v1.xsd.OfferAttributeRequirements offerAttributeRequirements) {
        if (offerAttributeRequirements == null) {
            return null;
        }
        OfferAttributeRequirements result = new OfferAttributeRequirements();
        result.setNumberRequested(offerAttributeRequirements.getNumberRequested());
        result.setAttributes(convertNameValuePairImpl(offerAttributeRequirements.getAttributes()));
        if (offerAttributeRequirements.getChildRequirements() != null) {
            List<OfferAttributeRequirements> newChildren = new ArrayList<OfferAttributeRequirements>();
            for (com.pridaria.interact.api.soap.service.v1.xsd.OfferAttributeRequirements child : offerAttributeRequirements.getChildRequirements()) {
                // A null child converts to a null entry, so the output list keeps the same length
                // and positions as the inbound children.
                newChildren.add(convertOfferAttributeRequirements(child));
            }
            result.setChildRequirements(newChildren);
        }
        return result;
    }

    /**
     * Inner responses are appended in the order the batch returns them, each through the
     * single-response overload.
     */
    protected void convertResponse(BatchResponse batchResponse, com.pridaria.interact.api.soap.service.v1.xsd.BatchResponse outboundBatchResponse) {
        outboundBatchResponse.setBatchStatusCode(batchResponse.getBatchStatusCode());
        for (Response response : batchResponse.getResponses()) {
            com.pridaria.interact.api.soap.service.v1.xsd.Response outboundResponse = new com.pridaria.interact.api.soap.service.v1.xsd.Response();
            convertResponse(response, outboundResponse);
            outboundBatchResponse.addResponses(outboundResponse);
        }
    }


    /**
     * Scalar fields are copied first; each following helper returns early on null or empty input,
     * leaving those outbound collections as the xsd object created them.
     */
    protected void convertResponse(Response response, com.pridaria.interact.api.soap.service.v1.xsd.Response outboundResponse) {
        outboundResponse.setApiVersion(response.getApiVersion());
        outboundResponse.setStatusCode(response.getStatusCode());
        outboundResponse.setSessionID(response.getSessionID());
        convertAdvisoryMessage(response.getAdvisoryMessages(), outboundResponse);
        convertProfileRecord(response.getProfileRecord(), outboundResponse);
        convertOfferLists(response.getAllOfferLists(), outboundResponse);
    }

    /**
     * Publishes the lists two ways: the first list as the single offer list and every list, in
     * order, in the all-offer-lists collection.
     */
    protected void convertOfferLists(OfferList[] offerLists, com.pridaria.interact.api.soap.service.v1.xsd.Response outboundResponse) {
        if (offerLists == null || offerLists.length == 0) {
            return;
        }
        // the first list is also exposed as the single offer list
        com.pridaria.interact.api.soap.service.v1.xsd.OfferList singleOutboundOfferList = new com.pridaria.interact.api.soap.service.v1.xsd.OfferList();
        // The first list is converted into its own object and converted again inside the loop, so
        // the single list and the first entry are separate copies. With three lists, offerList
        // holds a copy of lists[0] and allOfferLists holds three entries.
        convertOfferList(offerLists[0], singleOutboundOfferList);
        outboundResponse.setOfferList(singleOutboundOfferList);
        for (OfferList offerList : offerLists) {
            com.pridaria.interact.api.soap.service.v1.xsd.OfferList outboundOfferList = new com.pridaria.interact.api.soap.service.v1.xsd.OfferList();
            convertOfferList(offerList, outboundOfferList);
            outboundResponse.addAllOfferLists(outboundOfferList);
        }
    }


    /**
     * Copies the default string and interaction point name even when the list has no offers.
     */
    protected void convertOfferList(OfferList offerList, com.pridaria.interact.api.soap.service.v1.xsd.OfferList outboundOfferList) {
        outboundOfferList.setDefaultString(offerList.getDefaultString());
        outboundOfferList.setInteractionPointName(offerList.getInteractionPointName());

        Offer[] offers = offerList.getRecommendedOffers();
        // With no recommended offers the outbound list keeps only those two fields.
        if (offers == null || offers.length == 0) {
            return;
        }
        for (Offer offer : offers) {
            com.pridaria.interact.api.soap.service.v1.xsd.Offer outboundOffer = new com.pridaria.interact.api.soap.service.v1.xsd.Offer();
            convertOffer(offer, outboundOffer);
            outboundOfferList.addRecommendedOffers(outboundOffer);
        }
    }


    /**
     * Copies name, description, treatment code and score, then appends the offer code parts one by
     * one in their original order.
     */
    protected void convertOffer(Offer offer, com.pridaria.interact.api.soap.service.v1.xsd.Offer outboundOffer) {
        outboundOffer.setOfferName(offer.getOfferName());
        outboundOffer.setDescription(offer.getDescription());
        outboundOffer.setTreatmentCode(offer.getTreatmentCode());
        outboundOffer.setScore(offer.getScore());
        for (String offerCodePart : offer.getOfferCode()) {
            outboundOffer.addOfferCode(offerCodePart);
        }
        NameValuePair[] additionalAttributes = offer.getAdditionalAttributes();
        // Additional attributes are copied only when present; each is converted by
        // createOutboundNVP, which skips null values.
        if (additionalAttributes != null && additionalAttributes.length > 0) {
            for (NameValuePair nvp : additionalAttributes) {
                NameValuePairImpl outboundAttribute = new NameValuePairImpl();
                createOutboundNVP(nvp, outboundAttribute);
                outboundOffer.addAdditionalAttributes(outboundAttribute);
            }
        }
    }

    /**
     * Appends every profile pair, in order, to the outbound response's profile record.
     */
    protected void convertProfileRecord(NameValuePair[] profileRecord, com.pridaria.interact.api.soap.service.v1.xsd.Response outboundResponse) {
        if (profileRecord == null || profileRecord.length == 0) {
            return;
        }
        for (NameValuePair nvp : profileRecord) {
            NameValuePairImpl outboundNVP = new NameValuePairImpl();
            createOutboundNVP(nvp, outboundNVP);
            outboundResponse.addProfileRecord(outboundNVP);
        }
    }


    /**
     * Name and data type are always copied; each value is copied only when non-null, so the
     * outbound setters are never called with a null value.
     */
    protected void createOutboundNVP(NameValuePair nvp, NameValuePairImpl outboundNVP) {
        outboundNVP.setName(nvp.getName());
        outboundNVP.setValueDataType(nvp.getValueDataType());
        if (nvp.getValueAsString() != null) {
            outboundNVP.setValueAsString(nvp.getValueAsString());
        }
        if (nvp.getValueAsNumeric() != null) {
            outboundNVP.setValueAsNumeric(nvp.getValueAsNumeric());
        }

        // Unlike the inbound conversions, the date is copied whenever present, whatever the data
        // type says.
        if (nvp.getValueAsDate() != null) {
            outboundNVP.setValueAsDate(nvp.getValueAsDate());
        }
    }

    /**
     * Each advisory message becomes a new outbound message with its text, code, detail and status
     * level, appended in the original order.
     */
    protected void convertAdvisoryMessage(AdvisoryMessage[] advisoryMessages, com.pridaria.interact.api.soap.service.v1.xsd.Response outboundResponse) {
        if (advisoryMessages == null || advisoryMessages.length == 0) {
            return;
        }
        for (AdvisoryMessage advisoryMessage : advisoryMessages) {
            com.pridaria.interact.api.soap.service.v1.xsd.AdvisoryMessage outboundAdvisoryMessage = new com.pridaria.interact.api.soap.service.v1.xsd.AdvisoryMessage();
            outboundAdvisoryMessage.setMessage(advisoryMessage.getMessage());
            outboundAdvisoryMessage.setMessageCode(advisoryMessage.getMessageCode());
            outboundAdvisoryMessage.setDetailMessage(advisoryMessage.getDetailMessage());
            outboundAdvisoryMessage.setStatusLevel(advisoryMessage.getStatusLevel());
            outboundResponse.addAdvisoryMessages(outboundAdvisoryMessage);
        }
    }

}
