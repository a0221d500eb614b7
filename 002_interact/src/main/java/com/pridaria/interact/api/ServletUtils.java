/*
 * Helpers for authenticating API requests, plus the configurable name of the session ID cookie.
 * The HTTP check relies on request attributes set earlier (STATUS_AUTHENTICATION,
 * ERROR_AUTHENTICATION, AUTH_TOKEN) and returns the validated token id in a response header. The
 * SOAP check reads a token id or user credentials from SOAP header elements and returns the
 * validated token id. Both pass an AtomicInteger status to RTTokenManager, read it back afterwards
 * to judge the outcome, and throw SecurityException on failure.
 */
package com.pridaria.interact.api;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.security.RTTokenManager;
import com.pridaria.interact.security.datamodel.RTToken;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.lang3.StringUtils;

public class ServletUtils {

    /**
     * Defaults to jsessionid; the static block below can replace it once, when the class loads.
     */
    private static String _sessionIDCookieName = "jsessionid";

    static {
        // A missing or all-whitespace property keeps the default, while a non-blank value is used
        // untrimmed, so any surrounding spaces stay in the name.
        String cookieName = System.getProperty("com.unica.interact.api.SessionIDCookieName");
        if (cookieName != null && cookieName.trim().length() > 0)
            _sessionIDCookieName = cookieName;
    }

    /**
     * @return the session ID cookie name
     */
    public static String getSessionIdCookieName() {
        return _sessionIDCookieName;
    }

    /**
     * Validates token and tokenId if request is not single getVersion request
     *
     * @param request
     * @param response
     * @param sessionId
     * @param commands
     * @throws Exception, SecurityException when token or tokenId has error
     */
    public static void validateToken(HttpServletRequest request, HttpServletResponse response, String sessionId, Command[] commands, boolean isBatchCall) throws Exception {
        // skip version command
        if (!isBatchCall && commands[0].getMethodIdentifier().equals("getVersion"))
            return;
        // Batch calls are always validated, even if they contain getVersion, and a non-batch call
        // needs at least one command. STATUS_AUTHENTICATION must be an Integer attribute, because
        // unboxing a missing one throws NullPointerException.
        AtomicInteger status = new AtomicInteger((Integer)request.getAttribute("STATUS_AUTHENTICATION"));
        String errorFilter = (String) request.getAttribute("ERROR_AUTHENTICATION");
        // A zero status with a non-blank error message rethrows that message, and a zero status
        // with no message falls through to the token-unavailable error below.
        if (status.intValue() == 0 && !StringUtils.isBlank(errorFilter)) {
            throw new SecurityException(errorFilter);
        }
        RTToken rtToken = (RTToken) request.getAttribute("AUTH_TOKEN");
        if (null == rtToken || status.intValue() == 0) {
            throw new SecurityException(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_TOKEN_UNAVAILABLE));
        }

        // The outcome is read from status after this call, and only status 1 with a non-null token
        // counts as success.
        rtToken = RTTokenManager.getInstance().validateToken(rtToken.getTokenId(), sessionId, status, rtToken);
        if (status.intValue() != 1 || null == rtToken) {
            throw new SecurityException(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_TOKEN_CREDENTIALS_UNAVAILABLE));
        }

        // Sends back the id of the token RTTokenManager returned, not the one the request carried.
        response.setHeader("m_tokenId", rtToken.getTokenId());
    }

    /**
     * Validates token if token authentication setting is enabled and token is transfered by SOAP header
     *
     * @param env
     * @throws Exception
     * @return the validated tokenId, or null if token authentication for API is disabled or the method is getVersion
     */
    public static String validateToken(SOAPEnvelope env, String sessionId, String method) throws Exception {
        String tokenId = null;
        String username = null;
        String password = null;
        // With token authentication for the API turned off, no header is read and null is
        // returned.
        if (ConfigurationManager.getInstance().getRuntimeBean().getTokenAuthenticationAPI()) {
            // skip version command
            if ("getVersion".equals(method))
                return null;
            if (null != env.getHeader()) {
                Iterator<OMElement> elements = env.getHeader().getChildElements();
                // An m_tokenId element ends the scan at once, so credential elements after it are
                // never read, while credentials that came before it are still passed on with the
                // token.
                while (elements.hasNext()) {
                    OMElement element = elements.next();
                    if ("m_tokenId".equals(element.getLocalName())) {
                        tokenId = element.getText();
                        break;
                    }

                    if ("m_user_name".equals(element.getLocalName())) {
                        username = element.getText();
                        // Header values are URL-decoded as UTF-8, so 'j%20doe' and 'j+doe' both
                        // become 'j doe'.
                        username = null == username ? null : URLDecoder.decode(username, Charset.forName("UTF-8").name());
                        continue;
                    }

                    if ("m_user_password".equals(element.getLocalName())) {
                        password = element.getText();
                        password = null == password ? null : URLDecoder.decode(password, Charset.forName("UTF-8").name());
                        continue;
                    }
                }
            }

            // Starts at 0 here, and success means any non-zero status together with a token whose
            // id is not blank.
            AtomicInteger status = new AtomicInteger(0);
            RTToken rtToken = null;

            // verify token
            rtToken = RTTokenManager.getInstance().validateToken(tokenId, username, password, sessionId, status, rtToken);
            if (status.intValue() != 0 && null != rtToken && !StringUtils.isBlank(rtToken.getTokenId())) {
                // The returned token's id replaces any id read from the header.
                tokenId = rtToken.getTokenId();
            } else
                throw new SecurityException(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_TOKEN_CREDENTIALS_UNAVAILABLE));
        }

        return tokenId;
    }

}
