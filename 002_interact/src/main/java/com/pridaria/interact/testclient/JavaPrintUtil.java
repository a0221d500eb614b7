/*
 * Renders Interact API responses as text for a test client, taking every label from advisory
 * message codes. printResponse writes status, API version, session id, advisory messages and offer
 * lists into a shared StringBuffer. It hands the profile record and each offer's attributes to
 * printNameValuePairs, which appends an HTML table sorted by attribute name. The batch overloads
 * walk a response array in order, either appending to a caller's buffer or printing each response
 * to standard output. Attribute rows printed for an offer are also reported to
 * OfferAttributeValueTracker through the class logger.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.DateFormatter;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.OfferAttributeValueTracker;
import com.pridaria.interact.session.SessionDataParameterNameComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

public class JavaPrintUtil {
	private static final InteractLogger _logger = InteractLogger.getLogger(JavaPrintUtil.class);
	
	/**
	 * Pairs responses with commands by position, so commands must hold at least as many entries as
	 * the response array; the method identifier of command i titles response i. A null batch
	 * appends nothing.
	 */
	public static void printBatchResponse(StringBuffer sb, List<Command> commands, BatchResponse bResp, boolean bPleaseHtmlEscapeFields) {
		if (bResp == null) {
			return;
		}
		
		Response[] responses = bResp.getResponses();
		for (int idx = 0; idx < responses.length; idx++) {
			Response resp = responses[idx];
			printResponse(sb, commands.get(idx).getMethodIdentifier(), resp, bPleaseHtmlEscapeFields);
		}
	}
	
	
	/**
	 * Builds the text in a fresh buffer and prints it to standard output in one call.
	 */
	public static void printResponse(String command, Response resp, boolean bPleaseHtmlEscapeFields) {
		StringBuffer sb = new StringBuffer();
		printResponse(sb, command, resp, bPleaseHtmlEscapeFields);
		System.out.println(sb.toString());
	}
	
	/**
	 * Writes one response as newline-separated "label value" lines; resp must be non-null. The
	 * escape flag affects only the session id and advisory message text, other header and offer
	 * fields are appended as returned, and attribute tables escape their own cells.
	 */
	public static void printResponse(StringBuffer sb, String command, Response resp, boolean bPleaseHtmlEscapeFields) {
		String space = " ";
        String newline = "\n";
		
		String finalSessionId = (bPleaseHtmlEscapeFields ? StringEscapeUtils.escapeHtml(resp.getSessionID()) : resp.getSessionID());
		
		// Labels are looked up through AdvisoryMessageCodesUtil on every call rather than held as
		// constants.
		String responseForCommand = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_RESPONSE_FOR_COMMAND);
	    String StatusCode = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_STATUS_CODE);
	    String ApiVersion = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_API_VERSION);
	    String SessionID = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_SESSION_ID);
	    String AdvisoryMessageLabel = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_ADVISORY_MESSAGE);
	    String MessageCode = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_MESSAGE_CODE);
	    String Message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_MESSAGE);
	    String DetailMessage = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_DETAILED_MESSAGE);
	    String StatusLevel = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_STATUS_LEVEL);
	    String NoAdvisoryMsg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NO_ADVISORY_MESSAGE);
	    String NoProfileRecord = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NO_PROFILE_RECORD);
	    String OffersForInteractionPoint = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_OFFERS_FOR_INTERACTION_POINT);
	    String DefaultText = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_DEFAULT_TEXT);
	    String RecommendedOffer = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_RECOMMENDED_OFFER);
	    String OfferScore = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_SCORE);
	    String OfferName =  AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_NAME);
	    String OfferDesc = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_DESCRIPTION);
	    String OfferCode = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_CODE);
	    String OfferParams = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_PARAMETERS);
	    String TreatmentCode = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_TREATMENT_CODE);
	    String NoRecommendedOffers = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NO_RECOMMENDED_OFFERS);
	    String NoOfferList = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NO_OFFER_LIST);
	   
		sb.append("******** "+responseForCommand+space+command+newline);
		sb.append(StatusCode+space+resp.getStatusCode()+newline);
		sb.append(ApiVersion+space+resp.getApiVersion()+newline);
		sb.append(SessionID+space+finalSessionId+newline);
		
		// A null advisory array prints a single no-advisory line; null entries inside the array
		// are skipped but keep their slot, so the printed number is always the zero-based array
		// position.
		AdvisoryMessage[] msg = resp.getAdvisoryMessages();
		if (msg != null) {
			for (int x = 0; x <msg.length ; x++) {
				AdvisoryMessage am = msg[x];
				if (am != null) {
					String finalMessage = (bPleaseHtmlEscapeFields ? StringEscapeUtils.escapeHtml(am.getMessage()) : am.getMessage());
					sb.append(AdvisoryMessageLabel+space+x+newline);
					sb.append(MessageCode+space+am.getMessageCode()+newline);
					sb.append(Message+space+finalMessage+newline);
					sb.append(DetailMessage+space+am.getDetailMessage()+newline);
					sb.append(StatusLevel+space+am.getStatusLevel()+newline);
				}
			}
		}
		else {
			sb.append(NoAdvisoryMsg+newline);
		}

		// An empty profile is treated like a missing one. Passing a null offer name makes
		// printNameValuePairs skip offer-attribute tracking for profile fields.
		NameValuePair[] profile = resp.getProfileRecord();
		if (profile != null && profile.length > 0) {
			printNameValuePairs(sb, resp.getSessionID(), null, profile);
		}
		else {
			sb.append(NoProfileRecord+newline);
		}
		
		OfferList[] allOfferList = resp.getAllOfferLists();
		if (allOfferList != null) {
			// Each offer list gets a header with its interaction point name; a null default string
			// prints as an empty value rather than the text "null".
			for (OfferList offerList : allOfferList) {
				sb.append(OffersForInteractionPoint+" - " + offerList.getInteractionPointName()+ newline);
				String defaultString = (offerList.getDefaultString() != null ? offerList.getDefaultString() : "");
				sb.append(DefaultText+space+defaultString+newline);
				
				Offer[] offers = offerList.getRecommendedOffers();
				if (offers != null) {
					// Offers are numbered from one by array position, so null slots leave gaps:
					// for [a, null, b] the printed numbers are 1 and 3.
					for (int x = 0; x < offers.length; x++) {
						if (offers[x] != null) {
							sb.append("** "+RecommendedOffer+space+(x+1)+newline);
							sb.append(OfferScore+space+offers[x].getScore()+newline);
							sb.append(OfferName+space+offers[x].getOfferName()+newline);
							sb.append(OfferDesc+space+offers[x].getDescription()+newline);
							sb.append(TreatmentCode+space+offers[x].getTreatmentCode()+newline);
							// Offer code parts are concatenated with no separator, so {"A", "12"}
							// prints "A12".
							String[] offerCode = offers[x].getOfferCode();
							sb.append(OfferCode+space);
							if (offerCode != null) {
								for (String part : offerCode) {
									sb.append(part);
								}
								sb.append(newline);
							}
												
							// Passing the offer name makes every attribute row be tracked as an
							// offer attribute value for this session.
							NameValuePair[] ops = offers[x].getAdditionalAttributes();
							sb.append(OfferParams+space+newline);
							printNameValuePairs(sb, resp.getSessionID(), offers[x].getOfferName(), ops);
						}
					}
				}
				else {
					sb.append(NoRecommendedOffers+newline);
				}
			}
		}
		else {
			sb.append(NoOfferList+newline);
		}
	}

	/**
	 * Appends an HTML table with a name, a type and one value column per supported type (date,
	 * string, numeric); each row fills only the column that matches its type. Header labels go in
	 * unescaped, while names, types and string values are escaped. A null array yields a table
	 * with only the header row.
	 */
	private static void printNameValuePairs(StringBuffer sb, String sessionId, String offerName, NameValuePair[] nvps) {
		
		  String newline = "\n";
		  String Name = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NAME);
		  String Type = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_TYPE);
		  String DateValue = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_DATE_VALUE);
		  String StringValue = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_STRING_VALUE);
		  String NumericValue = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NUMERIC_VALUE);
		  
		  
		
		sb.append("<table border=\"1\">" + newline);
		sb.append("<tr>" + newline);
		sb.append("<th>" + newline);
		sb.append(Name+newline);
		sb.append("</th>" + newline);
		sb.append("<th>" + newline);
		sb.append(Type+newline);
		sb.append("</th>" + newline);
		sb.append("<th>" + newline);
		sb.append(DateValue+newline);
		sb.append("</th>" + newline);
		sb.append("<th>" + newline);
		sb.append(StringValue+newline);
		sb.append("</th>" + newline);
		sb.append("<th>" + newline);
		sb.append(NumericValue+newline);
		sb.append("</th>" + newline);
		sb.append("</tr>" + newline);
		if (nvps != null) {
			// The TreeSet orders rows by name through nvpComparator and drops any pair whose name
			// compares equal to one already added, keeping the first in array order.
			Set <NameValuePair> opSet = new TreeSet<NameValuePair>(nvpComparator);
			List<NameValuePair> opList = Arrays.asList(nvps);
			opSet.addAll(opList);			
			for (NameValuePair op : opSet) {
				// The cast requires every pair to be a NameValuePairImpl, because
				// getValueAsCollection is read from the implementation.
				NameValuePairImpl opImpl = (NameValuePairImpl)op;
				
				if(offerName != null){
					OfferAttributeValueTracker.OfferAttributeValueLogEntry valueEntry = OfferAttributeValueTracker.OfferAttributeValueLogEntry.create(sessionId, null, offerName, op,null);
					OfferAttributeValueTracker.trackOfferAttributeValue(_logger,valueEntry);
				}
				
				
				sb.append("<tr>" + newline);
				sb.append("<td>"+StringEscapeUtils.escapeHtml(op.getName())+"</td>" + newline);
				String type = op.getValueDataType();
				sb.append("<td>"+ StringEscapeUtils.escapeHtml(type) +"</td>" + newline);
				
				// Type names match case-insensitively; any other type, including null, falls to
				// the last branch and leaves all three value cells blank.
				if ("datetime".equalsIgnoreCase(type)) {
					String valForDisplay = "";
					// In each branch a collection value takes precedence over the scalar value and
					// is shown through its toString, escaped. The literal "&lt;null&gt;" is
					// already escaped, so the browser shows "<null>".
					if(opImpl.getValueAsCollection() != null){
						valForDisplay = StringEscapeUtils.escapeHtml(String.valueOf(opImpl.getValueAsCollection()));
					} else if (op.getValueAsDate() != null) {
						// Dates are formatted by DateFormatter and are not passed through
						// escapeHtml.
						valForDisplay = DateFormatter.getDateAsString(op.getValueAsDate());
					}
					else {
						valForDisplay = "&lt;null&gt;";
					}
					sb.append("<td>" +valForDisplay+"</td>" + newline);
					sb.append("<td>&nbsp;</td>" + newline);
					sb.append("<td>&nbsp;</td>" + newline);
				}
				else if ("string".equalsIgnoreCase(type)) {
					sb.append("<td>&nbsp;</td>" + newline);
					String valForDisplay = "";
					if(opImpl.getValueAsCollection() != null){
						valForDisplay = StringEscapeUtils.escapeHtml(String.valueOf(opImpl.getValueAsCollection()));
					} else if (op.getValueAsString() != null) {
						valForDisplay = StringEscapeUtils.escapeHtml(op.getValueAsString());
					}
					else {
						valForDisplay = "&lt;null&gt;";
					}
					sb.append("<td>" +valForDisplay+"</td>" + newline);
					sb.append("<td>&nbsp;</td>" + newline);
				}
				else if ("numeric".equalsIgnoreCase(type)) {
					sb.append("<td>&nbsp;</td>" + newline);
					sb.append("<td>&nbsp;</td>" + newline);
					String valForDisplay = "";
					if(opImpl.getValueAsCollection() != null){
						valForDisplay = StringEscapeUtils.escapeHtml(String.valueOf(opImpl.getValueAsCollection()));
					} else if (op.getValueAsNumeric() != null) {
						valForDisplay = op.getValueAsNumeric().toString();
					}
					else {
						valForDisplay = "&lt;null&gt;";
					}
					sb.append("<td>" +valForDisplay+"</td>" + newline);
				}
				else {
					sb.append("<td>&nbsp;</td>" + newline);
					sb.append("<td>&nbsp;</td>" + newline);
					sb.append("<td>&nbsp;</td>" + newline);
				}
				sb.append("</tr>" + newline);
			}
		}
		sb.append("</table>" + newline);
	}
	
	
	/**
	 * Prints a whole batch straight to standard output between start and end banners, labelling
	 * each response "executeBatch:" plus its zero-based index. A null batch or a null response
	 * array prints a notice and returns before the end banner.
	 */
	public static void printBatchResponse(BatchResponse bresp, boolean bPleaseHtmlEscapeFields) {
		System.out.println("*******ExecuteBatch Start*********");
		if (bresp == null) {
			System.out.println("bresp is null");
			return;
		}
		
		System.out.println("bresp->statusCode:" + bresp.getBatchStatusCode());
		
		if ( bresp.getResponses() == null) {
			System.out.println("bresp->getResponses() is null");
			return;
		}
		
		for (int x = 0; x < bresp.getResponses().length; x++) {
			printResponse("executeBatch:" + x,bresp.getResponses()[x], bPleaseHtmlEscapeFields);
		}
		
		System.out.println("*******ExecuteBatch End*********");
	}
	/**
	 * One shared, stateless comparator instance serves every attribute table.
	 */
	private static NameValuePairComparator nvpComparator = new NameValuePairComparator();
	
	/**
	 * Orders pairs by name using SessionDataParameterNameComparator; null pairs sort before any
	 * non-null pair, and two nulls compare equal.
	 */
	private static class NameValuePairComparator implements Comparator<NameValuePair> {
		@Override
		public int compare(NameValuePair o1, NameValuePair o2) {
			if (o1 == null) {
				if (o2 == null) {
					return 0;
				} else {
					return -1;
				}
			}
			else if (o2 == null) {
				return 1;
			}
			return SessionDataParameterNameComparator.getInstance().compare(o1.getName(), o2.getName());
		}
	}
}
