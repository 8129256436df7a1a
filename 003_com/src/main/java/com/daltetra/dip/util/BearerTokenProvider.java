/*
 * Supplies OAuth2 bearer tokens, and turns any such supplier into an HTTP request interceptor. The
 * interceptor fetches a token for each request and sets it in the Authorization header.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequestInterceptor;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

@FunctionalInterface
public interface BearerTokenProvider {
    String getAccessToken() throws Exception;

    default HttpRequestInterceptor asRequestInterceptor() {
        // RuntimeException and IOException pass through unchanged, a DKUSecurityException becomes
        // its runtime counterpart, and any other checked failure is wrapped in an IOException. A
        // blank token also fails the request.
        return (request, context) -> {
            String accessToken;
            try {
                accessToken = getAccessToken();
            } catch (RuntimeException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            } catch (DKUSecurityException e) {
                throw new DKUSecurityRuntimeException(e.getMessage(), e);
            } catch (Exception e) {
                throw new IOException("Failed to resolve an OAuth2 access token", e);
            }
            if (StringUtils.isBlank(accessToken)) {
                throw new IOException("OAuth2 access token provider returned an empty token");
            }
            request.setHeader("Authorization", "Bearer " + accessToken);
        };
    }

    /**
     * Returns the given token on every call; a blank one makes the interceptor fail.
     */
    static BearerTokenProvider fixed(String accessToken) {
        return () -> accessToken;
    }
}
