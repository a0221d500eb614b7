// Stand-in for the platform's password encryption utility (not in this tree): a reversible Base64 encoding.
package com.unica.manager.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The one encoding used by every side of the stand-in: stored data source and user passwords,
 * the encrypted credentials a deployment request carries, and the ETL tools' property files.
 * A value is the Base64 form of its UTF-8 bytes, so it can be produced with {@code base64}.
 */
public final class PasswordManager {

    private static final PasswordManager INSTANCE = new PasswordManager();

    private PasswordManager() {
    }

    public static PasswordManager getInstance() {
        return INSTANCE;
    }

    /** A null value stays null. */
    public String encrypt(String clearText) {
        if (clearText == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(clearText.getBytes(StandardCharsets.UTF_8));
    }

    /** @throws IllegalArgumentException when the value is not in the encoded form */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
    }
}
