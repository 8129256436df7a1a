/*
 * Resolves the API key carried by an HTTP request into a PublicAPIKey. The key string is extracted
 * by APIAuthUtils and looked up through PublicAPIKeysService, and an unknown key raises a
 * NotAuthenticatedException coded "unknown-api-key" instead of returning null.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicAPIKeyAuthService {

    @Autowired
    private PublicAPIKeysService publicApiKeyService;

    public PublicAPIKey getKey(HttpServletRequest req) throws DKUSecurityException, IOException {
        String apiKey = APIAuthUtils.getKeyStr(req);
        assert(apiKey != null);
        PublicAPIKey key = publicApiKeyService.getKey(apiKey);
        if (key == null) {
            throw new NotAuthenticatedException("Unknown API Key", "unknown-api-key");
        } else {
            return key;
        }
    }

}
