// Stand-in for the third-party expression-parser library (no registry serves it): "(a)" as brackets and "(a, b, ...)" as a list.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.tokens.SymbolToken;
import com.singularsys.jep.parser.Node;

import java.util.List;

public class ListOrBracketGrammarMatcher implements GrammarMatcher {
    private final SymbolToken open;
    private final SymbolToken close;
    private final SymbolToken comma;

    public ListOrBracketGrammarMatcher(SymbolToken open, SymbolToken close, SymbolToken comma) {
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
        if (input.peek(0) == close) {
            throw new ParseException("Empty brackets \"" + open.getSource() + close.getSource() + "\"");
        }
        List<Node> items = FunctionGrammarMatcher.readItems(input, close, comma);
        if (items.size() == 1) {
            return items.get(0);
        }
        return input.getJep().getNodeFactory().buildListNode(items);
    }
}
