/*
 * Describes an FTP connection and plugs it into the shared connection lifecycle and the
 * file-system provider contract. The user and password double as the global basic credential; the
 * password is encrypted each time local fields are encrypted, and getResolvedCredential obtains
 * the decrypted pair through ConnectionCredentialUtils. The connection reports itself as a file
 * system, exposes the provider type "FTP" and takes allowManagedFolders from an inherited field.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class FTPConnection extends SimpleDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields, FSProviderizableConnection {

    public static class Params extends DkuConnectionParams {
        public String host;
        /**
         * 21 is the standard FTP control port, kept when the stored JSON gives no port, because
         * Gson runs the no-argument constructor and its field initializers.
         */
        public int port = 21;
        public String user;
        /**
         * Unlike DynamoDBConnection's SecretString, this is a plain String holding clear text or
         * the encrypted form, depending on whether encryptLocalFields or decryptLocalFields ran
         * last.
         */
        public String password;
        public String path;
        public String file;
        public int connectionLimit;
        public boolean passive;
        public FilesBasedDatasetNamingRule namingRule = new FilesBasedDatasetNamingRule();
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
    }

    public Params params = new Params();
    public static final String connectionType = "FTP";

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Every field, the password included, is expanded each time, with no default-credentials
        // branch as in DynamoDBConnection.
        params.host = vc.expand(params.host);
        params.user = vc.expand(params.user);
        params.password = vc.expand(params.password);
        params.path = vc.expand(params.path);
        params.file = vc.expand(params.file);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    /** The decrypted user and password that this connection uses in the given context */
    public ICredentialsService.BasicCredential getResolvedCredential(CredentialResolutionContext ctx) throws java.io.IOException, com.daltetra.dip.exceptions.DKUSecurityException {
        // Unlike getGlobalCredential, which returns the stored fields as they are, this goes
        // through ConnectionCredentialUtils for the decrypted pair and may throw IOException or
        // DKUSecurityException.
        return ConnectionCredentialUtils.getDecryptedBasicCredential_autoTXN(this, ctx);
    }
    @Override
    protected void encryptLocalFields(AuthCtx authCtx,
            PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The security-settings argument is ignored, so the password is encrypted on each call,
        // whereas DynamoDBConnection first checks secureSecretKeys.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(
            DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(),
            params.password);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Uses the same connection type, name and "Password" label as encryption, with the
        // caller's secret visibility.
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
            .authCtx(ctx.authCtx)
            .connection(type, name)
            .field("Password")
            .build(),
        params.password);
    }

    @Override
    public List<String> getProviderTypes() {
        // Returns a new mutable list on each call, so callers may change it without affecting the
        // connection.
        return Lists.newArrayList("FTP");
    }

    @Override
    public boolean allowManagedFolders() {
        // allowManagedFolders is a field inherited from a parent class, not a member of Params.
        return allowManagedFolders;
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    public boolean isFSLike() {
        return true;
    }

    @Override
    public boolean isFS() {
        return true;
    }
}
