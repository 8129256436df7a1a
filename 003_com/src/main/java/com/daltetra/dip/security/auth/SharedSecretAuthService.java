/*
 * Guards API calls by comparing the X-DKU-IPythonSharedSecret request header with a secret loaded
 * once when the Spring bean is built. failIfNoSharedSecret turns a failed check into an unchecked
 * SecurityException.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.server.SharedSecretUtils;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SharedSecretAuthService {
    private String sharedSecret;

    public SharedSecretAuthService() throws IOException {
        sharedSecret = SharedSecretUtils.getSharedSecret(true);
    }

    public boolean hasValidSharedSecret(HttpServletRequest req) {
        String ss = req.getHeader("X-DKU-IPythonSharedSecret");
        // A missing header fails before the null-safe comparison, and whitespace around the header
        // value is trimmed before matching.
        return ss != null && StringUtils.equals(ss.trim(), sharedSecret);
    }

    public void failIfNoSharedSecret(HttpServletRequest req) throws IOException {
        if (hasValidSharedSecret(req)) {
            return;
        }
        throw new SecurityException("You are not allowed to call this API");
    }
}
