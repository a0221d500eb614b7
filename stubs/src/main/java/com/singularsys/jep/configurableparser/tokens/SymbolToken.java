// Stand-in for the third-party expression-parser library (no registry serves it): a bracket or separator symbol.
package com.singularsys.jep.configurableparser.tokens;

/**
 * The scanner returns the very instance registered with the symbol matcher, so grammar matchers
 * recognise their brackets by identity.
 */
public class SymbolToken extends Token {
    private final boolean opening;

    public SymbolToken(String symbol) {
        this(symbol, false);
    }

    /** @param opening true for a symbol that opens a group, such as "(" or "{" */
    public SymbolToken(String symbol, boolean opening) {
        super(Kind.SYMBOL, symbol, symbol);
        this.opening = opening;
    }

    public boolean isOpening() {
        return opening;
    }
}
