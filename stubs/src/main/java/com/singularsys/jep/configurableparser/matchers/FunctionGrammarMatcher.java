// Stand-in for the third-party expression-parser library (no registry serves it): a function call "name(a, b, ...)".
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.configurableparser.tokens.SymbolToken;
import com.singularsys.jep.configurableparser.tokens.Token;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.List;

/** The name must be in the function table and the argument count must suit the function. */
public class FunctionGrammarMatcher implements GrammarMatcher {
    private final SymbolToken open;
    private final SymbolToken close;
    private final SymbolToken comma;

    public FunctionGrammarMatcher(SymbolToken open, SymbolToken close, SymbolToken comma) {
        this.open = open;
        this.close = close;
        this.comma = comma;
    }

    @Override
    public void init(Jep jep) {
        // nothing to set up
    }

    @Override
    public Node match(Input input) throws ParseException {
        Token name = input.peek(0);
        if (name == null || name.getKind() != Token.Kind.IDENTIFIER || input.peek(1) != open) {
            return null;
        }
        PostfixMathCommandI pfmc = input.getJep().getFunctionTable().getFunction(name.getValue());
        if (pfmc == null) {
            throw new ParseException("Unrecognised function \"" + name.getValue() + "\"");
        }
        input.next();
        input.next();
        List<Node> args;
        if (input.peek(0) == close) {
            input.next();
            args = new ArrayList<Node>();
        } else {
            args = readItems(input, close, comma);
        }
        if (!pfmc.checkNumberOfParameters(args.size())) {
            throw new ParseException("Function \"" + name.getValue() + "\" does not take " + args.size() + " argument(s)");
        }
        return input.getJep().getNodeFactory().buildFunctionNode(name.getValue(), pfmc, args);
    }

    /** Reads "a, b, ... close" (at least one item) and consumes the closing symbol. */
    static List<Node> readItems(Input input, SymbolToken close, SymbolToken comma) throws ParseException {
        List<Node> items = new ArrayList<Node>();
        while (true) {
            items.add(input.parseSubExpression());
            Token t = input.next();
            if (t == close) {
                return items;
            }
            if (t != comma) {
                throw new ParseException("Expected \"" + comma.getSource() + "\" or \"" + close.getSource()
                        + "\" but found " + (t == null ? "the end of the expression" : "\"" + t.getSource() + "\""));
            }
        }
    }
}
