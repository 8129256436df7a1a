package com.daltetra.gh.security.auth;

import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.Map;

/**
 * Govern's UI authentication: the access cookie and X-XSRF-TOKEN header sent from the frontend,
 * as the platform's UIAuthService handles them.
 */
public class UIAuthService extends com.daltetra.dip.security.auth.UIAuthService {

    /**
     * Resolves the user from the cookies, or else from the internal API key header, checking the
     * session IP when sessions are IP-bound.
     */
    public AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader, boolean checkXSRF) throws IOException {
        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, checkXSRF, true);
    }
}
