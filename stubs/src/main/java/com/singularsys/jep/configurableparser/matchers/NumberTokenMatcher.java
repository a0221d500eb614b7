// Stand-in for the third-party expression-parser library (no registry serves it): reads an unsigned number literal.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberTokenMatcher extends RegexTokenMatcher {
    private NumberTokenMatcher(Pattern pattern) {
        super(pattern);
    }

    /** Digits with an optional fraction and an optional exponent: 12, 1.5, .5, 2e3, 1.0E-7. */
    public static NumberTokenMatcher exponentNumberTokenMatcher() {
        return new NumberTokenMatcher(Pattern.compile("(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?"));
    }

    @Override
    Token build(Matcher m) {
        return new Token(Token.Kind.NUMBER, m.group(), m.group());
    }
}
