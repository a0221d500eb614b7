/*
 * Builds a fully configured Jep expression engine for the macro language. The parser reads
 * strings, numbers, operators, brackets, identifiers and semicolon comments; case-insensitive
 * variable and function tables hold the built-in macros, the custom macros from the EvalContext
 * and the external callout; and the standard operators get custom implementations plus word and
 * SQL-style aliases. getJep calls initializeJep, which builds every piece. Constants from
 * GlobalConstantMacro functions and from the Is operator are gathered into globalConstants while
 * the tables are built, then copied into the variable table. clearVariables wipes non-constant
 * variables and custom macro state so a Jep can be reused between evaluations.
 */
package com.pridaria.interact.flowchart.macrolang;

import com.singularsys.jep.Evaluator;
import com.singularsys.jep.FunctionTable;
import com.singularsys.jep.Jep;
import com.singularsys.jep.NodeFactory;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.Variable;
import com.singularsys.jep.VariableFactory;
import com.singularsys.jep.VariableTable;
import com.singularsys.jep.configurableparser.ConfigurableParser;
import com.singularsys.jep.configurableparser.TokenFilter;
import com.singularsys.jep.configurableparser.WhiteSpaceCommentFilter;
import com.singularsys.jep.configurableparser.matchers.CommentTokenMatcher;
import com.singularsys.jep.configurableparser.matchers.FunctionGrammarMatcher;
import com.singularsys.jep.configurableparser.matchers.GrammarMatcher;
import com.singularsys.jep.configurableparser.matchers.IdentifierTokenMatcher;
import com.singularsys.jep.configurableparser.matchers.ListGrammarMatcher;
import com.singularsys.jep.configurableparser.matchers.ListOrBracketGrammarMatcher;
import com.singularsys.jep.configurableparser.matchers.NumberTokenMatcher;
import com.singularsys.jep.configurableparser.matchers.OperatorTokenMatcher;
import com.singularsys.jep.configurableparser.matchers.StringTokenMatcher;
import com.singularsys.jep.configurableparser.matchers.SymbolTokenMatcher;
import com.singularsys.jep.configurableparser.matchers.TokenMatcher;
import com.singularsys.jep.configurableparser.matchers.WhiteSpaceTokenMatcher;
import com.singularsys.jep.configurableparser.tokens.SymbolToken;
import com.singularsys.jep.misc.CaseInsensitiveFunctionTable;
import com.singularsys.jep.misc.CaseInsensitiveVariableTable;
import com.singularsys.jep.standard.DoubleNumberFactory;
import com.singularsys.jep.standard.FastEvaluator;
import com.singularsys.jep.standard.StandardOperatorTable;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.AddMonths;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Avg;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.CurrentDate;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.CurrentDay;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.CurrentMonth;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.CurrentWeekday;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.CurrentYear;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Date;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.DateFormat;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Distance;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Get;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.If;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.LTrim;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Lower;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Max;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Min;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.RTrim;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Size;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Sort;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Stddev;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.StringConcat;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Substring;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Sum;
import com.pridaria.interact.flowchart.macrolang.affiniummacros.Upper;
import com.pridaria.interact.flowchart.macrolang.operators.Add;
import com.pridaria.interact.flowchart.macrolang.operators.And;
import com.pridaria.interact.flowchart.macrolang.operators.Divide;
import com.pridaria.interact.flowchart.macrolang.operators.Equal;
import com.pridaria.interact.flowchart.macrolang.operators.GreaterThan;
import com.pridaria.interact.flowchart.macrolang.operators.GreaterThanOrEqual;
import com.pridaria.interact.flowchart.macrolang.operators.In;
import com.pridaria.interact.flowchart.macrolang.operators.Include;
import com.pridaria.interact.flowchart.macrolang.operators.Is;
import com.pridaria.interact.flowchart.macrolang.operators.IsNot;
import com.pridaria.interact.flowchart.macrolang.operators.LessThan;
import com.pridaria.interact.flowchart.macrolang.operators.LessThanOrEqual;
import com.pridaria.interact.flowchart.macrolang.operators.Like;
import com.pridaria.interact.flowchart.macrolang.operators.LowerCaseOperatorTokenMatcher;
import com.pridaria.interact.flowchart.macrolang.operators.Mod;
import com.pridaria.interact.flowchart.macrolang.operators.Multiply;
import com.pridaria.interact.flowchart.macrolang.operators.Not;
import com.pridaria.interact.flowchart.macrolang.operators.NotEqual;
import com.pridaria.interact.flowchart.macrolang.operators.NotIn;
import com.pridaria.interact.flowchart.macrolang.operators.NotInclude;
import com.pridaria.interact.flowchart.macrolang.operators.NotLike;
import com.pridaria.interact.flowchart.macrolang.operators.Or;
import com.pridaria.interact.flowchart.macrolang.operators.Power;
import com.pridaria.interact.flowchart.macrolang.operators.Subtract;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CustomMacro;
import com.pridaria.interact.flowchart.macrolang.storedobjs.ExternalCallout;
import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class JepFactory {

	/**
	 * Holds the token matchers in the order createParser hands them to the parser; the list is
	 * replaced with a fresh one on every createJepBase call.
	 */
	protected List<com.singularsys.jep.configurableparser.matchers.TokenMatcher> tokenMatchers;
	protected List<TokenFilter> tokenFilters;
	protected List<GrammarMatcher> grammarMatchers;
	/**
	 * Keys are lower-cased constant names gathered from GlobalConstantMacro instances. The map is
	 * never cleared, so it keeps growing across every Jep this factory builds, and it decides
	 * which variables clearVariables leaves untouched.
	 */
	protected Map<String, Object> globalConstants = new HashMap<String, Object>();
	protected static final InteractLogger logger = InteractLogger.getLogger(JepFactory.class);
	
	
	/**
	 * Rebuilds the three shared lists from scratch, so a parser never sees matchers left over from
	 * an earlier build. Only createParser calls this, under the lock held by initializeJep.
	 */
	protected void createJepBase()
	{
		tokenMatchers = new ArrayList<com.singularsys.jep.configurableparser.matchers.TokenMatcher>();
		tokenFilters = new ArrayList<TokenFilter>();
		grammarMatchers = new ArrayList<GrammarMatcher>();
		
		tokenMatchers.add(StringTokenMatcher.doubleQuoteStringMatcher()); // this allows double quotes

		// Single-quoted strings take everything up to the next quote, with no escape, so 'abc'
		// yields abc and a quote cannot appear inside such a literal.
		tokenMatchers.add(new StringTokenMatcher(Pattern.compile("'([^']*)'"), '\'')); 
		tokenMatchers.add(WhiteSpaceTokenMatcher.defaultWhiteSpaceTokenMatcher());
		tokenMatchers.add(NumberTokenMatcher.exponentNumberTokenMatcher());
		// Operators are matched before symbols and identifiers, so operator words such as and, or,
		// not and like become operators rather than variable names.
		OperatorTokenMatcher otm = new LowerCaseOperatorTokenMatcher();
		tokenMatchers.add(otm);

		// Parentheses and braces are registered as the same SymbolToken objects that the grammar
		// matchers below receive, so tokens and grammar refer to one shared set of bracket
		// instances.
		SymbolTokenMatcher stm  = new SymbolTokenMatcher();
		SymbolToken ropen = new SymbolToken("(", true);
		SymbolToken rclose = new SymbolToken(")");
		SymbolToken sopen = new SymbolToken("{", true);
		SymbolToken sclose = new SymbolToken("}");
		SymbolToken comma = new SymbolToken(",");

		// declare all the tokens to be matcher
		stm.add(ropen);stm.add(rclose);
		stm.add(sopen);stm.add(sclose);
		stm.add(comma);
		tokenMatchers.add(stm);
		
		// must be after tokens
		tokenMatchers.add(new IdentifierTokenMatcher("[\\p{L}_][\\p{L}\\.\\p{N}_]*"));

		// the default
		tokenMatchers.add(new CommentTokenMatcher(";.*$"));


		// default filter
		tokenFilters.add(new WhiteSpaceCommentFilter());
		
		// default grammar matchers
		grammarMatchers.add(new ListOrBracketGrammarMatcher(ropen,rclose,comma));        
		grammarMatchers.add(new FunctionGrammarMatcher(ropen,rclose,comma)); 
		grammarMatchers.add(new ListGrammarMatcher(sopen,sclose,comma));
	}
	
	/**
	 * Synchronized because building the parser rewrites the shared matcher lists and building the
	 * tables adds to globalConstants. The function and operator tables must be built before
	 * addGlobalConstantsToVariableTable runs, or the constants they contribute would be missing
	 * from this Jep. Undeclared names are allowed so any field name becomes a variable, and
	 * implicit multiplication is off, so "a b" is not read as a times b.
	 */
	protected synchronized Jep initializeJep(EvalContext evalContext)
	{
		VariableFactory variableFactory = new VariableFactory();
		NodeFactory nodeFactory = new NodeFactory();
		DoubleNumberFactory factory = new DoubleNumberFactory();
		VariableTable variableTable = createVariableTable(variableFactory);
		FunctionTable functionTable = createFunctionTable(evalContext);
		OperatorTable operatorTable = createOperatorTable();
		ConfigurableParser parser = createParser();
		Evaluator evaluator = createEvaluator();
		addGlobalConstantsToVariableTable(variableTable);
		Jep jep = new Jep(variableFactory, nodeFactory, factory, variableTable, functionTable, operatorTable, parser, evaluator);
		jep.setAllowUndeclared(true);
        jep.setImplicitMul(false);
        return jep;
	}
	
	/**
	 * Copies the freshly built matchers and filters into a new parser in list order, so the order
	 * set in createJepBase is the order the parser uses.
	 */
	private ConfigurableParser createParser() 
	{
		createJepBase();
		ConfigurableParser parser = new ConfigurableParser();
		for(TokenMatcher tokenMatcher:tokenMatchers)
		{
			parser.addTokenMatcher(tokenMatcher);
		}
		for(TokenFilter tokenFilter:tokenFilters)
		{
			parser.addTokenFilter(tokenFilter);
		}
		for(GrammarMatcher grammarMatcher:grammarMatchers)
		{
			parser.addGrammarMatcher(grammarMatcher);
		}
		return parser;
	}
	
	private Evaluator createEvaluator()
	{
		Evaluator evaluator = new FastEvaluator();
		return evaluator;
	}
	
	private VariableTable createVariableTable(VariableFactory variableFactory)
	{
		// Names that differ only in case resolve to the same variable, so Age and age share one
		// value.
		VariableTable variableTable = new CaseInsensitiveVariableTable();
		variableTable.setVariableFactory(variableFactory);
		return variableTable;
	}
	
	/**
	 * Several names are aliases backed by separate instances of the same class: substr and
	 * substring, mean and avg, stdv and stdev, total and sum. Each call builds new instances, so
	 * no macro object is shared between Jep instances.
	 */
	private FunctionTable createFunctionTable(EvalContext evalContext)
	{
		FunctionTable functionTable = new CaseInsensitiveFunctionTable();
		addFunction(functionTable, "lower",new Lower());
		addFunction(functionTable, "ltrim",new LTrim());
		addFunction(functionTable, "rtrim",new RTrim());
		addFunction(functionTable, "substring",new Substring());
		addFunction(functionTable, "substr",new Substring());
		addFunction(functionTable, "string_concat",new StringConcat());
		addFunction(functionTable, "upper", new Upper());
		addFunction(functionTable, "current_date",new CurrentDate());
		addFunction(functionTable, "number", new com.pridaria.interact.flowchart.macrolang.affiniummacros.Number());
		addFunction(functionTable, "avg",new Avg());
		addFunction(functionTable, "mean",new Avg());
		addFunction(functionTable, "min",new Min());
		addFunction(functionTable, "max",new Max());
		addFunction(functionTable, "size",new Size());
		addFunction(functionTable, "get",new Get());
		addFunction(functionTable, "sort",new Sort());
		addFunction(functionTable, "stdv",new Stddev());
		addFunction(functionTable, "stdev",new Stddev());
		addFunction(functionTable, "sum",new Sum());
		addFunction(functionTable, "total",new Sum());
		addFunction(functionTable, "date",new Date());
		addFunction(functionTable, "date_format",new DateFormat());
		addFunction(functionTable, "if",new If());
		addFunction(functionTable, "current_day", new CurrentDay());
		addFunction(functionTable, "current_month", new CurrentMonth());
		addFunction(functionTable, "current_weekday", new CurrentWeekday());
		addFunction(functionTable, "current_year",new CurrentYear());
		addFunction(functionTable, "distance",new Distance());
		addFunction(functionTable, "add_months", new AddMonths());
		
		
		// Each custom macro gets a fresh implementation from createImpl. It is added straight to
		// the table, so unlike the built-ins it never contributes global constants.
		List<CustomMacro>customMacros = evalContext.getCustomMacros();
		for(CustomMacro customMacro:customMacros)
		{
			PostfixMathCommandI commandI = customMacro.createImpl();
			functionTable.addFunction(customMacro.getName(), commandI);
		}
		
		// The external callout is registered last under the lower-case name externalcallout;
		// because the table ignores case, any casing of that name resolves to it.
		PostfixMathCommandI commandI = ExternalCallout.createImpl();
		functionTable.addFunction("externalcallout", commandI);

		return functionTable;
	}
	
	/**
	 * Registers the function and, when it is a GlobalConstantMacro, merges its constants into
	 * globalConstants. Merging can throw if the function redefines a known constant with a
	 * different value.
	 */
	private void addFunction(FunctionTable functionTable, String functionName, PostfixMathCommandI functionObject)
	{
		functionTable.addFunction(functionName, functionObject);
		if(functionObject instanceof GlobalConstantMacro)
		{
			addToGlobalConstants((GlobalConstantMacro)functionObject);
		}
	}
	
	/**
	 * Swaps the implementation behind each standard operator symbol for the macro-language one,
	 * then adds aliases. Each alias is placed at the precedence of the operator passed as
	 * existingOp: plus, minus, mult and div mirror their symbols, <> joins ne, and like, in, is,
	 * include and their "not" forms share the precedence of ==.
	 */
	private OperatorTable createOperatorTable()
	{
		OperatorTable operatorTable = new StandardOperatorTable();
		operatorTable.getAdd().setPFMC(new Add());
		operatorTable.getSubtract().setPFMC(new Subtract());
		operatorTable.getMultiply().setPFMC(new Multiply());
		operatorTable.getDivide().setPFMC(new Divide());
		operatorTable.getPower().setPFMC(new Power());
		operatorTable.getMod().setPFMC(new Mod());
		operatorTable.getAnd().setPFMC(new And());
		operatorTable.getOr().setPFMC(new Or());
		operatorTable.getNot().setPFMC(new Not());
		operatorTable.getEQ().setPFMC(new Equal());
		// The single "=" gets the Equal implementation and the precedence of ==, so "a = 1" is a
		// comparison yielding a result rather than an assignment to a.
		operatorTable.getAssign().setPFMC(new Equal());
		operatorTable.getAssign().setPrecedence(operatorTable.getEQ().getPrecedence()); // same as equal, we treat as equal
		operatorTable.getNE().setPFMC(new NotEqual());
		operatorTable.getGT().setPFMC(new GreaterThan());
		operatorTable.getGE().setPFMC(new GreaterThanOrEqual());
		operatorTable.getLT().setPFMC(new LessThan());
		operatorTable.getLE().setPFMC(new LessThanOrEqual());
		
		addNewOperator(new Add(),"plus",operatorTable,operatorTable.getAdd(), operatorTable.getAdd().getFlags());
		addNewOperator(new Subtract(),"minus",operatorTable,operatorTable.getSubtract(), operatorTable.getSubtract().getFlags());
		addNewOperator(new Multiply(),"mult",operatorTable,operatorTable.getMultiply(), operatorTable.getMultiply().getFlags());
		addNewOperator(new Divide(),"div",operatorTable,operatorTable.getDivide(), operatorTable.getDivide().getFlags());
		addNewOperator(new Power(),"power",operatorTable,operatorTable.getPower(), operatorTable.getPower().getFlags());
		addNewOperator(new Mod(), "mod", operatorTable,operatorTable.getMod(),  operatorTable.getMod().getFlags());
		addNewOperator(new And(), "and", operatorTable,operatorTable.getAnd(),  operatorTable.getAnd().getFlags());
		addNewOperator(new Or(), "or", operatorTable,operatorTable.getOr(),  operatorTable.getOr().getFlags());
		addNewOperator(new Not(), "not", operatorTable,operatorTable.getNot(),  operatorTable.getNot().getFlags());
		addNewOperator(new LessThan(), "lt", operatorTable,operatorTable.getLT(),  operatorTable.getLT().getFlags());
		addNewOperator(new LessThanOrEqual(), "le", operatorTable,operatorTable.getLE(),  operatorTable.getLE().getFlags());
		addNewOperator(new GreaterThan(), "gt", operatorTable,operatorTable.getGT(),  operatorTable.getGT().getFlags());
		addNewOperator(new GreaterThanOrEqual(), "ge", operatorTable,operatorTable.getGE(),  operatorTable.getGE().getFlags());
		addNewOperator(new NotEqual(), "ne", operatorTable,operatorTable.getNE(),  operatorTable.getNE().getFlags());
		addNewOperator(new Equal(), "eq", operatorTable,operatorTable.getEQ(), operatorTable.getEQ().getFlags());
		addNewOperator(new NotEqual(), "<>", operatorTable,operatorTable.getNE(), operatorTable.getNE().getFlags());
		// The SQL-style operators take the fixed flags value 6 rather than copying the flags of ==
		// as the word aliases above do. Their names may contain a space, as in "not like".
		addNewOperator(new Like(), "like", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new NotLike(), "not like", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new In(), "in", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new NotIn(), "not in", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new Is(), "is", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new IsNot(), "is not", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new Include(), "include", operatorTable,operatorTable.getEQ(), 6);
		addNewOperator(new NotInclude(), "not include", operatorTable,operatorTable.getEQ(), 6);
		
		
		// The Is operator's constants are merged here by a separate instance, because
		// addNewOperator does not check for GlobalConstantMacro the way addFunction does.
		addToGlobalConstants(new Is());
		
		return operatorTable;
	}
	
	/**
	 * Uses the current operator count as the new key, so each added operator gets the next free
	 * index, at the same precedence as existingOp.
	 */
	private void addNewOperator(PostfixMathCommandI operatorImpl, String operatorName, OperatorTable operatorTable, Operator existingOp, int flags)
	{
		Operator newOperator = new Operator(operatorName, operatorImpl, flags);
		operatorTable.addOperator(operatorTable.getNumOps(), newOperator, existingOp);		
	}
		
	/**
	 * Each constant is added on its own; a JepException for one name is logged, and the loop goes
	 * on with the remaining constants.
	 */
	protected void addGlobalConstantsToVariableTable(VariableTable variableTable)
	{
		for(Map.Entry<String, Object>entry:globalConstants.entrySet())
		{
			String name = entry.getKey();
			Object value = entry.getValue();
			try {
				variableTable.addVariable(name, value);
			} catch (com.singularsys.jep.JepException e) {
				logger.error("Error occured while setting name " + name + " value " + value, e);
			}
		}
	}
	
	
	/**
	 * Names are lower-cased before storage, so NULL and null count as one constant. Re-adding an
	 * equal value is harmless, which is what happens on each later Jep build. A different value
	 * for a name already holding a non-null value throws a RuntimeException, which aborts the Jep
	 * build. For example, two macros both defining null with equal objects pass, but unequal ones
	 * fail.
	 */
	private void addToGlobalConstants(GlobalConstantMacro macro)
	{
		Map<String, Object>macroConstants = macro.getGlobalConstants();
		if(macroConstants != null)
		{
			Set<Map.Entry<String, Object>> entries = macroConstants.entrySet();
			for(Map.Entry<String, Object> entry:entries)
			{
				
				String constantName = entry.getKey().toLowerCase();
				Object constantValue = entry.getValue();
				
				Object prevValue = globalConstants.get(constantName);
				if(prevValue != null)
				{
					if (!prevValue.equals(constantValue))
					{
						throw new RuntimeException("A constant is being set to different values: "+constantName);
					}
				}
				globalConstants.put(constantName, constantValue);
			}
		}
	}
	
	/**
	 * Prepares a Jep for reuse. A variable keeps its value only when its name is a key with a
	 * non-null value in globalConstants; every other variable is set to null. Every
	 * CustomMacroImpl in the function table then resets its state, so nothing carries over from
	 * the previous evaluation.
	 */
	protected void clearVariables(Jep jep)
	{
		VariableTable variableTable = jep.getVariableTable();
		for(Variable variable:variableTable.getVariables())
		{
			String variableName = variable.getName();
			if(globalConstants.get(variableName) == null)
			{
				variable.setValue(null);
			}
		}
		
		FunctionTable functionTable = jep.getFunctionTable();
		Set<Map.Entry<String, PostfixMathCommandI>> functions = functionTable.entrySet();
		for(Map.Entry<String, PostfixMathCommandI> entry:functions)
		{
			if(entry.getValue() instanceof CustomMacro.CustomMacroImpl)
			{
				CustomMacro.CustomMacroImpl cm = ((CustomMacro.CustomMacroImpl)entry.getValue());
				cm.resetState();
			}
		}
				
	}
	
	
	/**
	 * Builds a brand-new Jep on every call, including new tables, parser and custom macro
	 * implementations, so callers never share an instance.
	 */
	public Jep getJep(EvalContext evalContext)
	{		
		Jep jep = initializeJep(evalContext);
		return jep;
	}
	
	/**
	 * Since getJep keeps no pool, a returned Jep needs no release and is simply left for garbage
	 * collection.
	 */
	public void returnJep(Jep jep)
	{
		//do nothing
	}
}
