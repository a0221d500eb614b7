/*
 * Converts between the client-side Interact API objects and the generated SOAP stub classes nested
 * in InteractSoapServiceStub. Outbound, a session ID and a list of commands become one
 * ExecuteBatch. Each command is converted according to its method identifier, and its name-value
 * pairs and nested offer requests are copied into stub types. Inbound, a stub BatchResponse is
 * walked down through responses, advisory messages, offer lists, offers and name-value pairs to
 * build the API implementation objects. Every method is static and no state is shared, so calls
 * need no particular order.
 */
package com.pridaria.interact.api.soap;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageImpl;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.api.OfferListImpl;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONException;

public final class AxisTransformer
{
	/**
	 * Selects which list on the stub command receives converted pairs in addParametersToAxis.
	 */
	private enum ParameterTypes
	{
		AUDIENCE_ID, SESSION_PARAMETER;
	}

	/**
	 * Commands are converted in list order and appended, so the batch keeps the list's order. cmds
	 * must be non-null; an empty list yields a batch carrying only the session ID.
	 */
	public static InteractSoapServiceStub.ExecuteBatch getAxisRepresentationFromCommandArray(
			String sessionId, List<Command> cmds)
	{
		InteractSoapServiceStub.ExecuteBatch soapBatch = new InteractSoapServiceStub.ExecuteBatch();
		soapBatch.setSessionID(sessionId);

		for (Command cmd : cmds)
		{
			InteractSoapServiceStub.CommandImpl soapCmd = getAxisFromSingleCommand(sessionId, cmd);
			soapBatch.addCommands(soapCmd);
		}

		return soapBatch;
	}

	/**
	 * The method identifier is always copied. A case-sensitive match on it then decides which
	 * other fields are copied. getProfile, endSession, getVersion and any unmatched identifier
	 * carry only the identifier. For example, "postEvent" copies the event name and event
	 * parameters but not the interaction point.
	 */
	public static InteractSoapServiceStub.CommandImpl getAxisFromSingleCommand(String sessionId,
			Command cmd)
	{
		InteractSoapServiceStub.CommandImpl soapCmd = new InteractSoapServiceStub.CommandImpl();

		String action = cmd.getMethodIdentifier();
		soapCmd.setMethodIdentifier(action);
		if ("startSession".equals(action))
		{
			soapCmd.setInteractiveChannel(cmd.getInteractiveChannel());
			// Audience IDs and event parameters are appended pair by pair; a null or empty array
			// leaves that stub list untouched.
			addParametersToAxis(ParameterTypes.AUDIENCE_ID, cmd.getAudienceID(),
					soapCmd);
			soapCmd.setAudienceLevel(cmd.getAudienceLevel());
			soapCmd.setRelyOnExistingSession(cmd.getRelyOnExistingSession());
			soapCmd.setDebug(cmd.getDebug());
			addParametersToAxis(ParameterTypes.SESSION_PARAMETER, cmd
					.getEventParameters(), soapCmd);
		} else if ("getOffers".equals(action))
		{
			soapCmd.setInteractionPoint(cmd.getInteractionPoint());
			soapCmd.setNumberRequested(cmd.getNumberRequested());
		} else if ("getOffersForMultipleInteractionPoints".equals(action))
		{
			soapCmd.setInteractionPoint(cmd.getInteractionPoint());
			soapCmd.setNumberRequested(cmd.getNumberRequested());
			// A null request array passes through as null, leaving the stub field unset.
			soapCmd
					.setGetOfferRequests(addGetOfferRequestToAxis(cmd
							.getGetOfferRequests()));
		} else if ("postEvent".equals(action))
		{
			soapCmd.setEvent(cmd.getEvent());
			addParametersToAxis(ParameterTypes.SESSION_PARAMETER, cmd
					.getEventParameters(), soapCmd);
		} else if ("getProfile".equals(action))
		{
		} else if ("setAudience".equals(action))
		{
			addParametersToAxis(ParameterTypes.AUDIENCE_ID, cmd.getAudienceID(),
					soapCmd);
			soapCmd.setAudienceLevel(cmd.getAudienceLevel());
			addParametersToAxis(ParameterTypes.SESSION_PARAMETER, cmd
					.getEventParameters(), soapCmd);
		} else if ("setDebug".equals(action))
		{
			soapCmd.setDebug(cmd.getDebug());
		} else if ("endSession".equals(action))
		{
		} else if ("getVersion".equals(action))
		{
		}

		return soapCmd;
	}

	/**
	 * The result has the same length and index order as the input. Each element must be non-null,
	 * because its getters are called without a check.
	 */
	private static InteractSoapServiceStub.GetOfferRequest[] addGetOfferRequestToAxis(
			GetOfferRequest[] requests)
	{
		if (requests == null)
		{
			return null;
		}

		InteractSoapServiceStub.GetOfferRequest[] soapRequests = new InteractSoapServiceStub.GetOfferRequest[requests.length];
		for (int idx = 0; idx < requests.length; idx++)
		{
			GetOfferRequest r = requests[idx];
			InteractSoapServiceStub.GetOfferRequest soapR = new InteractSoapServiceStub.GetOfferRequest();

			soapR.setDuplicationPolicy(r.getDuplicationPolicy());
			soapR.setIpName(r.getIpName());
			soapR.setNumberRequested(r.getNumberRequested());

			OfferAttributeRequirements reqt = r.getOfferAttributes();
			// Attribute requirements are converted only when present, which keeps the recursive
			// converter's non-null precondition.
			if (reqt != null)
			{
				InteractSoapServiceStub.OfferAttributeRequirements soapReqt = addGetOfferAttributeRequirementsToAxis(reqt);
				soapR.setOfferAttributes(soapReqt);
			}

			soapRequests[idx] = soapR;
		}

		return soapRequests;

	}

	/**
	 * reqt must not be null; requests without attribute requirements are not passed here. Children are
	 * converted recursively, in the same order.
	 */
	private static InteractSoapServiceStub.OfferAttributeRequirements addGetOfferAttributeRequirementsToAxis(
			OfferAttributeRequirements reqt)
	{
		InteractSoapServiceStub.OfferAttributeRequirements soapReqt = new InteractSoapServiceStub.OfferAttributeRequirements();
		soapReqt.setNumberRequested(reqt.getNumberRequested());

		NameValuePair[] nvps = reqt.getAttributes();

		// A null attribute or child array leaves the stub field unset rather than setting an empty
		// array.
		if (nvps != null)
		{
			InteractSoapServiceStub.NameValuePairImpl[] soapNVPs = new InteractSoapServiceStub.NameValuePairImpl[nvps.length];
			for (int idx = 0; idx < nvps.length; idx++)
			{
				InteractSoapServiceStub.NameValuePairImpl soapNVP = transformParamter(nvps[idx]);
				soapNVPs[idx] = soapNVP;
			}
			soapReqt.setAttributes(soapNVPs);
		}

		OfferAttributeRequirements[] children = reqt.getChildRequirements();
		if (children != null)
		{
			InteractSoapServiceStub.OfferAttributeRequirements[] soapChildReqts = new InteractSoapServiceStub.OfferAttributeRequirements[children.length];
			for (int idx = 0; idx < children.length; idx++)
			{
				soapChildReqts[idx] = addGetOfferAttributeRequirementsToAxis(children[idx]);
			}
			soapReqt.setChildRequirements(soapChildReqts);
		}

		return soapReqt;
	}

	/**
	 * Add parameters to the AXIS CommandImpl class
	 * 
	 * @param parametersType
	 * @param parameters
	 * @param soapCmd
	 */
	private static void addParametersToAxis(ParameterTypes parametersType,
			NameValuePairImpl[] parameters, InteractSoapServiceStub.CommandImpl soapCmd)
	{
		// Returning early leaves soapCmd exactly as it was.
		if (parameters == null || parameters.length == 0)
		{
			return;
		}

		for (NameValuePairImpl nvp : parameters)
		{
			InteractSoapServiceStub.NameValuePairImpl soapNVP = transformParamter(nvp);
			// Pairs are appended in array order, so AUDIENCE_ID and SESSION_PARAMETER calls fill
			// separate lists without overwriting earlier entries.
			if (ParameterTypes.AUDIENCE_ID == parametersType)
			{
				soapCmd.addAudienceID(soapNVP);
			} else if (ParameterTypes.SESSION_PARAMETER == parametersType)
			{
				soapCmd.addEventParameters(soapNVP);
			}

		}
	}

	/**
	 * The data type is compared case-insensitively but copied as given. For example, "NUMERIC"
	 * sets the numeric value and keeps "NUMERIC" as the type. A null type matches no branch, since
	 * equalsIgnoreCase returns false for null, and falls through to the string case. nvp must be
	 * non-null.
	 */
	private static InteractSoapServiceStub.NameValuePairImpl transformParamter(NameValuePair nvp)
	{
		InteractSoapServiceStub.NameValuePairImpl soapNVP = new InteractSoapServiceStub.NameValuePairImpl();
		soapNVP.setName(nvp.getName());

		String type = nvp.getValueDataType();
		soapNVP.setValueDataType(nvp.getValueDataType());
		// Only the value field matching the type is set; the other value fields of the stub pair
		// stay unset.
		if ("datetime".equalsIgnoreCase(type))
		{
			soapNVP.setValueAsDate(nvp.getValueAsDate());
		} else if ("numeric".equalsIgnoreCase(type))
		{
			soapNVP.setValueAsNumeric(nvp.getValueAsNumeric());
		} else if ("string".equalsIgnoreCase(type))
		{
			soapNVP.setValueAsString(nvp.getValueAsString());
		} else
		{
			// Unknown types are sent as strings.
			soapNVP.setValueDataType("string");
			soapNVP.setValueAsString(nvp.getValueAsString());
		}

		return soapNVP;
	}

	public static BatchResponse getBatchResponseFromAxis(
			InteractSoapServiceStub.BatchResponse soapBatchResponse)
			throws JSONException
	{
		BatchResponseImpl bResp = new BatchResponseImpl();
		bResp.setBatchStatusCode(soapBatchResponse.getBatchStatusCode());

		InteractSoapServiceStub.Response[] soapRespAry = soapBatchResponse
				.getResponses();
		// When the stub array is null or empty, responses are never set on bResp.
		if (soapRespAry != null)
		{
			int respCount = soapRespAry.length;
			if (soapRespAry != null && respCount > 0)
			{
				List<Response> respList = new ArrayList<Response>(respCount);
				for (int idx = 0; idx < respCount; idx++)
				{
					InteractSoapServiceStub.Response soapResp = soapRespAry[idx];

					// Each stub response becomes one API response at the same position in the
					// result.
					Response resp = parseIndividualResponseAxis(soapResp);

					respList.add(resp);
				}
				bResp.setResponses(respList.toArray(new Response[0]));
			}
		}

		return bResp;
	}

	/**
	 * Scalar fields are copied directly. Advisory messages and the profile record are null when
	 * the stub has none or an empty array. Offer lists are added one at a time in stub order.
	 */
	public static Response parseIndividualResponseAxis(
			InteractSoapServiceStub.Response soapResp) throws JSONException
	{
		ResponseImpl resp = new ResponseImpl();

		resp.setStatusCode(soapResp.getStatusCode());
		resp.setSessionID(soapResp.getSessionID());
		resp.setAdvisoryMessages(parseAdvisoryMessages(soapResp));
		resp.setProfileRecord(parseParameters(soapResp.getProfileRecord()));
		resp.setApiVersion(soapResp.getApiVersion());

		OfferList[] ols = parseOfferLists(soapResp);
		if (ols != null)
		{
			for (OfferList ol : ols)
			{
				resp.addOfferList(ol);
			}
		}

		return resp;
	}

	/**
	 * A null or empty stub array returns null. Null entries are skipped instead, so an array
	 * holding only null gives a zero-length array rather than null.
	 */
	private static AdvisoryMessage[] parseAdvisoryMessages(
			InteractSoapServiceStub.Response soapResp) throws JSONException
	{
		InteractSoapServiceStub.AdvisoryMessage[] soapMsgAry = soapResp
				.getAdvisoryMessages();
		if (soapMsgAry == null)
		{
			return null;
		}

		int msgCount = soapMsgAry.length;
		if (msgCount < 1)
		{
			return null;
		}

		List<AdvisoryMessage> msgList = new ArrayList<AdvisoryMessage>(msgCount);
		for (int idx = 0; idx < msgCount; idx++)
		{
			InteractSoapServiceStub.AdvisoryMessage soapMsg = soapMsgAry[idx];
			if (soapMsg != null)
			{
				AdvisoryMessageImpl msg = new AdvisoryMessageImpl();
				msg.setMessageCode(soapMsg.getMessageCode());
				msg.setStatusLevel(soapMsg.getStatusLevel());
				msg.setMessage(soapMsg.getMessage());
				msg.setDetailMessage(soapMsg.getDetailMessage());

				msgList.add(msg);
			}
		}

		return msgList.toArray(new AdvisoryMessage[0]);
	}

	/**
	 * The null and empty handling is the same as for advisory messages: a null or empty array
	 * returns null, and null entries are dropped while the remaining lists keep their order.
	 */
	private static OfferList[] parseOfferLists(
			InteractSoapServiceStub.Response soapResp) throws JSONException
	{
		InteractSoapServiceStub.OfferList[] soapOfferListAry = soapResp
				.getAllOfferLists();
		if (soapOfferListAry == null)
		{
			return null;
		}

		int olCount = soapOfferListAry.length;
		if (olCount < 1)
		{
			return null;
		}

		List<OfferListImpl> olList = new ArrayList<OfferListImpl>(olCount);
		for (int idx = 0; idx < olCount; idx++)
		{
			InteractSoapServiceStub.OfferList soapOfferList = soapOfferListAry[idx];
			if (soapOfferList != null)
			{
				OfferListImpl ol = new OfferListImpl();
				ol.setInteractionPointName(soapOfferList
						.getInteractionPointName());
				ol.setDefaultString(soapOfferList.getDefaultString());
				// Offers are parsed per list, so each OfferList owns only the offers from its own
				// stub list.
				ol.setRecommendedOffers(parseOffers(soapOfferList));

				olList.add(ol);
			}
		}

		return olList.toArray(new OfferList[0]);
	}

	/**
	 * Null offers are skipped; the rest keep their stub order and carry their additional
	 * attributes converted by parseParameters.
	 */
	private static Offer[] parseOffers(
			InteractSoapServiceStub.OfferList soapOfferList)
			throws JSONException
	{
		InteractSoapServiceStub.Offer[] soapOfferAry = soapOfferList
				.getRecommendedOffers();
		if (soapOfferAry == null)
		{
			return null;
		}

		int oCount = soapOfferAry.length;
		if (oCount < 0)
		{
			return null;
		}

		List<OfferImpl> oList = new ArrayList<OfferImpl>(oCount);
		for (int idx = 0; idx < oCount; idx++)
		{
			InteractSoapServiceStub.Offer soapOffer = soapOfferAry[idx];
			if (soapOffer != null)
			{
				OfferImpl o = new OfferImpl();
				o.setOfferName(soapOffer.getOfferName());
				o.setOfferCode(soapOffer.getOfferCode());
				o.setTreatmentCode(soapOffer.getTreatmentCode());
				o.setScore(soapOffer.getScore());
				o
						.setAdditionalAttributes(parseParameters(soapOffer
								.getAdditionalAttributes()));

				oList.add(o);
			}
		}

		return oList.toArray(new Offer[0]);
	}

	/**
	 * Mirrors transformParamter in the inbound direction but never rewrites the type. Any type
	 * other than numeric or datetime, including null, is read as a string value while the original
	 * type is kept. Null entries are dropped, so [a, null, b] becomes [a, b]. A null or empty
	 * array returns null.
	 */
	private static NameValuePair[] parseParameters(
			InteractSoapServiceStub.NameValuePairImpl[] soapNVPs)
			throws JSONException
	{
		if (soapNVPs == null)
		{
			return null;
		}

		int nvpCount = soapNVPs.length;
		if (nvpCount < 1)
		{
			return null;
		}

		List<NameValuePairImpl> nvpList = new ArrayList<NameValuePairImpl>(
				nvpCount);
		for (int idx = 0; idx < nvpCount; idx++)
		{
			InteractSoapServiceStub.NameValuePairImpl soapNVP = soapNVPs[idx];
			if (soapNVP != null)
			{
				NameValuePairImpl nvp = new NameValuePairImpl();
				nvp.setName(soapNVP.getName());

				String nvpType = soapNVP.getValueDataType();
				nvp.setValueDataType(nvpType);

				// The checks run numeric first, then datetime; each name-value pair gets exactly
				// one value field.
				if ("numeric".equalsIgnoreCase(nvpType))
				{
					nvp.setValueAsNumeric(soapNVP.getValueAsNumeric());
				} else if ("datetime".equalsIgnoreCase(nvpType))
				{
					nvp.setValueAsDate(soapNVP.getValueAsDate());
				} else
				{
					nvp.setValueAsString(soapNVP.getValueAsString());
				}

				nvpList.add(nvp);
			}
		}

		return nvpList.toArray(new NameValuePair[0]);
	}

}
