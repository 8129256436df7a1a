/*
 * Configures a Netezza JDBC connection from host, port and database, with the standard SQL fields
 * inherited by Params. The JDBC URL is always built from those fields, since this class reads no
 * user-supplied URL, and the displayed URL is the same string. The password and custom fields are
 * encrypted and decrypted in place, and getGlobalCredential pairs user and password.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.NetezzaSQLDialect;

public class NetezzaConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    public static final String connectionType = "Netezza";

    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        /**
         * Defaults to 5480 when not configured.
         */
        public int port = 5480;
        public Params() {
            super();
        }
    }

    /**
     * getParams exposes this through the base type AbstractSQLParams.
     */
    protected Params params = new Params();

    @Override
    public AbstractSQLParams getParams() {
        return params;
    }

    // ----------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------

    public NetezzaConnection() {
    }

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Static, so after the first getDialect call every Netezza connection shares one dialect
     * instance.
     */
    private static NetezzaSQLDialect dialect;

    @Override
    public NetezzaSQLDialect getDialect() {
        if (dialect == null) {
            dialect = new NetezzaSQLDialect();
        }
        return dialect;
    }

    @Override
    String getDriver() {
        return "org.netezza.Driver";
    }

    @Override
    String getJdbcUrl() {
        return "jdbc:netezza://" + params.host + ":" + params.port + "/" + params.db;
    }

    @Override
    String getDisplayableJdbcUrl() {
        // Nothing in the URL is masked, so the displayed URL equals the real one.
        return getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from the fields as they currently stand, so the password is plain only after
        // decryptLocalFields has run.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("Password")
                .build(), params.password);
        // Custom fields are encrypted after the password, through the shared helper with the same
        // auth context.
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("Password").build(), params.password);
        // Custom fields are decrypted after the password, mirroring the order in
        // encryptLocalFields.
        decryptCustomFields(this, ctx, cryptoService);
    }
}
