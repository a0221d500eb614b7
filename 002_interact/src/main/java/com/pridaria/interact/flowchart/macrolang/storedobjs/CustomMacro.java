package com.pridaria.interact.flowchart.macrolang.storedobjs;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprParser;
import com.pridaria.interact.flowchart.macrolang.ExprResult;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Class that implements a custom macro supported by Affinium Interact. 
 */
public class CustomMacro
{
    /**
     * Constructor.
     * @param name Name of the custom macro. 
     * @param parameterNames Parameters available in the custom macro expression.  
     * @param expr Expression of the custom macro
     */
   public CustomMacro(String name, String[] parameterNames, String expr) {
      // The name is stored lower-cased, so lookups by name must lower-case the key too; a null
      // name throws NullPointerException here.
      this.name = name.toLowerCase();
      // Transform the expression such that the parameters are specified in the desired format only 
      this.expr = transform(expr, parameterNames);
      // Only the array is copied, so the caller can change its own array afterwards without
      // affecting this macro; the names are kept in their given case while expr is lower-cased.
      this.parameterNames = new String[parameterNames.length];
      for (int i = 0; i < parameterNames.length; i++) {
         this.parameterNames[i] = parameterNames[i];
      }
   }
   
   /*
    * Transforms the given expression so the parameter names are not enclosed in angle brackets anymore
    * eg expression: max(<a>,<b>-<c>) will be changed to max(a,b-c).
    */
   private static String transform(String expr, final String[] parameterNames) {
      // Lower-casing both sides makes "<A>" match parameter "a"; for example "max(<A>,<b>)" with
      // parameters {"a","b"} becomes "max(a,b)".
      expr = expr.toLowerCase();
      for (String parameterName: parameterNames) {
         parameterName = parameterName.toLowerCase();
         // Only the exact "<name>" form is replaced; a bare name or "< a >" is left as it is.
         expr = expr.replace("<"+parameterName+">", parameterName);
      }
      return expr;
   }
   
   /**
    * Returns the name of the custom macro. 
    */
   public String getName() {
       return this.name;
   }
   
   /**
    * Returns the expression of the custom macro. 
    */
   public String getExpr() {
       return this.expr;
   }
   
   /**
    * Create an instance of the custom macro implementer. 
    */
   public PostfixMathCommand createImpl() {
      return new CustomMacroImpl();
   }
   
   /**
    * Implementer of the custom macro. 
    */
   public class CustomMacroImpl extends PostfixMathCommand {
      private static final long serialVersionUID = 1L;

      public void resetState()
      {
         evalContext = null;
         columnValues = null;
      }
      /**
       * Constructor. Initializes the number of arguments required.
       */
      public CustomMacroImpl() {
         // Sets the fixed arity that checkStack in run compares against; it is read from the
         // enclosing macro's parameter list.
         numberOfParameters = parameterNames.length;
      }
      
      /**
       * Returns the expression of the CustomMacro.
       * @return the expression of the CustomMacro.
       */
      public String getExpr()
      {
      	return CustomMacro.this.expr;
      }
      
      /**
       * Sets the evaluation context.
       * @param evalContext the evaluation context to set
       */
      public void setEvalContext(EvalContext evalContext) {
         this.evalContext = evalContext;
      }

      /**
       * Sets the columnValues of EvalContext.
       * @parameter Map<String, ExprResult> columnValues
       */
      public void setColumnValues(Map<String, ExprResult> columnValues)
      {
          this.columnValues = columnValues;
      }

      /**
       * Returns the set of unknown (ie undefined or not a database column) identifiers in the 
       * macro's expression.
       * @return The set of unknown identifiers in the macro's expression.
       * @throws SystemException
       */
      public Set<String> getUnknownVariables(final EvalContext evalContext) throws SystemException {
         Set<String> unknownVariables = null;
         // Parameters are not columns or known variables, so they get dummy values first;
         // otherwise every parameter would be reported as unknown.
         ExprParser exprParser = new ExprParser(expr, evalContext);
         // Set dummy values against all the parameters before finding the unknown variables
         for (String parameterName: parameterNames) {
            exprParser.setDummyValueToVariable(parameterName);
         }
         try
         {
            unknownVariables = exprParser.validateAndGetUnkownVariables();
         }
         catch (SystemException se)
         {
            // Pass-through
            throw se;
         }
         catch (Throwable e)
         {
            // Any non-SystemException failure from parsing is wrapped with the expression and the
            // cause's class and message, so callers only deal with SystemException.
            throw new SystemException(
                  InteractErrorCode.EXPRESSION_PARSE_ERROR,
                  new Serializable[]{expr, e.getClass().getName()+":"+e.getMessage()
               });
         }
         finally
         {
            exprParser.release();
         }
         return unknownVariables;
      }
      
      /**
       * Mirrors getUnknownVariables but returns the database columns referenced by the expression;
       * parameters get dummies so they are not counted as columns.
       */
      public Set<String> getDatabaseColumns(final EvalContext evalContext) throws SystemException {
         ExprParser exprParser = new ExprParser(expr, evalContext);
         // Set dummy values against all the parameters before finding the database columns
         for (String parameterName: parameterNames) {
            exprParser.setDummyValueToVariable(parameterName);
         }
         Set<String> databaseColumns = null;
         try
         {
            databaseColumns = exprParser.getDatabaseColumns();
         }
         catch (SystemException se)
         {
            // Pass-through
            throw se;
         }
         finally
         {
            exprParser.release();
         }
         return databaseColumns;
      }
      
      /**
       * Overridden method that evaluates the macro, when it appears in the expression.
       * The computed value of this macro is pushed on the stack.
       * @throws EvaluationException if an error occurs while parsing the expression defining this macro.
       * @see com.singularsys.jep.functions.PostfixMathCommand#run(java.util.Stack)
       */
      @Override
      @SuppressWarnings("unchecked")
      public void run(Stack<Object> stack) throws EvaluationException {
         // Throws if the number of arguments on the stack differs from numberOfParameters.
         checkStack(stack); // check the stack

         ExprParser exprParser = new ExprParser(expr, evalContext);
         // Arguments come off the stack last-first, so for parameters (a,b,c) the first pop binds
         // c and the last pop binds a.
         for (int i = 0; i < curNumberOfParameters; i++) {
            String paramName = parameterNames[curNumberOfParameters-i-1];
            Object paramValue = stack.pop();
            exprParser.addVariable(paramName, paramValue);
         }
         try {
            // evalContext and columnValues must be set beforehand; after resetState they are null.
            ExprResult value = exprParser.getValue(columnValues);
            stack.push(value);
         } catch (SystemException e) {
            throw new EvaluationException(e.getMessage(), e);
         } finally {
            exprParser.release();
         }
      }
      
      private EvalContext evalContext;
      private Map<String, ExprResult> columnValues;
   }
   
   private static final long serialVersionUID = 1L;
   private String name;
   private String expr;
   private String[] parameterNames;
}
