/*
 * Builds and caches Azure resource manager clients and Key Vault cryptography clients for a cloud
 * account, and checks that the account's credentials can obtain a token. Every path goes through
 * getTokenCredentials, which picks a credential type from the account's authentication mode. When
 * the account is flagged encrypted, it also decrypts the stored secret or certificate password.
 * Both client types use the same HTTP client setup, including the optional proxy from the FM
 * settings. Clients live in two caches per service instance, so repeated calls within two minutes
 * of the last access reuse one client.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.Strings;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.daltetra.dss.shadelibazure.com.azure.core.http.ProxyOptions;
import com.daltetra.dss.shadelibazure.com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.core.management.profile.AzureProfile;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.AzureResourceManager;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.keys.cryptography.CryptographyClient;
import com.daltetra.dss.shadelibazure.com.azure.security.keyvault.keys.cryptography.CryptographyClientBuilder;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.azure.sdk.AzureResourceManagerWrapper;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.server.FMApp;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A component that allows creating Azure cloud clients
 *
 */
public class AzureClientService {

    /**
     * Decrypts the client secret or certificate password using the account's tenant, only when the
     * account reports its Azure fields as encrypted.
     */
    @Autowired
    private CloudCryptoService cryptoService;

    // Clients are cached and expire two minutes after their last access
    private final Cache<String, AzureResourceManager> azureResourceManagerCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    /**
     * Cryptography clients are keyed by the account's Azure cache key followed by the key
     * identifier, with the same two-minute expiry after last access as the resource manager cache.
     */
    private final Cache<String, CryptographyClient> cryptographyClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    private TokenCredential getTokenCredentials(CloudAccount cloudAccount) {
        // Authentication modes other than the three explicit cases fall into the default branch.
        switch (cloudAccount.getAzureAuthenticationMode()) {
            case MANAGED_IDENTITY:
                return AzureUtils.getManagedIdentityCredentials(cloudAccount.getAzureManagedIdentityId());
            case OAUTH2_AUTHENTICATION_METHOD_CLIENT_SECRET:
                // An encrypted account stores ciphertext, so the value is decrypted here.
                // Otherwise the stored value is passed on as is.
                String decryptedSecret = cloudAccount.isEncrypted()
                        ? cryptoService.decrypt(cloudAccount.getTenant(), cloudAccount.getAzureSecret())
                        : cloudAccount.getAzureSecret();
                return AzureUtils.getSecretCredentials(
                        cloudAccount.getAzureClientId(),
                        cloudAccount.getAzureTenantId(),
                        decryptedSecret,
                        cloudAccount.getAzureEnvironment());
            case OAUTH2_AUTHENTICATION_METHOD_CERTIFICATE:
                String decryptedCertificatePwd = cloudAccount.isEncrypted()
                        ? cryptoService.decrypt(cloudAccount.getTenant(), cloudAccount.getAzureCertificatePassword())
                        : cloudAccount.getAzureCertificatePassword();
                return AzureUtils.getCertificateCredentials(
                        cloudAccount.getAzureClientId(),
                        cloudAccount.getAzureTenantId(),
                        cloudAccount.getAzureCertificatePath(),
                        decryptedCertificatePwd,
                        cloudAccount.getAzureEnvironment());
            default:
                // A null, empty or whitespace-only managed identity id selects the default
                // credential chain, aimed at the environment's authority host. Any other value is
                // used as a managed identity resource id, as in the MANAGED_IDENTITY case.
                if (StringUtils.nullIfBlank(cloudAccount.getAzureManagedIdentityId()) == null) {
                    return AzureUtils.getDefaultManagedIdentityCredentials(cloudAccount.getAzureEnvironment());
                } else {
                    return AzureUtils.getManagedIdentityCredentials(cloudAccount.getAzureManagedIdentityId());
                }
        }
    }

    /**
     * Uses the subscription stored on the account. Caching is done by the two-argument overload.
     */
    public AzureResourceManager getAzureClient(CloudAccount cloudAccount) {
        return getAzureClient(cloudAccount, cloudAccount.getAzureSubscription());
    }

    public AzureResourceManagerWrapper getAzureClientWrapper(CloudAccount cloudAccount) {
        return new AzureResourceManagerWrapper(getAzureClient(cloudAccount));
    }

    /**
     * The cache key is a plain concatenation, so one account asked for two subscriptions yields
     * two cached clients. On a miss, a new manager is authenticated against the account's
     * environment profile, bound to the given subscription, and stored. On a hit, the cached
     * instance is returned without building credentials again.
     */
    public AzureResourceManager getAzureClient(CloudAccount cloudAccount, String subscription) {
        String cacheKey = cloudAccount.getCacheKeyOfAzureFields() + subscription;

        AzureResourceManager cachedAzureResourceManager = azureResourceManagerCache.getIfPresent(cacheKey);
        if (cachedAzureResourceManager != null) {
            return cachedAzureResourceManager;
        }
        AzureResourceManager azureResourceManager = AzureResourceManager.configure()
                .withHttpClient(new OkHttpAsyncHttpClientBuilder().proxy(getProxyOptions()).build())
                .authenticate(getTokenCredentials(cloudAccount),
                        new AzureProfile(AzureUtils.getAzureEnvironment(cloudAccount.getAzureEnvironment())))
                .withSubscription(subscription);
        azureResourceManagerCache.put(cacheKey, azureResourceManager);
        return azureResourceManager;
    }

    /**
     * Same lookup-then-build pattern as getAzureClient. The client is bound to one Key Vault key
     * identifier instead of a subscription and needs no environment profile.
     */
    public CryptographyClient getAzureCryptographyClient(CloudAccount cloudAccount, String keyId) {
        String cacheKey = cloudAccount.getCacheKeyOfAzureFields() + keyId;
        CryptographyClient cachedCryptographyClient = cryptographyClientCache.getIfPresent(cacheKey);
        if (cachedCryptographyClient != null) {
            return cachedCryptographyClient;
        }
        CryptographyClient cryptographyClient = new CryptographyClientBuilder()
                .httpClient(new OkHttpAsyncHttpClientBuilder().proxy(getProxyOptions()).build())
                .credential(getTokenCredentials(cloudAccount))
                .keyIdentifier(keyId).buildClient();
        cryptographyClientCache.put(cacheKey, cryptographyClient);
        return cryptographyClient;
    }

    /**
     * Retrieves or refreshes the access token, so that any authentication issue
     * comes to the surface
     */
    public void testGeneratingAnAccessToken(CloudAccount cloudAccount) {
        // Forces a synchronous token request, so a credential problem surfaces here rather than on
        // the first API call.
        try {
            String resourceManagerEndpoint = AzureUtils.getAzureEnvironment(cloudAccount.getAzureEnvironment())
                    .getResourceManagerEndpoint();
            String tokenScope = Strings.CS.removeEnd(resourceManagerEndpoint, "/") + "/.default";

            getTokenCredentials(cloudAccount)
                    .getTokenSync(new TokenRequestContext().addScopes(tokenScope));

        } catch (RuntimeException e) {
            // Any runtime failure, including one raised while building the credential, is reported
            // with the message of its innermost cause.
            throw new ApplicativeException("Authentication issue", getRootCause(e).getLocalizedMessage());
        }
    }

    /**
     * Follows the cause chain recursively and returns the last throwable that has no cause. A
     * throwable without a cause is returned itself.
     */
    private Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable.getCause();
        if (cause != null) {
            return getRootCause(cause);
        }
        return throwable;
    }

    /**
     * Returns null when cloud proxying is disabled or the settings hold no proxy; that null is
     * handed unchanged to the HTTP client builder.
     */
    private static ProxyOptions getProxyOptions() {
        if (FMApp.isCloudProxyEnabled()) {
            ProxySettings proxySettings = FMApp.getFMSettingsUnsafe().proxySettings;

            if (proxySettings.hasProxy()) {
                // Any proxy that is not HTTP is treated as SOCKS5.
                ProxyOptions proxyOptions = new ProxyOptions(
                        proxySettings.isHTTP() ? ProxyOptions.Type.HTTP : ProxyOptions.Type.SOCKS5,
                        new InetSocketAddress(proxySettings.host, proxySettings.port));
                // A username and password are set only when the proxy settings carry
                // authentication.
                if (proxySettings.hasAuthentication()) {
                    proxyOptions.setCredentials(proxySettings.username, proxySettings.password);
                }
                return proxyOptions;
            }

        }
        return null;
    }

}
