/*
 * Defines a Google-authenticated connection to Vertex AI model deployments that stores no data and
 * allows no writes. Its Google auth settings live in a nested Params object, which the Google
 * credential helpers read through getGoogleAuth2NonResolvedParams. The OAuth2 client secret and
 * the secret content are encrypted when the connection is saved and decrypted again before
 * credentials are resolved. Connection tests are passed to ConnectionsTestService.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class VertexAIModelDeploymentConnection extends DSSConnection
    implements ConnectionWithGoogleAuthCredentials {

    /**
     * Type key returned by getType.
     */
    public static final String VERTEX_AIMODEL_DEPLOYMENT_CONNECTION_TYPE = "VertexAIModelDeployment";

    /**
     * Google OAuth2 parameters plus custom properties, which getDkuPropertiesInternal exposes.
     */
    public static class Params extends GoogleAuth2Params {
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        public Params() {
        }

        /**
         * The copy points to the same dkuProperties list as the source, so editing that list in
         * one Params also changes the other.
         */
        public Params(Params other) {
            super(other);
            this.dkuProperties = other.dkuProperties;
        }

        /**
         * Supplies Google's cloud-platform scope as the default OAuth2 scope for this connection.
         */
        @Override
        public String getDefaultOauth2Scope() {
            return "https://www.googleapis.com/auth/cloud-platform";
        }
    }

    public Params params = new Params();

    /**
     * Each new instance starts with writing, managed datasets and managed folders turned off.
     */
    public VertexAIModelDeploymentConnection() {
        this.allowWrite = false;
        this.allowManagedDatasets = false;
        this.allowManagedFolders = false;
    }

    @Override
    public @NonNull GoogleAuth2Params getGoogleAuth2NonResolvedParams() {
        return this.params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return ExternalInfrasUtils.getProxy(this);
    }

    @Override
    public boolean mustResolveOnDSSHost() {
        return mustResolveGoogleAuthOnDSSHost();
    }

    /**
     * Refresh token rotation forces resolution on the backend; otherwise the inherited rule
     * decides.
     */
    @Override
    public boolean mustResolveOnBackend() {
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(
        ConnectionWithBasicCredential.CredentialResolutionContext ctx,
        Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // This check runs only when JVM assertions are enabled. The cast below succeeds only when
        // callers ask for SerializableGoogleAuthCredentials or one of its supertypes.
        assert clazz.isAssignableFrom(SerializableGoogleAuthCredentials.class);
        SerializableGoogleAuthCredentials creds  = getResolvedCredential(ctx);
        return clazz.cast(creds);
    }

    @Override
    public String getType() {
        return VERTEX_AIMODEL_DEPLOYMENT_CONNECTION_TYPE;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only appSecretContent goes through variable expansion; the OAuth2 client secret and all
        // other params stay unchanged.
        params.appSecretContent = vc.expand(params.appSecretContent);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return this.params.dkuProperties;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        // Both conditions must hold: a PER_USER connection that uses a non-OAUTH auth type returns
        // false.
        return this.credentialsMode == CredentialsMode.PER_USER && params.authType == AuthType.OAUTH;
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    /**
     * Each secret gets its own access context, labelled with its field name, before decryption.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("OAuth2 client secret").build(),
            params.oauth2ClientSecret
        );
        params.appSecretContent = cryptoService.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Secret content").build(),
            params.appSecretContent
        );
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The client secret is always passed to encryption, which leaves values that are already
        // encrypted or empty unchanged.
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
            DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("OAuth2 client secret").build(),
            params.oauth2ClientSecret
        );
        // Secret content is encrypted only when it is inline JSON or a dku-secret: reference; any
        // other content is stored as entered.
        if (isInlineJsonOrSecretReference(params.appSecretContent)) {
            params.appSecretContent = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Secret content").build(),
                params.appSecretContent
            );
        }
    }

    /**
     * Blank or null content returns false before the JSON and prefix checks run.
     */
    private static boolean isInlineJsonOrSecretReference(String content) {
        return StringUtils.isNotBlank(content) && (ConnectionWithGoogleAuthCredentials.isJson(content) || content.startsWith("dku-secret:"));
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService)
        throws Exception {
        // The test logic is handed to the shared test service with this connection and the
        // caller's auth context.
        return connectionsTestService.testVertexAIModelDeployment(this, authCtx);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.vertexai");


}
