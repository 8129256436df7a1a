/*
 * Extracts API keys and Basic credentials from HTTP Authorization header values. A Basic value is
 * Base64-decoded to UTF-8, and the text before its first colon becomes the key. A Bearer value
 * gives the trimmed text after the prefix. Anything else raises NotAuthenticatedException, whose
 * message carries a masked copy of the header. decodeBasicAuthentication splits Basic credentials
 * into user and password, and extractApiKey maps failures of the request-level lookup to
 * exceptions.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class APIAuthUtilsBase {
    
    public static final String BEARER_PREFIX = "Bearer ";
    public static final String BASIC_PREFIX = "Basic ";
    
    public static final String PROXY_USER_HEADER = "X-DKU-ProxyUser";
    
    /**
     * Reads the lowercase "authorization" member of already parsed headers; when that member is
     * missing, null is passed on, which ends in NotAuthenticatedException.
     */
    public static String getKeyStr(JsonObject parsedHeaders) throws DKUSecurityException {
        String authorizationHeader = parsedHeaders.has("authorization") ? parsedHeaders.get("authorization").getAsString() : null;
        return getKeyStrInternal(authorizationHeader);
    }

    protected static String getKeyStrInternal(String authorizationHeader) throws DKUSecurityException{        
        if (authorizationHeader != null) {
            // Prefixes are matched case-sensitively and include their trailing space, so "basic
            // xyz" or a bare "Bearer" falls through to the not-authenticated error.
            if (authorizationHeader.startsWith(BASIC_PREFIX)) {
                String b64 = authorizationHeader.substring(BASIC_PREFIX.length()).trim();
                try {
                    String credentials = new String(Base64.decodeBase64(b64), StandardCharsets.UTF_8);
                    int separatorIndex = credentials.indexOf(":");
                    // Examples: "key:" gives "key", and ":key" has its colon at index 0 and gives
                    // "key"; "key" with no colon, or a lone ":", returns nothing here and reaches
                    // the final throw.
                    if (separatorIndex > 0)  return credentials.substring(0, separatorIndex);
                    if (separatorIndex == 0 && credentials.length() > 1) return credentials.substring(1);
                } catch (Exception e) {
                    throw new DKUSecurityException("Malformed API Key");
                }
            } else if (authorizationHeader.startsWith(BEARER_PREFIX)) {
                return authorizationHeader.substring(BEARER_PREFIX.length()).trim();
            }
        }
        throw new NotAuthenticatedException("API Key not provided (" + getObfuscatedAuthorizationHeader(authorizationHeader) + ")", "no-api-key");
    }

    private static String getObfuscatedAuthorizationHeader(String authorizationHeader) {
        if (authorizationHeader == null) return "";
        
        // Everything up to and including the first space is kept as the scheme; with no space, the
        // whole header is treated as the secret.
        int schemeEndIndex = authorizationHeader.indexOf(" ");
        String scheme = schemeEndIndex == -1? "" : authorizationHeader.substring(0, schemeEndIndex+1);
        String secret = schemeEndIndex == -1? authorizationHeader : authorizationHeader.substring(schemeEndIndex + 1);
        
        // Secrets shorter than 10 characters are fully starred; longer ones keep 2 characters at
        // each end, e.g. "Bearer abcdefghijkl" becomes "Bearer ab********kl".
        if (secret.length() < 10) {
            return scheme + "*".repeat(secret.length());
        } else {
            // keep the first 2 and last 2 characters
            return  scheme + secret.substring(0, 2) + "*".repeat(secret.length() - 4) + secret.substring(secret.length() - 2);
        }
    }

    
    public static class BasicCredential {
        public final String user;
        public final String password;
        
        public BasicCredential(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }
    
    public static BasicCredential decodeBasicAuthentication(String authorizationHeader) {
        if (authorizationHeader == null) {
            throw new IllegalArgumentException("No Authorization header");
        }
        
        if (authorizationHeader.startsWith(BASIC_PREFIX)) {
            String b64 = authorizationHeader.substring(BASIC_PREFIX.length()).trim();
            try {
                String credentials = new String(Base64.decodeBase64(b64), StandardCharsets.UTF_8);
                // The catch below also replaces this message, so callers see "Malformed
                // Authorization header" for a missing colon too.
                if (!credentials.contains(":")) {
                    throw new IllegalArgumentException("Malformed Authorization header (no :)");
                }
                // A limit of 2 keeps later colons in the password: "alice:pa:ss" gives user
                // "alice" and password "pa:ss", while ":pw" gives an empty user.
                return new BasicCredential(credentials.split(":", 2)[0], credentials.split(":", 2)[1]);
            } catch (Exception e) {
                throw new IllegalArgumentException("Malformed Authorization header");
            }
            
        } else {
            throw new IllegalArgumentException("Bad Authorization header");
        }
    }
    

    public static String extractApiKey(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        try {
            // A missing key stays a NotAuthenticatedException; any other DKUSecurityException
            // becomes an UnauthorizedException that carries the API_KEY_MALFORMED error name and
            // keeps the cause.
            return APIAuthUtils.getKeyStr(request);
        } catch (NotAuthenticatedException e) {
            throw e;
        } catch (DKUSecurityException e) {
            throw new UnauthorizedException(e.getMessage(), AuthError.API_KEY_MALFORMED.name(), e);
        }
    }
}
