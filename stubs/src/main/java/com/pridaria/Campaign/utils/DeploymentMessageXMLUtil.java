// Stand-in for the design-time product's deployment reply format (not in this tree); the XML layout is this stand-in's own.
package com.pridaria.Campaign.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Writes the reply to a deployment request:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;DeploymentStatus status="4"&gt;
 *   &lt;Error key="UNSUPPORTED_DEPLOYMENT_ACTION_REQUEST"&gt;&lt;Arg&gt;foo&lt;/Arg&gt;&lt;/Error&gt;
 * &lt;/DeploymentStatus&gt;
 * </pre>
 *
 * The key is the error code's resource key; the arguments fill its message, in order (a null
 * argument is written as an empty Arg element with null="true").
 */
public final class DeploymentMessageXMLUtil {

	private DeploymentMessageXMLUtil() {
	}

	public static String toXML(int status, Map<String, Serializable[]> errors) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<DeploymentStatus status=\"").append(status).append("\">\n");
		if (errors != null) {
			for (Map.Entry<String, Serializable[]> error : errors.entrySet()) {
				sb.append("  <Error key=\"").append(escape(error.getKey())).append("\">");
				if (error.getValue() != null) {
					for (Serializable arg : error.getValue()) {
						if (arg == null) {
							sb.append("<Arg null=\"true\"/>");
						} else {
							sb.append("<Arg>").append(escape(arg.toString())).append("</Arg>");
						}
					}
				}
				sb.append("</Error>\n");
			}
		}
		return sb.append("</DeploymentStatus>\n").toString();
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					sb.append(' '); // not allowed in XML 1.0, even as a character reference
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
