package com.pridaria.interact.api;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * MultiThreadedAuthenticator class overrides Java Authenticator class to keep proxy credentials per thread.
 */

public class MultiThreadedAuthenticator extends Authenticator{
    /**
     * Values stay set on the thread until replaced; a pooled thread keeps the last values it was
     * given.
     */
    private static ThreadLocal<String> proxyUsername = new ThreadLocal<String>();
    private static ThreadLocal<String> proxyPassword = new ThreadLocal<String>();
    
    /**
     * Sets username to current thread.
     * @param username Name of Username that validate proxy userId
     */
    public static void setThreadUsername(String username){
        proxyUsername.set(username);
    }
    
    /**
     * Sets password to current thread.
     * @param pwd password of Username that validate proxy userId.
     */
    public static void setThreadPassword(String pwd){
        proxyPassword.set(pwd);
    }
    
    /**
     * Gets password authentication from current thread. 
     *  @return object wrapping the username and password, or null when a server, not the proxy, asks
     *  or the current thread set no password. 
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication(){
        if (getRequestorType() != RequestorType.PROXY || proxyPassword.get() == null) {
            return null;
        }
        return new PasswordAuthentication(proxyUsername.get(), proxyPassword.get().toCharArray());
    }

}
