package com.pridaria.interact.services.learning;

import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;

/**
 * Plain holder for the offer, session and learning context of one learning event. It carries no
 * extra data and reports no message count.
 */
public class LearningData implements ILearningData 
{


	// private instance variables
	private IOffer _offer = null;
	private IInteractSession _interactSession = null;
	private ILearningContext _learningContext = null; 

	/**
	 * @return the learning context
	 */
	public ILearningContext getLearningContext() {
		return _learningContext;
	}

	/**
	 * @return the associated offer
	 */
	public IOffer getOffer() 
	{
		return _offer;
	}

	/**
	 * @return the associated interact session
	 */
	public IInteractSession getInteractSession() 
	{
		return _interactSession;
	}

	/**
	 * @param learningContext
	 *            learning context associated the event
	 */
	public void setLearningContext(ILearningContext learningContext) 
	{
		_learningContext = learningContext;
	}

	/**
	 * @param offer
	 *            offer associated the event
	 */
	public void setOffer(IOffer offer) 
	{
		_offer = offer;
	}

	/**
	 * @param data
	 *            interact session associated the event
	 */
	public void setInteractSession(IInteractSession data) 
	{
		this._interactSession = data;
	}
	

	/**
	 * There is no extra data: this always returns null and the setter below ignores its argument.
	 */
	public Object getExtraData() {
		return null;
	}

	public void setExtraData(Object extraData) {
	}

	public int getMessageCount() {return 0;}

	/**
	 * Only the offer is dereferenced, so a null offer throws a NullPointerException here; a null
	 * context or session prints as "null".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("***LearningData***:");
		sb.append(" learningContext:");
		sb.append(_learningContext);
		sb.append(" _offer:");
		sb.append(_offer.toString());
		sb.append(" interactSession:");
		sb.append(this._interactSession);
		sb.append("******");
		return sb.toString();
	}
}
