// Stand-in for the third-party expression-parser library (no registry serves it): reads a quoted string literal.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The pattern's first group is the string's contents. */
public class StringTokenMatcher extends RegexTokenMatcher {
    private final char quote;
    private final boolean backslashEscapes;

    public StringTokenMatcher(Pattern pattern, char quote) {
        this(pattern, quote, false);
    }

    private StringTokenMatcher(Pattern pattern, char quote, boolean backslashEscapes) {
        super(pattern);
        this.quote = quote;
        this.backslashEscapes = backslashEscapes;
    }

    /** "..." where a backslash escapes the next character (\n and \t give newline and tab). */
    public static StringTokenMatcher doubleQuoteStringMatcher() {
        return new StringTokenMatcher(Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\""), '"', true);
    }

    @Override
    public Token match(String s) {
        if (s.length() == 0 || s.charAt(0) != quote) {
            return null;
        }
        return super.match(s);
    }

    @Override
    Token build(Matcher m) {
        String contents = m.group(1);
        if (backslashEscapes) {
            StringBuilder sb = new StringBuilder(contents.length());
            for (int i = 0; i < contents.length(); i++) {
                char c = contents.charAt(i);
                if (c == '\\' && i + 1 < contents.length()) {
                    c = contents.charAt(++i);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
                sb.append(c);
            }
            contents = sb.toString();
        }
        return new Token(Token.Kind.STRING, m.group(), contents);
    }
}
