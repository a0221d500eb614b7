// Stand-in for the third-party expression-parser library (no registry serves it): reads brackets and separators.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.configurableparser.tokens.SymbolToken;
import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.ArrayList;
import java.util.List;

public class SymbolTokenMatcher implements TokenMatcher {
    private final List<SymbolToken> symbols = new ArrayList<SymbolToken>();

    public void add(SymbolToken symbol) {
        symbols.add(symbol);
    }

    @Override
    public void init(Jep jep) {
        // nothing to set up
    }

    /** The longest registered symbol at the start of s, as the registered instance. */
    @Override
    public Token match(String s) {
        SymbolToken best = null;
        for (SymbolToken symbol : symbols) {
            if (s.startsWith(symbol.getSource())
                    && (best == null || symbol.getSource().length() > best.getSource().length())) {
                best = symbol;
            }
        }
        return best;
    }
}
