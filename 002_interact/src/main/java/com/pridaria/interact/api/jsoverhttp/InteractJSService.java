/*
 * Accepts a POSTed serialized MessageObject, runs its commands against a shared InteractService
 * and writes a serialized result back on the response stream. doPost first reads the message, then
 * opens the output stream. If no message was read, it writes an error ResponseImpl. Otherwise it
 * sets a session cookie, optionally checks a token, and runs the commands as a batch or as a
 * single command. Failures while running the commands become an error response rather than an
 * exception. Performance markers are recorded at each stage, and the end marker is recorded in a
 * finally block.
 */
package com.pridaria.interact.api.jsoverhttp;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageImpl;
import com.pridaria.interact.api.CommandUtil;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.api.ServletUtils;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.URIUtil;

/**
 * Servlet which reads a serialized MessageObject, executes its commands and writes back the serialized response.
 */
public class InteractJSService extends HttpServlet {

  public static final long serialVersionUID = 1L;
  private static InteractLogger _logger = InteractLogger.getLogger(InteractJSService.class);
  /**
   * Obtained once when the class loads and shared by every request this servlet handles.
   */
  private static InteractService service = InteractServiceFactory.getServiceImpl();

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      Performance.record(Performance.InteractJSService_doPost_Begin);
      ServletInputStream ris = request.getInputStream();
      ObjectInputStream in = MessageObject.getMessageInputStream(ris);
      Performance.record(Performance.InteractJSService_doPost_getRequestStream);
      MessageObject msg = null;
      try {
        // A ClassNotFoundException leaves msg null, which the null-message branch below reports to
        // the client; an IOException here propagates out of doPost.
        msg = (MessageObject) in.readObject();
        Performance.record(Performance.InteractJSService_doPost_deserializeRequestObject);
      } catch (ClassNotFoundException e) {
        _logger.error(e);
      }

      ServletOutputStream sos = response.getOutputStream();
      // Created before the branch so that both the error path and the normal path write through
      // the same object stream.
      ObjectOutputStream out = new ObjectOutputStream(sos);
      Performance.record(Performance.InteractJSService_doPost_getResponseStream);

      if (msg == null) {
        _logger.error("Null message");
        ResponseImpl resp = new ResponseImpl();
        resp.setStatusCode(Response.STATUS_ERROR);
        AdvisoryMessageImpl errMsg = new AdvisoryMessageImpl(
            Response.STATUS_ERROR, 0, "Message object not posted correctly", null);
        resp.setAdvisoryMessages(new AdvisoryMessage[] {errMsg});
        out.writeObject(resp);
      } else {
        Object resp;

        try {
          // Get session id from the message.
          String sessionId = msg.getSessionID();
          // A null or blank id skips the cookie and is passed on unchanged. A non-blank id is
          // replaced by its query-encoded form, which then goes to the cookie, validateToken and
          // the service.
          if ((sessionId != null) && (sessionId.trim().length() > 0)) {
            sessionId = URIUtil.encodeQuery(msg.getSessionID());
            response.addCookie(new Cookie(ServletUtils.getSessionIdCookieName(), sessionId));
            Performance.record(Performance.InteractJSService_doPost_addCookie);
          }
          if (ConfigurationManager.getInstance().getRuntimeBean().getTokenAuthenticationAPI()) {
            ServletUtils.validateToken(request, response, sessionId, msg.getCommands(), msg.getIsBatch());
          }
          // If the message is a batch, execute as a batch.
          if (msg.getIsBatch()) {
            resp = service.executeBatch(sessionId, msg.getCommands());
          } else {
            // In non-batch mode only the first command runs and any others are ignored. An empty
            // command array throws here, and the catch below turns that into an error response.
            resp = CommandUtil.execute(service, sessionId, msg.getCommands()[0]);
          }

          Performance.record(Performance.InteractJSService_doPost_executeRequest);
        } catch (Throwable ex) {
          _logger.warn("Error processing request with sessionId " + msg.getSessionID(), ex);
          ResponseImpl error = new ResponseImpl();
          error.setStatusCode(Response.STATUS_ERROR);
          AdvisoryMessageImpl errMsg = new AdvisoryMessageImpl(Response.STATUS_ERROR, 0,
              "Error processing request", ex.getLocalizedMessage());
          error.setAdvisoryMessages(new AdvisoryMessage[] {errMsg});
          resp = error;
        }
        out.writeObject(resp);
        Performance.record(Performance.InteractJSService_doPost_writeResponse);
      }
      out.flush();
      Performance.record(Performance.InteractJSService_doPost_flushResponseStream);
      out.close();
    } finally {
      // Runs even when an exception escapes, so each Begin marker is paired with an End marker.
      Performance.record(Performance.InteractJSService_doPost_End);
    }
  }

}
