/*
 * Measures request and response sizes and timings by buffering the whole request body and
 * capturing the whole response in memory, then copying the captured bytes to the real response.
 * This happens only while performance monitoring or web I/O stats are enabled; otherwise the chain
 * runs on the original objects. BufferedRequestWrapper reads the body once and replays it on each
 * getInputStream call. Both the output stream and the writer of the wrapped response feed one byte
 * buffer in ByteArrayPrintWriter. Performance.begin and end bracket each call, with end in a
 * finally block. Record calls mark the steps in between.
 */
package com.pridaria.interact.api.filter;

import com.pridaria.interact.api.ServletUtils;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class PerformanceStatFilter implements Filter {  
	private static InteractLogger _logger = InteractLogger.getLogger(PerformanceStatFilter.class);
	
	/**
	 * Read once, at class load, from a JVM system property. Boolean.getBoolean yields true only
	 * when the property equals "true", ignoring case.
	 */
	private static final boolean logTimeInfoPerSession 
		= Boolean.getBoolean("com.ibm.interact.logTimeInfoPerSession");
	
	/**
	 * Shared by every filter instance and thread, and set once by setUrl.
	 */
	private static String url = null;

	  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)  
	  throws IOException, ServletException {  
		  try {
			  Performance.begin(Performance.PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN);
			  setUrl(request);
			  boolean bHtmiEnabled = Performance.isPerformanceMonitoringEnabled();
			  boolean bWebIoStatsEnabled = WebIOStatsBean.getInstance().isEnabled();
			  String uri = ((HttpServletRequest) request).getRequestURI();
			  
			  long startTime = 0;
			  String sessionIdName = null;
			  String sessionId = null;
			  // The session id is looked up by the session cookie name, first as a request
			  // attribute, then as a header, then as a parameter. Any failure is only debug-logged
			  // and leaves the id null, so logTimeInfoPerSession falls back to the response
			  // cookies.
			  if (logTimeInfoPerSession) {
				  startTime = System.currentTimeMillis();
				  sessionIdName = ServletUtils.getSessionIdCookieName();
				  try {
					  sessionId = (String)request.getAttribute(sessionIdName);
					  if (sessionId == null) {
						  sessionId = ((HttpServletRequest) request).getHeader(sessionIdName);
						  if (sessionId == null) { 
							  sessionId = ((HttpServletRequest) request).getParameter(sessionIdName);
						  }
					  }
				  }
				  catch (Throwable t) {
					  if (_logger.isDebugEnabled()) 
						  _logger.debug("Error getting the session ID", t);
				  }
			  }
			  
			  // When neither statistic is enabled, nothing is buffered and the request passes
			  // straight through.
			  if (bHtmiEnabled | bWebIoStatsEnabled) {
				  // The constructor drains the entire request body into memory before the chain
				  // runs, so the byte count is known up front and downstream code can still read
				  // the body.
				  BufferedRequestWrapper requestWrapper = new BufferedRequestWrapper((HttpServletRequest) request);  
				  if (bHtmiEnabled) {
					  Performance.attachData("Request.URI ", uri);
					  Performance.attachData("Request.Size", requestWrapper.getBuffer().length);
				  }
				  if (bWebIoStatsEnabled) {
					  WebIOStatsBean.getInstance().logMetrics(uri + ":request", MonitoringStatElementType.CounterAndSize, requestWrapper.getBuffer().length); 
				  }
	  
				  final ByteArrayPrintWriter out = new ByteArrayPrintWriter();  
				  // Output written downstream through either the stream or the writer lands in the
				  // same in-memory buffer, so none of it reaches the client until the copy below.
				  HttpServletResponseWrapper responseWrapper = new HttpServletResponseWrapper((HttpServletResponse) response)  
				  {  
					  public ServletOutputStream getOutputStream() throws IOException  
					  {  
						  return out.getStream();  
					  }  
					  public PrintWriter getWriter() throws IOException  
					  {  
						  return out.getWriter(getCharacterEncoding());  
					  }  
				  }; 
				  Performance.record(Performance.PerformanceStatFilter_doFilter_PrepareWrapper);
				  long startTS = System.currentTimeMillis();
				  chain.doFilter(requestWrapper, responseWrapper);  
				  long endTS = System.currentTimeMillis();
				  Performance.record(Performance.PerformanceStatFilter_doFilter_CallFilterChain);
				  // toByteArray flushes the writer first, so text written through getWriter is
				  // included in the size.
				  byte[] responseContent = out.toByteArray();  
				  response.getOutputStream().write(responseContent);
				  Performance.record(Performance.PerformanceStatFilter_doFilter_CopyResponse);
				  if (Performance.isPerformanceMonitoringEnabled()) {
					  Performance.attachData("Response.Size", responseContent.length);
				  }
				  if (bWebIoStatsEnabled) {
					  // The execution time covers only the chain call between startTS and endTS.
					  // It excludes request buffering and the response copy.
					  WebIOStatsBean.getInstance().logMetrics(uri + ":response", MonitoringStatElementType.CounterExecTimeAndSize, 
						  endTS - startTS, responseContent.length);
				  }
				  if (_logger.isTraceEnabled()) _logger.trace("Request to " + uri + ": size of input - " + requestWrapper.getBuffer().length 
					  + "; size of output - " + responseContent.length + "; execution time - " + (endTS - startTS) + " msec");
				  Performance.record(Performance.PerformanceStatFilter_doFilter_UpdateAndLogMetrics);
			  }
			  else { 
				  chain.doFilter(request, response);
			  }
			  // startTime and the session values were filled only inside the matching block above,
			  // so they are used under the same flag.
			  if (logTimeInfoPerSession) {
				 logTimeInfoPerSession(response, startTime, sessionIdName, sessionId);
			  }
		  }
		  finally {
			  Performance.end(Performance.PerformanceStatFilter_doFilter_SUBSYSTEM_END);	  
		  }
	  }  
	  
	  /**
	   * If no id was found on the request, the response's first header whose name contains
	   * "Cookie" is scanned. Each value starting with sessionIdName is cut after the name plus one
	   * character, and the last match wins. For example, name "sid" and value "sid=abc" give
	   * substring(4), "abc". Any cookie attributes after the value are kept.
	   */
	  public void logTimeInfoPerSession(ServletResponse response, long startTime, String sessionIdName, String sessionId) {
		  if (sessionId == null) {
			  Collection<String> headerNames = ((HttpServletResponse) response).getHeaderNames();
			  String cookieHeaderName = null;
			  for (String hName : headerNames) {
				  if (hName.indexOf("Cookie") >= 0) {
					  cookieHeaderName = hName;
					  break;
				  }
			  }
			  if (cookieHeaderName != null) {
				  Collection<String> cookies = ((HttpServletResponse) response).getHeaders(cookieHeaderName);
				  for (String c : cookies) {
					  if (c.startsWith(sessionIdName)) {
						  sessionId = c.substring(sessionIdName.length() + 1);
					  }
				  }
			  }
		  }
		  // The finish time is taken here, after the response copy, and nothing is logged while
		  // the id stays null.
		  if (sessionId != null) {
			  long finishTime = System.currentTimeMillis();
			  _logger.info("Session " + sessionId + " started at " + new Timestamp(startTime) + " and finished at " + new Timestamp(finishTime));
		  }
	  }
	  
	  public void init(FilterConfig config) throws ServletException  
	  {  
	  }  
	  public void destroy() {  
	  }  
	  
	  /**
	   * Replays the buffered request bytes as a blocking stream.
	   */
	  private class BufferedServletInputStream extends ServletInputStream  
	  {  
		  ByteArrayInputStream bais;  
		  public BufferedServletInputStream(ByteArrayInputStream bais)  
		  {  
			  this.bais = bais;  
		  }  
		  public int available()  
		  {  
			  return bais.available();  
		  }  
		  public int read()  
		  {  
			  return bais.read();  
		  }  
		  public int read(byte[] buf, int off, int len)  
		  {  
			  return bais.read(buf, off, len);  
		  }  
		  // the buffered body is read synchronously, so it is always ready
		  public boolean isFinished()
		  {
			  // Also true at once for an empty body.
			  return bais.available() == 0;
		  }
		  public boolean isReady()
		  {
			  return true;
		  }
		  public void setReadListener(javax.servlet.ReadListener readListener)
		  {
			  throw new UnsupportedOperationException("Non-blocking reads are not supported");
		  }
	  }  
	  private class BufferedRequestWrapper extends HttpServletRequestWrapper  
	  {  
		  BufferedServletInputStream bsis;  
		  byte[] buffer;  
		  public BufferedRequestWrapper(HttpServletRequest req) throws IOException  
		  {  
			  super(req);  
			  // Read InputStream and store its content in a buffer.  
			  InputStream is = req.getInputStream();  
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			  byte buf[] = new byte[1024];  
			  int bytesRead;  
			  // Copies in 1024-byte chunks until read returns -1 at end of stream.
			  while ((bytesRead = is.read(buf)) > 0) {  
				  baos.write(buf, 0, bytesRead);  
			  }  
			  buffer = baos.toByteArray();  
		  }  
		  public ServletInputStream getInputStream()  
		  {  
			  try {  
				  // Generate a new stream from the buffer  
				  bsis = new BufferedServletInputStream(new ByteArrayInputStream(buffer));  
			  } catch (Exception ex) {  
				  ex.printStackTrace();  
			  }  
			  return bsis;  
		  }  
		  public BufferedReader getReader() throws IOException
		  {
			  String enc = getCharacterEncoding();
			  // Falls back to ISO-8859-1 when the request declares no character encoding.
			  return new BufferedReader(new InputStreamReader(getInputStream(), enc != null ? enc : "ISO-8859-1"));
		  }
		  public byte[] getBuffer()  
		  {  
			  return buffer;  
		  }  
	  }  
	  // create a delegate ServletOutputStream that simply writes to a ByteArrayOutputStream  
	  private static class ByteArrayServletOutputStream extends ServletOutputStream  
	  {  
		  ByteArrayOutputStream baos;  
		  ByteArrayServletOutputStream(ByteArrayOutputStream baos)  
		  {  
			  this.baos = baos;  
		  }  
		  /**
		   * Only the single-byte write is overridden. Array writes from the superclass come
		   * through here one byte at a time.
		   */
		  public void write(int param) throws IOException  
		  {  
			  baos.write(param);  
		  }  
		  public boolean isReady()
		  {
			  return true;
		  }
		  public void setWriteListener(javax.servlet.WriteListener writeListener)
		  {
			  throw new UnsupportedOperationException("Non-blocking writes are not supported");
		  }
	  }  
	  // create a wrapper for the print writer which uses the above delegate stream  
	  private static class ByteArrayPrintWriter  
	  {  
		  /**
		   * One byte buffer backs both the servlet stream and the writer, so mixed output keeps
		   * its order only where the writer has been flushed.
		   */
		  private ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		  private PrintWriter pw;  
		  private ServletOutputStream sos = new ByteArrayServletOutputStream(baos);  
		  /**
		   * The no-argument variant uses the platform default charset.
		   */
		  public PrintWriter getWriter()  
		  {  
			  return getWriter(Charset.defaultCharset().name());  
		  }  
		  public PrintWriter getWriter(String charset)
		  {
			  // The writer is built on first request with that call's charset. Later calls return
			  // the same writer and ignore their argument. Charset.forName throws for an unknown
			  // name.
			  if (pw == null) {
				  pw = new PrintWriter(new OutputStreamWriter(baos, Charset.forName(charset)));
			  }
			  return pw;
		  }
		  public ServletOutputStream getStream()  
		  {  
			  return sos;  
		  }  
		  byte[] toByteArray()  
		  {  
			  // push any text still buffered in the writer into the byte stream
			  if (pw != null) {
				  pw.flush();
			  }
			  return baos.toByteArray();  
		  }  
	  }  
	  
	  /**
	   * Double-checked locking fixes the local address and port of the first request served for
	   * the life of the class. Later requests on another interface or port do not change it.
	   */
	  private static void setUrl(ServletRequest request) {
		  if (url != null) 
			  return;
		  synchronized (PerformanceStatFilter.class) {
			  if (url == null) {
				  url = request.getLocalAddr() + ":" + request.getLocalPort();
			  }
		  }
		  
	  }
	  /**
	   * Returns null until the first request has passed through doFilter.
	   */
	  public static String getUrl() {
		  return url;
	  }
}
