// Stand-in for the third-party expression-parser library (no registry serves it): reads the operator symbols of the Jep's operator table.
package com.singularsys.jep.configurableparser.matchers;

import com.singularsys.jep.Jep;
import com.singularsys.jep.Operator;
import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The longest symbol wins ("<=" over "<", "not like" over "not"). A space inside a symbol stands
 * for any run of white space, and a symbol ending in a letter or digit must not run on into a
 * name ("order" is not "or" + "der").
 */
public class OperatorTokenMatcher implements TokenMatcher {
    private List<String> symbols = Collections.emptyList();

    @Override
    public void init(Jep jep) {
        List<String> list = new ArrayList<String>();
        for (Operator op : jep.getOperatorTable().getOperators()) {
            if (!list.contains(op.getSymbol())) {
                list.add(op.getSymbol());
            }
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        symbols = list;
    }

    @Override
    public Token match(String s) {
        for (String symbol : symbols) {
            int end = matchSymbol(symbol, s);
            if (end > 0) {
                return new Token(Token.Kind.OPERATOR, s.substring(0, end), symbol);
            }
        }
        return null;
    }

    /** Length of the text at the start of s that spells symbol, or -1. */
    private static int matchSymbol(String symbol, String s) {
        int pos = 0;
        for (int i = 0; i < symbol.length(); i++) {
            char c = symbol.charAt(i);
            if (c == ' ') {
                int start = pos;
                while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                    pos++;
                }
                if (pos == start) {
                    return -1;
                }
            } else if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
            } else {
                return -1;
            }
        }
        if (Character.isLetterOrDigit(symbol.charAt(symbol.length() - 1)) && pos < s.length()) {
            char next = s.charAt(pos);
            if (Character.isLetterOrDigit(next) || next == '_' || next == '.') {
                return -1;
            }
        }
        return pos;
    }
}
