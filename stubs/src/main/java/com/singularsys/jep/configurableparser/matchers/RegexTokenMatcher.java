// Stand-in for the third-party expression-parser library (no registry serves it): shared part of the pattern-based token matchers.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class RegexTokenMatcher implements TokenMatcher {
    private final Pattern pattern;

    RegexTokenMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void init(Jep jep) {
        // nothing to set up
    }

    @Override
    public Token match(String s) {
        Matcher m = pattern.matcher(s);
        if (!m.lookingAt() || m.end() == 0) {
            return null;
        }
        return build(m);
    }

    /** Builds the token from a non-empty match at the start of the text. */
    abstract Token build(Matcher m);
}
