/*
 * Serves an admin page over HTTP GET, building one HTML document in a buffer and writing it to the
 * response at the end. The reload parameter is checked first and can reload the configuration,
 * reload the deployment, or shut down and re-initialise the runtime. Otherwise the action
 * parameter picks one diagnostic report: a log view with a search box, a thread dump, or a text
 * report, each wrapped in pre tags. Any other request gets a usage note. An exception in any
 * branch is logged and its stack trace is HTML-escaped into the page, so a response is still sent.
 * Typed overloads read request parameters with fallback defaults.
 */
package com.pridaria.interact.runtime;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.htmi.Diagnostics;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet {
	private static final InteractLogger _logger = InteractLogger
			.getLogger(AdminServlet.class);
	/**
	 * Read once when the class loads, so every log request reads the file the logger named at that
	 * time.
	 */
	private static String interactLogFilePath = InteractLogger.getLogfileName();

	/**
	 * Name of the query parameter whose value ("config", "deployment" or "initall") chooses a
	 * reload; it is checked before the action parameter.
	 */
	public static final String RELOAD_PARAM = "reload";
	public static final String DEPLOY_PARAM = "deployment";
	public static final String INIT_ALL_PARAM = "initall";

	/**
	 * Values of the "action" parameter, matched case-insensitively.
	 */
	private static final String GET_JVM_PARAMETERS = "getJVMParameters";
	private static final String GET_JVM_DEBUG_STATUS = "getJVMDebugStatus";
	private static final String GET_INTERACT_CONFIGURATION = "getInteractConfiguration";
	private static final String GET_INTERACT_LOG = "getInteractLog";
	private static final String GET_HTMI_REPORT = "getHTMIReport";
	private static final String GET_FILE_MODIFICATION_ANALYSIS = "getFileModificationAnalysis";
	private static final String GET_EHCACHE_ANALYSIS = "getEHCacheAnalysis";
	private static final String GET_SUPPRESSION_ANALYSIS = "getSupressionAnalysis";
	private static final String GET_ADVISORY_MESSAGE_LISTING = "getAdvisoryMessageListing";
	private static final String GET_LOG4J_SETTINGS = "getLog4jSettings";
	private static final String GET_THREAD_DUMP = "getThreadDump";

	public AdminServlet() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Report text is wrapped in pre tags so its line breaks and spacing stay as they are in
		// the browser.
		String htmlHeader = "<pre>\n", htmlFooter = "\n</pre> ";
		StringBuffer outData = new StringBuffer();
		outData.append("<html><head><style>TD { border-width : thin; border-style : solid }</style></head><body> ");
		try {
			String servletURI = request.getScheme() + "://"
					+ request.getServerName() + ":" + request.getServerPort()
					+ request.getRequestURI();

			String requestStr = request.getParameter(RELOAD_PARAM);
			// An empty default keeps the case-insensitive comparisons below working when no action
			// is given.
			String actionStr = getRequestParameter(request, "action", "");
			String actionRequestResult = null;

			// Because the reload checks come first, a request such as
			// ?reload=config&action=getThreadDump only reloads.
			if (requestStr != null && requestStr.equalsIgnoreCase("config")) {
				_logger.info("Reloading the configuration file...");
				ConfigurationManager.initialize();
				outData.append("Configuration reload successful: "
						+ new Date().toString());
			} else if (requestStr != null
					&& requestStr.equalsIgnoreCase("deployment")) {
				_logger.info("Reloading the deployment...");
				DeploymentCacheManager.initialize();
				outData.append("Deployment reload successful: "
						+ new Date().toString());
			} else if (requestStr != null
					&& requestStr.equalsIgnoreCase("initall")) {
				// Shutdown runs before init. The init call takes the application home from the
				// environment.
				_logger.info("Calling shutdown first...");
				InteractServletContext.getInstance().shutdownInteract();
				outData.append("<pre>Shutdown successful: "
						+ new Date().toString());
				outData.append("\n</pre>");
				_logger.info("Calling init...");
				InteractServletContext.getInstance().initInteract(null,
						InteractServletContext.getAppHomeFromEnvironment(),
						false);
				outData.append("<pre>Init successful: " + new Date().toString());
				outData.append("\n</pre>");

			} else if (GET_INTERACT_LOG.equalsIgnoreCase(actionStr)) {
				// Non-numeric values make the parse throw NumberFormatException, which the catch
				// below turns into a stack trace on the page. The default length is 1024 * 1024 =
				// 1048576 bytes.
				long startOffset = getRequestParameter(request, "offset", 0);
				long bytesToRead = getRequestParameter(request, "length",
						1024 * 1024);
				long lastPercent = getRequestParameter(request, "percent", 0);
				String page = getRequestParameter(request, "page", "");

				// The default is null, so the search box is only drawn when a search parameter is
				// present, even an empty one.
				String criteria = getRequestParameter(request, "search", null);
				String searchType = getRequestParameter(request,
						"search-type", "literal");
				// Any value other than "true" (case ignored) skips the search and shows empty log
				// contents.
				boolean doSearch = getRequestParameter(request, "do-search",
						"true").equalsIgnoreCase("true");

				String logContents = doSearch ? Diagnostics
						.getLogSearchResults(interactLogFilePath, startOffset,
								bytesToRead, lastPercent, page, criteria,
								searchType) : "";
				String searchBox = (criteria != null) ? getHtmlHeaderForSearchBox(
						criteria, searchType) : "";
				// Fills the placeholder in the search script with the URL of this servlet.
				searchBox = searchBox.replace("$request-url", servletURI);
				outData.append(searchBox);
				outData.append(htmlHeader);
				outData.append(logContents);
				outData.append(htmlFooter);
			} else if (GET_HTMI_REPORT.equalsIgnoreCase(actionStr)) {
				String htmiConfig = Performance.getHTMIConfigurationReport();
				actionRequestResult = htmiConfig;
			} else if (GET_JVM_PARAMETERS.equalsIgnoreCase(actionStr)) {
				actionRequestResult = Diagnostics.getJVMParametersCategorized();
			} else if (GET_JVM_DEBUG_STATUS.equalsIgnoreCase(actionStr)) {
				actionRequestResult = Diagnostics.getJVMParametersCategorized();
			} else if (GET_INTERACT_CONFIGURATION.equalsIgnoreCase(actionStr)) {
				actionRequestResult = Diagnostics.getInteractConfigurationInfo();
			} else if (GET_FILE_MODIFICATION_ANALYSIS.equalsIgnoreCase(actionStr)) {
				String params = "";
				actionRequestResult = Diagnostics.getFileModificationAnalysis(params);
			} else if (GET_EHCACHE_ANALYSIS.equalsIgnoreCase(actionStr)) {
				actionRequestResult = Diagnostics.getEHCacheConfigurationAnalysis();
			} else if (GET_SUPPRESSION_ANALYSIS.equalsIgnoreCase(actionStr)) {
				actionRequestResult = "";
				
			} else if (GET_ADVISORY_MESSAGE_LISTING.equalsIgnoreCase(actionStr)) {
				actionRequestResult = Diagnostics.getAdvisoryMessageCodeListing();
			} else if (GET_LOG4J_SETTINGS.equalsIgnoreCase(actionStr)) {

				actionRequestResult = Diagnostics.getLog4jSettings();

			} else if (GET_THREAD_DUMP.equalsIgnoreCase(actionStr)) {
				// A value of -1 means that no single thread was asked for.
				long threadId = getRequestParameter(request, "threadId", -1);
				String threadNameContains = getRequestParameter(request, "threadNameContains", null);
				String threadStackContains = getRequestParameter(request, "threadStackContains", null);
				// Defaults to true. Boolean.parseBoolean reads any value other than "true" (case
				// ignored) as false.
				boolean bAllThreads = getRequestParameter(request, "allThreads", true);
				boolean bWantHeader = true;

				// Forced back to true when no thread id and no name filter are given, for example
				// ?allThreads=false alone still asks for all threads.
				bAllThreads |= (threadId == -1 && threadNameContains == null);
				actionRequestResult = Diagnostics.getThreadDump(threadId, threadNameContains, threadStackContains, bAllThreads,
						bWantHeader, "    ");
				
			} else {
				// Any unknown or missing action ends up here.
				outData.append("<pre>");
				outData.append("Usage:\n");
				outData.append("(1) append to url: \"?"
						+ RELOAD_PARAM
						+ "=config\" to reload config\n"
						+ "(2) append to url: \"?"
						+ RELOAD_PARAM
						+ "=deployment\" to reload deployment\n"
						+ "(3) append to url: \"?"
						+ RELOAD_PARAM
						+ "=initall\" to reload everything\n");
				outData.append("</pre>");
			}

			// Stays null for the reload, log and usage branches, which write their own output.
			if (actionRequestResult != null) {
				outData.append(htmlHeader);
				outData.append(actionRequestResult);
				outData.append(htmlFooter);
			}
			
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			// The stack trace is printed into a byte buffer so it can be escaped, which keeps <
			// and > in exception messages from breaking the page.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos, true);
			ex.printStackTrace(pw);
			outData.append("*****Exception******\n");
			outData.append(escapeHtml(baos.toString()));
			outData.append("\n***********\n");
		}
		outData.append("</body></html>");
		// The page is encoded with the platform default charset. No content type is set in this
		// method.
		response.getOutputStream().write(outData.toString().getBytes());
	}

	/**
	 * Builds a text field and a button whose value cycles literal, wildcard, regex and back to
	 * literal. Pressing Enter (keyCode 13) runs onSearch, which navigates to the placeholder URL
	 * with action=getInteractLog&page=all plus the criteria and search type, and this request in
	 * turn redraws the box.
	 */
	private String getHtmlHeaderForSearchBox(String criteria, String searchType) {
		return "Search Criteria: \n"
				+ "<input type=\"text\" \t\t"
				+ "id=\"search-criteria\" \t\t"
				+ "value=\""
				+ escapeHtml(criteria)
				+ "\" \t\t"
				+ "onkeypress=\"return onEnter(event)\""
				+ "\tsize=\"120\" style=\"display:inline\" \t\t"
				+ "maxlength=\"1024\"  />\n"
				+ "<input type=\"button\" \t"
				+ "id=\"search-type\" \t\t\t"
				+ "value=\""
				+ escapeHtml(searchType)
				+ "\" \t"
				+ "onclick=\"onSearchType();\"\t\t\t\t"
				+ "/>\n"
				+ "\t<script type=\"text/javascript\" language=\"Javascript\">"
				+ "\n"
				+ "\tonEnter = function (e) { \n"
				+ "\t\tif (e.keyCode == 13) \n"
				+ "\t\t\tonSearch(); \n" + "\t\t};\n"
				+ "\tonSearchType = function () { \n"
				+ "\t\tvar button = document.getElementById('search-type');\n"
				+ "\t\tif \t\t(button.value == 'literal') \tbutton.value = 'wildcard';\n"
				+ "\t\telse if (button.value == 'wildcard') \tbutton.value = 'regex';\n"
				+ "\t\telse if (button.value == 'regex') \t\tbutton.value = 'literal';\n"
				+ "\t\t};\n"
				+ "\tonSearch = function () { \n"
				+ "\t\t\tvar criteria \t= '&search=' \t\t+ document.getElementById('search-criteria').value;\n"
				+ "\t\t\tvar searchType \t= '&search-type='  \t+ document.getElementById('search-type').value;\n"
				+ "\t\t\tvar base \t\t= '$request-url?action=getInteractLog&page=all';\n"
				+ "\t\t\tvar url \t\t= base + criteria + searchType;\n"
				+ "\t\t\twindow.location.replace(url); //window.location.href = url + criteria; \n"
				+ "\t};" + "</script>";
	}

	/**
	 * Escapes text placed into an HTML attribute value
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		// The ampersand is replaced first so the entities made by the later replacements are not
		// escaped twice, for example <a&b> becomes &lt;a&amp;b&gt;.
		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("'", "&#39;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Reads a request parameter, falling back to the default when it is absent
	 */
	public static boolean getRequestParameter(HttpServletRequest request,
			String name, boolean defaultValue) {
		String s = request.getParameter(name);
		return s == null ? defaultValue : Boolean.parseBoolean(s);
	}

	public static int getRequestParameter(HttpServletRequest request,
			String name, int defaultValue) {
		String s = request.getParameter(name);
		// A parameter given with no value, such as offset=, arrives as an empty string, so it is
		// not replaced by the default and the parse throws.
		return s == null ? defaultValue : Integer.parseInt(s);
	}

	public static long getRequestParameter(HttpServletRequest request,
			String name, long defaultValue) {
		String s = request.getParameter(name);
		return s == null ? defaultValue : Long.parseLong(s);
	}

	public static String getRequestParameter(HttpServletRequest request,
			String name, String defaultValue) {
		String s = request.getParameter(name);
		// An empty value is returned as it is, not replaced by the default.
		return s == null ? defaultValue : s;
	}

	private static String indent(String s, int indentChars) {
		String indent = "                                                ";
		String result = (s == null) ? "null" : s.trim();
		result = result.replaceAll("^", indent.substring(0, indentChars));
		return result;
	}

}
