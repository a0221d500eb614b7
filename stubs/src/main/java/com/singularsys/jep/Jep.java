// Stand-in for the third-party expression-parser library (no registry serves it): ties the tables, parser and evaluator together.
package com.singularsys.jep;

import com.singularsys.jep.configurableparser.ConfigurableParser;
import com.singularsys.jep.parser.Node;
import com.singularsys.jep.standard.DoubleNumberFactory;

/** Not thread-safe: each thread needs its own instance. */
public class Jep {
    private final VariableFactory variableFactory;
    private final NodeFactory nodeFactory;
    private final DoubleNumberFactory numberFactory;
    private final VariableTable variableTable;
    private final FunctionTable functionTable;
    private final OperatorTable operatorTable;
    private final ConfigurableParser parser;
    private final Evaluator evaluator;
    private boolean allowUndeclared;
    private boolean implicitMul = true;
    private Node lastRootNode;

    public Jep(VariableFactory variableFactory, NodeFactory nodeFactory, DoubleNumberFactory numberFactory,
            VariableTable variableTable, FunctionTable functionTable, OperatorTable operatorTable,
            ConfigurableParser parser, Evaluator evaluator) {
        this.variableFactory = variableFactory;
        this.nodeFactory = nodeFactory;
        this.numberFactory = numberFactory;
        this.variableTable = variableTable;
        this.functionTable = functionTable;
        this.operatorTable = operatorTable;
        this.parser = parser;
        this.evaluator = evaluator;
        parser.init(this);
        evaluator.init(this);
    }

    public VariableFactory getVariableFactory() { return variableFactory; }
    public NodeFactory getNodeFactory() { return nodeFactory; }
    public DoubleNumberFactory getNumberFactory() { return numberFactory; }
    public VariableTable getVariableTable() { return variableTable; }
    public FunctionTable getFunctionTable() { return functionTable; }
    public OperatorTable getOperatorTable() { return operatorTable; }

    /** When true, an unknown name in an expression becomes a new variable without a value. */
    public void setAllowUndeclared(boolean allowUndeclared) {
        this.allowUndeclared = allowUndeclared;
    }

    public boolean getAllowUndeclared() {
        return allowUndeclared;
    }

    /** When false, two operands side by side ("2 x") are a syntax error instead of a product. */
    public void setImplicitMul(boolean implicitMul) {
        this.implicitMul = implicitMul;
    }

    public boolean getImplicitMul() {
        return implicitMul;
    }

    public Node parse(String expression) throws ParseException {
        lastRootNode = parser.parse(expression);
        return lastRootNode;
    }

    public Node getLastRootNode() {
        return lastRootNode;
    }

    /** Evaluates the tree of the last parse. */
    public Object evaluate() throws EvaluationException {
        if (lastRootNode == null) {
            throw new EvaluationException("No expression has been parsed");
        }
        return evaluator.evaluate(lastRootNode);
    }

    public Variable addVariable(String name, Object value) throws JepException {
        return variableTable.addVariable(name, value);
    }
}
