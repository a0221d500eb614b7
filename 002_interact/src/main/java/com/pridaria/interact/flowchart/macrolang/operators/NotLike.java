/*
 * Negates Like by evaluating Like on the same two operands, so dates, nulls and wildcards behave
 * the same, then passing its 1.0 or 0.0 through Not.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;

public class NotLike extends BaseMacro {

    private static final long serialVersionUID = 3025617740282665270L;

    public NotLike() {
        super("Not Like", 2);
    }

    @Override
    protected Object evaluateSingleValue(Object o1, Object o2) throws EvaluationException {
    	// Passing macroName makes type errors name "Not Like" rather than "Like".
    	Like likeOperator = new Like(macroName);
    	Object likeRetVal = likeOperator.evaluateSingleValue(o1, o2);

    	Not notOperator = new Not(macroName);
    	return notOperator.evaluateSingleValue(likeRetVal);
    }
}
