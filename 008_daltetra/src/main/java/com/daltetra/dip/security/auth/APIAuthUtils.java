package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class APIAuthUtils {
    /**
     * The API key is the username part of HTTP Basic credentials, and the password is ignored:
     * decoded "key123:x" yields "key123".
     */
    public static String getKeyStr(HttpServletRequest req) throws DKUSecurityException {
        String authorizationHeader = req.getHeader("Authorization");
        // The prefix check is case-sensitive. A missing header, another scheme, or decoded text
        // without a colon ends in NotAuthenticatedException.
        if (authorizationHeader != null && authorizationHeader.startsWith("Basic")) {
            // Authorization: Basic base64credentials
            String b64 = authorizationHeader.substring("Basic".length()).trim();
            try {
                String credentials = new String(Base64.decodeBase64(b64), "utf8");
                // credentials = username:password
                if (credentials.contains(":")) {
                    // A limit of 2 splits on the first colon only, so the password may contain
                    // colons.
                    final String[] values = credentials.split(":", 2);
                    // We get the login from the username, and ignore the password.
                    String apiKey = values[0];
                    // An empty username, as in ":x", is rejected.
                    if (apiKey.length() == 0) {
                        throw new DKUSecurityException("Malformed API Key");
                    }
                    return apiKey;
                }
            } catch (Exception e) {
                // This also catches the exception thrown for an empty key, so every decoding
                // problem reports the same message.
                throw new DKUSecurityException("Malformed API Key");
            }
        }
        // The header value may carry credentials, so it is kept out of the message
        throw new NotAuthenticatedException("API Key not provided", "no-api-key");
    }

    /** Whether the Authorization header carries Basic credentials or a Bearer token */
    public static boolean hasBasicOrBearerHeader(HttpServletRequest req) {
        String authorizationHeader = req.getHeader("Authorization");
        return authorizationHeader != null && (authorizationHeader.startsWith("Basic") || authorizationHeader.startsWith("Bearer "));
    }

}
