// Stand-in for the platform's failed sign-in counter (not in this tree): kept in memory, per user name.
package com.unica.manager.web.auth.server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PWValidater {

    private static final Logger LOG = LogManager.getLogger(PWValidater.class);

    private static final PWValidater INSTANCE = new PWValidater();

    private final ConcurrentMap<String, Integer> failedAttempts = new ConcurrentHashMap<String, Integer>();

    private PWValidater() {
    }

    public static PWValidater getInstance() {
        return INSTANCE;
    }

    /**
     * Records one more failure on top of what the user record already counted.
     */
    public void addFailedAttempt(String userName, int failedTries) {
        Integer known = failedAttempts.get(userName);
        int count = Math.max(known == null ? 0 : known.intValue(), failedTries) + 1;
        failedAttempts.put(userName, Integer.valueOf(count));
        LOG.warn("Failed sign-in for user " + userName + " (" + count + " in a row)");
    }

    public void resetFailedAttemptsCount(String userName) {
        failedAttempts.remove(userName);
    }

    public int getFailedAttempts(String userName) {
        Integer known = failedAttempts.get(userName);
        return known == null ? 0 : known.intValue();
    }
}
