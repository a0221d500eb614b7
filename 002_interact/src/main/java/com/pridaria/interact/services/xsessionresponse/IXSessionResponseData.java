/*
 * Declares the read-only view of one cross-session response row, extending the consumable history
 * message contract. The string constants name the columns that XSessionResponseData matches,
 * ignoring case, in the incoming column map, and the getters expose the typed values taken from
 * them. getSelectionMethod is declared again here because it is inherited.
 */
package com.pridaria.interact.services.xsessionresponse;

import com.pridaria.interact.services.IConsumableHistoryMessageData;

import java.util.Date;

/**
 * This interface is meant to track the data associated with the cross session response information passed into
 * interact.
 */
public interface IXSessionResponseData extends IConsumableHistoryMessageData
{
    /**
     * Some internal constants for columns we know exist
     */
    public static final String SEQ_NUMBER_COLUMN = "SEQNUMBER";
    public static final String TRACKING_CODE_COLUMN = "TRACKINGCODE";
    public static final String TRACKING_CODE_TYPE_COLUMN = "TRACKINGCODETYPE";
    public static final String OFFER_ID_TYPE_COLUMN = "OFFERID";
    public static final String RESPONSE_DATE_COLUMN = "RESPONSEDATE";
    public static final String RESPONSE_TYPE_COLUMN = "RESPONSETYPE";
    public static final String RESPONSE_TYPE_CODE_COLUMN = "RESPONSETYPECODE";
    public static final String INTERACTIVE_CHANNEL_ID_COLUMN = "ICID";
    public static final String RT_SELECTION_METHOD_COLUMN = "RTSELECTIONMETHOD";
    /**
     * The values of these two columns are not kept in fields; XSessionResponseData copies them
     * into user-defined vars under the keys "RTLearningMode" and "RTLearningModelID".
     */
    public static final String LEARNING_MODE = "RTLEARNINGMODE";
    public static final String LEARNING_MODEL = "RTLEARNINGMODELID";
    /**
     * Unlike the other names, XSessionResponseData compares this one with a case-sensitive equals.
     */
    public static final String MARK_COLUMN = "MARK";
    public static final String CONTACT_DATE_COLUMN = "CONTACTDATETIME";

    public String getTrackingCode();
    public int getTrackingCodeType();
    public long getOfferId();
    public Date getResponseDate();
    public Date getContactDate();
    public int getResponseType();
    public String getResponseTypeCode();
    /**
     * XSessionResponseData has no setter for this value; it reads the SEQNUMBER column from its
     * stored map each time.
     */
    public long getSeqNumber();
    public long getInteractiveChannelId();
    /**
     * No column constant backs this getter; XSessionResponseData derives the value from the
     * tracking code or from a TREATMENTCODEMATCH column.
     */
    public String getTreatmentCode();

	@Override
	public int getSelectionMethod();
}
