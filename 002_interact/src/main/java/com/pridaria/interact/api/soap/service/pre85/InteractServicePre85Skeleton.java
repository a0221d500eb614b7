package com.pridaria.interact.api.soap.service.pre85;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.soap.service.pre85.xsd.CommandImpl;
import com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePairImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * InteractServicePre85Skeleton: the pre 8.5 SOAP service skeleton that delegates
 * each call to the InteractService implementation.
 */
public class InteractServicePre85Skeleton {

  /** InteractService instance */
  private InteractService service = InteractServiceFactory.getServiceImpl();

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list and the
   *   return object to pre 8.5 Response</p>
   * <p>getOffers</p>
   *
   * @param getOffers
   */

  public GetOffersResponse getOffers(GetOffers getOffers) {
    // Convert the parameters
    Response response = this.service.getOffers(getOffers.getSessionID(), getOffers.getIPoint(), getOffers.getNumberRequested());

    // Create the response
    GetOffersResponse
    resDoc = new GetOffersResponse();
    // A new outbound Response is built for every call, so nothing is shared between requests.
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param
   *   list and the return object to pre 8.5 Response</p>
   *   executeBatch
   * @param executeBatch
   */

  public ExecuteBatchResponse executeBatch(ExecuteBatch executeBatch) {
    // Convert the parameters
    BatchResponse response = this.service.executeBatch(executeBatch.getSessionID(), this.convertCommands(executeBatch.getCommands()));

    // Create the response
    ExecuteBatchResponse
        resDoc = new
        ExecuteBatchResponse();
    // The batch form is filled by the BatchResponse overload, which nests one converted Response
    // per command.
    com.pridaria.interact.api.soap.service.pre85.xsd.BatchResponse res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.BatchResponse();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list and
   *   the return object to pre 8.5 Response</p>
   * setAudience
   *
   * @param setAudience
   */

  public SetAudienceResponse setAudience(SetAudience setAudience) {
    // Convert the parameters
    Response response = this.service.setAudience(setAudience.getSessionID(),
        this.convertNameValuePair(setAudience.getAudienceID()),
        setAudience.getAudienceLevel(),
        this.convertNameValuePair(setAudience.getParameters()));

    // Create the response
    SetAudienceResponse
        resDoc = new
        SetAudienceResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list and
   *   the return object to pre 8.5 Response</p>
   * postEvent
   * @param postEvent
   */

  public PostEventResponse postEvent(PostEvent postEvent) {
    // Convert the parameters
    Response response = this.service.postEvent(postEvent.getSessionID(),
        postEvent.getEventName(),
        this.convertNameValuePair(postEvent.getEventParameters()));

    // Create the response
    PostEventResponse
        resDoc = new
        PostEventResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list
   *   and the return object to pre 8.5 Response</p>
   *  endSession
   * @param endSession
   */
  public EndSessionResponse endSession(
      EndSession endSession) {
    // Convert the parameters
    Response response = this.service.endSession(endSession.getSessionID());

    // Create the response
    EndSessionResponse
        resDoc = new
        EndSessionResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list
   *    and the return object to pre 8.5 Response</p>
   *    <p>setDebug</p>
   * @param setDebug
   */
  public SetDebugResponse setDebug(
      SetDebug setDebug) {
    // Convert the parameters
    Response response = this.service.setDebug(setDebug.getSessionID(), setDebug.getDebug());

    // Create the response
    SetDebugResponse
      resDoc = new
      SetDebugResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
      new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list
   *   and the return object to pre 8.5 Response</p>
   *   <p>startSession</p>
   *
   * @param startSession
   */

  public StartSessionResponse startSession(StartSession startSession) {
    // Convert the parameters
    Response response = this.service.startSession(startSession.getSessionID(),
        startSession.getInteractiveChannel(),
        this.convertNameValuePair(startSession.getAudienceID()),
        startSession.getAudienceLevel(),
        this.convertNameValuePair(startSession.getAudienceID()),
        startSession.getRelyOnExistingSession(),
        startSession.getDebug());

    // Create the response
    StartSessionResponse
        resDoc = new
        StartSessionResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list
   *  and the return object to pre 8.5 Response</p>
   *   <p>getProfile</p>
   *
   * @param getProfile
   */

  public GetProfileResponse getProfile(GetProfile getProfile) {
    // Convert the parameters
    Response response = this.service.getProfile(getProfile.getSessionID());

    // Create the response
    GetProfileResponse
        resDoc = new
        GetProfileResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * <p/>
   * <p>Convert the inbound call to the implementation class.</p>
   * <p>The inbound object needs to be converted to pre 8.5 param list
   *   and the return object to pre 8.5 Response</p>
   *  <p>getVersion</p>
   */

  public GetVersionResponse getVersion() {
    // Convert the parameters
    Response response = this.service.getVersion();

    // Create the response
    GetVersionResponse
        resDoc = new
        GetVersionResponse();
    com.pridaria.interact.api.soap.service.pre85.xsd.Response res =
        new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
    this.convertResponse(response, res);
    resDoc.set_return(res);
    return resDoc;
  }

  /**
   * Convert from the inbound command array to the implementation class Commands.
   *
   * @param inboundCommands The array of xsd.Command objects
   * @return Command[] The array of converted Command objects
   */
  protected Command[] convertCommands(CommandImpl[] inboundCommands) {
    // Both a missing and an empty command list reach executeBatch as null, never as a zero-length
    // array.
    if (inboundCommands == null  || inboundCommands.length == 0) return null;
    Command[] result = new Command[inboundCommands.length];
    int x = 0;
    // Entries are not null-checked, so a null command in the array throws a NullPointerException.
    // The output keeps the input order and length, with one Command per entry.
    for (CommandImpl inboundCommand : inboundCommands) {
      com.pridaria.interact.api.CommandImpl command = new com.pridaria.interact.api.CommandImpl();
      // The audience ID and event parameters go through convertNameValuePairImpl, because the
      // command setters take the concrete NameValuePairImpl array, not the NameValuePair interface
      // array.
      command.setAudienceID(convertNameValuePairImpl(inboundCommand.getAudienceID()));
      command.setAudienceLevel(inboundCommand.getAudienceLevel());
      command.setDebug(inboundCommand.getDebug());
      command.setEvent(inboundCommand.getEvent());
      command.setEventParameters(convertNameValuePairImpl(inboundCommand.getEventParameters()));
      command.setInteractionPoint(inboundCommand.getInteractionPoint());
      command.setInteractiveChannel(inboundCommand.getInteractiveChannel());
      command.setMethodIdentifier(inboundCommand.getMethodIdentifier());
      command.setNumberRequested(inboundCommand.getNumberRequested());
      command.setRelyOnExistingSession(inboundCommand.getRelyOnExistingSession());
      result[x++] = command;
    }
    return result;
  }

  /**
   * Convert from the inbound NameValuePair array to the InteractService NVP array.
   *
   * @param inboundNVP The array of xsd.NameValuePair objects
   * @return NameValuePair[] The array of converted NameValuePair objects
   */
  protected NameValuePair[] convertNameValuePair(NameValuePairImpl[] inboundNVP) {
    if (inboundNVP == null) return null;
    List<NameValuePair> result = new ArrayList<NameValuePair>();
    for (NameValuePairImpl inputNVP : inboundNVP) {
      if (inputNVP == null) continue;
      com.pridaria.interact.api.NameValuePairImpl nvp = new com.pridaria.interact.api.NameValuePairImpl();
      nvp.setName(inputNVP.getName());
      // The date is copied only when the data type reads "datetime" in any letter case and a date
      // is present. Otherwise the date field stays unset, while name, numeric, string and type are
      // still copied. getTime turns the inbound Calendar into the Date the implementation expects.
      if ("datetime".equalsIgnoreCase(inputNVP.getValueDataType()) && inputNVP.getValueAsDate() != null) {
        nvp.setValueAsDate(inputNVP.getValueAsDate().getTime());
      }
      nvp.setValueAsNumeric(inputNVP.getValueAsNumeric());
      nvp.setValueAsString(inputNVP.getValueAsString());
      nvp.setValueDataType(inputNVP.getValueDataType());
      result.add(nvp);
    }
    // Null entries are skipped above, so an array of only nulls, such as [null, null], ends up
    // here empty. Returning null makes that case look to the service exactly like a missing array.
    if (result.size() == 0) return null;
    return result.toArray(new NameValuePair[]{});
  }

  /**
   * Convert from the inbound NameValuePair array to the NameValuePairImpl array.
   *
   * @param inboundNVP The array of xsd.NameValuePair objects
   * @return NameValuePairImpl[] The array of converted NameValuePairImpl objects
   */
  protected com.pridaria.interact.api.NameValuePairImpl[] convertNameValuePairImpl(NameValuePairImpl[] inboundNVP) {
    if (inboundNVP == null) return null;
    List<com.pridaria.interact.api.NameValuePairImpl> result = new ArrayList<com.pridaria.interact.api.NameValuePairImpl>();
    for (NameValuePairImpl inputNVP : inboundNVP) {
      if (inputNVP == null) continue;
      com.pridaria.interact.api.NameValuePairImpl nvp = new com.pridaria.interact.api.NameValuePairImpl();
      nvp.setName(inputNVP.getName());
      if ("datetime".equalsIgnoreCase(inputNVP.getValueDataType()) && inputNVP.getValueAsDate() != null) {
        nvp.setValueAsDate(inputNVP.getValueAsDate().getTime());
      }
      nvp.setValueAsNumeric(inputNVP.getValueAsNumeric());
      nvp.setValueAsString(inputNVP.getValueAsString());
      nvp.setValueDataType(inputNVP.getValueDataType());
      result.add(nvp);
    }
    // Unlike convertNameValuePair, this returns a zero-length array, not null, when the input is
    // empty or holds only null entries. Command setters therefore receive null only when the
    // inbound array itself was null.
    return result.toArray(new com.pridaria.interact.api.NameValuePairImpl[]{});
  }

  /**
   * Converts the implementation class BatchResponse to the outbound xsd.BatchResponse.
   *
   * @param batchResponse          The BatchResponse to convert
   * @param outboundBatchResponse  The xsd.BatchResponse to populate
   */
  protected void convertResponse(BatchResponse batchResponse,
                                 com.pridaria.interact.api.soap.service.pre85.xsd.BatchResponse outboundBatchResponse) {
    outboundBatchResponse.setBatchStatusCode(batchResponse.getBatchStatusCode());
    // Responses are converted in the order the service returned them, so the client can match each
    // one to the command at the same position. getResponses must not return null.
    for (Response response : batchResponse.getResponses()) {
      com.pridaria.interact.api.soap.service.pre85.xsd.Response outboundResponse = new com.pridaria.interact.api.soap.service.pre85.xsd.Response();
      convertResponse(response, outboundResponse);
      outboundBatchResponse.addResponses(outboundResponse);
    }
  }

  /**
   * Converts the implementation class Response to the xsd.Response outbound version of the call.
   *
   * @param response          The Response to convert
   * @param outboundResponse  The xsd.Response to populate
   */
  protected void convertResponse(Response response,
                                 com.pridaria.interact.api.soap.service.pre85.xsd.Response outboundResponse) {
    // The response from the service is dereferenced without a check, so every delegate call must
    // return a non-null Response.
    outboundResponse.setApiVersion(response.getApiVersion());
    outboundResponse.setStatusCode(response.getStatusCode());
    outboundResponse.setSessionID(response.getSessionID());
    // Advisory messages, profile and offers are each skipped when null or empty, so a bare status
    // response carries only version, status code and session ID.
    convertAdvisoryMessage(response.getAdvisoryMessages(), outboundResponse);
    convertProfileRecord(response.getProfileRecord(), outboundResponse);
    convertOfferLists(response.getAllOfferLists(), outboundResponse);
  }

  /**
   * Convert the OfferList array into a single xsd.OfferList.
   * <p>The outbound response holds only one OfferList.</p>
   * <p>This method takes the 0 (zero) element of the OfferList[] and converts that to a xsd.OfferList</p>
   *
   * @param offerLists         The OfferList[] to be used to create the xsd.OfferList
   * @param outboundResponse   The xsd.Response to populate with the xsd.OfferList
   */
  protected void convertOfferLists(OfferList[] offerLists,
                                   com.pridaria.interact.api.soap.service.pre85.xsd.Response outboundResponse) {
    if (offerLists == null || offerLists.length == 0) return;    // nothing to do
    // create the xsd.OfferList from the 0 element in the array.
    com.pridaria.interact.api.soap.service.pre85.xsd.OfferList singleOutboundOfferList =
        new com.pridaria.interact.api.soap.service.pre85.xsd.OfferList();
    // The outbound response holds a single OfferList, so only element 0 is sent. Any further lists
    // the service returned are dropped. For example, offers requested for three interaction points
    // come back as the first list only.
    convertOfferList(offerLists[0], singleOutboundOfferList);
    // now add the xsd.OfferList to the xsd.Response
    outboundResponse.setOfferList(singleOutboundOfferList);
  }

  /**
   * Convert from the OfferList to the xsd.OfferList
   *
   * @param offerList
   * @param outboundOfferList
   */
  protected void convertOfferList(OfferList offerList,
                                  com.pridaria.interact.api.soap.service.pre85.xsd.OfferList outboundOfferList) {
    // The default string is copied before the empty check, so a list with no recommended offers
    // still carries it to the client.
    outboundOfferList.setDefaultString(offerList.getDefaultString());
    Offer[] offers = offerList.getRecommendedOffers();
    if (offers == null || offers.length == 0) return;
    for (Offer offer : offers) {
      com.pridaria.interact.api.soap.service.pre85.xsd.Offer outboundOffer = new
          com.pridaria.interact.api.soap.service.pre85.xsd.Offer();
      convertOffer(offer, outboundOffer);
      outboundOfferList.addRecommendedOffers(outboundOffer);
    }
  }

  /**
   * Converts the Offer to a xsd.Offer
   *
   * @param offer
   * @param outboundOffer
   */
  protected void convertOffer(Offer offer,
                              com.pridaria.interact.api.soap.service.pre85.xsd.Offer outboundOffer) {
    outboundOffer.setOfferName(offer.getOfferName());
    outboundOffer.setDescription(offer.getDescription());
    outboundOffer.setTreatmentCode(offer.getTreatmentCode());
    outboundOffer.setScore(offer.getScore());
    // The offer code array is iterated without a null check, so the service must return a non-null
    // array, which may be empty. Parts are added in order, keeping a multi-part code intact.
    for (String offerCodePart : offer.getOfferCode()) {
      outboundOffer.addOfferCode(offerCodePart);
    }
    NameValuePair[] additionalAttributes = offer.getAdditionalAttributes();
    // A null or empty attribute array leaves the outbound offer with no additional attributes.
    if (additionalAttributes != null && additionalAttributes.length > 0) {
      for (NameValuePair nvp : additionalAttributes) {
        com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePair
            outboundAttribute = new com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePair();
        createOutboundNVP(nvp, outboundAttribute);
        outboundOffer.addAdditionalAttributes(outboundAttribute);
      }
    }
  }

  /**
   * Convert the NVP array into the Response ProfileRecord array.
   * <p>Each NVP is converted with createOutboundNVP, which turns a date value
   *     into a Calendar object so the data type is preserved for the client.</p>
   *
   * @param profileRecord
   * @param outboundResponse   The xsd.Response passed in to convert to
   */
  protected void convertProfileRecord(NameValuePair[] profileRecord,
                                      com.pridaria.interact.api.soap.service.pre85.xsd.Response outboundResponse) {
    // Every profile field goes through createOutboundNVP, so dates reach the client as Calendar
    // values with their data type kept.
    if (profileRecord == null || profileRecord.length == 0) return;
    for (NameValuePair nvp : profileRecord) {
      com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePair outboundNVP = new
          com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePair();
      createOutboundNVP(nvp, outboundNVP);
      outboundResponse.addProfileRecord(outboundNVP);
    }
  }

  /**
   * Creates the outbound NameValuePair object
   * <p>Copies the name, data type and every non-null value. A date value is
   *   converted to a Calendar object and set as the date property on the
   *   outbound NameValuePair object.</p>
   *
   * @param nvp          The NameValuePair coming from the implementation
   * @param outboundNVP  The outbound NameValuePair to be passed back to the client
   */
  protected void createOutboundNVP(NameValuePair nvp, com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePair outboundNVP) {
    outboundNVP.setName(nvp.getName());
    outboundNVP.setValueDataType(nvp.getValueDataType());
    // Just set the values that are present
    if (nvp.getValueAsString() != null) {
      outboundNVP.setValueAsString(nvp.getValueAsString());
    }
    if (nvp.getValueAsNumeric() != null) {
      outboundNVP.setValueAsNumeric(nvp.getValueAsNumeric());
    }
    if (nvp.getValueAsDate() != null) {
      // Calendar.getInstance uses the JVM default time zone and locale. The instant is unchanged,
      // but the zone in the serialized value depends on the server.
      Calendar cal = Calendar.getInstance();
      cal.setTime(nvp.getValueAsDate());
      outboundNVP.setValueAsDate(cal);
    }
  }

  /**
   * Converts the inbound AdvisoryMessage[] into the response AdvisoryMessage[] in the xsd.Response.
   *
   * @param advisoryMessages
   * @param outboundResponse
   */
  protected void convertAdvisoryMessage(AdvisoryMessage[] advisoryMessages,
                                        com.pridaria.interact.api.soap.service.pre85.xsd.Response outboundResponse) {
    // Messages keep their order. Each outbound message is a new object filled field by field, with
    // no link back to the service's message.
    if (advisoryMessages == null || advisoryMessages.length == 0) return;       // nothing to do
    for (AdvisoryMessage advisoryMessage : advisoryMessages) {
      com.pridaria.interact.api.soap.service.pre85.xsd.AdvisoryMessage outboundAdvisoryMessage = new
          com.pridaria.interact.api.soap.service.pre85.xsd.AdvisoryMessage();
      outboundAdvisoryMessage.setMessage(advisoryMessage.getMessage());
      outboundAdvisoryMessage.setMessageCode(advisoryMessage.getMessageCode());
      outboundAdvisoryMessage.setDetailMessage(advisoryMessage.getDetailMessage());
      outboundAdvisoryMessage.setStatusLevel(advisoryMessage.getStatusLevel());
      outboundResponse.addAdvisoryMessages(outboundAdvisoryMessage);
    }
  }
}
