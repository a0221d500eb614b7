// Stand-in for the third-party expression-parser library (no registry serves it): reads a comment given by a pattern.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentTokenMatcher extends RegexTokenMatcher {
    /** @param regex matched against the rest of the line, e.g. ";.*$" */
    public CommentTokenMatcher(String regex) {
        super(Pattern.compile(regex));
    }

    @Override
    Token build(Matcher m) {
        return new Token(Token.Kind.COMMENT, m.group(), m.group());
    }
}
