/*
 * Defines an LLM connection to Vertex AI model deployments that authenticates with Google
 * credentials, stores no data and turns off writes, managed datasets and managed folders. One
 * Params object carries the Google auth settings and an SSL trust flag, and it serves as both the
 * Google auth parameters and the LLM parameters. Secrets in it are decrypted in place when
 * credentials are resolved and encrypted in place when saved. Credential resolution returns the
 * resolved Google credentials, and connection tests are handed to the test service.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class VertexAIModelDeploymentConnection extends AbstractLLMConnection<AbstractLLMConnection.BaseModel, AbstractLLMConnection.IHardcodedConnectionModel, AbstractLLMConnection.CustomModel<?>> implements ConnectionWithGoogleAuthCredentials {

    public static final String VERTEX_AIMODEL_DEPLOYMENT_CONNECTION_TYPE = "VertexAIModelDeployment";

    public static class Params extends GoogleAuth2LLMParams {

        public boolean trustAnySSLCertificate = false;

        public Params() {}
        
        /**
         * The superclass constructor copies the inherited fields, dkuProperties is then shared by
         * reference, and networkSettings goes through copy().
         */
        public Params(Params toCopy) {
            super(toCopy);
            this.dkuProperties = toCopy.dkuProperties;
            this.networkSettings = toCopy.networkSettings.copy();
            this.trustAnySSLCertificate = toCopy.trustAnySSLCertificate;
        }

        @Override
        public String getDefaultOauth2Scope() {
            // The cloud-platform scope grants access across Google Cloud APIs, Vertex AI included.
            return "https://www.googleapis.com/auth/cloud-platform";
        }
    }

    /**
     * The same object is returned by getGoogleAuth2NonResolvedParams and getLLMConnectionParams,
     * so a change made through either view shows in both.
     */
    public Params params = new Params();

    public VertexAIModelDeploymentConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
    }

    @Override
    public @NonNull IGoogleAuth2Params getGoogleAuth2NonResolvedParams() {
        return params;
    }

    @Override
    public boolean trustAnySSLCertificate() {
        return params.trustAnySSLCertificate;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return ExternalInfrasUtils.getProxy(this);
    }

    @Override
    public boolean mustResolveOnDSSHost() {
        return mustResolveGoogleAuthOnDSSHost();
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Refresh token rotation forces resolution on the backend; otherwise the superclass
        // decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert only runs with assertions enabled; callers must ask for a type that
        // SerializableGoogleAuthCredentials fits, or clazz.cast throws ClassCastException on a
        // non-null result.
        assert clazz.isAssignableFrom(SerializableGoogleAuthCredentials.class);
        SerializableGoogleAuthCredentials creds = getResolvedCredential(ctx);
        return clazz.cast(creds);
    }

    @Override
    public String getType() {
        return VERTEX_AIMODEL_DEPLOYMENT_CONNECTION_TYPE;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only the secret content is expanded with variables; the other parameters keep their raw
        // values.
        params.appSecretContent = vc.expand(params.appSecretContent);
    }

    @Override
    public Params getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Both conditions must hold: a per-user connection using another auth type gives false.
        return credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Each call labels the access context with the connection type, name and field, and
        // overwrites the stored value, so after this the params hold usable values for credential
        // resolution.
        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(this.type, this.name)
                .field("OAuth2 client secret")
                .build(), params.oauth2ClientSecret);
        params.appSecretContent = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(this.type, this.name)
                .field("Secret content")
                .build(), params.appSecretContent);
    }

    @Override
    protected void encryptLocalFields(AuthCtx ctx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The client secret is passed to encryption whatever its form, unlike the secret content
        // below.
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(ctx)
                .connection(this.type, this.name)
                .field("OAuth2 client secret")
                .build(), params.oauth2ClientSecret);
        // Only encrypt the secret content when it is inline JSON or a secret reference,
        // so that e.g. a path to a key file is left as is.
        if (isInlineJsonOrSecretReference(params.appSecretContent)) {
            params.appSecretContent = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                    .authCtx(ctx)
                    .connection(this.type, this.name)
                    .field("Secret content")
                    .build(), params.appSecretContent);
        }
    }

    private static boolean isInlineJsonOrSecretReference(String value) {
        // Null, empty or whitespace values give false and are left alone; "dku-secret:abc" gives
        // true, while a file path that isJson rejects gives false.
        return StringUtils.isNotBlank(value) && (ConnectionWithGoogleAuthCredentials.isJson(value) || value.startsWith("dku-secret:"));
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // The test logic lives in the test service, which receives this connection and the
        // caller's auth context.
        return connectionsTestService.testVertexAIModelDeployment(this, authCtx);
    }

    /**
     * Shared by all instances and returned by getLogger, so every log line from this connection
     * goes under the "dku.vertexai" name.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.vertexai");

}
