/*
 * Fetches an OAuth2 access token for the default service account from the Google Compute Engine
 * metadata server, decoding the JSON reply into RawTokenResponse. That raw reply can then be
 * turned into a Google client TokenResponse or an AccessToken. Each call opens and shuts down its
 * own HTTP client, so no connection or token is kept between calls. The private constructor leaves
 * the class with static members only.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.auth.oauth2.TokenResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.OAuth2Utils;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;

import java.io.IOException;
import java.util.Date;

public class GoogleCredentialCache {

    /**
     * Its field names follow the snake_case keys of the token JSON so that the reply maps onto
     * them directly; expires_in is a lifetime in seconds.
     */
    public static class RawTokenResponse {
        public String access_token;
        public String refresh_token;
        public long expires_in;
        public String token_type;

        public TokenResponse toTokenResponse() {
            return new TokenResponse()
                    .setAccessToken(access_token)
                    .setRefreshToken(refresh_token)
                    .setTokenType(token_type)
                    .setExpiresInSeconds(expires_in);
        }

        public AccessToken toAccessToken() {
            // The expiry is counted from the moment of conversion, not from when the token was
            // issued. For example, expires_in 3600 gives now plus 3,600,000 ms, so converting late
            // makes the expiry slightly later than it really is.
            final long expiresAtMilliseconds = System.currentTimeMillis() + expires_in * 1000;
            return new AccessToken(access_token, new Date(expiresAtMilliseconds));
        }
    }

    @SuppressWarnings("resource")
    public static RawTokenResponse getTokenFromMetadataServer() throws IOException {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        try {
            final HttpGet getTokenRequest = new HttpGet(OAuth2Utils.getMetadataServerUrl() + "/computeMetadata/v1/instance/service-accounts/default/token");
            // The metadata server answers only requests that carry the header Metadata-Flavor:
            // Google.
            getTokenRequest.setHeader("Metadata-Flavor", "Google");
            final HttpResponse tokenResp = httpClient.execute(getTokenRequest);
            try {
                return HTTPClientUtils.handleJSONResp(tokenResp, RawTokenResponse.class, HTTPClientUtils::handleAPIError);
            } finally {
                // The response entity is consumed even when JSON handling throws, which releases
                // the underlying connection.
                EntityUtils.consume(tokenResp.getEntity());
            }
        } finally {
            // The connection manager is shut down on every path, including failures, because the
            // client is built fresh for each call.
            httpClient.getConnectionManager().shutdown();
        }
    }

    private GoogleCredentialCache() {}
}
