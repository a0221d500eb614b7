// Stand-in for the third-party expression-parser library (no registry serves it): reads white space.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhiteSpaceTokenMatcher extends RegexTokenMatcher {
    private WhiteSpaceTokenMatcher(Pattern pattern) {
        super(pattern);
    }

    public static WhiteSpaceTokenMatcher defaultWhiteSpaceTokenMatcher() {
        return new WhiteSpaceTokenMatcher(Pattern.compile("\\s+"));
    }

    @Override
    Token build(Matcher m) {
        return new Token(Token.Kind.WHITESPACE, m.group(), m.group());
    }
}
