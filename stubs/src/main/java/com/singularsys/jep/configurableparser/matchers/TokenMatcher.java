// Stand-in for the third-party expression-parser library (no registry serves it): reads one kind of token.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.configurableparser.tokens.Token;

public interface TokenMatcher {
    void init(Jep jep);

    /** Reads a token at the start of s (the rest of the current line), or returns null. */
    Token match(String s);
}
