package com.pridaria.interact.treatment.optimization;

/**
 * Contain treatment information for serving offer.<p>
 */
public interface ITreatment {
	/**
	 * This is the score that the Learning optimizer has assigned.
	 * 
	 * @return A score that was computed by the learning optimizer
	 */
	public int getScore();


	/**
	 * This is the Cell Identifier of the cell from within which the offer is being served.
	 * 
	 * @return An integer ID for the cell
	 */
	public long getCellId();


	/**
	 * This is the name of the cell from within which the offer is being served.
	 * It may be null as the object is populated.  Currently the name is not provided.
	 * 
	 * @return The cell name
	 */
	public String getCellName();


	/**
	 * This is the RDBMS column value from the cell within which the offer is
	 * being served.
	 * 
	 * @return An RDBMS column value
	 */
	@SuppressWarnings("javadoc")
	public String getCellCode();


	/**
	 * This is the offer codes of an offer being recommended
	 * 
	 * @return A collection of one or more offer code objects matching the offer.
	 */
	public IOfferCode getOfferCode();


	/**
	 * This is the offer code's Identifier of an offer being recommended
	 * 
	 * @return Numeric ID of the Offer code
	 */
	public long getOfferId();


	/**
	 * This is the offer name of the offer being recommended.  It might be null.
	 * 
	 * @return An offer name if one exists
	 */
	@SuppressWarnings("javadoc")
	public String getOfferName();


	/**
	 * This returns the offer description.  It might be null.
	 * 
	 * @return An offer description, if one exists
	 */
	@SuppressWarnings("javadoc")
	public String getOfferDescription();


	/**
	 * This returns the offer attriutes of an offer being recommended
	 * 
	 * @return A collection of attribute objects values for an offer.
	 */
	public IOfferAttributes getOfferAttributes();


	/**
	 * This is the maximum possible value that this treatment can have.
	 * It is inclusive of the maximum score that a multiple offer could get
	 * following split run comparison.  That is, if the two splits contain offers
	 * A and B, and A has 10/20 and B has 2/10, then the maxScore is 20 and not 30.
	 * It is intended to provide information on the top possible score of an offer
	 * prior to the split run being performed.
	 * @return Maximum possible score of an offer following split run
	 */
	@SuppressWarnings("javadoc")
	public int getMaxScore();


    /**
     * The recommendation process needs to have the right present count number
     * in its predicate expression evaluation logic.
     * 
     * @return The suppress count of the treatment
     */
    public int getSuppressCount();
}
