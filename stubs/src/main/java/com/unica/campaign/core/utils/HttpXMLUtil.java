// Stand-in for the platform's helpers that read and write XML request and response bodies.
package com.unica.campaign.core.utils;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpXMLUtil {

	/** The request body as text, in the request's encoding (UTF-8 when none is given). */
	public static String readXmlRequest(HttpServletRequest request) throws IOException {
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = request.getReader();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	public static void writeXmlResponse(String xml, HttpServletResponse response) throws IOException {
		response.setContentType("text/xml; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(xml);
		response.getWriter().flush();
	}
}
