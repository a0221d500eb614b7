// Stand-in for the platform's exception helpers.
package com.unica.campaign.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
