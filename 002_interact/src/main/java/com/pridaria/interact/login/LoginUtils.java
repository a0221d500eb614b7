/*
 * Reports whether the user whose id is stored in the session's USER_ID attribute holds a role
 * named interact_admin. It fetches that user's roles from the security manager and stops at the
 * first name that matches, ignoring case.
 */
package com.pridaria.interact.login;

import com.unica.manager.exceptions.SuiteSecurityException;
import com.unica.manager.security.BaseSecurityManager;
import com.unica.manager.security.SuiteSecurityManager;
import com.unica.manager.security.datamodel.Role;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.testclient.ValidationServlet;

import java.util.List;

import javax.servlet.http.HttpSession;

public class LoginUtils {

	private static SuiteSecurityManager securityManager = null;
    private static final InteractLogger _logger = InteractLogger.getLogger(ValidationServlet.class);
	
		public static boolean checkRole(HttpSession session ) {
			securityManager = BaseSecurityManager.getInstance();
			boolean role_is_there = false; 
			_logger.info("Checking for role is correct or not");
			List<Role> roles_task = null;
			try {
				// The attribute's string form is parsed as a long, so a missing attribute throws
				// NullPointerException and a non-numeric value throws NumberFormatException.
				roles_task = securityManager.getRolesForUser(Long.parseLong(session.getAttribute(LoginConstants.USER_ID).toString()));
			} catch (SuiteSecurityException e) {
				e.printStackTrace();
			}
			for (Role role : roles_task) {			
				// Matching ignores case, so a role named "Interact_Admin" also counts.
				if (role.getName().equalsIgnoreCase(LoginConstants.INTERACT_ROLE)){
					role_is_there = true;
					_logger.info("Role is correct.");
					break;
				}
			}						
			return role_is_there; 		
		}		
}
