// Stand-in for the third-party expression-parser library (no registry serves it): reads one kind of operand (brackets, calls, lists).
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.tokens.Token;
import com.singularsys.jep.parser.Node;

public interface GrammarMatcher {
    /** What a grammar matcher sees of the parser. */
    interface Input {
        /** The token ahead tokens on, or null past the end. */
        Token peek(int ahead);

        Token next();

        /** Parses a complete sub-expression from the current token on. */
        Node parseSubExpression() throws ParseException;

        Jep getJep();
    }

    void init(Jep jep);

    /** Reads an operand at the current token, or returns null (consuming nothing) when it does not start here. */
    Node match(Input input) throws ParseException;
}
