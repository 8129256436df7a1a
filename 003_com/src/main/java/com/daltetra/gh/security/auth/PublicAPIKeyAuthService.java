package com.daltetra.gh.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The public API key of a request, looked up in Govern's API keys store.
 */
@Service
public class PublicAPIKeyAuthService {

    @Autowired
    private PublicAPIKeysService publicApiKeyService;

    /**
     * Never returns null: an unknown key throws NotAuthenticatedException with code "unknown-api-key".
     */
    public PublicAPIKey getKey(HttpServletRequest req) throws DKUSecurityException, IOException {
        String apiKey = APIAuthUtils.getKeyStr(req);
        PublicAPIKey key = apiKey == null ? null : publicApiKeyService.getKey(apiKey);
        if (key == null) {
            throw new NotAuthenticatedException("Unknown API Key", "unknown-api-key");
        }
        return key;
    }
}
