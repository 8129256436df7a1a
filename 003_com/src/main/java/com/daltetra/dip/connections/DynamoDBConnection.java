/*
 * Holds this connection type's settings and plugs them into the shared connection lifecycle:
 * variable expansion, basic-credential lookup, secret-key encryption and decryption, custom
 * properties and connection testing. The "DynamoDB" type string matches the key registered in
 * DkuConnectionDeserializer, and getType is what deserialization writes back into the type field.
 * When useDefaultCredentials is set, the access key and secret key are neither expanded nor
 * reported as a basic credential.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.variables.VariablesContext;

import java.util.ArrayList;
import java.util.List;

public class DynamoDBConnection extends SimpleDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    public static class Params extends DkuConnectionParams {
        /**
         * Defaults to false, so a new connection expects an explicit access key and secret key.
         */
        public boolean useDefaultCredentials = false;
        public String accessKey;
        public SecretString secretKey;
        public String regionOrEndpoint;
        public ConnectionMode mode;
        public int port;
        public String hostname;
        public CapacityMode rwCapacityMode;
        public long readCapacity = 1;
        public long writeCapacity = 1;

        public enum ConnectionMode {
            LOCAL,
            WEBSERVICE
        }

        public enum CapacityMode {
            ON_DEMAND,
            PROVISIONED
        }

        @Override
        public String toString() {
            // Leaves secretKey out, so logging Params, or the connection's own toString that
            // embeds it, does not print the secret.
            return "Params{" +
                   "useDefaultCredentials=" + useDefaultCredentials +
                   ", accessKey='" + accessKey + '\'' +
                   ", regionOrEndpoint='" + regionOrEndpoint + '\'' +
                   ", mode=" + mode +
                   ", port=" + port +
                   ", hostname='" + hostname + '\'' +
                   ", rwCapacityMode=" + rwCapacityMode +
                   ", readCapacity=" + readCapacity +
                   ", writeCapacity=" + writeCapacity +
                   '}';
        }

        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public Params params = new Params();
    public static final String connectionType = "DynamoDB";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Skipping the key fields under default credentials matches actuallyHasBasicCredential,
        // which reports no basic credential in that case.
        if (!params.useDefaultCredentials) {
            params.accessKey = vc.expand(params.accessKey);
            // The secret is unwrapped to plain text, expanded, and wrapped again in a new
            // SecretString.
            params.secretKey = SecretString.buildOrNull(vc.expand(SecretString.getSecretOrNull(params.secretKey)));
        }
        params.regionOrEndpoint = vc.expand(params.regionOrEndpoint);
        params.hostname = vc.expand(params.hostname);
    }


    @Override
    public boolean actuallyHasBasicCredential() {
        // A null params also counts as having no basic credential, so the question can be asked
        // before params is populated.
        return params != null && !params.useDefaultCredentials;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Builds the pair from whatever secretKey holds at that moment, which may be the encrypted
        // form if encryptLocalFields replaced it.
        return new ICredentialsService.BasicCredential(params.accessKey, SecretString.getSecretOrNull(params.secretKey));
    }


    @Override
    protected void encryptLocalFields(AuthCtx authCtx,
            PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Encryption happens only when the security settings enable secureSecretKeys; otherwise
        // the secret stays as stored, whereas FTPConnection encrypts unconditionally.
        if (securitySettings.secureSecretKeys) {
            params.secretKey = cryptoService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx)
                            .connection(type, name)
                            .field("Secret key")
                            .build(),
                    params.secretKey);
        }
    }
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Decryption runs regardless of security settings, with the same connection type, name and
        // "Secret key" label used for encryption, plus the caller's secret visibility.
        params.secretKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Secret key")
                .build(),
            params.secretKey);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // Returns the live list, so changes made by a caller land in params.
        return params.dkuProperties;
    }

    @Override
    public String toString() {
        return "DynamoDBConnection{" +
               "name='" + name + '\'' +
               ", type='" + type + '\'' +
               ", params=" + params +
               '}';
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testDynamoDB(authCtx, this);
    }

}
