/*
 * Describes access to AWS SageMaker rather than a place to store data: the constructor turns off
 * writes, managed datasets and managed folders, and isADataStoringConnection returns false. It
 * holds a region or endpoint on top of the inherited AWS authentication settings and resolves
 * credentials through getResolvedCredential. The secret key and custom credentials-provider
 * parameters are encrypted for storage and decrypted for use. Variable expansion rewrites the
 * params in place, and connection testing goes to ConnectionsTestService.testSageMaker_NT.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SageMakerConnection extends DSSConnection implements ConnectionWithEncryptedFields, ConnectionWithAWSAuthCredentials {

    public static class Params extends AWSAuthParams {
        public String regionOrEndpoint;
    }

    public Params params = new Params();

    /**
     * All three capability flags are set to false at construction, so a new instance starts
     * read-only with no managed datasets or folders.
     */
    public SageMakerConnection() {
        // read-write
        this.allowWrite = false;
        //rw managed dataset
        this.allowManagedDatasets = false;
        // r-w managed folder
        this.allowManagedFolders = false;
    }

    public static final String SAGEMAKER_CONNECTION_TYPE = "SageMaker";

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret key is encrypted only when secureSecretKeys is on; the custom
        // credentials-provider parameters go through encryptList regardless.
        if (securitySettings.secureSecretKeys) {
            params.secretKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Secret key").build(), params.secretKey);
        }
        AbstractSQLConnection.CustomDatabaseProperty.encryptList(authCtx,this,this.params.customAWSCredentialsProviderParams,cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Decryption of the secret key is not gated on secureSecretKeys, unlike encryption above.
        params.secretKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Secret key").build(), params.secretKey);
        AbstractSQLConnection.CustomDatabaseProperty.decryptList(this,ctx,params.customAWSCredentialsProviderParams,cryptoService);
    }

    @Override
    public boolean mustResolveOnDSSHost() {
        return mustResolveAWSAuthOnDSSHost();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert is checked only with assertions enabled; otherwise clazz.cast throws
        // ClassCastException on a type mismatch.
        assert(clazz.isAssignableFrom(SerializableAWSCredential.class));
        final SerializableAWSCredential creds =  getResolvedCredential(ctx);
        return  clazz.cast(creds);
    }

    @Override
    public String getType() {
        return SAGEMAKER_CONNECTION_TYPE;
    }

    @Override
    public IAWSAuthParams getIAWSAuthNonResolvedParams() {
        return params;
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public CredentialsMode getCredentialsMode() {
        return credentialsMode;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Access and secret keys are expanded only in KEYPAIR mode; the region or endpoint is
        // expanded in every mode.
        if (params.credentialsMode == AWSCredentialMode.KEYPAIR) {
            params.accessKey = vc.expand(params.accessKey);
            params.secretKey = vc.expand(params.secretKey);
        }
        params.regionOrEndpoint = vc.expand(params.regionOrEndpoint);
    }


    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // Params has no dkuProperties field, so a new empty list is returned on each call and
        // anything a caller adds to it is not kept.
        return new ArrayList<>();
    }

    @Override
    public boolean isADataStoringConnection() {
        return false;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testSageMaker_NT(authCtx, this);
    }

}
