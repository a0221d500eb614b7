/*
 * Serves an HTML validation report built from every Validator in a registry loaded from a Spring
 * context at servlet start. GET and POST are handled alike. When the tc parameter is "1", the
 * session must hold a user token and the required role; if it does not, the user is redirected to
 * a login or error page. Requests without tc, or with any other value, skip these checks.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.login.LoginUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ValidationServlet extends HttpServlet{
	
	HttpSession session = null;
	
	private  ValidatorRegistry registry = null;
	
	private static final InteractLogger _logger = InteractLogger.getLogger(ValidationServlet.class);
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		   // The registry bean is read once per servlet instance from
		   // applicationContext-validator.xml on the classpath; Spring throws here if the file or
		   // the bean cannot be loaded.
		   ApplicationContext context= new ClassPathXmlApplicationContext(new String[]{"applicationContext-validator.xml"});
		   registry = (ValidatorRegistry) context.getBean("registry");
	}
	   
	@Override
	public void doPost (HttpServletRequest request, HttpServletResponse response)throws IOException {	
		doGet(request, response);
	}
	@Override
	public void doGet (HttpServletRequest request, HttpServletResponse response)throws IOException {
		// per-request session; the servlet instance is shared between concurrent requests
		HttpSession session = request.getSession(false);
		String requestFromJsp = request.getParameter("tc");
		// A blank or absent parameter is treated as "0".
		if(StringUtils.isBlank(requestFromJsp) || requestFromJsp==null) {
			requestFromJsp = "0";
		}
		
		
		if( ("1").equalsIgnoreCase(requestFromJsp) ) {
			_logger.info("Request from JSP. checking user is logged in or not.");
			if (session == null) { 
				_logger.info("Session is null. passing request to interact login");
				response.sendRedirect(request.getContextPath() + "/jsp/interactLogin.jsp");
				return;
			}
			_logger.info("Session is not null. Extracting token is available or not.");
			Object token = session.getAttribute("m_user_token");
			if(token == null) {
				_logger.info("Token is null. passing request to interact login");
				 response.sendRedirect(request.getContextPath() + "/jsp/interactLogin.jsp");
				 return;
			}
			else {
				_logger.info("Token is not null and checking for role");
				boolean role_is_there = LoginUtils.checkRole(session);
				if(!role_is_there){
					_logger.info("Role not found. Redirecting to error page.");
					// Clears the stored login attributes and sets an error flag in the session
					// before redirecting; the session itself is not invalidated.
					session.removeAttribute("m_user_token");
					session.removeAttribute("count_visit");
					session.removeAttribute("m_user_name");
					session.removeAttribute("UserId");
					session.setAttribute("error", "true");
					response.sendRedirect(request.getContextPath() +  "/jsp/errorlogin.jsp");
					return;
				}
			}
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");  
		
		PrintWriter out = response.getWriter();
		List<Validator> list = registry.getList();
		
		// Each validator's report is written in registry order; getStatus runs the checks, so
		// every request executes them again.
		for(Validator v: list){
			out.println(v.getStatus().toString());
		}
	}
}
