/*
 * Stores Twitter API and token key pairs for a connection, expands variables in them, and encrypts
 * or decrypts the two secret fields. It hands all four values back as a credentials object, and
 * connection testing is delegated to ConnectionsTestService.
 */
package com.daltetra.dip.connections;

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

public class TwitterConnection extends DSSConnection implements ConnectionWithEncryptedFields {
    
    /**
     * Flat copy of the four Params values, returned by getFullyResolvedCredentials_internal.
     */
    public static class SerializableTwitterCredentials {
        public String api_key;
        public String api_secret;
        public String token_key;
        public String token_secret;
    }

    public static class Params extends DSSConnection.DkuConnectionParams {
        public String api_key;
        public  String api_secret;
        public String token_key;
        public String token_secret;
        /**
         * Connection-level dku properties, returned by getDkuPropertiesInternal; the list starts
         * empty rather than null.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();
    }

    public Params params = new Params();
    public static final String connectionType = "Twitter";

    public TwitterConnection() {}

    public TwitterConnection(String name) {
        this.name = name;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        params.api_key = vc.expand(params.api_key);
        params.api_secret = vc.expand(params.api_secret);
        params.token_key = vc.expand(params.token_key);
        params.token_secret = vc.expand(params.token_secret);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException{
        assert clazz.isAssignableFrom(SerializableTwitterCredentials.class);
        SerializableTwitterCredentials creds = new SerializableTwitterCredentials();

        creds.api_key = params.api_key;
        creds.api_secret = params.api_secret;
        creds.token_key = params.token_key;
        creds.token_secret = params.token_secret;

        return clazz.cast(creds);

    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Only api_secret and token_secret are encrypted; api_key and token_key stay as typed.
        params.api_secret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API secret").build(),params.api_secret);
        params.token_secret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Token secret").build(),params.token_secret);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // The labels "API secret" and "Token secret" must match those used when encrypting, so
        // that the same secret context is rebuilt.
        params.api_secret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API secret").build(),params.api_secret);
        params.token_secret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Token secret").build(),params.token_secret);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Testing is delegated to the service's Twitter check, which receives this whole
        // connection.
        return connectionsTestService.testTwitter(this);
    }
}
