package com.pridaria.interact.macrolang;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.common.OfferInclusionRules;
import com.pridaria.Campaign.interact.deployment.model.DepRealTimeAttribute;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprParser;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.JepFactory;
import com.pridaria.interact.flowchart.macrolang.PoolableJepFactory;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.RealTimeAttribute;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.IScoreOverride;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Singleton. Every EvalContext built here shares the one JepFactory created in the private
 * constructor.
 */
public class OfferInclusionRuleParserImpl implements IOfferInclusionRuleParser
{

    protected JepFactory jepFactory;
    private static final IOfferInclusionRuleParser INSTANCE = new OfferInclusionRuleParserImpl();
    protected static final InteractLogger LOGGER = InteractLogger.getLogger(OfferInclusionRuleParserImpl.class);
    
    
    /**
     * Constructor
     */
    private OfferInclusionRuleParserImpl()
    {
        // This context only seeds the factory. Each evaluation builds its own context and attaches
        // the shared factory to it in createEvalContext.
        final EvalContext evalContext = new EvalContext();
        jepFactory = new PoolableJepFactory(evalContext);
    }
    
    /**
     * Returns instance of IOfferInclusionRuleParser implementor.
     * @return
     */
    public static IOfferInclusionRuleParser getInstance()
    {
        return INSTANCE;
    }
    
    
    /**
     * This method will evaluate offer inclusion/exclusion rule for given contact, against ITreatment and TableMappingInfo, 
     * and return result as boolean. Expression result will return a number. But here we want to know if the value is non-zero or not. 
     * That is why this method will check and return true or false. If any numeric value is non-zero then it will return true else false.
     *  
     *  Note - This method also return false if the expression does not yield any value for given audienceID
     * @param infixNotation
     * @param audienceID
     * @param interactSessionData
     * @param tableMappingInfo
     * @param treatment
     * @return
     * @throws SystemException 
     */
    public boolean evaluateRule(final String infixNotation, final IAudienceID audienceID, final IInteractSessionData interactSessionData,
            final TableMappingInfo tableMappingInfo, final ITreatment treatment) throws SystemException
    {
        //The first non-zero numeric result makes the rule true; no numeric result or only zeros make it false.
        final List<Object> valuesForId = evaluateExpr(infixNotation, audienceID, tableMappingInfo, treatment, interactSessionData);
        // No result for this audience id counts as false, the same as an all-zero result.
        if(valuesForId == null)
            return false;
        for (Object object : valuesForId)
        {
            // Non-numeric values are skipped. For example, [null, 0, 2.5] gives true and [0, 0.0]
            // gives false. NaN is not equal to 0, so a NaN result also gives true.
            if(!(object instanceof Number))
                continue;
            double value = ((Number)object).doubleValue();
            if(value != 0)
                return true;
        }
        return false;
    }
    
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
    public double getScoreEnhancer(final String scoreEnhancer, final IAudienceID audienceID, final IInteractSessionData interactSessionData,
            final TableMappingInfo tableMappingInfo, final ITreatment treatment) throws SystemException
    {
        final List<Object> valuesForId = evaluateExpr(scoreEnhancer, audienceID, tableMappingInfo, treatment, interactSessionData);
        //As we know ScoreEnhancer Expression must be numeric. So just parse result and pick out the first numeric value
        if(valuesForId == null)
            return 0.0;
        // Only the first numeric value counts. For example, ["a", 3, 7] gives 3.0. A missing
        // result and a result with no number both give 0.0, so neither can be told apart from a
        // real zero.
        for (Object object : valuesForId)
        {
            if(!(object instanceof Number))
                continue;
            return ((Number)object).doubleValue();
        }
        return 0.0;
    }
    
    /**
     * Evaluates against a context the caller prepares, including its audience ids. Returns the
     * first value for the id, or null when there is none. The metric is logged only when
     * evaluation succeeds.
     */
    public Object getData(String expression, IAudienceID audienceID, final EvalContext evalContext) throws SystemException{

        long ts = System.currentTimeMillis();
        
        ExprParser exprParser = null;
        ExprResult exprResult = null;

        try
        {
            // The release in finally returns the parser even when getValue throws. The result is
            // read after release, so it must not depend on the parser.
            exprParser = new ExprParser(expression, evalContext); // release it
            exprResult = exprParser.getValue();
        }
        finally
        {
            if (exprParser != null)
                exprParser.release();
        }

        final List<Object> valuesForId = exprResult.getResult(audienceID);

        Object result = null;
        if (valuesForId != null && valuesForId.size() > 0) 
        {
            result = valuesForId.get(0);
        }
        APIDetailStatsBean.getInstance().logMetrics("Parser.getData", MonitoringStatElementType.CounterAndExecTime, (System.currentTimeMillis() - ts));
        return result;
    }
    
    /**
     * This method will evaluate expression and will return corresponding result from List<Object> for input parameter audienceID. 
     * @param infixNotation
     * @param audienceID
     * @param tableMappingInfo
     * @param treatment
     * @param interactSessionData
     * @return
     * @throws SystemException 
     */
    public List<Object> evaluateExpr(final String infixNotation, final IAudienceID audienceID, final TableMappingInfo tableMappingInfo, final ITreatment treatment,
            final IInteractSessionData interactSessionData) throws SystemException
    {
        // The metric is logged in finally, so elapsed time is recorded for failed evaluations as
        // well.
        long ts = System.currentTimeMillis();     
      
         /* 1. Preparing Data */
         /* 1.A. Creating EvalContext */
        final EvalContext evalContext = createEvalContext(tableMappingInfo, treatment);
        evalContext.setSessionData(interactSessionData);
        /* 1.B. Creating AudienceID list having only single audience id*/
        final List<IAudienceID> audienceIds = new ArrayList<IAudienceID>(1);
        audienceIds.add(audienceID);
        evalContext.setAudienceIds(audienceIds);

        ExprParser exprParser = null;
        ExprResult exprResult = null;
        try
        {
            exprParser = new ExprParser(infixNotation, evalContext); // release it
            exprResult = exprParser.getValue();
             /* 2. Return result...*/
            return exprResult.getResult(audienceID);
        }
        catch (SystemException se)
        {
           // Only SystemException is caught. It is rethrown unchanged, and the release and metric
           // in finally still run.
           throw se;
        }
        finally 
        {
            if (exprParser != null)
                exprParser.release();
            APIDetailStatsBean.getInstance().logMetrics("Parser.evaluateExpr", MonitoringStatElementType.CounterAndExecTime, (System.currentTimeMillis() - ts));
        }
        
    }
    
    /**
     * This method will check if all variables used in the expressions have been defined or not.
     * Derived fields associated with the offer are made available through the evaluation context.
     * If any expression refers to unknown variables, a FlowchartValidationException listing the
     * expressions and the unknown variables is thrown.
     * @param tableMappingInfo
     * @param treatment
     * @param rtAttributes
     * @param exprList
     * @throws SystemException 
     */
    @Override
    public void validateOfferInclusionRule(final TableMappingInfo tableMappingInfo, final ITreatment treatment, 
                final List<DepRealTimeAttribute> rtAttributes, final String... exprList) throws SystemException
    {
        // A null or empty expression list is accepted without validation or exception.
        if ((exprList != null) && (exprList.length != 0))
        {
            // 1A. -  Create EvalContext...
            final EvalContext evalContext = createEvalContext(tableMappingInfo, treatment);

            // This is set after createEvalContext, so the attributes passed in are the last ones
            // set on the context.
            evalContext.setRtAttributes(createRealTimeAttributes(rtAttributes));
            
            // Maps each failing expression to the set of variable names it could not resolve.
            final Map<String, Set<String>> unknownVariables = ExprParser.validate(evalContext, exprList);
            // The trace text is only built when tracing is enabled, because it walks every entry.
            if (LOGGER.isTraceEnabled())
            {
                StringBuilder sb = new StringBuilder();
                if (unknownVariables != null)
                {
                    sb.append("Size of 'unkownVariables': " + unknownVariables.size() + "\n");
                    sb.append("[Unknown variables]\n");
                    String rule;
                    Set<String> vars;
                    for (Map.Entry<String, Set<String>> entry : unknownVariables.entrySet())
                    {
                            rule = entry.getKey();
                            sb.append("Expression: " + rule + "\n");
                            sb.append("Variables:\n");
                            vars = entry.getValue();
                            for (String var : vars)
                            {
                                sb.append(var + "\n");
                            }
                    }
                }
                else
                {
                    sb.append("'unkownVariables' is null\n");
                }
                
                LOGGER.trace(sb.toString());
            }
            
            
            /*2. Collect all failed expressions and their unknown variables into one error*/
            if(unknownVariables.size() > 0
                )
            {
                // All failing expressions go into one exception. Variable names are flattened into
                // a single list, and repeats across expressions are kept. For example, {"a+x":[x],
                // "y>1":[y]} gives "[a+x, y>1]" and "[x, y]".
                final List<String> failedExprList = new ArrayList<String>();
                final List<String> varList  = new ArrayList<String>();
                {

                    for (Map.Entry<String, Set<String>> entry:unknownVariables.entrySet()){
                        failedExprList.add(entry.getKey());
                        varList.addAll(entry.getValue());
                    }
                }
                throw new FlowchartValidationException(InteractErrorCode.EXPRESSION_UNKNOWN_SYMBOLS, new Serializable[]{failedExprList.toString(), varList.toString()});
            }
        }
    }

    /**
     * Creates EvalContext for given TableMappingInfo Object
     * @param tableMappingInfo
     * @param treatment
     * @return
     */
    public EvalContext createEvalContext(TableMappingInfo tableMappingInfo, final ITreatment treatment)
    {
        EvalContext evalContext = new EvalContext();

        // A new cached DB access is built per call. tableMappingInfo must be non-null because it
        // is dereferenced on the next line.
        CachedRuntimeDBAccess runtimeDBAccess = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(tableMappingInfo, true);
        evalContext.setRuntimeDBAccess(runtimeDBAccess);
        evalContext.setInteractionTableName(tableMappingInfo.getProfileTableName());
        //3. Derived Fields- -  Create Derived fields out of offer code and add into evalContext...
        evalContext.addDerivedFields(createDerivedFields(treatment));
        
        // Adding Real-Time Profiles into Evaluation Context...
        // This is needed in order to support references to real-time profile attributes from a dynamic variable...
        if(null != DeploymentCacheManager.getInstance() && 
           null != DeploymentCacheManager.getInstance().getRtAttributeMap()){
            // Real-time attributes are only set when both the cache manager and its map exist.
            // Otherwise the context keeps whatever it had.
            evalContext.setRtAttributes(DeploymentCacheManager.getInstance().getRtAttributeMap());
        }
        
        evalContext.setJepFactory(jepFactory);
        return evalContext;
        
    }
    
    /**
     * Creates set of derived field from given ITreatment.
     * @param treatment
     * @return
     */
    protected List<DerivedField> createDerivedFields(final ITreatment treatment)
    {
        final List<DerivedField> derivedFieldsList; 
        
        // A null treatment yields no derived fields at all, not even MarketerScore. The list
        // returned is immutable.
        if(treatment == null)
        {
            return Collections.emptyList();
        }
        
        final IOffer offer = treatment.getOffer();
        // This list is a mutable ArrayList, so later fields can be appended. The order is static
        // fields, then personalized fields, then MarketerScore.
        derivedFieldsList = createDerivedFieldsFromStaticOfferAttributes(offer);
        derivedFieldsList.addAll(createDerivedFieldsFromPersonalizedOfferAttributes(offer));
        
        final IScoreOverride scoreOverride = treatment.getOverrideValues();
        Object marketerScore = null;
        // The MarketerScore field is always added. Its value is null when there is no override or
        // no "MarketerScore" entry.
        if(scoreOverride != null)
            marketerScore = scoreOverride.getValue("MarketerScore");
        derivedFieldsList.add(createDerivedField(OfferInclusionRules.getMarketerScore(), marketerScore));
        return derivedFieldsList;
    }
    
    /**
     * Creates Derived fields for static offer attributes like - name, description etc.
     * @param offer
     * @return
     */
    protected List<DerivedField> createDerivedFieldsFromStaticOfferAttributes(final IOffer offer)
    {
        final List<DerivedField> derivedFieldsList = new ArrayList<DerivedField>();
        
        //1. First part of Static offer Attributes
        //Named Offer Attributes
        derivedFieldsList.add(createDerivedFieldFromOffer("Name", offer.getOfferName(), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("Description", offer.getOfferDescription(), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("EffectiveDateFlag", offer.getEffectiveDateFlag(), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("ExpirationDateFlag", offer.getExpirationDateFlag(), true));
        
        //2. Offer Code Attributes
        IOfferCode offerCode = offer.getOfferCode();
        createDerivedFieldsFromOfferCodes(offerCode,derivedFieldsList);
        return derivedFieldsList;
    }

    /**
     * Creates Derived Fields object for Offer codes
     * 
     * @param offerCode
     * @param derivedFieldsList
     */
    private void createDerivedFieldsFromOfferCodes(final IOfferCode offerCode, final List<DerivedField> derivedFieldsList)
    {
        // NumberOfOfferCodes comes from getPartCount, while OfferCode1 to OfferCode5 come from
        // getParts.
        derivedFieldsList.add(createDerivedFieldFromOffer("NumberOfOfferCodes", offerCode.getPartCount(), true));
        //Derived fields are always created for 5 offer code parts,
        //so the list is padded with empty parts until it has 5 elements
        final List<String> offerCodeParts = new ArrayList<String>(offerCode.getParts());
        int size = offerCodeParts.size();
        final int requiredParts = 5;
        // The post-increment adds one "" per missing part. With 2 parts the loop runs for 2, 3 and
        // 4, giving 5 elements with OfferCode3 to OfferCode5 set to "". Parts beyond the fifth are
        // not exposed.
        while(size++ < requiredParts)
            offerCodeParts.add("");
        derivedFieldsList.add(createDerivedFieldFromOffer("OfferCode1", offerCodeParts.get(0), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("OfferCode2", offerCodeParts.get(1), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("OfferCode3", offerCodeParts.get(2), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("OfferCode4", offerCodeParts.get(3), true));
        derivedFieldsList.add(createDerivedFieldFromOffer("OfferCode5", offerCodeParts.get(4), true));
    }
    
    /**
     * Creates Derived fields for Offer Attributes
     * @param offer
     * @return
     */
    protected List<DerivedField> createDerivedFieldsFromPersonalizedOfferAttributes(final IOffer offer)
    {
        //2. Dynamic Attributes...
        List<DerivedField> derivedFieldsList = null;
        IOfferAttributes offAttribs = offer.getOfferAttributes();
        // Offers without attributes share an empty list
        if(offAttribs != null)
        {
            final Set<String> attributeNames = offAttribs.getParameterNames();
            // Capacity is sized to the attribute count. Each attribute becomes a field with the
            // dynamic prefix.
            derivedFieldsList = new ArrayList<DerivedField>(attributeNames.size());
            for(String attrName : attributeNames)
            {
                derivedFieldsList.add(createDerivedFieldFromOffer(attrName, offAttribs.getValue(attrName), false));
            }
        }
        else
            derivedFieldsList = Collections.emptyList();
        return derivedFieldsList;
    }

    protected DerivedField createDerivedFieldFromOffer(final String attrName, final Object attrValue, final boolean isStatic)
    {
        String prefix = null;
        if (isStatic)
            prefix = OfferInclusionRules.getStaticOfferPrefix();
        else
            prefix = OfferInclusionRules.getDynamicOfferPrefix();
        // For example, a dynamic attribute "Color" becomes "<dynamic prefix>.Color".
        return createDerivedField(new StringBuilder(prefix).append(".").append(attrName).toString(), attrValue);
    }
    
    protected DerivedField createDerivedField(final String attrName, final Object attrValue)
    {
        DerivedField derivedField = new DerivedField(attrName,  "", false);
        derivedField.setValue(attrValue);
        return derivedField;
    }

    private Map<String, RealTimeAttribute> createRealTimeAttributes(final List<DepRealTimeAttribute> rtAttributes){
        
        // Keys compare case-insensitively. Two attributes whose names differ only in case share
        // one entry, and the later one wins.
        final Map<String, RealTimeAttribute> rtAttributeMap = new TreeMap<String, RealTimeAttribute>(String.CASE_INSENSITIVE_ORDER);

        if(null != rtAttributes && !rtAttributes.isEmpty()){

            final Iterator<DepRealTimeAttribute> rtaIter = rtAttributes.iterator();
            while(rtaIter.hasNext()){
                
                final DepRealTimeAttribute drta = rtaIter.next();
                final RealTimeAttribute rta = new RealTimeAttribute(drta.getAttributeId(), 
                                                                    drta.getAttributeName(), 
                                                                    drta.getDataType(), 
                                                                    drta.getDefaultValueString(), 
                                                                    drta.getDefaultValueNumeric(), 
                                                                    drta.getDefaultValueDate());
                // getAttributeName must be non-null, because it is lowercased before use as a key.
                rtAttributeMap.put(rta.getAttributeName().toLowerCase(), rta);
            }
        }
        return rtAttributeMap;
    }
}
