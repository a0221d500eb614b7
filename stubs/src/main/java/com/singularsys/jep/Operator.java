// Stand-in for the third-party expression-parser library (no registry serves it): an operator symbol, its command, kind and precedence.
package com.singularsys.jep;

public class Operator {
    /** Takes one operand. */
    public static final int UNARY = 1;
    /** Takes two operands. */
    public static final int BINARY = 2;
    /** Binary and groups from the left: a-b-c is (a-b)-c. */
    public static final int LEFT = 4;
    /** Binary and groups from the right: a^b^c is a^(b^c). */
    public static final int RIGHT = 8;
    /** Unary and written before its operand. */
    public static final int PREFIX = 16;

    private final String symbol;
    private PostfixMathCommandI pfmc;
    private final int flags;
    /** Higher binds tighter. */
    private int precedence;

    public Operator(String symbol, PostfixMathCommandI pfmc, int flags) {
        this(symbol, pfmc, flags, 0);
    }

    public Operator(String symbol, PostfixMathCommandI pfmc, int flags, int precedence) {
        this.symbol = symbol;
        this.pfmc = pfmc;
        this.flags = flags;
        this.precedence = precedence;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return symbol;
    }

    public PostfixMathCommandI getPFMC() {
        return pfmc;
    }

    public void setPFMC(PostfixMathCommandI pfmc) {
        this.pfmc = pfmc;
    }

    public int getFlags() {
        return flags;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public boolean isBinary() {
        return (flags & BINARY) != 0;
    }

    public boolean isPrefix() {
        return (flags & UNARY) != 0 && (flags & PREFIX) != 0;
    }

    public boolean isRightAssociative() {
        return (flags & RIGHT) != 0;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
