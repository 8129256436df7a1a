/*
 * Hands the key string that APIAuthUtils extracts to FMUIAuthService.getUserInternal with an empty
 * attribute map, and turns a null answer into NotAuthenticatedException.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.fm.security.FMAuthCtx;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Authenticates public API calls by the personal API key given as HTTP basic user or bearer token.
 */
@Service
public class FMPublicAPIAuthService {
    @Autowired
    private FMUIAuthService uiAuthService;

    public FMAuthCtx getUserMandatory(HttpServletRequest req) throws DKUSecurityException {
        // The result is cast to FMAuthCtx, so getUserInternal must return that type for API keys.
        FMAuthCtx authCtx = (FMAuthCtx) uiAuthService.getUserInternal(Collections.emptyMap(), APIAuthUtils.getKeyStr(req), null, false);
        if (authCtx == null) {
            throw new NotAuthenticatedException("Invalid API key", "invalid-api-key");
        }
        return authCtx;
    }
}
