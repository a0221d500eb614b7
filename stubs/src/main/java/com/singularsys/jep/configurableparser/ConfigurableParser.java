// Stand-in for the third-party expression-parser library (no registry serves it): a parser built from token matchers, filters and grammar matchers.
package com.singularsys.jep.configurableparser;

import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.Variable;
import com.singularsys.jep.configurableparser.matchers.GrammarMatcher;
import com.singularsys.jep.configurableparser.matchers.TokenMatcher;
import com.singularsys.jep.configurableparser.tokens.SymbolToken;
import com.singularsys.jep.configurableparser.tokens.Token;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scanning: each line is cut into tokens by trying the token matchers in the order they were
 * added; the first that reads something wins. The filters then run over the token list.
 * Parsing: operators by precedence; operands are read by the grammar matchers (in order), or are
 * numbers, strings and names (variables).
 */
public class ConfigurableParser {
    private final List<TokenMatcher> tokenMatchers = new ArrayList<TokenMatcher>();
    private final List<TokenFilter> tokenFilters = new ArrayList<TokenFilter>();
    private final List<GrammarMatcher> grammarMatchers = new ArrayList<GrammarMatcher>();
    private Jep jep;

    public void addTokenMatcher(TokenMatcher matcher) {
        tokenMatchers.add(matcher);
    }

    public void addTokenFilter(TokenFilter filter) {
        tokenFilters.add(filter);
    }

    public void addGrammarMatcher(GrammarMatcher matcher) {
        grammarMatchers.add(matcher);
    }

    public void init(Jep jep) {
        this.jep = jep;
        for (TokenMatcher matcher : tokenMatchers) {
            matcher.init(jep);
        }
        for (GrammarMatcher matcher : grammarMatchers) {
            matcher.init(jep);
        }
    }

    public Node parse(String expression) throws ParseException {
        if (jep == null) {
            throw new ParseException("Parser is not attached to a Jep");
        }
        List<Token> tokens = scan(expression);
        for (TokenFilter filter : tokenFilters) {
            tokens = filter.filter(tokens);
        }
        Input input = new Input(tokens);
        if (input.peek(0) == null) {
            throw new ParseException("Empty expression");
        }
        Node root = input.parseExpression(0);
        Token rest = input.peek(0);
        if (rest != null) {
            throw new ParseException("Unexpected \"" + rest.getSource() + "\"");
        }
        return root;
    }

    private List<Token> scan(String expression) throws ParseException {
        List<Token> tokens = new ArrayList<Token>();
        List<String> lines = Arrays.asList(expression.split("\r\n|\r|\n", -1));
        for (int lineNo = 0; lineNo < lines.size(); lineNo++) {
            String line = lines.get(lineNo);
            int pos = 0;
            while (pos < line.length()) {
                String rest = line.substring(pos);
                Token token = null;
                for (TokenMatcher matcher : tokenMatchers) {
                    token = matcher.match(rest);
                    if (token != null && token.getSource().length() > 0) {
                        break;
                    }
                    token = null;
                }
                if (token == null) {
                    throw new ParseException("Unexpected character \"" + line.charAt(pos) + "\" at line "
                            + (lineNo + 1) + ", column " + (pos + 1));
                }
                tokens.add(token);
                pos += token.getSource().length();
            }
        }
        return tokens;
    }

    private final class Input implements GrammarMatcher.Input {
        private final List<Token> tokens;
        private int pos;

        Input(List<Token> tokens) {
            this.tokens = tokens;
        }

        @Override
        public Token peek(int ahead) {
            int i = pos + ahead;
            return i < tokens.size() ? tokens.get(i) : null;
        }

        @Override
        public Token next() {
            Token t = peek(0);
            if (t != null) {
                pos++;
            }
            return t;
        }

        @Override
        public Node parseSubExpression() throws ParseException {
            return parseExpression(0);
        }

        @Override
        public Jep getJep() {
            return jep;
        }

        /** Reads operands joined by binary operators of at least minPrecedence. */
        Node parseExpression(int minPrecedence) throws ParseException {
            OperatorTable ops = jep.getOperatorTable();
            Node left = parseOperand();
            while (true) {
                Token t = peek(0);
                if (t == null) {
                    return left;
                }
                Operator op = null;
                if (t.getKind() == Token.Kind.OPERATOR) {
                    op = ops.getBinaryOperator(t.getValue());
                    if (op == null) {
                        throw new ParseException("Operator \"" + t.getSource() + "\" cannot follow an operand");
                    }
                } else if (startsOperand(t)) {
                    if (!jep.getImplicitMul()) {
                        throw new ParseException("Implicit multiplication not enabled");
                    }
                    op = ops.getMultiply();
                } else {
                    return left;
                }
                if (op.getPrecedence() < minPrecedence) {
                    return left;
                }
                if (t.getKind() == Token.Kind.OPERATOR) {
                    next();
                }
                Node right = parseExpression(op.isRightAssociative() ? op.getPrecedence() : op.getPrecedence() + 1);
                left = jep.getNodeFactory().buildOperatorNode(op, Arrays.asList(left, right));
            }
        }

        private boolean startsOperand(Token t) {
            switch (t.getKind()) {
                case NUMBER:
                case STRING:
                case IDENTIFIER:
                    return true;
                case SYMBOL:
                    return ((SymbolToken) t).isOpening();
                default:
                    return false;
            }
        }

        private Node parseOperand() throws ParseException {
            Token t = peek(0);
            if (t == null) {
                throw new ParseException("Unexpected end of expression");
            }
            if (t.getKind() == Token.Kind.OPERATOR) {
                OperatorTable ops = jep.getOperatorTable();
                Operator op = ops.getPrefixOperator(t.getValue());
                if (op == null) {
                    throw new ParseException("Operator \"" + t.getSource() + "\" is missing its left operand");
                }
                next();
                Node operand = parseExpression(op.getPrecedence());
                // Unlike Jep, whose configurable parser builds a node for the unary-minus operator
                // itself, this stub never returns a unary-minus node: "-x" becomes a subtract node
                // with the Double constant 0.0 as its left operand.
                if (op == ops.getUMinus()) {
                    // -x is evaluated as 0 - x, so it accepts whatever the subtraction accepts
                    Node zero = jep.getNodeFactory().buildConstantNode(0.0);
                    return jep.getNodeFactory().buildOperatorNode(ops.getSubtract(), Arrays.asList(zero, operand));
                }
                return jep.getNodeFactory().buildOperatorNode(op, Arrays.asList(operand));
            }
            for (GrammarMatcher matcher : grammarMatchers) {
                Node node = matcher.match(this);
                if (node != null) {
                    return node;
                }
            }
            next();
            switch (t.getKind()) {
                case NUMBER:
                    return jep.getNodeFactory().buildConstantNode(jep.getNumberFactory().createNumber(t.getValue()));
                case STRING:
                    return jep.getNodeFactory().buildConstantNode(t.getValue());
                case IDENTIFIER:
                    return jep.getNodeFactory().buildVariableNode(variable(t.getValue()));
                default:
                    throw new ParseException("Unexpected \"" + t.getSource() + "\"");
            }
        }

        private Variable variable(String name) throws ParseException {
            Variable var = jep.getVariableTable().getVariable(name);
            if (var != null) {
                return var;
            }
            if (!jep.getAllowUndeclared()) {
                throw new ParseException("Unrecognised symbol \"" + name + "\"");
            }
            try {
                return jep.getVariableTable().addVariable(name);
            } catch (JepException e) {
                throw new ParseException(e.getMessage(), e);
            }
        }
    }
}
