// Stand-in for the sandbox identifier utilities the product ships (not served by any registry).
package org.apache.commons.id;

import java.security.SecureRandom;

/** Generates identifiers. */
public final class IdentifierUtils {

    private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long counter;

    private IdentifierUtils() {
    }

    /**
     * Returns a new session identifier: ten random base-36 characters followed by the current time
     * and a counter (both base 36), so identifiers are hard to guess and unique within this JVM.
     */
    public static String nextStringSessionIdentifier() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 10; i++) {
            sb.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        }
        long count;
        synchronized (IdentifierUtils.class) {
            count = counter++;
        }
        sb.append(Long.toString(System.currentTimeMillis(), 36));
        sb.append(Long.toString(count, 36));
        return sb.toString();
    }
}
