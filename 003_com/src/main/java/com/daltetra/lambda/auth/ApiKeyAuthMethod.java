/*
 * Authenticates a servlet request by its API key: findKey reads the key string, resolves it
 * through the lookup function and refuses unknown or expired keys. validate uses only the
 * exceptions. getApiKeyForInternalCalls returns the key it finds and turns any security failure
 * into an unchecked error, so it expects a request that validate has already accepted.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Accepts a request whose API key (HTTP basic user name, see APIAuthUtils) is one of the known
 * keys: a fixed list, or a lookup. An expired admin key is refused.
 */
public class ApiKeyAuthMethod<K extends APIKeyBase> implements AuthMethod<K> {
    private final Function<String, Optional<K>> lookup;

    public ApiKeyAuthMethod(List<K> keys) {
        // Compares the raw strings with Objects.equals, so when two keys share a value the first
        // one in list order wins.
        this(keyStr -> keys.stream().filter(k -> Objects.equals(k.key, keyStr)).findFirst());
    }

    public ApiKeyAuthMethod(Function<String, Optional<K>> lookup) {
        this.lookup = lookup;
    }

    @Override
    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        findKey(request);
    }

    @Override
    public K getApiKeyForInternalCalls(HttpServletRequest req) {
        try {
            return findKey(req);
        } catch (DKUSecurityException e) {
            throw new IllegalStateException("No valid API key in the request", e);
        }
    }

    private K findKey(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        String keyStr;
        try {
            keyStr = APIAuthUtils.getKeyStr(request);
        } catch (NotAuthenticatedException e) {
            // Rethrown as is so that its own code is kept; only other security errors become
            // "no-api-key".
            throw e;
        } catch (DKUSecurityException e) {
            throw new NotAuthenticatedException(e.getMessage(), "no-api-key");
        }
        // A request without a key string skips the lookup and is refused like an unknown key.
        Optional<K> key = keyStr == null ? Optional.empty() : lookup.apply(keyStr);
        if (key.isEmpty()) {
            AuditContextBase.addCustom("failedAPIKey", keyStr);
            throw new NotAuthenticatedException("Unknown API key", "unknown-api-key");
        }
        // Only AdminAPIKey instances have an expiry check; other key types pass once found.
        if (key.get() instanceof AdminAPIKey && !((AdminAPIKey) key.get()).isValidKey()) {
            throw new UnauthorizedException("Expired API key", "expired-api-key");
        }
        return key.get();
    }
}
