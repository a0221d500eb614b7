/*
 * Read-mostly view of one recommended treatment, covering its cell, offer, scores, predicate,
 * learning model and mode. Two setters let a learning strategy record the values it used and how
 * it selected the treatment.
 */
package com.pridaria.interact.treatment.optimization.v2;

import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IPredicate;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.util.Map;

public interface ITreatment {

	public Double getMarketerScore();

	public long getCellId();

	public String getCellName();

	public String getCellCode();

	public IOffer getOffer();

	public IScoreOverride getOverrideValues();

	/**
	 * RandomlySelectImpl calls this with the key SCORE and the learning score for every treatment,
	 * and calls setSelectionMethod with 1 for each treatment it keeps.
	 */
	public void setActualValueUsed(String key, Object value);

	public void setSelectionMethod(int type);

	public Double getLearningScore();
	
	public Double getPredicateScore();

	public IPredicate getPredicate();

	public String getTreatmentCode();

	public ILearningModel getLearningModel(); 
	
	public LearningMode getLearningMode();
	
	/**
	 * getAttributeParameterizationMap
	 * @return the map from the attribute names to parameterization values
	 */
	public Map<String, String> getAttributeParameterizationMap();

	public int getSuppressCountFromList();

	public int getMaxScoreFromList();

}
