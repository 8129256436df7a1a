/*
 * Adapts Google credentials from the shadelibgcp copy of the auth library into credentials of the
 * shadelibgcpmira copy, so that clients built on the latter can authenticate with a connection's
 * credentials. The factory takes a current token from the source and refreshes it first when it is
 * missing or expired. It then converts that token and wraps the source in a subclass whose refresh
 * calls back into the source and converts each new token the same way. A token without a usable
 * token value is rejected with an IOException.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

final class VertexGoogleCredentialsBridge {
    private VertexGoogleCredentialsBridge() {
    }

    static GoogleCredentials createRefreshableMiraCredentials(com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials sourceCredentials)
        throws IOException {
        AccessToken sourceToken = sourceCredentials.getAccessToken();
        Date now = new Date();
        // A null token, or one whose expiry lies before now, is refreshed first; a token with no
        // expiry is used as it is.
        if (sourceToken == null || sourceToken.getExpirationTime() != null && sourceToken.getExpirationTime().before(now)) {
            sourceToken = sourceCredentials.refreshAccessToken();
        }
        return new RefreshableMiraGoogleCredentials(sourceCredentials, toMiraAccessToken(sourceToken), sourceCredentials.getQuotaProjectId());
    }

    private static com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken toMiraAccessToken(AccessToken sourceToken)
        throws IOException {
        if (sourceToken == null || StringUtils.isBlank(sourceToken.getTokenValue())) {
            throw new IOException("Could not resolve a usable Google access token from Gemini Agent Platform connection credentials");
        }
        Date expiry = sourceToken.getExpirationTime();
        // A missing expiry becomes the current moment, so the wrapping credentials count the token
        // as already expired and go through refreshAccessToken when next used.
        return new com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken(sourceToken.getTokenValue(), expiry == null ? new Date() : expiry);
    }

    private static final class RefreshableMiraGoogleCredentials extends GoogleCredentials {
        private static final long serialVersionUID = 1L;

        private final com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials sourceCredentials;

        private RefreshableMiraGoogleCredentials(com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials sourceCredentials,
                                                 com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken initialAccessToken,
                                                 String quotaProjectId) {
            super(initialAccessToken, quotaProjectId);
            this.sourceCredentials = sourceCredentials;
        }

        @Override
        public com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.AccessToken refreshAccessToken() throws IOException {
            return toMiraAccessToken(sourceCredentials.refreshAccessToken());
        }
    }
}
