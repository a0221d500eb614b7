package com.pridaria.interact.eventhandler.triggeredmessage.offerselection;

import com.pridaria.Campaign.interact.datamodel.triggeredmessage.ParameterizableEntity;

/**
 * 
 * Base class for all offer selection implementation.
 *
 */
public abstract class BaseOfferSelection extends ParameterizableEntity implements IOfferSelection
{

	/**
	 * Max candidate offers to be returned by the offer selection implementation.
	 * 
	 */
	private final int maxCandidateOffers;

	/**
	 * Constructor for the class.
	 * 
	 * @param maxCandidateOffers Max candidate offers to be returned by the offer selection implementation.
	 */
	protected BaseOfferSelection(int maxCandidateOffers)
	{
		// The value is stored as given; no range check is made here, so zero or a negative count
		// reaches the treatment lookup unchanged.
		this.maxCandidateOffers = maxCandidateOffers;
	}

	/**
	 * Provides the max candidate offers to be returned by the offer selection implementation.
	 * 
	 * @return Max candidate offers to be returned by the offer selection implementation.
	 */
	protected final int getMaxCandidateOffers()
	{
		return maxCandidateOffers;
	}

	/**
	 * Provides the name of the offer selection implementation. 
	 * @return simple class name of the implementation
	 */
	@Override
	public String getName()
	{
		// The simple class name is the key under which the manager registers each implementation,
		// so renaming a subclass changes the method name that offer selection beans must use.
		return getClass().getSimpleName();
	}


}
