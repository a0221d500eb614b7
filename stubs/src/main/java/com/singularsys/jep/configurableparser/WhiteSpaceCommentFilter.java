// Stand-in for the third-party expression-parser library (no registry serves it): drops white space and comments.
package com.singularsys.jep.configurableparser;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.ArrayList;
import java.util.List;

public class WhiteSpaceCommentFilter implements TokenFilter {
    @Override
    public List<Token> filter(List<Token> tokens) {
        List<Token> kept = new ArrayList<Token>(tokens.size());
        for (Token token : tokens) {
            if (token.getKind() != Token.Kind.WHITESPACE && token.getKind() != Token.Kind.COMMENT) {
                kept.add(token);
            }
        }
        return kept;
    }
}
