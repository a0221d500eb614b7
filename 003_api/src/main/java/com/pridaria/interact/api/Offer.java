package com.pridaria.interact.api;

/**
 * Represents an offer recommended by the integrated system.
 */
public interface Offer
{
    /**
     * Gets the name of this offer.
     * @return the offer name
     */
    public String getOfferName();

    /**
     * Gets the parts of the offer code.
     * @return the offer code parts
     */
    public String[] getOfferCode();

    /**
     * Gets the description of this offer.
     * @return the description
     */
    public String getDescription();

    /**
     * Gets the treatment code, which identifies this presentation of the offer when contact and
     * response are posted back.
     * @return the treatment code
     */
    public String getTreatmentCode();

    /**
     * Gets the score of this offer.
     * @return the score
     */
    public int getScore();

    /**
     * Gets the offer attributes returned with this offer.
     * @return the attributes, or null
     */
    public NameValuePair[] getAdditionalAttributes();
}
