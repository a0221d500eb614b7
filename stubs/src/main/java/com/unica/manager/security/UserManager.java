// Stand-in for the platform's user service (not in this tree): users, roles, locale and data source credentials from one file.
package com.unica.manager.security;

import com.unica.manager.security.datamodel.Role;
import com.unica.manager.security.datamodel.User;
import com.unica.manager.utils.PasswordManager;
import com.unica.manager.web.auth.server.PWValidater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the users file: a properties file at the path of system property {@value #USERS_FILE_PROPERTY},
 * by default {@code conf/}{@value #USERS_FILE_NAME} under INTERACT_HOME (system property, then environment),
 * beside the settings file.
 * Every key starts with the user name:
 * <pre>
 * admin.id = 1                      (required; users without an id are ignored)
 * admin.password = YWRtaW4=         (PasswordManager encoding of the password)
 * admin.firstName = Ada
 * admin.lastName = Admin
 * admin.status = 1                  (1 active, 2 locked, 3 expired; default 1)
 * admin.roles = interact_admin      (comma separated)
 * admin.locale = en_US
 * admin.dataSource.InteractRTDS.login = root
 * admin.dataSource.InteractRTDS.password =      (PasswordManager encoding)
 * </pre>
 * The file is read again whenever it changes.
 */
public class UserManager {

    public static final String USERS_FILE_PROPERTY = "interact.users.file";
    public static final String USERS_FILE_NAME = "users.properties";

    private static final Logger LOG = LogManager.getLogger(UserManager.class);
    private static final UserManager INSTANCE = new UserManager();

    private Properties users = new Properties();
    private File loadedFile;
    private long loadedStamp = -1L;

    protected UserManager() {
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /** @return the user, or null when the name is unknown */
    public User getUserByName(String userName) {
        if (userName == null) {
            return null;
        }
        Properties p = getUsers();
        String id = p.getProperty(userName + ".id");
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        int status = User.STATUS_ACTIVE;
        String statusValue = p.getProperty(userName + ".status");
        if (statusValue != null && !statusValue.trim().isEmpty()) {
            status = Integer.parseInt(statusValue.trim());
        }
        return new User(Long.valueOf(id.trim()), userName,
                p.getProperty(userName + ".firstName", ""), p.getProperty(userName + ".lastName", ""),
                status, PWValidater.getInstance().getFailedAttempts(userName));
    }

    /** @return the user, or null when no user has this id */
    public User getUserById(long userId) {
        Properties p = getUsers();
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".id") && String.valueOf(userId).equals(p.getProperty(key).trim())) {
                return getUserByName(key.substring(0, key.length() - ".id".length()));
            }
        }
        return null;
    }

    /** True only for a known user whose stored password equals the given one. */
    public boolean validateUserNamePassword(User user, String password) {
        if (user == null || password == null) {
            return false;
        }
        String stored = getUsers().getProperty(user.getName() + ".password");
        if (stored == null) {
            return false;
        }
        try {
            return password.equals(PasswordManager.getInstance().decrypt(stored));
        } catch (IllegalArgumentException e) {
            LOG.error("Stored password of user " + user.getName() + " is not in the expected encoding");
            return false;
        }
    }

    public AffiniumUser createAffiniumUser(String userName) {
        return new AffiniumUser(userName, getUserByName(userName));
    }

    List<Role> getRoles(String userName) {
        List<Role> roles = new ArrayList<Role>();
        String value = getUsers().getProperty(userName + ".roles");
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    roles.add(new Role(name.trim()));
                }
            }
        }
        return roles;
    }

    /** @return null when the user has no locale set */
    Locale getLocale(String userName) {
        String value = getUsers().getProperty(userName + ".locale");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return Locale.forLanguageTag(value.trim().replace('_', '-'));
    }

    /** @return login and encoded password, or null when the user has no entry for the data source */
    String[] getDataSourceCredentials(String userName, String dataSource) {
        Properties p = getUsers();
        String prefix = userName + ".dataSource." + dataSource + ".";
        String login = p.getProperty(prefix + "login");
        if (login == null) {
            return null;
        }
        return new String[] { login.trim(), p.getProperty(prefix + "password", "").trim() };
    }

    private synchronized Properties getUsers() {
        File file = getUsersFile();
        long stamp = file.isFile() ? file.lastModified() : 0L;
        if (file.equals(loadedFile) && stamp == loadedStamp) {
            return users;
        }
        Properties loaded = new Properties();
        if (stamp == 0L) {
            LOG.warn("Users file " + file.getAbsolutePath() + " not found; every sign-in is refused");
        } else {
            try (InputStream in = new FileInputStream(file)) {
                loaded.load(in);
            } catch (IOException e) {
                LOG.error("Cannot read users file " + file.getAbsolutePath(), e);
            }
        }
        users = loaded;
        loadedFile = file;
        loadedStamp = stamp;
        return users;
    }

    private static File getUsersFile() {
        String path = System.getProperty(USERS_FILE_PROPERTY);
        if (path != null && !path.trim().isEmpty()) {
            return new File(path.trim());
        }
        String home = System.getProperty("INTERACT_HOME");
        if (home == null || home.trim().isEmpty()) {
            home = System.getenv("INTERACT_HOME");
        }
        File conf = (home == null || home.trim().isEmpty()) ? new File("conf") : new File(home.trim(), "conf");
        return new File(conf, USERS_FILE_NAME);
    }
}
