/*
 * Wraps a GoogleCredentials object from one shaded copy of the Google auth library as a
 * GoogleCredentials object of the other shaded copy, so clients built on the Mira copy can
 * authenticate with a Vertex connection's credentials. The factory seeds the wrapper with the
 * source's current token, refreshing it first if there is none or it has expired. The wrapper's
 * refreshAccessToken then asks the source for a new token each time. Every token passes through
 * toMiraAccessToken, which copies the value and expiry and rejects a missing or blank value.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Bridges a DSS GoogleCredentials instance into a refreshable Mira-shaded
 * GoogleCredentials.
 */
final class VertexGoogleCredentialsBridge {
    private VertexGoogleCredentialsBridge() {
    }

    static GoogleCredentials createRefreshableMiraCredentials(com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials sourceCredentials) throws IOException {
        AccessToken sourceToken = sourceCredentials.getAccessToken();
        Date now = new Date();
        // A token whose expiry is already before now is refreshed up front; a token without an
        // expiry is kept as it is.
        if (sourceToken == null || (sourceToken.getExpirationTime() != null && sourceToken.getExpirationTime().before(now))) {
            sourceToken = sourceCredentials.refreshAccessToken();
        }

        return new RefreshableMiraGoogleCredentials(
                sourceCredentials,
                toMiraAccessToken(sourceToken),
                sourceCredentials.getQuotaProjectId());
    }

    private static com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken toMiraAccessToken(
            AccessToken sourceToken) throws IOException {
        // This check surfaces as an IOException both when the wrapper is built and on each later
        // refresh.
        if (sourceToken == null || StringUtils.isBlank(sourceToken.getTokenValue())) {
            throw new IOException("Could not resolve a usable Google access token from Vertex connection credentials");
        }

        // A missing expiry is passed on as is, so the Mira credentials reuse the token and refresh
        // through refreshAccessToken only once a known expiry is due.
        Date expiry = sourceToken.getExpirationTime();
        return new com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken(
                sourceToken.getTokenValue(),
                expiry);
    }

    private static final class RefreshableMiraGoogleCredentials extends GoogleCredentials {
        private static final long serialVersionUID = 1L;

        private final com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials sourceCredentials;

        private RefreshableMiraGoogleCredentials(
                com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials sourceCredentials,
                com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken initialAccessToken,
                String quotaProjectId) {
            super(initialAccessToken, quotaProjectId);
            this.sourceCredentials = sourceCredentials;
        }

        @Override
        public com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken refreshAccessToken()
                throws IOException {
            // Each refresh calls the source credentials again and converts the new token, so
            // renewal depends entirely on the source.
            return toMiraAccessToken(sourceCredentials.refreshAccessToken());
        }
    }
}
