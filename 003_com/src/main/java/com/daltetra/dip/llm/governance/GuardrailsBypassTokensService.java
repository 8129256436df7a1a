/*
 * Keeps an in-memory set of tokens issued by newBypassToken; a request whose bypass header holds
 * one of them passes through the guardrailed proxy until that token is invalidated.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * This is used to check if a request should simply pass through the guardrailed proxy.
 * For this, we need a bypass token, sent as a header.
 */
@Service
public class GuardrailsBypassTokensService {

    /**
     * Guarded by this instance's lock in every method that reads or changes it.
     */
    private final Set<String> activeBypassTokens = new HashSet<>();

    public String newBypassToken() {
        String token = SecretKeyGenerator.generate();
        // The token is generated outside the lock; only the set update needs it.
        synchronized (this) {
            activeBypassTokens.add(token);
        }
        return token;
    }

    public synchronized void invalidateBypassToken(String token) {
        assert activeBypassTokens.contains(token);
        activeBypassTokens.remove(token);
    }

    public synchronized boolean hasValidBypassToken(HttpServletRequest req) throws DKUSecurityException {
        String tokenInRequest = req.getHeader("x-dku-guardrails-bypass-token");
        // A missing or blank header means no bypass and returns false.
        if (StringUtils.isBlank(tokenInRequest)) {
            return false;
        }
        boolean has = activeBypassTokens.contains(tokenInRequest);
        // A nonblank token that is not active is rejected with a security exception rather than
        // treated as no bypass.
        if (!has) {
            throw new DKUSecurityException("Invalid bypass token used, rejecting request");
        }
        logger.debug("Request has a bypass token");
        return true;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.tokens");
}
