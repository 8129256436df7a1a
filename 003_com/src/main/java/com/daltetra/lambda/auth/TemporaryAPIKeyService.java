/*
 * Issues and checks short-lived API keys for internal calls. Keys live in a Guava loading cache
 * that drops each entry five minutes after its last access. getApiKeyForInternalCalls mints a
 * freshly generated key through the cache loader, while validate and getCurrentAPIKey delegate to
 * an ApiKeyAuthMethod whose lookup only sees keys already cached, so a key is accepted only while
 * its entry lives.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;

public class TemporaryAPIKeyService implements AuthMethod<QueryAPIKey> {
    private final LoadingCache<String, QueryAPIKey> cache;
    private final ApiKeyAuthMethod<QueryAPIKey> apiKeyAuthMethod;

    public TemporaryAPIKeyService() {
        CacheLoader<String, QueryAPIKey> loader = new CacheLoader<String, QueryAPIKey>() {
            @Override
            public QueryAPIKey load(String key) {
                QueryAPIKey apiKey = new QueryAPIKey();
                apiKey.id = SecretKeyGenerator.generate(16);
                apiKey.key = key;
                apiKey.createdOn = new Date().getTime();
                apiKey.description = "Temporary key";
                apiKey.label = "TempKey";
                apiKey.createdBy = "API_NODE";
                return apiKey;
            }
        };
        // Expiry counts from last access, so a key used at least every five minutes stays valid
        // indefinitely.
        cache = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(loader);
        // getIfPresent is used instead of get so an unknown key is not loaded into the cache,
        // which would make any presented key valid.
        apiKeyAuthMethod = new ApiKeyAuthMethod<>(apiKey -> Optional.ofNullable(cache.getIfPresent(apiKey)));
    }

    @Override
    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        apiKeyAuthMethod.validate(request);
    }

    /**
     * Any failure yields null, letting the caller fall back to minting a new key.
     */
    public QueryAPIKey getCurrentAPIKey(HttpServletRequest req) {
        try {
            return apiKeyAuthMethod.getApiKeyForInternalCalls(req);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
        // getUnchecked with a new key triggers the loader, which stores the key so later
        // validation finds it.
        return cache.getUnchecked(SecretKeyGenerator.generate(32));
    }
}
