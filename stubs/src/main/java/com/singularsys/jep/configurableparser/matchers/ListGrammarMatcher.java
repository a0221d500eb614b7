// Stand-in for the third-party expression-parser library (no registry serves it): a list written as "{a, b, ...}".
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.tokens.SymbolToken;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.List;

public class ListGrammarMatcher implements GrammarMatcher {
    private final SymbolToken open;
    private final SymbolToken close;
    private final SymbolToken comma;

    public ListGrammarMatcher(SymbolToken open, SymbolToken close, SymbolToken comma) {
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
        if (input.peek(0) != open) {
            return null;
        }
        input.next();
        List<Node> items;
        if (input.peek(0) == close) {
            input.next();
            items = new ArrayList<Node>();
        } else {
            items = FunctionGrammarMatcher.readItems(input, close, comma);
        }
        return input.getJep().getNodeFactory().buildListNode(items);
    }
}
