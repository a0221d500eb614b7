// Stand-in for the third-party expression-parser library (no registry serves it): the usual arithmetic, comparison and logical operators.
package com.singularsys.jep.standard;

import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable;

/**
 * Operators come without commands (the caller sets each one with setPFMC), except unary minus,
 * which the parser turns into a subtraction from zero. Precedence, loosest first: assignment,
 * OR, AND, equality, ordering, addition, multiplication, prefix NOT and minus, power.
 */
public class StandardOperatorTable extends OperatorTable {
    public StandardOperatorTable() {
        int binLeft = Operator.BINARY | Operator.LEFT;
        int binRight = Operator.BINARY | Operator.RIGHT;
        int prefix = Operator.UNARY | Operator.PREFIX;
        // Commands here are null, unlike Jep's own table, which gives each operator its standard
        // command.
        put(ASSIGN, new Operator("=", null, binRight, 1));
        put(OR, new Operator("||", null, binLeft, 2));
        put(AND, new Operator("&&", null, binLeft, 3));
        put(EQ, new Operator("==", null, binLeft, 4));
        put(NE, new Operator("!=", null, binLeft, 4));
        put(LT, new Operator("<", null, binLeft, 5));
        put(GT, new Operator(">", null, binLeft, 5));
        put(LE, new Operator("<=", null, binLeft, 5));
        put(GE, new Operator(">=", null, binLeft, 5));
        put(ADD, new Operator("+", null, binLeft, 6));
        put(SUBTRACT, new Operator("-", null, binLeft, 6));
        put(MULTIPLY, new Operator("*", null, binLeft, 7));
        put(DIVIDE, new Operator("/", null, binLeft, 7));
        put(MOD, new Operator("%", null, binLeft, 7));
        put(NOT, new Operator("!", null, prefix, 8));
        put(UMINUS, new Operator("-", null, prefix, 8));
        put(POWER, new Operator("^", null, binRight, 9));
    }

    private void put(int key, Operator op) {
        addOperator(key, op, null);
    }
}
