package com.pridaria.interact.flowchart.macrolang;

import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.PrintVisitor;
import com.singularsys.jep.Variable;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.VectorFunction;
import com.pridaria.interact.flowchart.macrolang.operators.ComparisonConstants;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CustomMacro;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.macrolang.storedobjs.ExternalCallout;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.InteractSessionManager;
import com.pridaria.interact.session.RealTimeAttribute;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main jep wrapper class to evaluate expressions. 
 * </p>
 * This performs 3 main functions:
 * <ol>
 * <li> Parse and categorize variables in expression
 * <li> Resolve variables present in the expression and evaluate
 * <li> Evaluate aggregate functions within the expression
 * </ol>
 * An instance of this parser needs to be involved with API call like: getValue, validateAndGetUnkownVariables
 * {@link ExprParser#getDatabaseColumns()} and {@link ExprParser#validate(InteractErrorCode, String)}
 */
public class ExprParser 
{
    /** Name of the temporary variable that holds the evaluated result of an aggregate function in the parse tree. */
    private static final String INTERACT_TMP_VAR_NAME = "UNICA_TMP_VAR";
    
    /** The original expression string. */
    private String expr;

    /** Jep for evaluation of this expression */
    private Jep jep;

    /** Whether this expression has been parsed. */
    private boolean exprParsed;
    
    private EvalContext evalContext;
    
    protected static final InteractLogger logger = InteractLogger.getLogger(ExprParser.class);

    /** Whether null derived field values are replaced by the jep null constant. */
    private static boolean bConvertNulls = System.getProperty("ConvertEveryNULLAttributeValueToAJEPNullConstant", "false").equals("true");
    
    // ============================ Categories of variables ============================
    private final Set<String> databaseColumnsInExpr;
    private final Map<String, DerivedField> derivedFieldsInExpr;
    private final Set<CustomMacro.CustomMacroImpl> customMacrosInExpr;
    private final Map<String, UserVariable> userVariablesInExpr;
    private final Set<String> eventPatternsInExpr;
    private final Map<String, RealTimeAttribute> rtAttributesInExpr;
    /**
     * List of variables that are not predefined such as table names and column names
     * When evaluating user variables and derived fields, this list shall contain the variables that are inputs to user variables and derived
     * fields
     */
    private final Set<String> unknownVariablesInExpr;
    // ==================================================================================

    /**
     * Constructor. Initializes the Jep.
     * 
     * @param expr
     *            Expression to parse
     * @param evalContext
     *            Current evaluation context
     */
    public ExprParser(String expr, EvalContext evalContext)
    {
        this.expr = expr;
        this.evalContext = evalContext;
        this.jep = evalContext.getJep();
        this.exprParsed = false;
        
        ((ExternalCallout.ExternalCalloutImpl)jep.getFunctionTable().getFunction("externalcallout")).setEvalContext(evalContext);
        List<CustomMacro> customMacros = evalContext.getCustomMacros();
        for (CustomMacro customMacro : customMacros)
        {
            String name = customMacro.getName();
            ((CustomMacro.CustomMacroImpl)jep.getFunctionTable().getFunction(name)).setEvalContext(evalContext);
        }
        
        databaseColumnsInExpr = new HashSet<String>();
        userVariablesInExpr = new HashMap<String, UserVariable>();
        derivedFieldsInExpr = new HashMap<String, DerivedField>();
        customMacrosInExpr = new HashSet<CustomMacro.CustomMacroImpl>();
        eventPatternsInExpr = new HashSet<String>();
        rtAttributesInExpr = new HashMap<String, RealTimeAttribute>();
        // Insertion order is kept so unknown variables are reported in the order they were first
        // found.
        unknownVariablesInExpr = new LinkedHashSet<String>();
    }
    
    /**
     * Return back the jep object to the offering pool
     */
    public void release()
    {
        // Must be called exactly once per instance, as the static validate does in its finally
        // block. After release the Jep must not be used again.
        evalContext.returnJep(jep);
    }

    /**
     * Sets variable with specified name and value
     * 
     * @param name
     *            variable name
     * @param value
     *            variable value
     */
    public void addVariable(String name, Object value)
    {
        try
        {
            jep.addVariable(name, value);
        }
        catch (JepException e)
        {
            logger.error("Error occured while setting name " + name + " value " + value, e);
        }
    }

    /**
     * Assigns the dummy numeric value 1.0 to the given variable.
     * 
     * @param variableName
     */
    public void setDummyValueToVariable(String variableName)
    {
        addVariable(variableName, 1d);
    }

    /**
     * Static utility to obtain the unknown variables of each of the given expressions
     * 
     * @param evalContext
     *            The EvalContext to be used while parsing
     * @param expressions
     *            The list of expressions whose unknown variables are to be retrieved
     * @return A map from each expression having unknown variables to its set of unknown variables.
     * @throws FlowchartValidationException
     */
    public static Map<String, Set<String>> validate(EvalContext evalContext, String... expressions) throws FlowchartValidationException
    {
        Map<String, Set<String>> unknownVars = new HashMap<String, Set<String>>();
        // With no expressions an empty map is returned and no parser is created.
        if (expressions == null || expressions.length == 0)
        {
        	return unknownVars;
        }

        for (String expr : expressions)
        {
            ExprParser parser = null;
            
            try
            {
                parser = new ExprParser(expr, evalContext);
                Set<String> varsForExpr = parser.validateAndGetUnkownVariables();
                // Only expressions that have at least one unknown variable appear in the result
                // map.
                if (varsForExpr != null && varsForExpr.size() > 0)
                {
                    unknownVars.put(expr, varsForExpr);
                }
            }
            finally
            {
                if (parser != null)
                {
                    parser.release();
                }
            }
        }
        return unknownVars;
    }

    /**
     * Validates the expression to check for unknown variables.
     * 
     * @throws FlowchartValidationException
     */
    public void validate(InteractErrorCode errorCode, String entity) throws FlowchartValidationException
    {
    	validateAndGetUnkownVariables();
    	
    	// Unknown variables include those coming from the derived fields and custom macros
    	// referenced in the expression.
    	if(unknownVariablesInExpr.size()>0){
    		throw new FlowchartValidationException(errorCode, new Serializable[] { entity, unknownVariablesInExpr.toString() });
    	}
    }
    
    /**
     * Validates the expression to check for unknown variables and macro function name
     * 
     * @return list of unknown variables .
     * @throws FlowchartValidationException 
     */
    public Set<String> validateAndGetUnkownVariables() throws FlowchartValidationException 
    {
        if (logger.isTraceEnabled()) 
        {
            logger.trace("Starting parsing expression <" + expr + ">");
        }
        try 
        {
            // Aggregate functions are not bypassed here, so their arguments are validated as well.
            categorizeVariables(false, false);
            for (DerivedField derivedField : derivedFieldsInExpr.values()) 
            {
                // The set keeps insertion order and merges duplicates, so each unknown name is
                // reported once, in the order it was first found.
                unknownVariablesInExpr.addAll(derivedField.getUnknownVariables(evalContext));
            }
            for (CustomMacro.CustomMacroImpl customMacro : customMacrosInExpr) 
            {
                unknownVariablesInExpr.addAll(customMacro.getUnknownVariables(evalContext));
            }
            
            if (logger.isTraceEnabled()) 
            {
                StringBuilder sb = new StringBuilder();
                sb.append("[ExprParser]\n" + toString() + "\n");
                sb.append("[EvalContext]\n" + evalContext.toString() + "\n");
                logger.trace("Finished parsing expression <" + expr + ">\n" + sb.toString());
            }
        } 
        catch (SystemException se) 
        {
            throw new FlowchartValidationException(se.getErrorCodeWithBundle(), se.getSerializableArguments(), se);
        }
        return unknownVariablesInExpr;
    }

    /**
     * Method for internal use. Basically breaks down the expression in its constituents
     * 
     * @throws SystemException
     */
    private void parseExpression() throws SystemException 
    {
        // A null or empty expression is rejected before Jep is used, and this check runs on every
        // call, including after a successful parse.
        if (expr == null || expr.length() == 0) 
        {
            throw new SystemException(InteractErrorCode.EXPRESSION_PARSE_ERROR_EMPTY_EXPRESSION, new Serializable[] {});
        }

        try 
        {
            // Parsing runs only once per instance. Callers such as getValue and
            // validateAndGetUnkownVariables may each trigger a parse, and the later calls reuse
            // jep's last root node.
            if (!exprParsed) 
            {
                jep.parse(expr);
                if (logger.isTraceEnabled()) 
                {
                    logger.trace("Successfully parsed expression: " + expr);
                }
                exprParsed = true;
            }
        } 
        catch (ParseException e) 
        {
            ParseException e1 = e;
            if (logger.isDebugEnabled()) 
            {
                logger.debug("Available functions:");
                for (Map.Entry<String, PostfixMathCommandI> f : jep.getFunctionTable().entrySet()) 
                {
                    logger.debug(f.getKey() + ": " + f.getValue().getName() + " - " + f.getValue().getNumberOfParameters());
                }
            }
            // Jep reports two adjacent operands, such as "a b", as implicit multiplication. Its
            // message is reworded into one that users can act on, and it is matched as an exact
            // string.
            if (e1.getMessage().equals("Implicit multiplication not enabled")) 
            {
                e1 = new ParseException("Incorrect number of operators", e1);
            }
            throw new SystemException(InteractErrorCode.EXPRESSION_PARSE_ERROR, new Serializable[] { expr, MiscellaneousUtils.getErrorMessageForDisplay(e1) }, e1);
        }
    }

    /**
     * Evaluates expression
     * 
     * @return {@link ExprResult} containing the results of expression by audience
     * @throws SystemException
     */
    public ExprResult getValue() throws SystemException 
    {
        return getValue(null);
    }

    /**
     * Evaluates expression
     * 
     * @param columnValues
     *            Collection of known column values. If one of the variable in the expression is contained in the columnValues, that value
     *            shall be directly used
     * 
     * @return {@link ExprResult} containing the results of expression by audience
     * @throws SystemException
     */
    public ExprResult getValue(Map<String, ExprResult> columnValues) throws SystemException 
    {
        List<IAudienceID> audienceIds = evalContext.getAudienceIds();
        // With no audiences nothing is parsed or evaluated, and an empty result is returned.
        if (audienceIds == null || audienceIds.size() == 0) 
        {
            return new ExprResult();
        }
        // evaluating aggregate functions happens before evaluating variables
        evaluateAggregateFunctions();
        evaluateVariables(columnValues);

        Object result = null;
        try 
        {
            result = jep.evaluate();
        } 
        catch (Exception e) 
        {
        	Throwable t = e;
        	// Takes the innermost cause, so an ExprEvalException wrapped inside Jep's exceptions
        	// reaches the caller unchanged; anything else becomes a generic evaluation error.
        	while(t.getCause()!=null){
        		t = t.getCause();
        	}
        	
        	if(t instanceof ExprEvalException){
        		throw (ExprEvalException)t;
        	}else{
	            throw new SystemException(InteractErrorCode.EXPRESSION_EVALUATION_ERROR, new Serializable[] { expr, MiscellaneousUtils.getErrorMessageForDisplay(e) }, e);
        	}
        }
        ExprResult exprResult =convertResultToExprResult(result);
        
        if (logger.isDebugEnabled()) 
        {
            logger.debug("Result of expression '" + expr + "': " + exprResult.toString());
        }
        return exprResult;
    }

    /**
     * Collects and categorizes database column names present in the expression.
     * 
     * @return {@link Set} of database column names
     * @throws SystemException
     */
    public Set<String> getDatabaseColumns() throws SystemException 
    {
    	// Each call adds to the same set, and columns from derived fields and custom macros are
    	// included.
    	categorizeVariables(true, true);
    	return databaseColumnsInExpr;
    }
    
	/**
	 * Categorize variables present in the expression.
	 * 
	 * @param bypassAggregateFunctions Ignore aggregate functions such as Sum, Avg etc
	 * @param bypassAggregateRoot Ignore aggregate functions only if its the root node
	 * @throws SystemException
	 */
    private void categorizeVariables(boolean bypassAggregateFunctions, boolean bypassAggregateRoot) throws SystemException 
    {
        parseExpression();
        // The fields are added to and never cleared, so repeated calls merge into the existing
        // categories.
        categorizeVariables(jep.getLastRootNode(), null, bypassAggregateFunctions, bypassAggregateRoot);
        for (DerivedField derivedField : derivedFieldsInExpr.values()) 
        {
            databaseColumnsInExpr.addAll(derivedField.getDatabaseColumns(evalContext));
        }
        for (CustomMacro.CustomMacroImpl  customMacro: customMacrosInExpr) 
        {
            databaseColumnsInExpr.addAll(customMacro.getDatabaseColumns(evalContext));
        }
    }

    /**
     * Categorizes variables present in the expression.
     * 
     * @param startNode
     *            The <B>node</B> from which to start parsing
     * @param parent
     *            parent node of the start node. <i>startNode.parent</i>
     * @param bypassAggregateFunctions Ignore aggregate functions such as Sum, Avg etc
	 * @param bypassAggregateRoot Ignore aggregate functions only if its the root node
     */
    private void categorizeVariables(Node startNode, Node parent, boolean bypassAggregateFunctions, boolean bypassAggregateRoot) 
    {
        // Aggregate subtrees are skipped only when bypassing is requested and the node is either
        // below the root or bypassAggregateRoot is set. For example, getDatabaseColumns passes
        // (true, true) and so skips a root SUM(...) too, while evaluateVariables passes (true,
        // false) and skips only nested aggregates, which were already evaluated.
        if (((parent != null) || bypassAggregateRoot) && bypassAggregateFunctions && isAggregateFunction(startNode)) 
        {
            return;
        }
        int numChildren = startNode.jjtGetNumChildren();

        for (int i = 0; i < numChildren; i++) 
        {
            Node childNode = startNode.jjtGetChild(i);
            // Children are visited before the node itself, so variables are collected bottom up.
            categorizeVariables(childNode, startNode, bypassAggregateFunctions, bypassAggregateRoot);
        }
        
        if (isCustomMacro(startNode))
        {
            customMacrosInExpr.add(getCustomMacroImpl(startNode));
        }

        if (startNode instanceof ASTVarNode) 
        {
            ASTVarNode variableNode = (ASTVarNode) startNode;
            // A variable node that already has a value, such as a temporary aggregate result or a
            // constant, is left out of categorization.
            if (variableNode.getValue() == null) 
            {
                String name = variableNode.getName();
                identifyVariable(name);
            }
        }
    }
    
    /**
     * Identifies the variable type.
     * @param name the name of the variable.
     */
    private void identifyVariable(String name) 
    {
        StringBuilder sb = new StringBuilder();
        if (logger.isTraceEnabled()) 
        {
            sb.append("[identifyVariable] Variable name: " + name + "\n");
        }
        
        IRuntimeDBAccess runtimeDBAccess = evalContext.getRuntimeDBAccess();
        
        // a) it is a segment variable
        if ("segment".equalsIgnoreCase(name) && evalContext.getSessionId() != null) 
        {
            InteractSessionManager sessMgr = InteractSessionManager.getExistingSessionManager(evalContext.getSessionId());
            if (sessMgr != null) 
            {
                InteractSession session = sessMgr.getSession();
                if (session != null) 
                {
                    // This blocks until the session's flowchart run finishes. Segments are reset
                    // only when it completed; otherwise the current segments are added on top of
                    // the ones already held.
                    boolean segmentationCompleted = session.waitForFlowchart(null);
                    if (segmentationCompleted) 
                    {
                        evalContext.resetSegments();
                    }
                    Set<Segment> segments = session.getSegments();
                    for (Segment seg : segments) 
                    {
                        evalContext.addEligibleSegment(seg.getSegmentId());
                    }
                    if (logger.isTraceEnabled()) 
                    {
                        logger.trace("Eligible segments " + evalContext.getSegments());
                    }
                }
            }
        }
        // b) it is a valid event pattern name
        if (evalContext.getEventPatternNames().contains(name)) 
        {
            if (logger.isTraceEnabled()) 
            {
            	sb.append("[identifyVariable] Event pattern names contain the variable '" + name + "'\n");
            	logger.trace(sb.toString());
            }
            eventPatternsInExpr.add(name);
            return;
        }
        // c) it is a valid RTA or on-demand string
        Map<String, RealTimeAttribute> rtAttributes = evalContext.getRtAttributes();
        // Real-time attributes are keyed in lower case, so this lookup ignores case while the
        // other lookups match case exactly.
        String lowercaseName = name.toLowerCase();
        if ((null != rtAttributes) && (rtAttributes.containsKey(lowercaseName))) 
        {
            if (logger.isTraceEnabled()) 
            {
            	sb.append("[identifyVariable] Real-time Attribute map contain the variable '" + name + "'\n");
            	logger.trace(sb.toString());
            }
            rtAttributesInExpr.put(lowercaseName, rtAttributes.get(lowercaseName));
            return;
        }
        // d) the variable is a derived field
        Map<String, DerivedField> derivedFields = evalContext.getDerivedFields();
        DerivedField derivedField = getDerivedField(derivedFields, name);
        if (derivedField != null) 
        {
        	if (logger.isTraceEnabled()) 
        	{
        		sb.append("[identifyVariable] Derived field is present in the variable '" + name + "'\n");
        		sb.append("[identifyVariable] Derived field name         : " + derivedField.getName() + "\n");
        		sb.append("[identifyVariable] Derived field original name: " + derivedField.getOriginalName() + "\n");
        		sb.append("[identifyVariable] Derived field expression   : " + derivedField.getExpr() + "\n");
            	logger.trace(sb.toString());
        	}
        	derivedFieldsInExpr.put(name, derivedField);
            return;
        }
        
        // d') the variable is an attribute
        if (runtimeDBAccess.isValidColumnName(name, evalContext.getAvailableTables()))
        {
        	if (logger.isTraceEnabled()) 
        	{
        		sb.append("[identifyVariable] Variable '" + name + "' is a valid column name\n");
            	logger.trace(sb.toString());
        	}
            databaseColumnsInExpr.add(name);
            return;
        }
        
        // e) the variable is a user variable
        Map<String, UserVariable> userVariables = evalContext.getUserVariables();
        Object value = userVariables.get(name);
        if (value != null) 
        {
        	if (logger.isTraceEnabled()) 
        	{
        		sb.append("[identifyVariable] Variable '" + name + "' is a user variable\n");
            	logger.trace(sb.toString());
        	}
			UserVariable userVariable = (UserVariable) value;
            userVariablesInExpr.put( name, userVariable);
            return;
        }
        
        // f) the variable is session variable
        IInteractSessionData sessionData = evalContext.getSessionData(null);
        if (sessionData instanceof InteractSessionData) 
        {
            if (((InteractSessionData) sessionData).isSessionVariable(name)) 
            {
                if (logger.isTraceEnabled()) 
                {
                    sb.append("[identifyVariable] Variable '" + name + "' is a session variable\n");
                    sb.append("[identifyVariable] Variable '" + name + "' is a valid column name\n");
                    logger.trace(sb.toString());
                }
                databaseColumnsInExpr.add(name);
                return;
            }
        }
        
        // otherwise it is an unknown variable!
        if (logger.isTraceEnabled()) 
        {
        	sb.append("[identifyVariable] Variable '" + name + "' is an unknown variable\n");
        	logger.trace(sb.toString());
        }
        unknownVariablesInExpr.add(name);
    }

    /**
     * Evaluates variables/database column names present in the expression.
     * 
     * @param columnValues
     *            {@link HashMap} of {@link ExprResult} to store the results of evaluated expression.
     * @throws DataAccessException
     * @throws SystemException
     */
    private void evaluateVariables(Map<String, ExprResult> columnValues) throws DataAccessException, SystemException 
    {
        categorizeVariables(true, false);
        
        IRuntimeDBAccess runtimeDBAccess = evalContext.getRuntimeDBAccess();

        // database columns
        if (databaseColumnsInExpr.size() > 0) 
        {
            List<IAudienceID> audienceIds = evalContext.getAudienceIds();
            if (columnValues == null) 
            {
                columnValues = new HashMap<String, ExprResult>();
            }
            for (IAudienceID audienceId : audienceIds) 
            {
                IInteractSessionData sessionData = evalContext.getSessionData(audienceId);

                // This cast assumes each audience's session data is an InteractSessionData; any
                // other implementation fails here with a ClassCastException.
                Set<String> existingParameters = ((InteractSessionData) sessionData).getExistingParameters(databaseColumnsInExpr);
                
                for (String colName : existingParameters) 
                {
                    Object value = sessionData.getValue(colName);
                    if (!columnValues.containsKey(colName)) 
                    {
                        columnValues.put(colName, new ExprResult());
                    }
                    ExprResult exprResult = columnValues.get(colName);
                    // Every value is normalized to a list per audience: List instances are stored
                    // as they are, other collections are copied, and single values, including
                    // null, are wrapped in a one-element list.
                    if (value instanceof List<?>) 
                    {
                        exprResult.setResult(audienceId, (List<Object>) value);
                    } 
                    else if (value instanceof Collection<?>) 
                    {
                        exprResult.setResult(audienceId, new ArrayList<Object>((Collection<?>) value));
                    } 
                    else 
                    {
                        exprResult.setResult(audienceId, Arrays.asList(value));
                    }
                }
            }
        }
        // Caller-supplied column values are bound even when no database column was found, so they
        // can override or add variables.
        if (columnValues != null) 
        {
            for (Map.Entry<String, ExprResult> entry : columnValues.entrySet()) 
            {
                addVariable(entry.getKey(), entry.getValue());
            }
            for (CustomMacro.CustomMacroImpl customMacro : customMacrosInExpr) 
            {
                customMacro.setColumnValues(columnValues);
            }
        }

        // derived fields
        for (String derivedFieldName : derivedFieldsInExpr.keySet()) 
        {
            DerivedField derivedField = derivedFieldsInExpr.get(derivedFieldName);
            Object value = derivedField.getValue(evalContext, columnValues);
            // Only when the system property ConvertEveryNULLAttributeValueToAJEPNullConstant is
            // "true" is a null replaced by the jep NULL constant; otherwise the raw null is bound.
            if (bConvertNulls && value == null)
            {
            	// Change the value from null to the constant jep null
            	value = ComparisonConstants.NULL;
            }
            // A derived field named like an interaction-table column is stretched to the
            // per-audience value counts of the other known columns.
            if (runtimeDBAccess.isColumnInTable(derivedFieldName, evalContext.getInteractionTableName())) 
            {
                value = padValuesForProfileTableColumns(derivedFieldName, value, columnValues);
            }
            addVariable(derivedFieldName, value);
        }
        
        // user variables
        for (String userVariableName :  userVariablesInExpr.keySet()) 
        {
            UserVariable userVariable = userVariablesInExpr.get(userVariableName);
            addVariable(userVariableName, userVariable.getValue(evalContext));
        }
        
        // event patterns
        for (String pattern : eventPatternsInExpr) 
        {
            List<IAudienceID> audienceIds = evalContext.getAudienceIds();

            // This rebinds the same variable once for each audience, so after the loop only the
            // last audience's pattern status is bound. The same applies to the real-time attribute
            // loop below.
            for (IAudienceID audienceId : audienceIds) 
            {
                IInteractSessionData sessionData = evalContext.getSessionData(audienceId);
                InteractSession session = new InteractSession(audienceId, (InteractSessionData) sessionData);
                EventPatternStatus patternStatus = (EventPatternStatus) session.getSessionData(pattern);
                // The status is cast unchecked. A pattern missing from the session gives null here
                // and then a NullPointerException.
                addVariable(pattern, (double) patternStatus.getNumericValue());
            }
        }
        
        // RT attributes and on demand strings
        // (all of these get added as an object which can be either a string, number or date at runtime)
        for (String rtaName :  rtAttributesInExpr.keySet()) 
        {
            RealTimeAttribute rta = evalContext.getRtAttributes().get(rtaName);
            Object defaultValue = rta.getDefaultValue();
            List<IAudienceID> audienceIds = evalContext.getAudienceIds();
            
            for (IAudienceID audienceId : audienceIds) 
            {
                IInteractSessionData sessionData = evalContext.getSessionData(audienceId);
                Object rtaValue;
                if (sessionData instanceof InteractSessionData)
                {
                	rtaValue = ((InteractSessionData) sessionData).getValueForRTA(rtaName, defaultValue);
                }
                else
                {
                	rtaValue = sessionData.getValue(rtaName);
                }
                
                addVariable(rtaName, rtaValue);
                
            }
        }
        
		// segments
		Set<Long> segments = evalContext.getEligibleSegments();
		// The "segment" variable is bound only when there are eligible segments; otherwise it
		// stays as it was in the Jep.
		if (segments != null && !segments.isEmpty()) {
			addVariable("segment", segments);
		}
    }

    /**
     * Pads the derived field values if the variable name is that of a column in the profile table, so that each audience gets as many
     * values as the other known column has for it.
     * 
     * @param columnName
     *            Variable name
     * @param value
     *            Value of the derived field
     * @param columnValues
     *            Collection of known column values. If one of the variable in the expression is contained in the columnValues, that value
     *            shall be directly used
     */
    private Object padValuesForProfileTableColumns(String columnName, Object value, Map<String, ExprResult> columnValues) 
    {
        // Padding is skipped when there are no known columns or the value is already a list. Only
        // the first entry of columnValues sets the shape, and map order decides which entry that
        // is.
        if (columnValues == null || columnValues.size() == 0 || value instanceof List) 
        {
            return value;
        } 
        else 
        {
            ExprResult profileTableColumnResult = new ExprResult();
            ExprResult otherColumnResult = columnValues.values().iterator().next();
            for (IAudienceID audienceId : otherColumnResult.getAudienceIds()) 
            {
                List<Object> otherColumnValue = otherColumnResult.getResult(audienceId);

                if (otherColumnValue == null) 
                {
                    profileTableColumnResult.setResult(audienceId, null);
                } 
                else 
                {
                    Object columnSingleValue = null;
                    if (value instanceof ExprResult) 
                    {
                        List<Object> result = ((ExprResult) value).getResult(audienceId);
                        if (result != null && result.size() > 0) 
                        {
                            columnSingleValue = result.get(0);
                        }
                        else
                        {
                            columnSingleValue = null;
                            if (logger.isInfoEnabled())
                            {
                                logger.info("Padding profile table column result with NULLs because expression evaluation result for derived field '" +
                                            columnName + "' is " + (result == null ? "NULL" : "a list with no elements") + ".");
                            }
                        }
                    } 
                    else 
                    {
                        columnSingleValue = value;
                    }
                    // The value is repeated to match the other column's count. For example, if the
                    // other column has 3 values for an audience and the field value is 5, the
                    // result is [5, 5, 5]. An empty other column with a non-null value gives [5],
                    // and an empty one with null gives [].
                    int size = otherColumnValue.size();
                    if (size == 0 && columnSingleValue != null) 
                    {
                        size = 1;
                    }
                    
                    List<Object> profileColumnValue = new LinkedList<Object>();
                    for (int i = 0; i < size; i++) 
                    {
                        profileColumnValue.add(columnSingleValue);
                    }
                    profileTableColumnResult.setResult(audienceId, profileColumnValue);
                }
            }
            return profileTableColumnResult;
        }
    }

    /**
     * Get a derived field by name. This method will also try to find a derived field that is based off of the given name as an input.
     * 
     * @param derivedFields
     *            the map of derived fields by name
     * @param variableName
     *            the name to perform lookup
     * @return if a derived field matching this name exists in the map, that derived field is returned. Otherwise, if it exists, a derived
     *         field that is based off of the input attribute defined by <code>variableName</code> will be returned
     */
    private DerivedField getDerivedField(Map<String, DerivedField> derivedFields, String variableName) 
    {
        DerivedField derivedField = derivedFields.get(variableName);
        if (derivedField != null) 
        {
            return derivedField;
        } 
        else 
        {
            // see if this is an attribute template derived field
        	String interactionTableName = evalContext.getInteractionTableName();
            String derivedFieldFromInputAttribute = Flowchart.createDerivedFieldNameFromAttribute(variableName, interactionTableName);
            List<String> availableTables = evalContext.getAvailableTables();
            // The attribute-template fallback applies only when the interaction table is the
            // single available table.
            if ((availableTables != null && availableTables.size() == 1) && availableTables.contains(interactionTableName))
            {
            	// the only available table is the interaction table
            	derivedField = derivedFields.get(derivedFieldFromInputAttribute);
            }
        }
        return derivedField;
    }

    /**
     * Force evaluation of Aggregate functions like AVG, SUM etc.
     * 
     * @throws SystemException
     */
    protected void evaluateAggregateFunctions() throws SystemException 
    {
        parseExpression();
        evaluateAggregateFunctions(jep.getLastRootNode(), null, -1);
    }

    /**
     * Depth first traversal of the parsed tree. Each aggregate function node below the root is evaluated and its result is put into
     * the parent in place of the node, as a temporary variable.
     * 
     * @param startNode
     *            the <B>node</B> from which to start parsing
     * @param parent
     *            parent node of the start node. <i>startNode.parent</i>
     * @param childNumber
     *            index of the child in <i>parent's childnodes</i>
     * @return the evaluated result if the start node is a non-root aggregate function, otherwise null
     * @throws SystemException
     */
    private ExprResult evaluateAggregateFunctions(Node startNode, Node parent, int childNumber) throws SystemException 
    {
        int numChildren = startNode.jjtGetNumChildren();

        ASTVarNode newNode;
        for (int i = 0; i < numChildren; i++) 
        {
            Node childNode = startNode.jjtGetChild(i);

            ExprResult exprResult = evaluateAggregateFunctions(childNode, startNode, i);

            if (exprResult != null) 
            {
                // Replaces the aggregate child at index i with a variable node holding its already
                // computed result, so the parent and the later full evaluation never run the
                // aggregate again. The id passed to ASTVarNode is used as it stands.
                newNode = new ASTVarNode(3);
                Variable variable = jep.getVariableFactory().createVariable(INTERACT_TMP_VAR_NAME, exprResult);
                newNode.setVar(variable);
                newNode.jjtSetParent(startNode);
                startNode.jjtAddChild(newNode, i);
            }
        }
        // The root node is never reduced to a temporary variable, even when it is an aggregate
        // function; it is left for getValue to evaluate through jep.evaluate().
        if (parent == null) 
        {
            return null;
        }
        return checkAndEvaluateAggregateFunction(startNode);
    }

    /**
     * Checks whether the function is an aggregate one and evaluates if true. Else returns null
     * 
     * @param nodeToCheck
     * @return
     * @throws SystemException
     */
    private ExprResult checkAndEvaluateAggregateFunction(Node nodeToCheck) throws SystemException 
    {
        boolean isAggregateFunction = isAggregateFunction(nodeToCheck);
        ExprResult exprResult = null;
        if (isAggregateFunction) 
        {
            PrintVisitor printVisitor = new PrintVisitor();
            String childExpr = printVisitor.toString(nodeToCheck);
            // A nested parser evaluates the aggregate on its own, borrowing a second Jep from the
            // evaluation context; it is released in the finally block whether or not evaluation
            // fails.
            ExprParser exprParser = new ExprParser(childExpr, evalContext);
            // Deeper aggregates were already replaced by temporary variables, so their values must
            // be copied into the nested parser before it evaluates, or UNICA_TMP_VAR would be
            // unresolved there.
            setTemporaryVarValue(nodeToCheck, exprParser);
            try
            {
            	exprResult = exprParser.getValue();
            }
            catch(SystemException se)
            {
            	throw se;
            }
            finally
            {
            	exprParser.release();
            }
            if (logger.isDebugEnabled()) 
            {
                logger.debug("Evaluated expression " + childExpr + " to " + exprResult.toString());
            }
        }
        return exprResult;
    }

    /**
     * Checks whether the function is an aggregate one
     * 
     * @param nodeToCheck
     * @return <code>true</code> if the function checked is aggregate
     * 
     */
    private boolean isAggregateFunction(Node nodeToCheck) 
    {
        // Aggregate means any function whose implementation is a VectorFunction.
        return nodeToCheck instanceof ASTFunNode && ((ASTFunNode) nodeToCheck).getPFMC() instanceof VectorFunction;
    }

    /**
     * Checks whether the function is a custom macro
     * 
     * @param nodeToCheck
     * @return <code>true</code> if the function checked is a custom macro
     * 
     */
    private boolean isCustomMacro(Node nodeToCheck) 
    {
        return nodeToCheck instanceof ASTFunNode && ((ASTFunNode) nodeToCheck).getPFMC() instanceof CustomMacro.CustomMacroImpl;
    }
    
    /**
     * Returns the custom macro implementation.  Used to set the column value when evaluting complex expression in CustomMacroImpl
     * @param node
     */
    private CustomMacro.CustomMacroImpl getCustomMacroImpl(Node node) 
    {
        return (CustomMacro.CustomMacroImpl) ((ASTFunNode) node).getPFMC();
    }

    /**
     * Traverses the tree and copies the values of the temporary variables found in it into the given sub-expression parser.
     * 
     * @param startNode
     * @param exprParser
     */
    private void setTemporaryVarValue(Node startNode, ExprParser exprParser) 
    {
        if (startNode instanceof ASTVarNode && ((ASTVarNode) startNode).getName().equals(INTERACT_TMP_VAR_NAME)) 
        {
            // Every temporary variable shares one name, so each copy overwrites the previous one
            // in the nested parser's Jep. This only holds up when a node has at most one temporary
            // variable beneath it.
            exprParser.addVariable(INTERACT_TMP_VAR_NAME, ((ASTVarNode) startNode).getVar().getValue());
            return;
        }

        for (int i = 0; i < startNode.jjtGetNumChildren(); i++) 
        {
            Node childNode = startNode.jjtGetChild(i);
            setTemporaryVarValue(childNode, exprParser);
        }
    }

    /**
     * Converts the result to {@link ExprResult}
     * 
     * @param result
     * @return
     */
    private ExprResult convertResultToExprResult(Object result) 
    {
        ExprResult exprResult = null;
        if (result instanceof ExprResult) 
        {
            exprResult = (ExprResult) result;
        } 
        else 
        {
            // A scalar or list result is spread to every audience in the context: a list is shared
            // by all audiences and a single value is added to each one.
            exprResult = new ExprResult();
            List<IAudienceID> audienceIds = evalContext.getAudienceIds();
            for (IAudienceID audienceId : audienceIds) 
            {
                if (result instanceof List) 
                {
                    exprResult.setResult(audienceId, (List<Object>) result);
                } 
                else 
                {
                    exprResult.addResult(audienceId, result);
                }
            }
        }
        return exprResult;
    }
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	try
    	{
	    	sb.append("[databaseColumnsInExpr]\n");
	    	for(String var : databaseColumnsInExpr)
	    	{
	    		sb.append("Database column name: " + var + "\n");
	    	}
	    	
	    	sb.append("[derivedFieldsInExpr]\n");
	    	for(Map.Entry<String, DerivedField> entry : derivedFieldsInExpr.entrySet())
	    	{
    			sb.append("Derived field name: " 		+ entry.getKey() + "\n");
    			sb.append("Original name     : " 		+ entry.getValue().getOriginalName() + "\n");
    			sb.append("Expression        : "		+ entry.getValue().getExpr() + "\n");
    			// Uses the no-argument getValue of the derived field. Any exception raised while
    			// building this text is printed and a partial string is returned.
    			sb.append("Value             : "		+ entry.getValue().getValue() + "\n");
    			sb.append("Is persistent     : "		+ entry.getValue().isPersistent() + "\n");
    			sb.append("Is inherited      : "		+ entry.getValue().isInherited() + "\n");
	    	}
	    	
	    	sb.append("[customMacrosInExpr]\n");
	    	sb.append("Size of 'customMacrosInExpr': "		+ customMacrosInExpr.size() + "\n");
	    	
	    	sb.append("[userVariablesInExpr]\n");
	    	for(Map.Entry<String, UserVariable> entry : userVariablesInExpr.entrySet())
	    	{
    			sb.append("User variable name: " 		+ entry.getKey() + "\n");
    			sb.append("Original name     : " 		+ entry.getValue().getName() + "\n");
    			sb.append("Expression        : "		+ entry.getValue().getExpr() + "\n");
	    	}
	    	
	    	sb.append("[eventPatternsInExpr]\n");
	    	for(String var : eventPatternsInExpr)
	    	{
	    		sb.append("Event pattern name: " + var + "\n");
	    	}
	    	
	    	sb.append("[unknownVariablesInExpr]\n");
	    	for(String var : unknownVariablesInExpr)
	    	{
	    		sb.append("Unknown variable name: " + var + "\n");
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return sb.toString();
    }

}
