/*
 * Models an SQS connection by holding a region or endpoint plus inherited AWS authentication
 * settings, and turns them into a ready-to-use SqsClient. getSQSClient gets a builder from the
 * AWSClientBrokerService Spring bean, applies proxy settings outside the Spark driver, sets the
 * region or endpoint, and attaches static key-pair credentials unless environment credentials
 * could be used. Credential lookups go through getResolvedCredential, and the secret key and
 * custom credentials-provider parameters are encrypted for storage and decrypted for use. Variable
 * expansion rewrites the params in place, and connection testing is handed to
 * ConnectionsTestService.testSQS.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClientBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SQSConnection extends DSSConnection implements ConnectionWithEncryptedFields, StreamingConnection,
        ConnectionWithAWSAuthCredentials {

    public SQSConnection() {

    }

    /**
     * Serialized settings; credentialsMode, accessKey, secretKey and
     * customAWSCredentialsProviderParams come from AWSAuthParams and are used by the methods
     * below.
     */
    public static class Params extends AWSAuthParams {
        public String regionOrEndpoint;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public Params params = new Params();
    public static final String connectionType = "SQS";

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Keys are expanded only in KEYPAIR mode; in any other mode accessKey and secretKey are
        // left exactly as stored, while the region or endpoint is expanded in every mode.
        if (params.credentialsMode == AWSCredentialMode.KEYPAIR) {
            params.accessKey = vc.expand(params.accessKey);
            params.secretKey = vc.expand(params.secretKey);
        }
        params.regionOrEndpoint = vc.expand(params.regionOrEndpoint);
    }

    @Override
    public String getType() {
        return connectionType;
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
    public boolean mustResolveOnDSSHost() {
        return mustResolveAWSAuthOnDSSHost();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert runs only when assertions are enabled; without it, clazz.cast still throws
        // ClassCastException if the resolved credential is not an instance of clazz.
        assert(clazz.isAssignableFrom(SerializableAWSCredential.class));
        final SerializableAWSCredential creds =  getResolvedCredential(ctx);
        return  clazz.cast(creds);
    }

    public SqsClient getSQSClient(AuthCtx authCtx) throws IOException, DKUSecurityException {
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        final SqsClientBuilder clientBuilder = awsClientBrokerService.createSqsClientBuilder();
        // Proxy settings from this connection are applied to the HTTP client only when not running
        // in the Spark driver; there the builder keeps whatever HTTP client setup the broker gave
        // it.
        if (!ApplicationConfigurator.isInSparkDriver()) {
            ProxyUtils.addHttpClientBuilderAndApplyProxySettings(getProxySettings(), clientBuilder);
        }
        String region = params.regionOrEndpoint;
        AWSClientBrokerService.setRegionOrEndpoint(region, clientBuilder);

        // When environment credentials could be used, no credentials provider is set here, so the
        // client relies on whatever the builder already has.
        if (!couldRunWithEnvironmentCredentials(params)) {
            SerializableAWSCredential cred = getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), SerializableAWSCredential.class);
            // isBlank treats null, empty and whitespace-only keys alike, and the access key is
            // checked before the secret key, so a config missing both reports the access key.
            if (StringUtils.isBlank(cred.accessKey)) {
                throw new CodedIOException(ConnectionCodes.ERR_CONNECTION_SQS_INVALID_CONFIG, "Invalid SQS account configuration: missing accessKey parameter");
            }
            if (StringUtils.isBlank(cred.secretKey)) {
                throw new CodedIOException(ConnectionCodes.ERR_CONNECTION_SQS_INVALID_CONFIG, "Invalid SQS account configuration: missing secretKey parameter");
            }
            clientBuilder.credentialsProvider(StaticCredentialsProvider.create(cred.toAWSCredentials()));
        }

        return clientBuilder.build();
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret key is encrypted only when secureSecretKeys is on, while the custom
        // credentials-provider parameters are passed to encryptList on every call.
        if(securitySettings.secureSecretKeys) {
            this.params.secretKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Secret key").build(), this.params.secretKey);
        }
        AbstractSQLConnection.CustomDatabaseProperty.encryptList(authCtx,this,this.params.customAWSCredentialsProviderParams,cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Unlike encryption, this step is not gated on secureSecretKeys; the same "Secret key"
        // field label is used in both directions.
        params.secretKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Secret key").build(),params.secretKey);
        AbstractSQLConnection.CustomDatabaseProperty.decryptList(this,ctx,params.customAWSCredentialsProviderParams,cryptoService);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // Returns the live list held in params, so changes made by a caller show up in the stored
        // connection.
        return this.params.dkuProperties;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testSQS(authCtx, this);
    }

}
