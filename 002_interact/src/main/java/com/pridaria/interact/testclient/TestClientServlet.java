/*
 * Serves an HTML test page that drives an Interact runtime through one of several client
 * transports chosen by the "api" request parameter: REST, SOAP, the Java/JavaScript-over-HTTP
 * client, or a JMS activity message. doGet checks the login state of requests marked as coming
 * from the JSP, works out the service URL, and hands off to one process method. That method turns
 * the checked form sections into Command objects via getCommands, sends them as a single call or
 * as a batch, and prints the result into one preformatted HTML page. A static map shared by all
 * requests keeps the token returned by each call, keyed by HTTP session id and Interact session
 * id, and sends it back on the next call for the same pair. The multi-interaction-point offer form
 * text is read by a small hand-written parser of braces and parentheses into GetOfferRequest and
 * nested OfferAttributeRequirements objects.
 */
package com.pridaria.interact.testclient;

import com.unica.campaign.core.ui.web.utils.WebUtil;
import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.activityorchestrator.ActivityOrchestratorManager;
import com.pridaria.interact.api.activityorchestrator.IActivityReceiver;
import com.pridaria.interact.api.activityorchestrator.IBMMQActivityReceiver;
import com.pridaria.interact.api.activityorchestrator.JMSMessage;
import com.pridaria.interact.api.activityorchestrator.JndiJMSActivityReceiver;
import com.pridaria.interact.api.jsoverhttp.InteractAPI;
import com.pridaria.interact.api.rest.RestClientConnector;
import com.pridaria.interact.api.soap.AxisTransformer;
import com.pridaria.interact.api.soap.InteractSoapServiceStub;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorBean;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorReceiverConfig;
import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.login.LoginUtils;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.util.CaseInsensitiveString;
import com.pridaria.interact.util.jms.IBMMQUtils;
import com.pridaria.interact.util.jms.JMSUtils;
import com.pridaria.interact.util.jms.JndiJMSUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Each request builds its own command list and client object; cross-request state for the Interact
 * calls lives in the static sessionTokenMap.
 */
public class TestClientServlet extends HttpServlet {

    /**
     * Required for Java serialization.
     */
    private static final long serialVersionUID = -3950005396534416760L;

    HttpSession session = null;

    /**
     * Used for generating logging messages.
     */
    private static final InteractLogger _logger = InteractLogger.getLogger(TestClientServlet.class);

    /**
     * Compared with the "api" request parameter using exact, case-sensitive equals in doGet; the
     * JavaScript and Java values share one code path and the same service servlet.
     */
    public static final String API_JAVA = "Java";
    public static final String API_REST = "REST";
    public static final String API_SOAP = "SOAP";
    public static final String API_JS = "JavaScript";
    public static final String API_JMS = "JMS";

    /**
     * Only the text "true" in any case turns this mode on, because doGet reads it with
     * Boolean.parseBoolean; in that mode the form sections are ignored and only the getVersion
     * status is shown.
     */
    public static final String PARAM_GET_STATUS_ONLY = "getStatusOnly";

    // Checkbox parameters
    public static final String PARAM_CHECKED_STARTSESSION = "checkStartSession";
    /**
     * A box counts as checked only when its parameter is "on" (see isChecked); the order of
     * commands sent comes from getCommands, not from the order of these names.
     */
    public static final String PARAM_CHECKED_POSTEVENT = "checkPostEvent";
    public static final String PARAM_CHECKED_GETOFFERS = "checkGetOffers";
    public static final String PARAM_CHECKED_GETOFFERS_MULTI_IPS = "checkGetOffersForMultiIPs";
    public static final String PARAM_CHECKED_GETPROFILE = "checkGetProfiles";
    public static final String PARAM_CHECKED_SETAUDIENCE = "checkSetAudience";
    public static final String PARAM_CHECKED_ENDSESSION = "checkEndSession";
    public static final String PARAM_CHECKED_SETDEBUG = "checkSetDebug";
    public static final String PARAM_CHECKED_GETVERSION = "checkGetVersion";

    /**
     * NVP_DELIM splits the fields inside one braced offer request and inside one parenthesised
     * attribute requirement; NVP_LIST_DELIM splits the name=value|type attributes within one
     * requirement.
     */
    public static final String NVP_DELIM = ",";
    public static final String NVP_LIST_DELIM = ";";

    /**
     * Sets document.domain to a fixed domain only when the page's own URL contains that domain, so
     * frames served from hosts under that domain can script each other.
     */
    public static final String CROSS_SCRIPT_SUPPORT_LOGIC = "\n"
            + "<script language='Javascript'> \n"
            + " var desiredDomain = 'testhost.example';\n"
            + " if (location.href.indexOf(desiredDomain)>=0) \n"
            + " { document.domain = desiredDomain;}" + " \n"
            + "</script>";

    // Interact tokens, keyed by HTTP session id and Interact session id
    private static Map<String, String> sessionTokenMap = new HashMap<String, String>();


    /**
     * Form posts and plain query-string requests take exactly the same path.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }


    /**
     * The whole page is built in outData and written once at the end; failures from the process
     * methods are caught and printed into the page, so the caller sees a normal HTML response
     * unless one of the login redirects fires first.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        _logger.debug("Calling TestClientServlet");

        // Default to UTF-8 for multi-byte international characters
        String enc = request.getCharacterEncoding();
        // Setting the encoding has effect only before any parameter is read, which is why this
        // comes before the first getParameter call.
        if (enc == null) {
            request.setCharacterEncoding("UTF-8");
        }

        StringBuffer outData = new StringBuffer();

        // content type
        outData.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"> ");

        outData.append("<html><head><style>TD { border-width : thin; border-style : solid }</style>");
        outData.append(CROSS_SCRIPT_SUPPORT_LOGIC);
        outData.append("</head><body>");

        // Status-only mode is decided here but acted on after the login check below, so a status
        // request marked as from the JSP still needs a valid login.
        String statusOnly = request.getParameter(PARAM_GET_STATUS_ONLY);

        // The value "1" marks a request coming from the JSP form and turns on the login and role
        // checks; any other value, including a missing one, skips them.
        String requestFromJsp = request.getParameter("tc");


        // getSession(false) does not create a session, so a caller without one gets null and, on
        // the JSP path, is sent to the login page.
        HttpSession session = request.getSession(false);

        boolean processGetStatusOnly = (StringUtils.isBlank(statusOnly)) ? false : Boolean.parseBoolean(statusOnly);

        // A blank or missing marker is treated as "0", which skips the login checks.
        if (StringUtils.isBlank(requestFromJsp) || requestFromJsp == null) {
            requestFromJsp = "0";
        }


        // Three checks in turn: an HTTP session must exist, it must hold the m_user_token
        // attribute, and LoginUtils must find the required role; the first failure redirects and
        // stops the request.
        if ("1".equalsIgnoreCase(requestFromJsp)) {
            _logger.info("Request from JSP. checking user is logged in or not.");

            if (session == null) {
                _logger.info("Session is null. passing request to interact login");
                response.sendRedirect(request.getContextPath() + "/jsp/interactLogin.jsp");
                return;
            } else {
                _logger.info("Session is not null. Extracting token is available or not.");
                Object token = session.getAttribute("m_user_token");

                if (token == null) {
                    _logger.info("Token is null. passing request to interact login");
                    response.sendRedirect(request.getContextPath() + "/jsp/interactLogin.jsp");
                    return;
                } else {
                    _logger.info("Token is not null and checking for role");
                    boolean role_is_there = LoginUtils.checkRole(session);

                    if (!role_is_there) {
                        _logger.info("Role not found. Redirecting to error page.");
                        // Clearing the login attributes means the next request fails the token
                        // check and goes back to the login page, while the "error" flag is left
                        // for the error page to read.
                        session.removeAttribute("m_user_token");
                        session.removeAttribute("count_visit");
                        session.removeAttribute("m_user_name");
                        session.removeAttribute("UserId");
                        session.setAttribute("error", "true");
                        response.sendRedirect(request.getContextPath() + "/jsp/errorlogin.jsp");
                        return;
                    }
                }
            }

        }

        // DateFormat.getInstance uses the default locale's short date and time style, giving a
        // timestamp at the top of every result page.
        outData.append(DateFormat.getInstance().format(new Date()));

        try {
            outData.append("<pre>");

            // A caller may point the test client at another server with serviceUrl; otherwise the
            // URL is built from this request so the same deployment is called.
            String serviceUrl = request.getParameter("serviceUrl");

            if (StringUtils.isBlank(serviceUrl)) {
                // The scheme comes from extractProtocol, then server name, port and context path;
                // the port is always written out, even when it is the scheme's default.
                serviceUrl =
                        String.format("%s://%s:%d%s", extractProtocol(request.getRequestURL().toString()),
                                request.getServerName(), request.getServerPort(), request.getContextPath());
            }

            // Adding the slash lets the servlet paths below be appended whether or not the
            // caller's URL already ended with one.
            if (!serviceUrl.endsWith("/"))
                serviceUrl += "/";

            // Status-only mode always uses the JavaScript service path, whatever "api" says.
            if (processGetStatusOnly) {
                serviceUrl += "servlet/InteractJSService";
                processJavaRequests(serviceUrl, request, outData, true);
            } else {
                // When status-only mode is off this parameter must be present; a missing value
                // makes equals throw, and the generic catch below prints the stack trace into the
                // page.
                String api = request.getParameter("api");

                if (api.equals(API_REST)) {
                    serviceUrl += "servlet/RestServlet";
                    processRestRequests(serviceUrl, request, outData);
                } else if (api.equals(API_SOAP)) {
                    serviceUrl += "services/InteractService";
                    processSoapRequests(serviceUrl, request, outData);
                } else if (api.equals(API_JS) || api.equals(API_JAVA)) {
                    serviceUrl += "servlet/InteractJSService";
                    processJavaRequests(serviceUrl, request, outData, false);
                } else if (api.equals(API_JMS)) {

                    // The JMS path does not use serviceUrl; the destination comes from the
                    // configured receivers and gateways.
                    processJMSRequests(request, outData);
                } else {
                    // An unknown value is only logged, so the page shows just the timestamp and
                    // the back link.
                    _logger.warn("Unknown API type: " + api);
                }
            }
        } catch (InvalidInputDataException e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos, true);

            // Input errors raised by the offer-attribute parser show only their HTML-escaped
            // message, not a stack trace.
            outData.append("**********\n");
            outData.append("Message: " + StringEscapeUtils.escapeHtml(e.getMessage()));
            outData.append("\n***********\n");

            _logger.error(e.getMessage(), e);
        } catch (Exception ex) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos, true);

            // Any other failure, including a missing "api" parameter or a malformed
            // request-details string, is shown with its full stack trace, HTML-escaped so the
            // trace cannot break the page markup.
            ex.printStackTrace(pw);

            outData.append("*****Exception******\n");
            outData.append(StringEscapeUtils.escapeHtml(baos.toString()));
            outData.append("\n***********\n");

            _logger.error(ex.getMessage(), ex);
        }

        outData.append("\n\n</pre>");

        // The back link is left out in status-only mode, where the page is not reached from the
        // form.
        if (!processGetStatusOnly) {
            outData.append("<div><a href=\"../jsp/testClient.jsp\">Back to form</a></div>");
        }

        outData.append("</body></html>");

        // The declared charset matches the UTF-8 bytes written on the next line.
        response.setContentType("text/html; charset=UTF-8");
        response.getOutputStream().write(outData.toString().getBytes("UTF-8"));

    }


    /**
     * The REST path always sends the commands as one batch, even when only one section is checked,
     * unlike the SOAP and Java paths which send a single command as its own call.
     */
    private void processRestRequests(String interactUrl, HttpServletRequest request, StringBuffer outData)
            throws Exception {

        List<Command> commands = new ArrayList<Command>();

        String sessionId = getCommands(request, commands);

        StringBuilder rawRequest = new StringBuilder();
        StringBuilder rawResponse = new StringBuilder();

        // The connector class is initialised before an instance is built for this URL.
        RestClientConnector.initialize();
        RestClientConnector connector = new RestClientConnector(interactUrl);
        // Authentication must be set before executeBatch so the stored token and the form
        // credentials go out with this call.
        setAuthenticationParameter(request, connector, sessionId);

        // generate the output
        BatchResponse bResp = connector.executeBatch(sessionId, commands.toArray(new Command[0]), rawRequest, rawResponse);

        // The command list is passed so each batch result can be printed against the command that
        // produced it.
        JavaPrintUtil.printBatchResponse(outData, commands, bResp, false);

        // saving unica interact token in a map so that same token could be use in subsequent request.
        storeTokenInMap(tokenKey(request, sessionId), connector.getHeaderToken());

        // Raw text is appended after the formatted result, in the hidden block built by
        // formatRawMessages.
        formatRawMessages(outData, rawRequest, rawResponse);

    }

    /**
     * A single command is sent as its own SOAP operation, more than one as executeBatch, and an
     * empty list sends nothing but still prints the raw-message block.
     */
    private void processSoapRequests(String interactUrl, HttpServletRequest request, StringBuffer outData)
            throws Exception {

        List<Command> commands = new ArrayList<Command>();

        String sessionId = getCommands(request, commands);

        // set # of retries to 1
        InteractSoapServiceStub.initialize(1);
        InteractSoapServiceStub stub = new InteractSoapServiceStub(interactUrl);
        setAuthenticationParameter(request, stub, sessionId);

        StringBuilder rawRequest = new StringBuilder();
        StringBuilder rawResponse = new StringBuilder();

        if (commands.size() == 1) {
            // The generic Command is converted once to its SOAP form, and each branch below copies
            // only the fields its operation takes; the session id always comes from getCommands,
            // not from the command.
            InteractSoapServiceStub.CommandImpl soapCmd =
                    AxisTransformer.getAxisFromSingleCommand(sessionId, commands.get(0));
            InteractSoapServiceStub.Response soapResp = null;

            // The identifier is one of those set by the get*Command builders; one matching no
            // branch leaves soapResp null and nothing is printed.
            String cmdType = commands.get(0).getMethodIdentifier();

            if ("startSession".equals(cmdType)) {
                InteractSoapServiceStub.StartSession soapReq = new InteractSoapServiceStub.StartSession();
                soapReq.setSessionID(sessionId);
                soapReq.setInteractiveChannel(soapCmd.getInteractiveChannel());
                soapReq.setAudienceLevel(soapCmd.getAudienceLevel());
                soapReq.setAudienceID(soapCmd.getAudienceID());
                soapReq.setParameters(soapCmd.getEventParameters());
                soapReq.setDebug(soapCmd.getDebug());
                soapReq.setRelyOnExistingSession(soapCmd.getRelyOnExistingSession());
                soapResp = stub.startSession(soapReq, rawRequest, rawResponse).get_return();
            } else if ("getOffers".equals(cmdType)) {
                InteractSoapServiceStub.GetOffers soapReq = new InteractSoapServiceStub.GetOffers();
                soapReq.setSessionID(sessionId);
                soapReq.setIPoint(soapCmd.getInteractionPoint());
                soapReq.setNumberRequested(soapCmd.getNumberRequested());
                soapResp = stub.getOffers(soapReq, rawRequest, rawResponse).get_return();
            } else if ("getOffersForMultipleInteractionPoints".equals(cmdType)) {
                InteractSoapServiceStub.GetOffersForMultipleInteractionPoints soapReq =
                        new InteractSoapServiceStub.GetOffersForMultipleInteractionPoints();
                soapReq.setSessionID(sessionId);
                soapReq.setRequests(soapCmd.getGetOfferRequests());
                soapResp = stub.getOffersForMultipleInteractionPoints(soapReq, rawRequest, rawResponse).get_return();
            } else if ("postEvent".equals(cmdType)) {
                InteractSoapServiceStub.PostEvent soapReq = new InteractSoapServiceStub.PostEvent();
                soapReq.setSessionID(sessionId);
                soapReq.setEventName(soapCmd.getEvent());
                soapReq.setEventParameters(soapCmd.getEventParameters());
                soapResp = stub.postEvent(soapReq, rawRequest, rawResponse).get_return();
            } else if ("getProfile".equals(cmdType)) {
                InteractSoapServiceStub.GetProfile soapReq = new InteractSoapServiceStub.GetProfile();
                soapReq.setSessionID(sessionId);
                soapResp = stub.getProfile(soapReq, rawRequest, rawResponse).get_return();
            } else if ("setAudience".equals(cmdType)) {
                InteractSoapServiceStub.SetAudience soapReq = new InteractSoapServiceStub.SetAudience();
                soapReq.setSessionID(sessionId);
                soapReq.setAudienceLevel(soapCmd.getAudienceLevel());
                soapReq.setAudienceID(soapCmd.getAudienceID());
                soapReq.setParameters(soapCmd.getEventParameters());
                soapResp = stub.setAudience(soapReq, rawRequest, rawResponse).get_return();
            } else if ("setDebug".equals(cmdType)) {
                InteractSoapServiceStub.SetDebug soapReq = new InteractSoapServiceStub.SetDebug();
                soapReq.setSessionID(sessionId);
                soapResp = stub.setDebug(soapReq, rawRequest, rawResponse).get_return();
            } else if ("endSession".equals(cmdType)) {
                InteractSoapServiceStub.EndSession soapReq = new InteractSoapServiceStub.EndSession();
                soapReq.setSessionID(sessionId);
                soapResp = stub.endSession(soapReq, rawRequest, rawResponse).get_return();
            } else if ("getVersion".equals(cmdType)) {
                // getVersion is the only operation sent without a session id.
                soapResp = stub.getVersion(rawRequest, rawResponse).get_return();
            }

            // The SOAP response is converted to the common Response type so the same printer
            // serves SOAP and Java results.
            if (soapResp != null) {
                Response resp = AxisTransformer.parseIndividualResponseAxis(soapResp);

                JavaPrintUtil.printResponse(outData, cmdType, resp, true);
            }
        } else if (commands.size() > 1) {
            // The whole list becomes one ExecuteBatch request, and its reply is mapped back to a
            // BatchResponse for printing.
            InteractSoapServiceStub.ExecuteBatch soapBatch =
                    AxisTransformer.getAxisRepresentationFromCommandArray(sessionId, commands);
            InteractSoapServiceStub.BatchResponse soapResp =
                    stub.executeBatch(soapBatch, rawRequest, rawResponse).get_return();
            BatchResponse bResp = AxisTransformer.getBatchResponseFromAxis(soapResp);

            JavaPrintUtil.printBatchResponse(outData, commands, bResp, true);
        }

        // saving unica interact token in a map so that same token could be use in subsequent request.
        storeTokenInMap(tokenKey(request, sessionId), stub.getHeaderToken());

        formatRawMessages(outData, rawRequest, rawResponse);
    }

    /**
     * The raw request and response sit in a div hidden with CSS visibility, so the space is kept;
     * the button only reveals it and has no way to hide it again.
     */
    private void formatRawMessages(StringBuffer outData, StringBuilder rawRequest, StringBuilder rawResponse) {
        outData.append("<style type=\"text/css\">\n");
        outData.append(".hidden { visibility: hidden; }\n");
        outData.append(".unhidden { visibility: visible; }\n");
        outData.append("</style>\n");
        outData.append("<button type=\"button\" onclick=\"document.getElementById('rawJSON').className='unhidden';\">Show Raw Request and Response Text</button>\n");

        outData.append("<div class='hidden' id='rawJSON' name='rawJSON'>\n");
        outData.append("Request: <br/>\n");
        outData.append("<textarea rows='5' cols='125' readonly='true'>\n");
        // Escaping makes the raw payload show as literal text inside the textarea instead of being
        // parsed as markup.
        outData.append(StringEscapeUtils.escapeHtml(rawRequest.toString()));
        outData.append("</textarea>\n");
        outData.append("<br/>\n");
        outData.append("Response: <br/>\n");
        outData.append("<textarea rows='10' cols='125' readonly='true'>\n");
        outData.append(StringEscapeUtils.escapeHtml(rawResponse.toString()));
        outData.append("</textarea>\n");
        outData.append("</div>\n");
    }

    /**
     * Same dispatch as the SOAP path, but calls the InteractAPI client directly with plain
     * arguments instead of building SOAP request objects.
     */
    private void processJavaRequests(String interactUrl, HttpServletRequest request, StringBuffer outData,
            boolean processGetStatusOnly) throws Exception {

        // The client instance is obtained for this service URL before either mode is run.
        InteractAPI api = InteractAPI.getInstance(interactUrl);

        if (processGetStatusOnly) {

            processGetStatusOnly(request, outData, api);

            processGetStatusOnly = true;
        } else {
            List<Command> commands = new ArrayList<Command>();

            String sessionId = getCommands(request, commands);

            // The stored token and the form credentials are set before any call so they are sent
            // with it.
            setAuthenticationParameter(request, api, sessionId);

            if (commands.size() == 1) {
                Response resp = null;
                Command command = commands.get(0);
                // Each branch passes exactly the fields its builder filled in; for example
                // getOffers takes the interaction point and the count, which defaults to 5.
                String cmdType = command.getMethodIdentifier();
                if ("startSession".equals(cmdType)) {
                    resp =
                            api.startSession(sessionId, command.getRelyOnExistingSession(), command.getDebug(),
                                    command.getInteractiveChannel(), command.getAudienceID(),
                                    command.getAudienceLevel(), command.getEventParameters());
                } else if ("getOffers".equals(cmdType)) {
                    resp =
                            api.getOffers(sessionId, command.getInteractionPoint(), command.getNumberRequested());
                } else if ("getOffersForMultipleInteractionPoints".equals(cmdType)) {
                    resp = api.getOffersForMultipleInteractionPoints(sessionId, command.getGetOfferRequests());
                } else if ("postEvent".equals(cmdType)) {
                    resp = api.postEvent(sessionId, command.getEvent(), command.getEventParameters());
                } else if ("getProfile".equals(cmdType)) {
                    resp = api.getProfile(sessionId);
                } else if ("setAudience".equals(cmdType)) {
                    resp =
                            api.setAudience(sessionId, command.getAudienceID(), command.getAudienceLevel(),
                                    command.getEventParameters());
                } else if ("setDebug".equals(cmdType)) {
                    resp = api.setDebug(sessionId, command.getDebug());
                } else if ("endSession".equals(cmdType)) {
                    resp = api.endSession(sessionId);
                } else if ("getVersion".equals(cmdType)) {
                    resp = api.getVersion();
                }

                if (resp != null) {
                    // A single response is printed under the name of the one command that produced
                    // it.
                    JavaPrintUtil.printResponse(outData, commands.get(0).getMethodIdentifier(), resp, true);
                }
            } else if (commands.size() > 1) {
                // More than one checked section goes out as one batch in the order getCommands
                // built the list.
                BatchResponse bResp = api.executeBatch(sessionId, commands.toArray(new Command[0]));

                JavaPrintUtil.printBatchResponse(outData, commands, bResp, true);
            }

            // saving unica interact token in a map so that same token could be use in subsequent request.
            storeTokenInMap(tokenKey(request, sessionId), api.getHeaderToken());
        }
    }

    /**
     * Builds one JMSMessage from the form, picks a receiver and a gateway, chooses a JMS connector
     * from the receiver's class, and sends the message through a JMSActivityProducer.
     */
    private void processJMSRequests(HttpServletRequest request, StringBuffer outData) throws Exception {

        JMSMessage jmsMsg = getJMSMessage(request);

        String receiverName = null;
        String gatewayName = null;

        // Receiver and gateway names are read from the start-session parameter list, matched
        // case-insensitively; bit 0x1 marks the receiver found and 0x2 the gateway. With
        // "activityGateway" listed first and "activityReceiver" second, found goes 0x2 then 0x3
        // and the loop stops, so any later entries are ignored, while a repeat seen before both
        // are found replaces the earlier value.
        NameValuePair[] parameters = jmsMsg.getParameters();
        if (parameters != null && parameters.length > 0) {
            int found = 0;
            for (NameValuePair nvp : parameters) {
                if (nvp.getName().equalsIgnoreCase("activityReceiver")) {
                    receiverName = nvp.getValueAsString();
                    found |= 0x1;
                } else if (nvp.getName().equalsIgnoreCase("activityGateway")) {
                    gatewayName = nvp.getValueAsString();
                    found |= 0x2;
                }

                if (found == 0x3) {
                    break;
                }
            }
        }

        ActivityOrchestratorBean aob = ConfigurationManager.getInstance().getActivityOrchestratorBean();

        Set<CaseInsensitiveString> receiverNames = aob.getReceiverNames();
        Set<CaseInsensitiveString> gatewayNames = aob.getGatewayNames();

        // Both sets must be non-empty because the defaults below are taken from them; otherwise
        // the page gets only an advisory message and nothing is sent.
        if (receiverNames == null || receiverNames.isEmpty() || gatewayNames == null || gatewayNames.isEmpty()) {
            outData.append(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_NO_VALID_RECEIVER_GATEWAY));
            return;
        }

        if (StringUtils.isBlank(receiverName)) {
            // The default is whichever name the set's iterator yields first, so with several
            // configured receivers the choice depends on the set's iteration order.
            receiverName = receiverNames.iterator().next().getOriginalString();
        }

        if (StringUtils.isBlank(gatewayName)) {
            gatewayName = gatewayNames.iterator().next().getOriginalString();
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("Using receiver: " + receiverName + " and gateway " + gatewayName);
        }

        // The receiver object found for this name decides which connector class is used.
        IActivityReceiver receiverImpl = ActivityOrchestratorManager.getInstance().getReceiver(receiverName);

        JMSUtils connector = null;

        if (receiverImpl instanceof IBMMQActivityReceiver) {
            connector = new IBMMQUtils();
        } else if (receiverImpl instanceof JndiJMSActivityReceiver) {
            connector = new JndiJMSUtils();
        }

        // A receiver of any other class, or a name with no receiver (null is not an instance of
        // either), ends here with an advisory message and nothing is sent.
        if (connector == null) {
            outData.append(StringEscapeUtils.escapeHtml(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_INVALID_RECEIVER, receiverName)));
            return;
        }

        // The gateway name must also be known to the manager before anything is sent.
        if (ActivityOrchestratorManager.getInstance().getGateway(gatewayName) == null) {
            outData.append(StringEscapeUtils.escapeHtml(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_INVALID_GATEWAY, gatewayName)));
            return;
        }

        ActivityOrchestratorReceiverConfig receiverConfig = aob.getReceiverConfig(receiverName);

        // The connector is set up from the chosen receiver's configured parameters before the
        // producer is given it.
        connector.init(receiverConfig.getParameters());

        JMSActivityProducer client = new JMSActivityProducer();
        client.init(connector, gatewayName);

        // The confirmation message is added only after sendMessage returns, and the producer is
        // closed after that.
        client.sendMessage(jmsMsg);
        outData.append(StringEscapeUtils.escapeHtml(
                AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.MSG_SENT_TO_RECEIVER, receiverName, gatewayName)));

        client.close();
    }

    /**
     * Adds one command per checked section in a fixed order (startSession, getOffers,
     * getOffersForMultipleInteractionPoints, postEvent, setAudience, getProfile, endSession,
     * setDebug, getVersion), which is the order a batch is sent in. The returned session id comes
     * from the first checked section whose own id field gives a non-null value. With getOffers and
     * endSession checked, the id is read from go_sessionId and es_sessionId is read only if that
     * was null. With nothing checked the list stays empty and null is returned.
     */
    private String getCommands(HttpServletRequest request, List<Command> commands) throws Exception {

        String sessionId = null;
        boolean isChecked = false;

        // StartSession
        isChecked = isChecked(request, PARAM_CHECKED_STARTSESSION);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "ss_sessionId");
            }
            commands.add(getStartSessionCommand(request));
        }

        // GetOffers
        isChecked = isChecked(request, PARAM_CHECKED_GETOFFERS);
        if (isChecked) {
            if (sessionId == null) {
                // Read only when no earlier checked section supplied an id, so a missing id field
                // lets a later section's id be used instead.
                sessionId = WebUtil.getAttributeOrParameter(request, "go_sessionId");
            }
            commands.add(getGetOffersCommand(request));
        }

        // GetOffersForMultipleIPs
        isChecked = isChecked(request, PARAM_CHECKED_GETOFFERS_MULTI_IPS);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "gop_sessionId");
            }
            commands.add(getGetOffersForMultiIPsCommand(request));
        }

        // PostEvent
        isChecked = isChecked(request, PARAM_CHECKED_POSTEVENT);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "pe_sessionId");
            }
            commands.add(getPostEventCommand(request));
        }

        // SetAudience
        isChecked = isChecked(request, PARAM_CHECKED_SETAUDIENCE);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "sa_sessionId");
            }
            commands.add(getSetAudienceCommand(request));
        }

        // GetProfile
        isChecked = isChecked(request, PARAM_CHECKED_GETPROFILE);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "gp_sessionId");
            }
            commands.add(getGetProfileCommand(request));
        }

        // EndSession
        isChecked = isChecked(request, PARAM_CHECKED_ENDSESSION);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "es_sessionId");
            }
            commands.add(getEndSessionCommand(request));
        }

        // SetDebug
        isChecked = isChecked(request, PARAM_CHECKED_SETDEBUG);
        if (isChecked) {
            if (sessionId == null) {
                sessionId = WebUtil.getAttributeOrParameter(request, "sd_sessionId");
            }
            commands.add(getSetDebugCommand(request));
        }

        // GetVersion
        isChecked = isChecked(request, PARAM_CHECKED_GETVERSION);
        // getVersion takes no session id, so this section never sets one.
        if (isChecked) {
            commands.add(getGetVersionCommand(request));
        }

        return sessionId;
    }


    /**
     * Packs the start-session fields, one event from the post-event fields and the end-session
     * checkbox into a single message, so one JMS send covers start, event and optional end.
     */
    private JMSMessage getJMSMessage(HttpServletRequest request) throws ParseException, Exception {
        JMSMessage jmsMsg = new JMSMessage();
        jmsMsg.setSessionId(WebUtil.getAttributeOrParameter(request, "ss_sessionId"),
                WebUtil.getBooleanParameter(request, "relyOnOldSession"));
        jmsMsg.setDebug(WebUtil.getBooleanParameter(request, "ss_isDebug"));
        jmsMsg.setIcName(WebUtil.getAttributeOrParameter(request, "ic"));

        // The audience id text is parsed into name-value pairs and combined with the audience
        // level into one AudienceIdV2.
        AudienceIdV2 aud =
                AudienceIdV2.create(WebUtil.getAttributeOrParameter(request, "audienceLevel"),
                        NVPUtil.parseParamsToNVPImpls(WebUtil.getAttributeOrParameter(request, "audienceId"),
                                "audienceId"));
        jmsMsg.setAudienceId(aud);
        jmsMsg.setParameters(NVPUtil.parseParamsToNVPImpls(WebUtil.getAttributeOrParameter(request, "ss_parameters"),
                "ss_parameters"));

        // Exactly one event is always added, even when the event field is blank.
        JMSMessage.Event e =
                new JMSMessage.Event(WebUtil.getAttributeOrParameter(request, "event"),
                        NVPUtil.parseParamsToNVPImpls(WebUtil.getAttributeOrParameter(request, "parameters"),
                                "parameters"));
        jmsMsg.setEvents(new JMSMessage.Event[] {
            e
        });

        jmsMsg.setEndSession(isChecked(request, PARAM_CHECKED_ENDSESSION));

        return jmsMsg;
    }

    /**
     * Reads only the start-session section's fields; the two flags come from checkbox-style
     * boolean parameters through WebUtil.
     */
    private CommandImpl getStartSessionCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("startSession");

        cmd.setRelyOnExistingSession(WebUtil.getBooleanParameter(request, "relyOnOldSession"));
        cmd.setDebug(WebUtil.getBooleanParameter(request, "ss_isDebug"));
        cmd.setInteractiveChannel(WebUtil.getAttributeOrParameter(request, "ic"));

        cmd.setAudienceID(NVPUtil.parseParamsToNVPImpls(WebUtil.getAttributeOrParameter(request, "audienceId"),
                "audienceId"));
        cmd.setAudienceLevel(WebUtil.getAttributeOrParameter(request, "audienceLevel"));
        cmd.setEventParameters(NVPUtil.parseParamsToNVPImpls(
                WebUtil.getAttributeOrParameter(request, "ss_parameters"), "ss_parameters"));

        return cmd;
    }

    private CommandImpl getPostEventCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("postEvent");

        cmd.setEvent(WebUtil.getAttributeOrParameter(request, "event"));
        cmd.setEventParameters(NVPUtil.parseParamsToNVPImpls(WebUtil.getAttributeOrParameter(request, "parameters"),
                "parameters"));

        return cmd;
    }

    private CommandImpl getGetOffersCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getOffers");

        cmd.setInteractionPoint(WebUtil.getAttributeOrParameter(request, "go_ipoint"));
        // The third argument is the value WebUtil falls back to, so the count is 5 when
        // offersRequested is not given.
        cmd.setNumberRequested(WebUtil.getIntParameter(request, "offersRequested", 5));

        return cmd;
    }

    /**
     * A ParseException from the parser, including a bad number or date, is rethrown as a
     * RemoteException and so reaches doGet's generic catch with a stack trace; an
     * InvalidInputDataException passes through unwrapped and shows only its message.
     */
    private CommandImpl getGetOffersForMultiIPsCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getOffersForMultipleInteractionPoints");

        GetOfferRequest[] requests = null;
        String requestStr = WebUtil.getAttributeOrParameter(request, "requestDetail");
        try {
            requests = parseGetOfferRequest(requestStr);
        } catch (ParseException e) {
            throw new RemoteException("Invalid request string: " + requestStr, e);
        }

        cmd.setGetOfferRequests(requests);

        return cmd;
    }

    /**
     * Expects one or more groups of the form
     * {ipName,numberRequested,duplicationPolicy[,attributeRequirements]}. The loop looks for each
     * '{' after the last '}' and then the next '}', and stops only when that '}' is the last
     * character of the string. Text between groups is skipped, but anything after the final '}',
     * even a space, makes the next '{' search fail and raises the syntax error. A group ends at
     * its first '}', so braces cannot be nested.
     */
    private GetOfferRequest[] parseGetOfferRequest(String rawStr) throws ParseException, Exception {
        List<GetOfferRequest> requests = new ArrayList<GetOfferRequest>();
        List<String> requestDetailStr = new ArrayList<String>();

        // An empty field is rejected before parsing with its own message.
        if (rawStr.isEmpty()) {
            throw new Exception("'Request Details' field is reqiuired.");
        }

        boolean hasSyntaxError = false;

        int pos1 = -1;
        int pos2 = -1;

        do {
            pos1 = rawStr.indexOf("{", pos2 + 1);
            if (pos1 < 0) {
                hasSyntaxError = true;
                break;
            }

            pos2 = rawStr.indexOf("}", pos1 + 1);
            if (pos2 < 0) {
                hasSyntaxError = true;
                break;
            }

            // Only the text between the braces is kept; the braces themselves are dropped.
            requestDetailStr.add(rawStr.substring(pos1 + 1, pos2));
        } while (pos2 != rawStr.length() - 1);

        if (hasSyntaxError) {
            String syntaxError = "Syntax error for 'Request Details'. Check format instruction at bottom of the page.";
            throw new Exception(syntaxError);
        }

        // GetOffersForMultipleInteractionPoints
        // {buyproducts3, 5, 0, (0,0,aha|string,(1,0,testBranch=750|numeric;testNVP=aa|string,(0,0,sub_testBranch=MTC|string),(0,0,sub_testBranch=INQ|string;sub_testBranch2=pp|string),(1,10,sub_testBranch2=DMT|string),(2,7)),(15,7,testBranch=123|numeric)),(0,0),(20,5)}
        Iterator<String> iter = requestDetailStr.iterator();
        while (iter.hasNext()) {
            String requestStr = iter.next();
            GetOfferRequest request = new GetOfferRequest();

            // The first two commas bound the name and the requested count; a group with fewer than
            // two commas makes substring throw. Number fields go to parseIntegerParameter as they
            // stand, without trimming, so they must not contain spaces.
            int idx1 = requestStr.indexOf(NVP_DELIM);
            request.setIpName(requestStr.substring(0, idx1));

            int idx2 = requestStr.indexOf(NVP_DELIM, idx1 + 1);
            request.setNumberRequested(parseIntegerParameter(requestStr.substring(idx1 + 1, idx2)));

            int idx3 = requestStr.indexOf(NVP_DELIM, idx2 + 1);

            // A third comma means attribute requirements follow, and the duplication policy is the
            // text between the second and third commas. For example "ip,3,1,(2,a=x|string)" gives
            // name "ip", count 3, policy 1 and the requirement text "(2,a=x|string)".
            if (idx3 >= 0) {
                request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1, idx3)));

                // has attribute
                OfferAttributeRequirements reqtRoot = new OfferAttributeRequirements();
                parseOfferRequestAttributes(reqtRoot, requestStr.substring(idx3 + 1));
                request.setOfferAttributes(reqtRoot.getChildRequirements() != null
                        && reqtRoot.getChildRequirements().length > 0 ? reqtRoot.getChildRequirements()[0] : null);
            } else {
                // Without a third comma, everything after the second comma is the duplication
                // policy.
                request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1)));
            }

            requests.add(request);
        }

        return requests.toArray(new GetOfferRequest[0]);
    }

    /**
     * Turns NumberFormatException into a ParseException with error offset 0 so the callers deal
     * with a single exception type for bad numbers.
     */
    private int parseIntegerParameter(String str) throws ParseException {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a valid integer: " + str, 0);
        }
    }

    /**
     * Reads one requirement "(count,name=value|type;name=value|type...)" and adds it to parent,
     * then recurses on the next "(" as a child or a sibling. For "(1,a=x|string,(2,b=y|string))"
     * the first ')' comes after the second '(', so the inner group becomes a child of the first.
     * For "(1,a=x|string),(2,b=y|string)" the first ')' comes before the second '(', so the second
     * group becomes a sibling under the same parent. Text not starting with '(' adds nothing.
     */
    private void parseOfferRequestAttributes(OfferAttributeRequirements parent, String attributeRequirements)
            throws Exception {
        if (!attributeRequirements.startsWith("(")) {
            return;
        }

        // Both searches start at index 1 so the group's own opening parenthesis is skipped;
        // nextEndPos is the first ')' anywhere after it, which may close an inner group.
        int nextStartPos = attributeRequirements.indexOf("(", 1);
        int nextEndPos = attributeRequirements.indexOf(")", 1);

        OfferAttributeRequirements reqt = new OfferAttributeRequirements();

        int pos1 = -1;
        int pos2 = -1;

        pos1 = attributeRequirements.indexOf(NVP_DELIM);
        // The text between the opening parenthesis and the first comma is the requirement's count.
        reqt.setNumberRequested(parseIntegerParameter(attributeRequirements.substring(1, pos1)));

        String attributeStr = null;
        pos2 = attributeRequirements.indexOf(NVP_DELIM, pos1 + 1);
        if (pos2 < 0) {
            // last argument
            attributeStr = attributeRequirements.substring(pos1 + 1);
        } else if (nextEndPos < pos2) {
            // 2nd attribute is implying 4th attribute
            attributeStr = attributeRequirements.substring(pos1 + 1, nextEndPos);
        } else {
            // Otherwise the attribute list runs up to the second comma, after which a nested or
            // sibling group follows.
            attributeStr = attributeRequirements.substring(pos1 + 1, pos2);
        }

        if (attributeStr != null && attributeStr.trim().length() > 0) {
            // In "a=x|string;b=3|numeric" the list splits into two attributes; each needs both '='
            // and '|', and a missing '=' makes substring throw.
            String[] attributes = attributeStr.split(NVP_LIST_DELIM);

            int totalAttrs = attributes.length;
            for (int idx = 0; idx < totalAttrs; ++idx) {
                String attr = attributes[idx];

                pos1 = attr.indexOf("=");
                pos2 = attr.indexOf("|");

                NameValuePairImpl nvp = new NameValuePairImpl();

                nvp.setName(attr.substring(0, pos1));

                // pos1 and pos2 now mark '=' and '|' in this attribute, and keep those values
                // after the loop.
                String attrType = attr.substring(pos2 + 1);

                // Closing parentheses of this and any enclosing groups stick to the last
                // attribute's type, so they are stripped: "string))" becomes "string".
                while (attrType.endsWith(")")) {
                    attrType = attrType.substring(0, attrType.length() - 1);
                }

                // Only datetime, numeric and string are accepted, matched case-sensitively after
                // the stripping above.
                if (pos2 == -1
                        || (!"datetime".equals(attrType)
                                && !"numeric".equals(attrType) && !"string".equals(attrType))) {
                    String syntaxError = "Invalid field Request Details - " + attributeRequirements;
                    throw new InvalidInputDataException(syntaxError);
                }

                try {
                    nvp.setValueDataType(attrType);

                    if ("datetime".equals(attrType)) {
                        // Dates must match MM/dd/yyyy HH:mm:ss; a ParseException here is not
                        // caught in this method and propagates to the caller.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

                        Calendar dt = Calendar.getInstance();
                        dt.setTime(dateFormat.parse(attr.substring(pos1 + 1, pos2)));
                        nvp.setValueAsDate(dt.getTime());
                    } else if ("numeric".equals(attrType)) {
                        // Numeric values become a Double; a bad number is caught below and
                        // reported as invalid input.
                        nvp.setValueAsNumeric(Double.valueOf(attr.substring(pos1 + 1, pos2)));
                    } else {
                        nvp.setValueDataType("string");
                        nvp.setValueAsString(attr.substring(pos1 + 1, pos2));
                    }
                } catch (NumberFormatException e) {
                    String syntaxError = "Invalid field Request Details - " + attributeRequirements;
                    throw new InvalidInputDataException(syntaxError);
                }

                // Each attribute is added on its own as a one-element array, keeping the order in
                // which they appear in the list.
                reqt.addAttributes(new NameValuePair[] {
                    nvp
                });
            }
        }

        // The requirement joins its parent before any recursion, so children and later siblings
        // are attached after it.
        parent.addChildRequirement(reqt);

        // When attributes were read, pos2 here holds the '|' index of the last one, otherwise the
        // second comma's index; the recursion also needs another '(' ahead, and the '(' versus
        // first ')' order picks child or sibling.
        if (pos2 >= 0 && nextStartPos >= 0) {
            if (nextStartPos < nextEndPos) {
                parseOfferRequestAttributes(reqt, attributeRequirements.substring(nextStartPos));
            } else {
                parseOfferRequestAttributes(parent, attributeRequirements.substring(nextStartPos));
            }
        }
    }

    /**
     * getProfile needs only the session id, which getCommands supplies separately.
     */
    private CommandImpl getGetProfileCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getProfile");

        return cmd;
    }

    /**
     * Reads the sa_-prefixed fields, so the set-audience section can carry an audience different
     * from the start-session section.
     */
    private CommandImpl getSetAudienceCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("setAudience");

        cmd.setAudienceID(NVPUtil.parseParamsToNVPImpls(
                WebUtil.getAttributeOrParameter(request, "sa_audienceId"), "sa_audienceId"));
        cmd.setAudienceLevel(WebUtil.getAttributeOrParameter(request, "sa_audienceLevel"));
        cmd.setEventParameters(NVPUtil.parseParamsToNVPImpls(
                WebUtil.getAttributeOrParameter(request, "sa_parameters"), "sa_parameters"));

        return cmd;
    }

    /**
     * endSession needs only the session id, supplied by getCommands.
     */
    private CommandImpl getEndSessionCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("endSession");

        return cmd;
    }

    /**
     * The flag is read from the start-session section's debug box, ss_isDebug; this section has no
     * debug field of its own.
     */
    private CommandImpl getSetDebugCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("setDebug");

        cmd.setDebug(WebUtil.getBooleanParameter(request, "ss_isDebug"));

        return cmd;
    }

    private CommandImpl getGetVersionCommand(HttpServletRequest request) throws Exception {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getVersion");

        return cmd;
    }


    /**
     * Uses getVersion as a health probe: success prints one line, and any other status code lists
     * each advisory message as a numbered issue with its summary and detail.
     */
    private void processGetStatusOnly(HttpServletRequest request, StringBuffer outData, InteractAPI api)
            throws Exception {
        Response response = api.getVersion();

        if (response.getStatusCode() == Response.STATUS_SUCCESS) {
            outData.append("System initialized with no errors!");
        } else {
            outData.append("System Status:\n");

            int index = 1;
            for (AdvisoryMessage message : response.getAdvisoryMessages()) {
                outData.append(("Issue:" + (index++) + "\n"));
                outData.append("Summary:" + message.getMessage() + "\n");
                outData.append("Detail:" + message.getDetailMessage() + "\n");
            }
        }
    }


    //
    // Utilities
    //


    // Utility to convert the checkbox "on" to a boolean true
    private boolean isChecked(HttpServletRequest request, String parmName) {
        // Browsers send "on" for a checked box with no value attribute; an absent parameter gives
        // null, and equalsIgnoreCase(null) returns false.
        if ("on".equalsIgnoreCase(request.getParameter(parmName))) {
            return true;
        }
        return false;
    }

    // simple main method for testing locally
    public static void main(String[] args) throws Exception {
        // Parses three name,value,type triples separated by ';', one each of string, numeric and
        // datetime type, and prints each pair by its data type; a pair of any other type is
        // skipped.
        NameValuePair[] nvps = NVPUtil.parseParams("abc" + NVP_DELIM + "def" + NVP_DELIM + "string" + NVP_LIST_DELIM
                + "myint" + NVP_DELIM + "234" + NVP_DELIM + "numeric" + NVP_LIST_DELIM + "myDate" + NVP_DELIM
                + "02/05/1970 06:05:33" + NVP_DELIM + "datetime", "parameters");

        StringBuffer sb = new StringBuffer();

        if (nvps != null) {
            for (int x = 0; x < nvps.length; x++) {
                NameValuePair nvp = nvps[x];
                if (nvp != null) {
                    sb.append("nvps Field:" + x + "\n");
                    sb.append("Name:" + nvp.getName() + "\n");

                    if ("datetime".equalsIgnoreCase(nvp.getValueDataType()))
                        sb.append("DateValue:" + nvp.getValueAsDate().toString() + "\n");
                    else if ("string".equalsIgnoreCase(nvp.getValueDataType()))
                        sb.append("StringValue:" + nvp.getValueAsString() + "\n");
                    else if ("numeric".equalsIgnoreCase(nvp.getValueDataType()))
                        sb.append("NumericValue:" + nvp.getValueAsNumeric() + "\n");
                }
            }
        }

        System.out.println(sb.toString());
    }

    /**
     * Returns only "http" or "https": null or fewer than five non-blank characters give "http",
     * and any URL whose lowercase form starts with "https" gives "https".
     */
    public static String extractProtocol(String url) {
        String defaultResult = "http";

        if (url == null || url.trim().length() < 5)
            return defaultResult;

        String urlLower = url.toLowerCase();

        if (!urlLower.startsWith("https"))
            return defaultResult;

        return "https";
    }

    /**
     * Reads the token-authentication flag from the runtime configuration each time it is called.
     */
    public static boolean getTokenAuthenticationFlag() {
        return ConfigurationManager.getInstance().getRuntimeBean().getTokenAuthenticationAPI();
    }


    /**
     * Sets the token stored for this HTTP and Interact session pair (null when none is stored) and
     * then the username and password from the request; the other two overloads repeat the same
     * steps for the REST and SOAP clients.
     */
    private void setAuthenticationParameter(HttpServletRequest request, InteractAPI api, String sessionId)
            throws UnsupportedEncodingException {

        api.setAuthenticationParameter(getTokenFromMap(tokenKey(request, sessionId)));

        String username = request.getParameter("m_user_name");
        String password = request.getParameter("m_user_password");

        api.setAuthenticationParameter(username, password);

    }


    /**
     * Same steps as the InteractAPI overload, for the REST client.
     */
    private void setAuthenticationParameter(HttpServletRequest request, RestClientConnector restApi,
            String sessionId) throws UnsupportedEncodingException {

        restApi.setAuthenticationParameter(getTokenFromMap(tokenKey(request, sessionId)));

        String username = request.getParameter("m_user_name");
        String password = request.getParameter("m_user_password");

        restApi.setAuthenticationParameter(username, password);

    }


    /**
     * Same steps as the InteractAPI overload, for the SOAP stub.
     */
    private void setAuthenticationParameter(HttpServletRequest request, InteractSoapServiceStub soapApi,
            String sessionId) throws UnsupportedEncodingException {

        soapApi.setAuthenticationParameter(getTokenFromMap(tokenKey(request, sessionId)));

        String username = request.getParameter("m_user_name");
        String password = request.getParameter("m_user_password");

        soapApi.setAuthenticationParameter(username, password);

    }


    // Builds the token map key from the caller's HTTP session and the Interact session id
    private String tokenKey(HttpServletRequest request, String sessionId) {
        // Gives "httpSessionId:interactSessionId", for example "A1:S9"; it returns null when there
        // is no HTTP session or the Interact id is blank, which both map methods treat as nothing
        // to look up or store.
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null || StringUtils.isBlank(sessionId)) {
            return null;
        }
        return httpSession.getId() + ":" + sessionId;
    }

    // Returns the token stored for the session id, or null if none
    private String getTokenFromMap(String sessionId) {

        // The parameter holds the composite key from tokenKey; a blank key or one with no entry
        // gives null.
        if (StringUtils.isBlank(sessionId)) {
            // sessionId is Blank
        } else {
            if (sessionTokenMap.containsKey(sessionId)) {
                return sessionTokenMap.get(sessionId);
            }
        }

        return null;
    }

    // Stores the token for the session id; a blank token removes the entry
    private void storeTokenInMap(String sessionId, String rtToken) {

        // The parameter holds the composite key from tokenKey, and a blank key stores nothing. A
        // call that returns a blank token removes the entry, so the next call for the same pair
        // does not send the old token.
        if (StringUtils.isBlank(sessionId)) {
            // sessionId is Blank
        } else {

            if (StringUtils.isBlank(rtToken)) {
                sessionTokenMap.remove(sessionId);
            } else {
                sessionTokenMap.put(sessionId, rtToken);
            }
        }

    }
}
