/*
 * Declares the stored learning statistics for offers. Each value is found by offer id, then
 * attribute name, then attribute value. Per offer it holds an accept probability with present and
 * accept counts. Per attribute value it holds probabilities given accept and given reject, and per
 * attribute a predictivity.
 */
package com.pridaria.interact.treatment.optimization.v2;

import com.pridaria.interact.treatment.optimization.impl.v2.AttributeEntity;
import com.pridaria.interact.treatment.optimization.impl.v2.AttributeValueEntity;
import com.pridaria.interact.treatment.optimization.impl.v2.OfferEntity;

import java.util.List;

public interface ILearningHistoricalData 
{
    void setOfferAcceptProb(long offerId, double prob, long presentCount, long acceptCount);
	/**
	 * Stores one attribute value's two conditional probabilities with their true and false counts.
	 * Predictivity is passed here but read per attribute only.
	 */
	void setAttributeValues(long offerId, String attributeName, Object attributeValue, double probWhenAccept, double probWhenReject, long trueCount, long falseCount, int predictivity);
	long getHistoricalPresentCount(long offerId, String attributeName, Object attributeValue);
	long getHistoricalPresentCount(long offerId, String attributeName);
	double getAcceptProb(long offerId);
	double getAttrProbGivenAccept(long offerId, String attributeName, Object attributeValue);
	double getAttrProbGivenReject(long offerId, String attributeName, Object attributeValue);
	int getPredictivity(long offerId, String attributeName);
	void setPredictivity(long offerId, String attributeName, int predictivity);
	long getHistoricalPresentCount(long offerId);
	
	public List<OfferEntity> getOffers(); 
	/**
	 * The entity lookups chain: the OfferEntity returned here is passed to getAttributeEntity,
	 * whose result is passed to getAttributeValueEntity.
	 */
	public OfferEntity getOfferEntity(long offerId); 
	public AttributeEntity getAttributeEntity(OfferEntity offerEntity, String attributeName);
	public AttributeValueEntity getAttributeValueEntity(AttributeEntity attrEntity,Object attributeValue);
}
