/*
 * Handles the admin login request. It decodes the username and password, checks them through
 * RTTokenManager, looks up the user in the security manager and issues a token. It then swaps in a
 * fresh HTTP session, checks that the user has the admin role and redirects to the admin page.
 * POST is handled exactly like GET, and each failing step sets the ERROR session attribute and
 * redirects to the error login page.
 */
package com.pridaria.interact.login;

import com.unica.manager.exceptions.SuiteSecurityException;
import com.unica.manager.security.BaseSecurityManager;
import com.unica.manager.security.SuiteSecurityManager;
import com.unica.manager.security.datamodel.User;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.security.RTTokenManager;
import com.pridaria.interact.security.datamodel.RTToken;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {
	private static InteractLogger _logger =  InteractLogger.getLogger(LoginServlet.class);
	private static SuiteSecurityManager securityManager = null;
	
	public void doPost( HttpServletRequest request, HttpServletResponse response) throws IOException{
		doGet(request, response);
	}
	public void doGet( HttpServletRequest request, HttpServletResponse response) throws IOException{
		// per-request state; the servlet instance is shared between concurrent requests
		RTToken token = null;
		User user = null;
		RTTokenManager rt = null;
		HttpSession session = null;
		securityManager = BaseSecurityManager.getInstance(); 
		String rawUsername = request.getParameter("username");
		String rawPassword = request.getParameter("password");
		// getParameter already returns decoded values, so this decodes a second time: a password
		// entered as "a+b" reaches validation as "a b", and a stray "%" makes decode throw
		// IllegalArgumentException.
		String username = rawUsername == null ? null : URLDecoder.decode(rawUsername, Charset.forName("UTF-8").name());
		String password = rawPassword == null ? null : URLDecoder.decode(rawPassword, Charset.forName("UTF-8").name());
		if (_logger.isDebugEnabled()) {
			_logger.debug("Username:"+ username);
		}
		boolean role_found = false;
		session = request.getSession(true);
		if (session == null) {
			_logger.error("Session is null. Internal error. redirected to error.");
			response.sendRedirect(request.getContextPath()			  
					+ "/jsp/errorlogin.jsp");
  		 
		} else if ((username == null || password ==null ) || ("".equals(username))){ 
			_logger.error("username maybe (null or empty) or password is null.  redirected to error.");
			if (_logger.isDebugEnabled()) {
				_logger.debug("Username:"+ username);
			}
			session.setAttribute(LoginConstants.ERROR, "true");  
			response.sendRedirect(request.getContextPath()			  
					+ "/jsp/errorlogin.jsp");
		} else {
			Long userId = null;
			rt = RTTokenManager.getInstance();
			if (rt == null) {
				session.setAttribute(LoginConstants.ERROR, "true");
				_logger.error("RTTokenmanager returning instance null.");
				response.sendRedirect(request.getContextPath()			  
						+ "/jsp/errorlogin.jsp");
			}else {
				// A null id means the credentials did not validate.
				userId = rt.validateCredentials(username, password);
				if (userId == null) {
					session.setAttribute(LoginConstants.ERROR, "true");
					_logger.error("User is null. Internal error. redirected to error.");
					response.sendRedirect(request.getContextPath()			  
							+ "/jsp/errorlogin.jsp");
				}else {
					try{						
						if (null == securityManager) {
							session.setAttribute(LoginConstants.ERROR, "true");
							_logger.error("Security Manager is null. Internal error. redirected to error.");
							response.sendRedirect(request.getContextPath()			  
									+ "/jsp/errorlogin.jsp");
						}else {
							// The user is looked up by name, and the id returned by
							// validateCredentials is not used further.
							user = securityManager.getUserByName(username);
							if (rt == null || user == null) {
								session.setAttribute(LoginConstants.ERROR, "true");
								_logger.error("RTToken Manager or user is null. Internal error. redirected to error.");
								response.sendRedirect(request.getContextPath()			  
										+ "/jsp/errorlogin.jsp");
							}else {
								token = rt.generateToken(user.getId()); 
								// The old session is dropped after the token is created, so any
								// earlier attributes are discarded. USER_ID must be set on the new
								// session before checkRole, which reads it from there.
								session.invalidate();
								session = request.getSession(true);
								session.setAttribute(LoginConstants.USER_ID,user.getId());
								if (token == null) {
									_logger.error("Token not generated. Username or password may wrong");
									session.setAttribute(LoginConstants.ERROR, "true");
									response.sendRedirect(request.getContextPath()			  
											+ "/jsp/errorlogin.jsp");
								}else {
								
									_logger.info("Token generated");	
									_logger.info("Checking for role is correct or not");
									// Returns true only if one of the user's roles is named
									// interact_admin, ignoring case.
									role_found = LoginUtils.checkRole(session);  
									if (role_found) {
										if (session == null) {
											session.setAttribute(LoginConstants.ERROR, "true");
											_logger.error("Internal error: session is returning null");
											response.sendRedirect(request.getContextPath()			  
													+ "/jsp/errorlogin.jsp");
										}else {
											_logger.info("Setting session attributes");
											// The admin page follows only on this path, after the
											// token id, the display name "First Last" and a visit
											// count of "1" are stored.
											session.setAttribute(LoginConstants.M_USER_TOKEN, token.getTokenId());
											if (user != null) {
												session.setAttribute(LoginConstants.M_USER_NAME, user.getFirstName() + " "
														+ user.getLastName());
												session.setAttribute(LoginConstants.COUNT_VISIT, "1");
											}
											_logger.info("Transferring to admin page.");
											response.sendRedirect(request.getContextPath()			
													+ "/jsp/admin.jsp");
										}
									}else {
										_logger.error("Role not found. redirecting to error page");
										session.setAttribute(LoginConstants.ERROR, "true");
										response.sendRedirect(request.getContextPath()			  
												+ "/jsp/errorlogin.jsp");
									}
								}
							}
						}
					}catch (SuiteSecurityException e) {
						e.printStackTrace();
					}		
				}
			}
		}
	}
}
