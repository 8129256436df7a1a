/*
 * KDB+ connection using a fixed driver class and the KDB dialect. It builds its JDBC URL either
 * from host and port or from a user-supplied URL, chosen by useURL. The password is encrypted and
 * decrypted in place the same way as for other basic-credential connections.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.KDBSQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import org.apache.commons.lang.StringUtils;

public class KDBPlusConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    public static final String connectionType = "KDBPlus";

    public static class Params extends AbstractSQLConnection.AbstractSQLParams {
        public String host;
        public int port;
        public String user;
        public String password;
        public boolean useURL;
        public String url;
        public String displayedUrl;
        public String fetchSize;

        /**
         * Expands variables in host, credentials, URL, displayed URL and fetch size; port is an
         * int and is never expanded.
         */
        @Override
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            super.expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
            host = vc.expand(host);
            user = vc.expand(user);
            password = vc.expand(password);
            url = vc.expand(url);
            displayedUrl = vc.expand(displayedUrl);
            fetchSize = vc.expand(fetchSize);
        }
    }

    public Params params = new Params();

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public KDBSQLDialect getDialect() {
        return new KDBSQLDialect();
    }

    /**
     * Driver class name is fixed and not configurable.
     */
    @Override
    String getDriver() {
        return "kx.jdbc.jdbc";
    }

    @Override
    String getJdbcUrl() {
        // In URL mode a blank url is an error rather than a fallback to host and port.
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("KDB+ connection JDBC URL is not set");
            }
            return params.url;
        } else {
            // For example host "db1" and port 5001 give "jdbc:q:db1:5001". An unset port yields
            // ":0" and a null host is written as "null".
            return "jdbc:q:" + params.host + ":" + params.port;
        }
    }

    /**
     * displayedUrl is honoured only in URL mode; in host and port mode the built URL is always
     * shown.
     */
    @Override
    String getDisplayableJdbcUrl() {
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ?  params.displayedUrl : getJdbcUrl();
    }

    /**
     * Uses the password in whichever form, encrypted or decrypted, params currently hold.
     */
    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    /**
     * Encrypts the "Password" field unless it is empty or already encrypted, then the custom
     * fields; the security settings argument is not read.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    /**
     * Decrypts with the visibility and auth context from the resolution context, using the same
     * field label as encryption.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

}
