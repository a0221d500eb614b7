package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;

import java.util.Collection;

/*
* - This class evaluates 'Includes' predicate over 2 operands.
*/

public abstract class BaseIncludes extends ComparisonOperator {
	private static final long serialVersionUID = 391087954796344099L;

	protected BaseIncludes(String name) {
		super(name, 2);
		super.handleNullValues = true;
	}

	/**
	 * Returns 1.0 when targetValue is found in valueCollection, otherwise 0.0; a collection target
	 * needs every element to match some value.
	 */
	protected Double includes(Collection<Object> valueCollection, Object targetValue) throws EvaluationException {
		boolean found = false;
		if (targetValue instanceof Collection<?>) {
			// Starts true so that an empty target collection counts as included.
			found = true;
			Collection<?> targetCol = (Collection) targetValue;
			for (Object target : targetCol) {
				boolean foundSingle = false;
				for (Object value : valueCollection) {
					// Any pair of types compare() cannot handle raises an EvaluationException
					// rather than counting as a mismatch.
					int result = super.compare(value, target);
					if (result == 0) {
						foundSingle = true;
						// as soon as we find a match between an element in the target
						// and the value, we go for the next target
						break;
					}
				}
				if (!foundSingle) {
					// as soon as we encounter a target which does not have any
					// element which matches it, we have the answer, therefore break
					found = false;
					break;
				}
			}
		}
		else {
			// An empty valueCollection never contains a single target, so the result is 0.0.
			for (Object value : valueCollection) {
				int result = super.compare(value, targetValue);
				if (result == 0) {
					found = true;
					break; //we've found it, nothing else to do
				}
			}
		}
		return found? 1.0 : 0.0;
	}

}
