// Stand-in for the platform's web request helpers.
package com.unica.campaign.core.ui.web.utils;

import javax.servlet.http.HttpServletRequest;

public class WebUtil {

	/** The request attribute of that name as text, else the request parameter. */
	public static String getAttributeOrParameter(HttpServletRequest request, String name) {
		Object attribute = request.getAttribute(name);
		return attribute != null ? attribute.toString() : request.getParameter(name);
	}

	/** True when the attribute or parameter reads "true" or "on" (a checked box), in any case. */
	public static boolean getBooleanParameter(HttpServletRequest request, String name) {
		String value = getAttributeOrParameter(request, name);
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "on".equalsIgnoreCase(value.trim()));
	}

	/** The attribute or parameter as an int; defaultValue when it is missing or not a number. */
	public static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
		String value = getAttributeOrParameter(request, name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
