// Stand-in for the third-party expression-parser library (no registry serves it): the operators the parser knows, by index.
package com.singularsys.jep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OperatorTable {
    protected static final int ASSIGN = 0;
    protected static final int OR = 1;
    protected static final int AND = 2;
    protected static final int EQ = 3;
    protected static final int NE = 4;
    protected static final int LT = 5;
    protected static final int GT = 6;
    protected static final int LE = 7;
    protected static final int GE = 8;
    protected static final int ADD = 9;
    protected static final int SUBTRACT = 10;
    protected static final int MULTIPLY = 11;
    protected static final int DIVIDE = 12;
    protected static final int MOD = 13;
    protected static final int NOT = 14;
    protected static final int UMINUS = 15;
    protected static final int POWER = 16;

    private final List<Operator> operators = new ArrayList<Operator>();

    private Operator get(int key) {
        if (key >= operators.size() || operators.get(key) == null) {
            throw new IllegalStateException("No operator at index " + key);
        }
        return operators.get(key);
    }

    public Operator getAssign() { return get(ASSIGN); }
    public Operator getOr() { return get(OR); }
    public Operator getAnd() { return get(AND); }
    public Operator getEQ() { return get(EQ); }
    public Operator getNE() { return get(NE); }
    public Operator getLT() { return get(LT); }
    public Operator getGT() { return get(GT); }
    public Operator getLE() { return get(LE); }
    public Operator getGE() { return get(GE); }
    public Operator getAdd() { return get(ADD); }
    public Operator getSubtract() { return get(SUBTRACT); }
    public Operator getMultiply() { return get(MULTIPLY); }
    public Operator getDivide() { return get(DIVIDE); }
    public Operator getMod() { return get(MOD); }
    public Operator getNot() { return get(NOT); }
    public Operator getUMinus() { return get(UMINUS); }
    public Operator getPower() { return get(POWER); }

    /** The next free index. */
    public int getNumOps() {
        return operators.size();
    }

    /** Puts op at index key (replacing what was there); it takes existingOp's precedence. */
    public void addOperator(int key, Operator op, Operator existingOp) {
        if (existingOp != null) {
            op.setPrecedence(existingOp.getPrecedence());
        }
        while (operators.size() <= key) {
            operators.add(null);
        }
        operators.set(key, op);
    }

    public List<Operator> getOperators() {
        List<Operator> result = new ArrayList<Operator>();
        for (Operator op : operators) {
            if (op != null) {
                result.add(op);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The operator written with this symbol that fits where a binary operator is expected, or null. */
    public Operator getBinaryOperator(String symbol) {
        for (Operator op : operators) {
            if (op != null && op.isBinary() && op.getSymbol().equals(symbol)) {
                return op;
            }
        }
        return null;
    }

    /** The operator written with this symbol that fits before an operand, or null. */
    public Operator getPrefixOperator(String symbol) {
        for (Operator op : operators) {
            if (op != null && op.isPrefix() && op.getSymbol().equals(symbol)) {
                return op;
            }
        }
        return null;
    }
}
