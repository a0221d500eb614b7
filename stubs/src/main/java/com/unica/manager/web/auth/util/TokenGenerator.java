// Stand-in for the platform's sign-in token generator (not in this tree): random, unguessable tokens.
package com.unica.manager.web.auth.util;

import java.util.UUID;

public final class TokenGenerator {

    private TokenGenerator() {
    }

    /** The seed (a user id) prefixes a random UUID, so tokens of different users never collide. */
    public static String getToken(String seed) {
        String random = UUID.randomUUID().toString().replace("-", "");
        return (seed == null || seed.isEmpty()) ? random : seed + "-" + random;
    }
}
