/*
 * Lower-cases the text before the standard operator matching, so operator words such as "LIKE",
 * "Like" and "like" resolve the same way.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.configurableparser.matchers.OperatorTokenMatcher;
import com.singularsys.jep.configurableparser.tokens.Token;

public class LowerCaseOperatorTokenMatcher extends OperatorTokenMatcher {
	private static final long serialVersionUID = 320L;

	@Override
	public Token match(String s) {
		return super.match(s.toLowerCase());
	}
}
