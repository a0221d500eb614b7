// Stand-in for the third-party expression-parser library (no registry serves it): one lexical token of an expression.
package com.singularsys.jep.configurableparser.tokens;

public class Token {
    public enum Kind { NUMBER, STRING, IDENTIFIER, OPERATOR, SYMBOL, WHITESPACE, COMMENT }

    private final Kind kind;
    private final String source;
    private final String value;

    /**
     * @param source the text the token was read from (its length is how far the scanner moves on)
     * @param value  number text, string contents, identifier name or canonical operator symbol
     */
    public Token(Kind kind, String source, String value) {
        this.kind = kind;
        this.source = source;
        this.value = value;
    }

    public Kind getKind() {
        return kind;
    }

    public String getSource() {
        return source;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return source;
    }
}
