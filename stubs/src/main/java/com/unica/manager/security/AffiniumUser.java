// Stand-in for the platform's signed-in user with preferences (not in this tree): the locale comes from the users file.
package com.unica.manager.security;

import com.unica.manager.security.datamodel.User;

import java.util.Locale;

public class AffiniumUser {

    private final String userName;
    private final User user;
    private boolean preferencesInitialized = false;
    private Locale userLocale;

    AffiniumUser(String userName, User user) {
        this.userName = userName;
        this.user = user;
    }

    public String getUserName() {
        return userName;
    }

    /** @return null when the name is not a known user */
    public User getUser() {
        return user;
    }

    public boolean isUserPreferencesInitialized() {
        return preferencesInitialized;
    }

    /** @throws IllegalStateException when the name is not a known user */
    public void populateUserPreferences() {
        if (user == null) {
            throw new IllegalStateException("Unknown user: " + userName);
        }
        userLocale = UserManager.getInstance().getLocale(userName);
        preferencesInitialized = true;
    }

    /** @return null until the preferences are read, or when the user has no locale set */
    public Locale getUserLocale() {
        return userLocale;
    }
}
