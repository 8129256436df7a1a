/*
 * Reads one secret version from Google Cloud Secret Manager and pulls the value and version id out
 * of the reply. getSecret builds the client settings (credentials from buildGoogleCredentials,
 * endpoint, universe domain, and an optional proxied gRPC channel), opens a client for that single
 * call and closes it afterwards. buildGoogleCredentials starts from the auth config's base
 * credentials over a proxy-aware HTTP transport, then scopes, impersonates and token-exchanges
 * them in that order. The extract methods read only the returned response.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.gcp.GoogleCredentialsTransformations;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.IdToken;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.IdTokenProvider;
import com.daltetra.dss.shadelibgcp.com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.daltetra.dss.shadelibgcp.com.google.cloud.secretmanager.v1.SecretVersionName;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class GCPSecretManagerSecretResolver {

    /**
     * Applied only when the base credentials report that they need scopes; credentials that
     * already carry scopes keep their own.
     */
    private static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    private static final String PSC_ENDPOINT_PATTERN = "secretmanager-%s.p.googleapis.com:443";

    /**
     * Static helper holder that is never instantiated.
     */
    private GCPSecretManagerSecretResolver() {
    }

    /**
     * A not-found error from the service is rethrown as the controller NotFoundException, and an
     * IOException while creating the client becomes an IllegalStateException.
     */
    public static AccessSecretVersionResponse getSecret(GCPSecretManagerVaultDefinition vault, DKUSecret secret, ProxySettings proxySettings) throws NotFoundException {
        SecretManagerServiceSettings.Builder settingsBuilder = SecretManagerServiceSettings.newBuilder()
            .setCredentialsProvider(FixedCredentialsProvider.create(buildGoogleCredentials(vault.getAuthConfig(), proxySettings)));

        // A PSC endpoint id takes priority over an explicit endpoint, and with neither set the
        // client keeps its default endpoint; for example an id of ' abc ' is trimmed to 'abc'
        // before it is put into the pattern.
        if (StringUtils.isNotBlank(vault.getPscEndpointId())) {
            settingsBuilder.setEndpoint(String.format(PSC_ENDPOINT_PATTERN, vault.getPscEndpointId().trim()));
        } else if (StringUtils.isNotBlank(vault.getEndpoint())) {
            settingsBuilder.setEndpoint(vault.getEndpoint());
        }

        // This is the same universe domain that the credential steps pass on to impersonation and
        // token exchange.
        if (StringUtils.isNotBlank(vault.getAuthConfig().getUniverseDomain())) {
            settingsBuilder.setUniverseDomain(vault.getAuthConfig().getUniverseDomain());
        }

        // The default gRPC transport is replaced only when a proxy is configured; a null
        // proxySettings leaves the client's own channel untouched.
        if (proxySettings != null && proxySettings.hasProxy()) {
            InstantiatingGrpcChannelProvider.Builder channelProviderBuilder = SecretManagerServiceSettings.defaultGrpcTransportProviderBuilder();
            ProxyUtils.applyProxySettings(proxySettings, channelProviderBuilder);
            settingsBuilder.setTransportChannelProvider(channelProviderBuilder.build());
        }

        // A new client is created for each call and closed by try-with-resources, so nothing is
        // cached between lookups.
        try (SecretManagerServiceClient client = SecretManagerServiceClient.create(settingsBuilder.build())) {
            // A blank version means the newest one: null or whitespace becomes 'latest', which
            // gives a name such as projects/P/secrets/S/versions/latest.
            String version = StringUtils.defaultIfBlank(secret.getRemoteSecretVersion(), "latest");
            SecretVersionName secretVersionName = SecretVersionName.of(vault.getProjectId(), secret.getRemoteSecretRef(), version);
            AccessSecretVersionRequest request = AccessSecretVersionRequest.newBuilder()
                .setName(secretVersionName.toString())
                .build();
            return client.accessSecretVersion(request);
        } catch (com.daltetra.dss.shadelibgcp.com.google.api.gax.rpc.NotFoundException e) {
            throw new NotFoundException(e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to access Google Secret Manager secret", e);
        }
    }

    public static GoogleCredentials buildGoogleCredentials(GCPSecretManagerVaultAuthConfig authConfig, ProxySettings proxySettings) {
        try {
            // The same proxy-aware transport reaches the auth config through a factory lambda, so
            // the base credentials also fetch their tokens through the proxy.
            HttpTransport transport = ProxyUtils.getNetHttpTransport(proxySettings);
            GoogleCredentials credentials = authConfig.buildBaseCredentials(() -> transport);

            // Scoping comes first, so impersonation and token exchange receive the scoped
            // credentials as their source.
            if (credentials.createScopedRequired()) {
                credentials = credentials.createScoped(DEFAULT_SCOPE);
            }

            // Order matters: when both steps are enabled, the ID token for the exchange is minted
            // from the impersonated credentials, not from the base ones.
            credentials = applyServiceAccountImpersonationIfRequired(credentials, authConfig);
            credentials = applyWIFTokenExchangeIfRequired(credentials, authConfig);

            return credentials;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to create Google credentials", e);
        }
    }

    /**
     * Decodes the payload bytes as UTF-8; the provider's resolveSecret turns a null result into an
     * empty string.
     */
    public static String extractSecretValue(AccessSecretVersionResponse response) {
        ByteString data = response.getPayload().getData();
        return data == null ? null : data.toString(StandardCharsets.UTF_8);
    }

    public static String extractSecretVersion(AccessSecretVersionResponse response) {
        String name = response.getName();
        if (StringUtils.isBlank(name)) {
            return null;
        }
        // Keeps only the last segment of the full resource name, so
        // 'projects/p/secrets/s/versions/7' yields '7'; a name without a slash is returned whole,
        // and a blank name gives null.
        int lastSlash = name.lastIndexOf('/');
        return lastSlash >= 0 ? name.substring(lastSlash + 1) : name;
    }

    private static GoogleCredentials applyServiceAccountImpersonationIfRequired(GoogleCredentials credentials, GCPSecretManagerVaultAuthConfig authConfig) throws IOException {
        // This is off by default in the base auth config, and in that case the credentials pass
        // through unchanged.
        if (!authConfig.isImpersonateServiceAccountAfterInitialAuth()) {
            return credentials;
        }
        String serviceAccountEmail = authConfig.getServiceAccountToImpersonateAfterInitialAuth();

        return GoogleCredentialsTransformations.impersonateServiceAccount(
            credentials,
            serviceAccountEmail,
            authConfig.getUniverseDomain()
        );
    }

    private static GoogleCredentials applyWIFTokenExchangeIfRequired(GoogleCredentials credentials, GCPSecretManagerVaultAuthConfig authConfig) throws IOException {
        if (!authConfig.isPerformWIFTokenExchange()) {
            return credentials;
        }
        // Mints an ID token for the incoming audience, with the email claim included, from the
        // credentials built so far; these credentials must implement IdTokenProvider.
        IdToken idToken = ((IdTokenProvider) credentials).idTokenWithAudience(
            authConfig.getWifPoolProviderIncomingAudience(),
            List.of(IdTokenProvider.Option.INCLUDE_EMAIL)
        );

        // Only the ID token's value is passed on, not the earlier credentials object, so the
        // credentials returned here replace those built earlier.
        return GoogleCredentialsTransformations.exchangeIdTokenForWorkloadIdentity(
            idToken.getTokenValue(),
            authConfig.getWifTokenAudience(),
            authConfig.getWifTokenEndpoint(),
            authConfig.getUniverseDomain()
        );
    }

}
