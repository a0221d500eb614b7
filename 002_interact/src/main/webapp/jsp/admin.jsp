<%@ page contentType="text/html; charset=UTF-8" session="true" %>
<% String base = request.getContextPath() + "/servlet/AdminServlet"; %>
<!DOCTYPE html>
<html>
<head><title>Interact runtime: administration</title></head>
<body>
<h1>Interact runtime: administration</h1>
<p>Signed in as <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(session.getAttribute("m_user_name"))) %></p>

<h2>Reload</h2>
<form method="get" action="<%= base %>">
  <select name="reload">
    <option value="config">settings</option>
    <option value="deployment">deployments</option>
    <option value="initall">everything (shut down and start again)</option>
  </select>
  <input type="submit" value="Reload">
</form>

<h2>Diagnostics</h2>
<form method="get" action="<%= base %>">
  <select name="action">
    <option value="getInteractConfiguration">settings in use</option>
    <option value="getInteractLog">log</option>
    <option value="getLog4jSettings">log settings</option>
    <option value="getJVMParameters">JVM parameters</option>
    <option value="getThreadDump">thread dump</option>
    <option value="getEHCacheAnalysis">cache settings</option>
    <option value="getHTMIReport">performance report</option>
    <option value="getAdvisoryMessageListing">advisory messages</option>
    <option value="getFileModificationAnalysis">file modification analysis</option>
  </select>
  <input type="submit" value="Show">
</form>

<h2>Tools</h2>
<ul>
  <li><a href="<%= request.getContextPath() %>/jsp/testClient.jsp">Test client</a></li>
  <li><a href="<%= request.getContextPath() %>/servlet/ValidationServlet?tc=1">Validate the database tables</a></li>
</ul>
</body>
</html>
