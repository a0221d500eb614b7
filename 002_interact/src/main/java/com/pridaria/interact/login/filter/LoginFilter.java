package com.pridaria.interact.login.filter;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.login.LoginUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Lets requests for the login and error pages through, and otherwise requires a session holding
 * "m_user_token" plus a role accepted by LoginUtils.checkRole. Every other request is redirected
 * to the login JSP.
 */
public class LoginFilter implements Filter {
	
	/* logger instance variable */
	private static InteractLogger _logger = InteractLogger.getLogger(LoginFilter.class);
	
	public void destroy() {
		
	}

	/**
	 * This filter checks for request having valid user token. 
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException 
	{
                
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// Passing false means the filter never creates a session, so an unauthenticated request
		// with no session reaches the final redirect to the login page.
		HttpSession session = request.getSession(false);
                
		String requestPath = getRequestPath(request);
                
		// if request is for Error Page....
		if(session != null && requestPath.endsWith("errorlogin.jsp"))
		{
			_logger.info(" Request path is ErrorLogin. passing request from filter. ");
			chain.doFilter(req, res);
			return;	
		}
		// if request is for initial Interact Login Page....
		if(isLoginURL(requestPath)) 
		{
			_logger.info("Request path is login. passing request ahead from filter.");
			chain.doFilter(req, res);
			return;
		}
		
		Object token = null;
                
		if (session != null) 
		{
			_logger.info("Sessoin is not null. extracting token");
			token = session.getAttribute("m_user_token");
			if(token != null)
			{
				_logger.info("Request path is valid and checking for role");
				boolean role_is_there =  LoginUtils.checkRole(session);
				if( !role_is_there )
				{
					_logger.info("Role not found. Redirecting to error page.");
					// Dropping the token means the next request on this session is redirected to
					// login. The "error" flag stays in the session, and the error page request
					// passes at the check above because the session still exists.
					session.removeAttribute("m_user_token");
					session.removeAttribute("count_visit");
					session.removeAttribute("m_user_name");
					session.removeAttribute("UserId");
					session.setAttribute("error", "true");
					response.sendRedirect(request.getContextPath() + "/jsp/errorlogin.jsp");
					return;
				}
				_logger.info("Request path is valid and token is not null. passing request ahead from filter.");
				chain.doFilter(req, res);
				return;
			}
			
			_logger.info("Request path is not valid or token is null. passing request to interact login");
			response.sendRedirect(request.getContextPath() + "/jsp/interactLogin.jsp"); // No data and go to login page
			return;
		}
                
		_logger.info("Request path is not valid or token is null. passing request to interact login");
		response.sendRedirect(request.getContextPath() + "/jsp/interactLogin.jsp"); // No data and go to login page
	}

	/**
	 * Returns the decoded path of the request within the application, without path parameters.
	 * @param request HttpServletRequest object
	 * @return String
	 */
	private String getRequestPath(HttpServletRequest request)
	{
		// Servlet path plus path info gives the path without the context path or query string. For
		// example, "/servlet" + "/LoginServlet" gives "/servlet/LoginServlet".
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		StringBuilder path = new StringBuilder();
		if (servletPath != null)
		{
			path.append(servletPath);
		}
		if (pathInfo != null)
		{
			path.append(pathInfo);
		}
		return path.toString();
	}

	/**
	 * This function returns true if the request is for interact login/JSP/servlet etc. Else false
	 * @param url String object
	 * @return boolean
	 */
	private boolean isLoginURL(String url) 
	{
	    // This will return true for jsp as well as servlet
	    
            String[] validNonAuthenticationUrls = {"interactLogin.jsp",
                                                   "LoginServlet"};
            
            for (String validNonAuthenticationUrl : validNonAuthenticationUrls) 
            {
                // The match is a case-insensitive suffix test, so any path ending in one of these
                // names passes, whatever its directory.
                if (url.toLowerCase().endsWith(validNonAuthenticationUrl.toLowerCase())) 
                {
                    return true;
                }
            }
            
            return false;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

}
