/*
 * Holds a named field defined by an expression, splits the expression into statements once at
 * construction, and evaluates them lazily, caching the result. Statements are [target variable,
 * expression] pairs. Evaluation runs them in order through ExprParser, exposing each earlier
 * assignment to later statements. The result is the last assignment to the field's own name, or
 * else the last statement's value. getUnknownVariables and getDatabaseColumns walk the same
 * statements, giving earlier variables dummy values, to collect the names the expression needs.
 * Parsed statement lists are shared between instances through two static caches keyed by the
 * expression text.
 */
package com.pridaria.interact.flowchart.macrolang.storedobjs;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprParser;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.CommonDataCache;
import com.pridaria.interact.util.IMapValueCreator;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DerivedField implements Cloneable
{
	private static final InteractLogger _logger = InteractLogger.getLogger(DerivedField.class);
	/**
	 * Trimmed, lower-cased form of the constructor's name; evaluateExpr compares lower-cased
	 * assignment targets against it.
	 */
	private final String name;
	private final String originalName;
	private final String expr;
	/**
	 * Cached evaluation result; null means not yet evaluated, so getValue evaluates again on every
	 * call while it stays null.
	 */
	private Object value;
	private final boolean isPersistent;
	private boolean isInherited;

	private int type;

	/**
	 * Read once when the class loads: only the exact text "true" lets evaluateExpr return null
	 * instead of throwing a parse error.
	 */
	private static boolean bConvertNulls = System.getProperty("ConvertEveryNULLAttributeValueToAJEPNullConstant",
			"false").equals("true");

	// pairs the original name with its trimmed, lower-case form
	private static Pair<String, String> getCachedName(String name)
	{
		return new Pair<String, String>(name, name.trim().toLowerCase());
	}

	public DerivedField(String name, String expr, boolean isPersistent)
	{
		// name must not be null, because it is trimmed and lower-cased here.
		Pair<String, String> cachedName = getCachedName(name);
		this.originalName = cachedName.getLeft();
		this.name = cachedName.getRight();
		this.expr = expr;
		this.isPersistent = isPersistent;
		this.isInherited = false;

		// Multi-line splitting applies only when a statement assigns to this field's own name.
		// Otherwise the whole text is one unnamed statement. Parsed lists are shared per
		// expression string and splitter, so each splitter keeps its own cache.
		if (DerivedField.doesExpressionContainTemporaryVariablesUsage(name, expr))
		{
			statements = MiscellaneousUtils.putAndGetFromConcurrentMap(expressionMap, expr, splitter);
		}
		else
		{
			statements = MiscellaneousUtils.putAndGetFromConcurrentMap(expressionMapSimple, expr, splitterSimple);
		}
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public Object getValue(EvalContext context) throws SystemException {

		return getValue(context, null);
	}


	public Object getValue(EvalContext context, Map<String, ExprResult> columnValues) throws SystemException{

		// The cache ignores context and columnValues: once a non-null result is stored, later
		// calls with different arguments get the same value until setValue replaces it.
		if (value == null) {
			value = evaluateExpr( expr, context, columnValues);
		}
		return value;
	}

    /**
     * This list is shared through the static caches with every instance that has the same
     * expression text and splitting mode, so changing it would affect all of them.
     */
    private final List<String[]> statements;
    
    public List<String[]> getStatements() {
        return statements;
    }
    
    /**
     * Cache for the assignment-aware splitter, keyed by the raw expression text.
     */
    private static ConcurrentHashMap<String, List<String[]>> expressionMap 
            = new ConcurrentHashMap<String, List<String[]>>();
    
    private static ExpressionSplitter splitter = new ExpressionSplitter();
    
    /**
     * Splits text on newlines and skips empty lines and lines starting with ';'. Each remaining
     * line becomes a [target, expression] pair when it is a valid assignment, or [null, line]
     * otherwise.
     */
    private static class ExpressionSplitter implements IMapValueCreator<String, List<String[]>> {

        public List<String[]> createValue(String key) {
            List<String[]> statementsReturned = new LinkedList<String[]>();
            String[] multiLineStatements = key.split("\n");
            for (String statement : multiLineStatements) {
                //Ignore empty lines and comments
                if (statement.length() ==0 || statement.charAt(0)==';') {
                    continue;
                }
                String[] components = statement.split("="); 
                if (isAnAssignment(components)) {
                    if ( components.length > 2) {
                        // split("=") also cuts at '=' inside the expression: "x = a==b" gives four
                        // parts, so the right side is taken again as everything after the first
                        // '=', here " a==b".
                        components[1] = statement.substring(components[0].length() + 1);
                    }
                    components[0] = components[0].trim();
                } else {
                    // A non-assignment keeps the whole line, including any '=' in it, with a null
                    // target.
                    components = new String[2];
                    components[1] = statement;
                }
                
                statementsReturned.add(components);
            }
            
            return statementsReturned;
        }
        
        /**
         * Because String.split drops trailing empty parts, "x=" yields one component and fails the
         * first check. The target must be word characters, dots or the pair _@, with optional
         * surrounding spaces, so "my var=1" is not an assignment.
         */
        public static boolean isAnAssignment(String[] components) {
            boolean isAnAssignment = true;
            //Check to see if there is anything after the equals sign
            if ( components.length == 1) {
                isAnAssignment = false;
            } else if ( components[1].length() == 0) {
                //if there is no expression after the assignment then 
                //ignore the statement.
                isAnAssignment = false;
            } else if( !components[0].matches("^ *+(\\w|\\.|_@)+ *+$")) {
                //ignore the statement if there are white spaces in the variable name
                //ignore if the variable name is not a valid identifier
                isAnAssignment = false;
            }
            return isAnAssignment;
        }
    }
    
    /**
     * Treats the whole text as one unnamed statement, or as no statement when it is empty or
     * starts with ';'.
     */
    private static class ExpressionSplitterSimple implements IMapValueCreator<String, List<String[]>> {

        public List<String[]> createValue(String key) {
            List<String[]> statementsReturned = new LinkedList<String[]>();
            
            if (key.length() >0 && key.charAt(0)!=';') {
                String[] components = new String[2];  
                components[1] = key;
                statementsReturned.add(components);
            }
            
            return statementsReturned;
        }
    }
    
    private static ExpressionSplitterSimple splitterSimple = new ExpressionSplitterSimple();
    
    private static ConcurrentHashMap<String, List<String[]>> expressionMapSimple 
            = new ConcurrentHashMap<String, List<String[]>>();
    
	/**
	 * A new ExprParser is built for each statement, given every earlier assigned variable with its
	 * value, evaluated, and released in the finally block even when evaluation throws.
	 */
	private ExprResult evaluateExpr(String expr, EvalContext evalContext, Map<String, ExprResult> columnValues)
			throws SystemException {
		ExprResult dfResult = null;
		ExprResult lastStatementResult = null;

        List<String> variables = new ArrayList<String>();
        List<ExprResult> values = new ArrayList<ExprResult>();

        for (String[] statement : statements) {
            //Assemble all the statement parts.
            String variableName = statement[0];
            String statementExpr = statement[1];

            ExprParser exprParser = new ExprParser(statementExpr, evalContext);
            //Add any previously defined local variables
            for (int i =0; i<variables.size(); i++) {
                exprParser.addVariable(variables.get(i), values.get(i));
            }
            try {
                //Get the value of the current expression
                lastStatementResult = exprParser.getValue(columnValues);
            } catch (SystemException se) {
                throw se;
            } finally {
                exprParser.release();
            }
            if (variableName != null) {
                //Set the current expression value to the variable
                variables.add(variableName);
                values.add(lastStatementResult);
                // For field "c" with "a=1\nc=a+1\na+5", dfResult is the value of a+1 and the
                // trailing a+5 is ignored; a later assignment to c would replace it.
                if (variableName.toLowerCase().equals(this.name)) {
                   dfResult = lastStatementResult; 
                }
            }
        }
        // In the single unnamed-statement case this is the only way a result is set, since no
        // statement has a target.
        if ( dfResult == null && lastStatementResult != null) {
            dfResult = lastStatementResult;
        }

		// An empty statement list, from an empty or ';'-led expression, also reaches here with a
		// null result.
		if (!DerivedField.bConvertNulls && dfResult == null) {
			// system property is not set, throw the exception
			throw new SystemException(InteractErrorCode.EXPRESSION_PARSE_ERROR, new Serializable[] { expr,
					"" });
		}
        return dfResult;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object exprResult) {
		this.value = exprResult;
	}

	public boolean isPersistent() {
		return isPersistent;
	}

	public String getExpr() {
		return expr;
	}

	public void setInherited(boolean isInherited) {
		this.isInherited = isInherited;
	}

	public boolean isInherited() {
		return isInherited;
	}

	/**
	 * Copies fields shallowly, but an ExprResult value is replaced by its own clone; names and the
	 * shared statement list stay shared. The catch path returns null.
	 */
	public Object clone() {
		DerivedField clonedDF = null;
		try {
			clonedDF = (DerivedField) super.clone();
			clonedDF.isInherited = this.isInherited;

			if (this.value != null && this.value instanceof ExprResult) {
				clonedDF.value = ((ExprResult) this.value).clone();
			}
			else {
				clonedDF.value = this.value;
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clonedDF;
	}

	/**
	 * Inherited fields give an empty set. Earlier assigned names get dummy values so later
	 * statements do not report them as unknown. Errors other than SystemException are logged and
	 * that statement's names are skipped, so the set can be partial.
	 */
	public Set<String> getUnknownVariables( EvalContext context)
			throws SystemException {
		Set<String> unknownVariables = new HashSet<String>();

        if (isInherited == false) {
            List<String> variables = new ArrayList<String>();
            for (String[] statement : statements) {
                //Assemble all the statement parts.
                String variableName = statement[0];
                String statementExpr = statement[1];

                ExprParser exprParser = new ExprParser(statementExpr, context);

                //Add any previously defined local variables
                for (int i =0; i<variables.size(); i++) {
                    exprParser.setDummyValueToVariable(variables.get(i));
                }
                try {
                    unknownVariables.addAll(exprParser.validateAndGetUnkownVariables());
                } catch (SystemException se) {
                    throw se;
                } catch (Throwable e) {
                    SystemException ex = new SystemException(InteractErrorCode.EXPRESSION_PARSE_ERROR,
                            new Serializable[] { statementExpr, e.getClass().getName() + ":" + e.getMessage() }, e);
                    _logger.error("Error while processing: "+expr, ex);
                } finally {
                    exprParser.release();
                }
                if (variableName != null) {
                    //Mark the variable as being defined
                    variables.add(variableName);
                }
            }
        }

		return unknownVariables;
	}

	public Set<String> getDatabaseColumns(EvalContext context) throws SystemException
	{

		Set<String> unknownColumns = new HashSet<String>();

		// An empty set comes back when a value is already cached or the field is inherited. Unlike
		// getUnknownVariables, errors are not caught per statement.
		if (value == null && isInherited == false) {
            List<String> variables = new ArrayList<String>();
            for (String[] statement : statements) {
                //Assemble all the statement parts.
                String variableName = statement[0];
                String statementExpr = statement[1];

				ExprParser exprParser = new ExprParser(statementExpr, context);

                //Add any previously defined local variables
                for (int i =0; i<variables.size(); i++) {
                    exprParser.setDummyValueToVariable(variables.get(i));
                }
				try {
                    unknownColumns.addAll(exprParser.getDatabaseColumns());
                } catch (SystemException se) {
                    throw se;
                } finally {
                    exprParser.release();
                }
                if (variableName != null) {
                    //Mark the variable as being defined
                    variables.add(variableName);
                }
			}
		}
		return unknownColumns;
	}
    
    /**
     * Decides which splitter the constructor uses: true only if some non-comment line is a valid
     * assignment whose target equals fieldName ignoring case. For field "Score", a line "score =
     * x*2" gives true, while text containing only "total = x" gives false and is kept as one
     * statement.
     */
    public static boolean doesExpressionContainTemporaryVariablesUsage(String fieldName, String expression) {
        String[] multiLineStatements = CommonDataCache.getMultiLineExpressionComponents(expression);
        for (String statement : multiLineStatements) {
            //Ignore empty lines and comments
            if (statement.length() ==0 || statement.charAt(0)==';') {
                continue;
            }
            String[] components = CommonDataCache.getExpressionComponents(statement); 
            if (ExpressionSplitter.isAnAssignment(components) && fieldName.equalsIgnoreCase(components[0].trim())) {
                return true;
            }
        }
        return false;
    }
}
