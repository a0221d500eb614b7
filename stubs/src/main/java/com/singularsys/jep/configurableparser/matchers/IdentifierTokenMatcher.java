// Stand-in for the third-party expression-parser library (no registry serves it): reads a variable or function name.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentifierTokenMatcher extends RegexTokenMatcher {
    public IdentifierTokenMatcher(String regex) {
        super(Pattern.compile(regex));
    }

    @Override
    Token build(Matcher m) {
        return new Token(Token.Kind.IDENTIFIER, m.group(), m.group());
    }
}
