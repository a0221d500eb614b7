/*
 * Answers JAAS callbacks with the user name and password given at construction. Each NameCallback
 * gets the name and each PasswordCallback gets the password as a fresh char array, or null when no
 * password was given. Any other callback type ends handling with UnsupportedCallbackException.
 */
package com.pridaria.interact.monitoring;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Supplies a fixed user name and password to the SASL client (see UnicaSaslClient).
 */
public class UserPasswordCallbackHandler implements CallbackHandler {

    private final String username;
    private final String password;

    public UserPasswordCallbackHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                // Callbacks are answered in array order, so those before an unsupported one are
                // already filled in when this is thrown.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
