/*
 * Servlet filter that runs only when API token authentication is enabled in the runtime
 * configuration. It reads a token id, username and password from the request headers through
 * RTTokenManager, validates them, and records the outcome as request attributes. A failed check
 * does not stop the request: STATUS_AUTHENTICATION becomes 0 and ERROR_AUTHENTICATION holds the
 * message, so later handlers must read these attributes. Non-HTTP requests get a 400 error and go
 * no further.
 */
package com.pridaria.interact.security.filter;

import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.security.RTTokenManager;
import com.pridaria.interact.security.datamodel.RTToken;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interact API security filter class. This filter is to 
 * <ul>
 * <li>if security is enabled, verify the token is in good stand.</li>
 * </ul>
 * 
 */
public class InteractAPISecurityFilter implements Filter {
	
	private static InteractLogger _logger = InteractLogger.getLogger(InteractAPISecurityFilter.class);
	
    public InteractAPISecurityFilter() {
    }

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = null;
		HttpServletResponse httpResponse = null;
		// Casts only when the type matches, so the null check below catches anything that is not
		// an HTTP request or response.
		if (request instanceof HttpServletRequest) {
			httpRequest = (HttpServletRequest) request;
		}
		if (response instanceof HttpServletResponse) {
			httpResponse = (HttpServletResponse) response;
		}
		
		if( (null==httpRequest) || (null==httpResponse) ) {
			String badRequestMsg = "Bad request";
			httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, badRequestMsg);
			httpResponse.getWriter().println(badRequestMsg);
			if(_logger.isDebugEnabled()) {
				_logger.debug("Bad request", badRequestMsg);
			}
			return;
		}

		if( (null!=httpRequest) && (null!=httpResponse) ) {
			// When this setting is off, no attributes are set and the request passes straight
			// through.
			if( ConfigurationManager.getInstance().getRuntimeBean().getTokenAuthenticationAPI() ) {
				try {
					String tokenId = RTTokenManager.getInstance().fetchTokenFromRequestHeader(httpRequest);
					String username = RTTokenManager.getInstance().fetchUsernameFromRequestHeader(httpRequest);
					String password = RTTokenManager.getInstance().fetchPasswordFromRequestHeader(httpRequest);
					
					// 0 means authentication failed
					AtomicInteger status = new AtomicInteger(0);
					RTToken rtToken = null;

					// validateToken reports its result through the status holder, not the return
					// value; the returned token, not the null passed in, is what gets stored.
					rtToken = RTTokenManager.getInstance().validateToken(tokenId, 
												  username, password, null, status, rtToken);

					// Throwing here sends this failure into the catch below, so every failure ends
					// with the same pair of attributes.
					if( status.intValue() == 0 ) {
						throw new SecurityException(AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_TOKEN_CREDENTIALS_UNAVAILABLE));
					}
					
					httpRequest.setAttribute("STATUS_AUTHENTICATION", Integer.valueOf(status.intValue()));
					httpRequest.setAttribute("AUTH_TOKEN", rtToken);
				}
				catch(Exception e) {
					// Any exception, whether from the header reads or from validation, marks the
					// request unauthenticated and keeps its message; the request still continues
					// down the chain.
					httpRequest.setAttribute("STATUS_AUTHENTICATION", Integer.valueOf(0));
					httpRequest.setAttribute("ERROR_AUTHENTICATION", e.getMessage());
				}
			}
		}

		// Reached for success, failure and disabled authentication alike.
		chain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig arg0) throws ServletException {
	}

}
