package com.pridaria.interact.treatment.optimization.v2;

import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IPredicate;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.util.Map;

/**
 * One candidate treatment passed to learning: the offer with its cell, the marketer, learning and
 * predicate scores, the score override, the predicate and the learning model and mode. Learning
 * reports back through the two setters.
 */
public interface ITreatment
{
	/**	
	 * 
	 * @return Returns the score value of the offer defined by the marketer.
	*/
	public Double getMarketerScore();
	
	/** 
	 * 
	 * This method is called to obtain the cell id associated with the treatment.
	 * @return the cell id associated with the treatment
	*/
	public long getCellId();
	
	/** 
	 * 
	 * This method is called to obtain the cell name associated with the treatment.
	 * @return the marketer specified cell name associated with the treatment
	*/
	public String getCellName();
	
	/** 
	 * 
	 * This method is called to obtain the cell code associated with the treatment.
	 * @return the marketer specified cell code associated with the treatment
	*/
	public String getCellCode();
	
	/** 
	 * 
	 * @return the offer entity object associated with a treatment
	*/
	public IOffer getOffer(); 
	
	/** 
	 * 
 	 * @return the score override object associated with the offer
	*/
	public IScoreOverride getOverrideValues();
	
	/** 
	 * 
	 * Tells the treatment which value was actually used for an offer attribute.
	 *  
	 * @param predictor specifies an attribute name
	 * @param oValue the value actually used for the attribute
	*/
	public void setActualValueUsed(String predictor, Object oValue);
	
	/** 
	 * Tells the treatment the type of selection method used to obtain the list of treatments.
	 * @param selectionMethod integer value indicating selection method 
	*/
	public void setSelectionMethod(int selectionMethod);
	
	/** 
	 * @return The learning score of the treatment.
	 *
	*/
	public Double getLearningScore();
	
	/** 
	 *
	 * @return The predicate score of the treatment.
	*/
	public Double getPredicateScore();
	
	/** 
	 * 
	 * @return A predicate object specifying a selection criteria 
	*/
	public IPredicate getPredicate();
	
	/** 
	 * 
	 * @return the treatment code associated with the treatment
	*/
	public String getTreatmentCode();
	
	/** 
	 * 
	 * @return the learning model object associated with a treatment
	*/
	public ILearningModel getLearningModel();
	
	/** 
	 * 
	 * @return the learning mode object associated with a treatment
	*/
	public LearningMode getLearningMode();
	
	/** 
	 * 
	 * @return the map of parameterized attributes to their values
	*/
	public Map< String, String > getAttributeParameterizationMap();
}
