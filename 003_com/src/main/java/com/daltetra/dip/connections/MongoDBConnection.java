/*
 * Defines a MongoDB connection configured either by a full URI or by host, port and database,
 * together with a user and a password. Variables are expanded into the text fields at DAO level,
 * the password is encrypted and decrypted in place, and getGlobalCredential pairs user and
 * password. toString shows the display URI instead of the raw one and leaves the password out.
 * Connection testing is handed to the shared test service.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.variables.VariablesContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MongoDBConnection extends SimpleDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields  {

    public static class Params extends DkuConnectionParams {
        /**
         * Chooses between uri and the separate host, port and database fields, and also decides
         * whether displayURI can be shown.
         */
        public boolean useURI;
        public String uri;
        /**
         * Shown instead of uri by getDisplayableUri when useURI is set and this value is not
         * blank.
         */
        public String displayURI;
        public String host;
        public String user;
        public String password;
        public String db;
        /**
         * Defaults to 27017 when not configured.
         */
        public int port = 27017;
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<AbstractSQLConnection.CustomDatabaseProperty>();
        public Params() {
            super();
        }
        @Override
        public String toString() {
            // The password and displayURI fields are left out, and the URI printed is the one
            // getDisplayableUri picks.
            return "Params{" +
                    "useURI=" + useURI +
                    ", uri='" + getDisplayableUri() + '\'' +
                    ", host='" + host + '\'' +
                    ", user='" + user + '\'' +
                    ", db='" + db + '\'' +
                    ", port=" + port +
                    '}';
        }
        public String getDisplayableUri() {
            // With useURI true and displayURI blank, or with useURI false, the raw uri is
            // returned; only useURI true with a non-blank displayURI returns displayURI.
            return useURI && StringUtils.isNotBlank(displayURI) ? displayURI : uri;
        }
    }

    public Params params = new Params();
    public static final String connectionType = "MongoDB";

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Only the string fields are expanded; port, useURI and dkuProperties stay as stored.
        params.uri = vc.expand(params.uri);
        params.displayURI = vc.expand(params.displayURI);
        params.host =  vc.expand(params.host);
        params.user =  vc.expand(params.user);
        // The password is expanded too, so a variable reference can supply it.
        params.password =  vc.expand(params.password);
        params.db = vc.expand(params.db);
    }


    // ----------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------

    public MongoDBConnection() {
    }


    @Override
    public String getType() {
        return "MongoDB";
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from the fields as they currently stand, so the password is plain only after
        // decryptLocalFields has run.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The field label Password here is the same one decryptLocalFields uses to reverse this.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(), params.password);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password").build(), params.password);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    @Override
    public String toString() {
        // The embedded params part comes from Params.toString, which leaves the password out.
        return "MongoDBConnection{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", params=" + params +
                '}';
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testMongoDB(authCtx, this);
    }
}
