package com.pridaria.interact.macrolang;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.deployment.model.DepRealTimeAttribute;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.List;

/**
 * Evaluates offer inclusion rules and score enhancer expressions for one audience member, against
 * a treatment and a table mapping. Expressions yield numbers, so evaluateRule reduces them to a
 * non-zero test and getScoreEnhancer reduces them to a double. validateOfferInclusionRule only
 * checks that every variable is known, and reports failures through FlowchartValidationException.
 */
public interface IOfferInclusionRuleParser
{
    /**
     * This method will check if input Expressions are valid or not. It will throw FlowchartValidationException if any of the Expression is not valid. 
     * For validation - <br>
     * 1. It creates an evaluation context from tableMappingInfo, treatment and rtAttributes. <br>
     * 2. It checks the input expressions for unknown variables.
     * @param tableMappingInfo
     * @param treatment
     * @param rtAttributes
     * @param expr
     * @throws SystemException
     */
    public void validateOfferInclusionRule(TableMappingInfo tableMappingInfo, ITreatment treatment, 
                     List<DepRealTimeAttribute> rtAttributes, String... expr) throws SystemException;
    
    /**
     * This method will evaluate offer inclusion/exclusion rule for given contact, against ITreatment and TableMappingInfo, and return result as boolean 
     * Expression result will return a number. But here we want to know if the value is non-zero or not. That is why this method will check and return true or false. 
     * If any numeric value is non-zero then it will return true else false. 
     * @param offerInclusionRule
     * @param audienceID
     * @param interactSessionData
     * @param tableMappingInfo
     * @param treatment
     * @return boolean
     * @throws SystemException 
     */
    public boolean evaluateRule(String offerInclusionRule, IAudienceID audienceID, IInteractSessionData interactSessionData,
            TableMappingInfo tableMappingInfo, ITreatment treatment) throws SystemException;
    
    /**
     * This method will evaluate Score Enhancer expression and return double value. It is prerequisuit that this value should 
     * finally come out a double value.
     * @param scoreEnhancer
     * @param audienceID
     * @param interactSessionData
     * @param tableMappingInfo
     * @param treatment
     * @return
     * @throws SystemException 
     */
    public double getScoreEnhancer(String scoreEnhancer, IAudienceID audienceID, IInteractSessionData interactSessionData,
            TableMappingInfo tableMappingInfo, ITreatment treatment) throws SystemException;
}
