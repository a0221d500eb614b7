/*
 * Renders Interact API responses as text into a caller's StringBuffer, using labels localized for
 * one user, with profile records and offer attributes written as HTML tables. printBatchResponse
 * pairs each response with the command at the same index and hands it to printResponse.
 * printResponse writes the header, advisory messages, profile record and offer lists, and passes
 * every name/value array to printNameValuePairs. That method orders the pairs with the shared
 * static comparator and, for offer attributes only, also records each value through the attribute
 * tracker. Session IDs, message text and string values are HTML-escaped; the other values are
 * appended as they are.
 */
package com.pridaria.interact.simulator.restservice;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtilWithLocale;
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

/**
 * Prints out the contents of a Response
 */
public class ResponsePrintUtil {

    /**
     * Shared by every instance; it is handed to the offer attribute tracker so each tracked value
     * is logged under this class.
     */
    final static private InteractLogger _logger = InteractLogger.getLogger(ResponsePrintUtil.class);

    /**
     * Built once per instance for the given user, so every label printed by this instance comes
     * out in that user's locale.
     */
    private AdvisoryMessageCodesUtilWithLocale _msgUtil;

    public ResponsePrintUtil(String userName) {
        _msgUtil = new AdvisoryMessageCodesUtilWithLocale(userName);
    }

    /**
     * Prints out the batchResponse
     *
     * @param sb
     *            The StringBuffer to append response contents to
     * @param commands
     *            The <tt>List</tt> of commands that were used to generate the batchResponse
     * @param bResp
     *            The <tt>BatchResponse</tt> to print out.
     */
    public void printBatchResponse(StringBuffer sb, List<Command> commands, BatchResponse bResp) {
        // A null batch appends nothing at all, not even a header.
        if (bResp == null) {
            return;
        }
        Response[] responses = bResp.getResponses();
        // The commands list must be index-aligned with the responses and at least as long, because
        // response idx takes its label from commands.get(idx).
        for (int idx = 0; idx < responses.length; idx++) {
            Response resp = responses[idx];
            printResponse(sb, commands.get(idx).getMethodIdentifier(), resp);

        }
    }

    /**
     * Formats the API response into a local buffer.
     */
    public void printResponse(String command, Response resp) {
        // Everything is written into a buffer created here, and the offer attribute tracking done
        // while printing still takes effect.
        StringBuffer sb = new StringBuffer();
        printResponse(sb, command, resp);
    }

    public void printResponse(StringBuffer sb, String command, Response resp) {

        String newline = "\n";
        String space = " ";
        // add every string that is being written to a variable with a
        // readable name
        String responseForCommand = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_RESPONSE_FOR_COMMAND);
        String StatusCode = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_STATUS_CODE);
        String ApiVersion = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_API_VERSION);
        String SessionID = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_SESSION_ID);
        String AdvisoryMessage = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_ADVISORY_MESSAGE);
        String MessageCode = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_MESSAGE_CODE);
        String Message = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_MESSAGE);
        String DetailMessage = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_DETAILED_MESSAGE);
        String StatusLevel = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_STATUS_LEVEL);
        String NoAdvisoryMsg = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_NO_ADVISORY_MESSAGE);
        String NoProfileRecord = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_NO_PROFILE_RECORD);
        String OffersForInteractionPoint = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_OFFERS_FOR_INTERACTION_POINT);
        String DefaultText = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_DEFAULT_TEXT);
        String RecommendedOffer = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_RECOMMENDED_OFFER);
        String OfferScore = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_SCORE);
        String OfferName = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_NAME);
        String OfferDesc = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_DESCRIPTION);
        String OfferCode = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_CODE);
        String OfferParams = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_OFFER_PARAMETERS);
        String TreatmentCode = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_TREATMENT_CODE);
        String NoRecommendedOffers = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_NO_RECOMMENDED_OFFERS);
        String NoOfferList = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_NO_OFFER_LIST);

        // The header line takes the form "******** <label> <command>", which starts each
        // response's block in the output.
        sb.append("******** " + responseForCommand + space + command + newline);
        sb.append(StatusCode + space + resp.getStatusCode() + newline);
        sb.append(ApiVersion + space + resp.getApiVersion() + newline);
        // The session ID is HTML-escaped here; when it is passed on to printNameValuePairs for
        // tracking, it is passed unescaped.
        sb.append(SessionID + space + StringEscapeUtils.escapeHtml(resp.getSessionID()) + newline);

        AdvisoryMessage[] msg = resp.getAdvisoryMessages();
        // A null array prints the "no advisory message" label, while an empty array prints nothing
        // for this section.
        if (msg != null) {
            for (int x = 0; x < msg.length; x++) {
                AdvisoryMessage am = msg[x];
                // Null entries are skipped, but x still counts them, so the printed number is the
                // array position: for [null, m], m prints as message 1.
                if (am != null) {
                    sb.append(AdvisoryMessage + space + x + newline);
                    sb.append(MessageCode + space + am.getMessageCode() + newline);
                    sb.append(Message + space + StringEscapeUtils.escapeHtml(am.getMessage()) + newline);
                    sb.append(DetailMessage + space + am.getDetailMessage() + newline);
                    sb.append(StatusLevel + space + am.getStatusLevel() + newline);
                }
            }
        }
        else {
            sb.append(NoAdvisoryMsg + newline);
        }

        NameValuePair[] profile = resp.getProfileRecord();
        // A null or empty profile prints the placeholder label; otherwise the table is written
        // with a null offer name, so profile values are never tracked.
        if (profile != null && profile.length > 0) {
            printNameValuePairs(sb, resp.getSessionID(), null, profile);
        }
        else {
            sb.append(NoProfileRecord + newline);
        }

        OfferList[] allOfferList = resp.getAllOfferLists();
        if (allOfferList != null) {
            for (OfferList offerList : allOfferList) {
                sb.append(OffersForInteractionPoint + " - " + offerList.getInteractionPointName() + newline);
                // A null default string prints as an empty value after the label.
                String defaultString = offerList.getDefaultString() != null ? offerList.getDefaultString() : "";
                sb.append(DefaultText + space + defaultString + newline);

                Offer[] offers = offerList.getRecommendedOffers();
                // A null offer array prints the "no recommended offers" label, while an empty
                // array prints nothing beneath the interaction point.
                if (offers != null) {
                    for (int x = 0; x < offers.length; x++) {
                        if (offers[x] != null) {
                            // Offers are numbered from 1 by their array position; a null slot is
                            // skipped but its number is not reused.
                            sb.append("** " + RecommendedOffer + space + (x + 1) + newline);
                            sb.append(OfferScore + space + offers[x].getScore() + newline);
                            sb.append(OfferName + space + offers[x].getOfferName() + newline);
                            sb.append(OfferDesc + space + offers[x].getDescription() + newline);
                            sb.append(TreatmentCode + space + offers[x].getTreatmentCode() + newline);

                            // The parts of the offer code are appended with no separator, so {"A",
                            // "01"} prints as "A01".
                            String[] offerCode = offers[x].getOfferCode();
                            sb.append(OfferCode + space);
                            if (offerCode != null) {
                                for (String part : offerCode) {
                                    sb.append(part);
                                }
                                sb.append(newline);
                            }

                            // Print Additional Attributes
                            NameValuePair[] ops = offers[x].getAdditionalAttributes();
                            sb.append(OfferParams + space + newline);
                            // Passing the offer name makes printNameValuePairs track each
                            // attribute value of this offer.
                            printNameValuePairs(sb, resp.getSessionID(), offers[x].getOfferName(), ops);
                        }
                    }
                }
                else {
                    sb.append(NoRecommendedOffers + newline);
                }
            }
        }
        else {
            sb.append(NoOfferList + newline);
        }
    }

    /**
     * Writes a five-column HTML table (name, type, date, string, numeric), and each row's value
     * goes into the column for its data type.
     */
    private void printNameValuePairs(StringBuffer sb, String sessionId, String offerName, NameValuePair[] nvps) {
        String newline = "\n";
        String Name = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_NAME);
        String Type = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_TYPE);
        String DateValue = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_DATE_VALUE);
        String StringValue = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_STRING_VALUE);
        String NumericValue = _msgUtil.createMsg(AdvisoryMessageCodes.MSG_NUMERIC_VALUE);

        // The header row is always written, so a null nvps array still yields a table containing
        // only headers.
        sb.append("<table border=\"1\">" + newline);
        sb.append("<tr>" + newline);
        sb.append("<th>" + newline);
        sb.append(Name + newline);
        sb.append("</th>" + newline);
        sb.append("<th>" + newline);
        sb.append(Type + newline);
        sb.append("</th>" + newline);
        sb.append("<th>" + newline);
        sb.append(DateValue + newline);
        sb.append("</th>" + newline);
        sb.append("<th>" + newline);
        sb.append(StringValue + newline);
        sb.append("</th>" + newline);
        sb.append("<th>" + newline);
        sb.append(NumericValue + newline);
        sb.append("</th>" + newline);
        sb.append("</tr>" + newline);

        if (nvps != null) {
            // The TreeSet sorts the pairs by name through nvpComparator; pairs that the comparator
            // ranks as equal collapse to the one added first.
            Set<NameValuePair> opSet = new TreeSet<NameValuePair>(nvpComparator);
            List<NameValuePair> opList = Arrays.asList(nvps);
            opSet.addAll(opList);

            for (NameValuePair op : opSet) {
                // The cast expects every pair to be a NameValuePairImpl; any other implementation
                // throws ClassCastException here.
                NameValuePairImpl opImpl = (NameValuePairImpl)op;
                // log offer attribute values
                if (offerName != null) {
                    OfferAttributeValueTracker.OfferAttributeValueLogEntry logEntry = OfferAttributeValueTracker.OfferAttributeValueLogEntry.create(sessionId,
                            null, offerName, op, null);
                    OfferAttributeValueTracker.trackOfferAttributeValue(_logger, logEntry);
                }

                sb.append("<tr>" + newline);
                sb.append("<td>" + op.getName() + "</td>" + newline);
                String type = op.getValueDataType();
                sb.append("<td>" + type + "</td>" + newline);
                // The type match ignores case. A collection value takes precedence over the single
                // date, and a missing date prints as the escaped text "<null>".
                if ("datetime".equalsIgnoreCase(type)) {
                    String valForDisplay;
                    if (opImpl.getValueAsCollection() != null) {
                        valForDisplay = String.valueOf(opImpl.getValueAsCollection());
                    } else {
                        valForDisplay = (op.getValueAsDate() != null) ? DateFormatter.getDateAsString(op
                                .getValueAsDate()) : "&lt;null&gt;";
                    }
                    sb.append("<td>" + valForDisplay + "</td>" + newline);
                    sb.append("<td>&nbsp;</td>" + newline);
                    sb.append("<td>&nbsp;</td>" + newline);
                }
                else if ("string".equalsIgnoreCase(type)) {
                    sb.append("<td>&nbsp;</td>" + newline);
                    String valForDisplay;
                    if (opImpl.getValueAsCollection() != null) {
                        valForDisplay = StringEscapeUtils.escapeHtml(String.valueOf(opImpl.getValueAsCollection()));
                    } else {
                        valForDisplay = (op.getValueAsString() != null) ? StringEscapeUtils.escapeHtml(op.getValueAsString()) : "&lt;null&gt;";
                    }
                    sb.append("<td>" + valForDisplay + "</td>" + newline);
                    sb.append("<td>&nbsp;</td>" + newline);
                }
                else if ("numeric".equalsIgnoreCase(type)) {
                    sb.append("<td>&nbsp;</td>" + newline);
                    sb.append("<td>&nbsp;</td>" + newline);
                    String valForDisplay;
                    if (opImpl.getValueAsCollection() != null) {
                        valForDisplay = String.valueOf(opImpl.getValueAsCollection());
                    } else {
                        valForDisplay = (op.getValueAsNumeric() != null) ? op.getValueAsNumeric().toString() : "&lt;null&gt;";
                    }
                    sb.append("<td>" + valForDisplay + "</td>" + newline);
                }
                else {
                    // Any other type, null included, gets three blank value cells, so the row
                    // keeps five columns.
                    sb.append("<td>&nbsp;</td>" + newline);
                    sb.append("<td>&nbsp;</td>" + newline);
                    sb.append("<td>&nbsp;</td>" + newline);
                }

                sb.append("</tr>" + newline);
            }
        }
        // The table is closed even when nvps is null, so the markup always stays balanced.
        sb.append("</table>" + newline);
    }

    //
    // Orders NameValuePairs by name
    //
    private static NameValuePairComparator nvpComparator = new NameValuePairComparator();

    /**
     * Null pairs sort first. Non-null pairs are ordered by their names through the
     * SessionDataParameterNameComparator singleton, and that ordering also decides which pairs the
     * TreeSet treats as duplicates.
     */
    private static class NameValuePairComparator implements Comparator<NameValuePair> {

        /**
         * Compares two NameValuePairs by name; null sorts before any non-null pair.
         */
        @Override
        public int compare(NameValuePair o1, NameValuePair o2) {
            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                } // null < not null
                return -1;
            }
            else if (o2 == null) { // not null > null
                return 1;
            }
            // both not null
            return SessionDataParameterNameComparator.getInstance().compare(o1.getName(), o2.getName());
        }
    }

}
