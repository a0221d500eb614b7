/*
 * Writes a temporary users properties file once for the class, points the interact.users.file
 * system property at it, and then checks sign-in through RTTokenManager.validateCredentials and
 * the admin-page role check through LoginUtils.checkRole against those users. Each user adds four
 * keys prefixed by its name: id, encrypted password, status and roles. The property is set before
 * any test runs and cleared after all of them, so other test classes in the same JVM do not pick
 * up this file. Role checks go through a proxied HttpSession that answers only the user id
 * attribute.
 */
package com.pridaria.interact.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unica.manager.utils.PasswordManager;
import com.pridaria.interact.login.LoginConstants;
import com.pridaria.interact.login.LoginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sign-in as the API token check and the admin pages do it, against the platform's users file.
 */
public class RTTokenManagerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void writeUsersFile() throws Exception {
		Properties users = new Properties();
		// Four users: two with status 1 that differ only in role, and two with admin's password
		// and role but status 2 and 3, so their refusal can come only from the status.
		addUser(users, "admin", 7, "s3cret", "1", "interact_admin");
		addUser(users, "viewer", 8, "view", "1", "reports");
		addUser(users, "locked", 9, "s3cret", "2", "interact_admin");
		addUser(users, "expired", 10, "s3cret", "3", "interact_admin");
		File file = folder.newFile("users.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			users.store(out, null);
		}
		// Set only after the file is fully written and closed, since the tests rely on the code
		// under test finding the users through this property.
		System.setProperty("interact.users.file", file.getAbsolutePath());
	}

	@AfterClass
	public static void clearUsersFile() {
		System.clearProperty("interact.users.file");
	}

	private static void addUser(Properties users, String name, long id, String password, String status, String roles) {
		users.setProperty(name + ".id", String.valueOf(id));
		// The password is stored encrypted, never as the plain text that the tests later pass to
		// validateCredentials.
		users.setProperty(name + ".password", PasswordManager.getInstance().encrypt(password));
		users.setProperty(name + ".status", status);
		users.setProperty(name + ".roles", roles);
	}

	@Test
	public void knownUserIsAcceptedAndWrongPasswordOrUnknownUserRefused() {
		RTTokenManager manager = RTTokenManager.getInstance();
		// A match returns the user's id from the file (7 for admin). Every refusal below is a null
		// rather than an exception, including a null password and an empty user name.
		assertEquals(Long.valueOf(7), manager.validateCredentials("admin", "s3cret"));
		assertNull(manager.validateCredentials("admin", "wrong"));
		assertNull(manager.validateCredentials("admin", null));
		assertNull(manager.validateCredentials("nobody", "s3cret"));
		assertNull(manager.validateCredentials("", "s3cret"));
	}

	@Test
	public void lockedOrExpiredAccountIsRefusedWithTheRightPassword() {
		assertNull(RTTokenManager.getInstance().validateCredentials("locked", "s3cret"));
		assertNull(RTTokenManager.getInstance().validateCredentials("expired", "s3cret"));
	}

	@Test
	public void adminPagesNeedTheInteractAdminRole() {
		// User 7 (admin) holds interact_admin, while user 8 (viewer) holds only reports, so a
		// known id alone does not pass the check.
		assertTrue(LoginUtils.checkRole(sessionOf(7L)));
		assertFalse(LoginUtils.checkRole(sessionOf(8L)));
	}

	/**
	 * The proxy returns the given id only for getAttribute of LoginConstants.USER_ID and answers
	 * null to every other call, so the role check sees nothing but the user id.
	 */
	private static HttpSession sessionOf(final Long userId) {
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getAttribute".equals(method.getName()) && LoginConstants.USER_ID.equals(args[0])) {
							return userId;
						}
						return null;
					}
				});
	}
}
