/*
 * JDBC connection whose driver, URL and credentials come straight from user-set params, with the
 * SQL dialect chosen by name at run time. getDialect looks the name up first among registered
 * custom dialects, loading their class through a per-dialect class loader, and otherwise treats it
 * as a built-in class in com.daltetra.dip.sql. The password is the only built-in secret field:
 * encryptLocalFields and decryptLocalFields rewrite it in place in params, then hand custom fields
 * to the shared helpers. getGlobalCredential reads the password as it stands at call time, in
 * whichever form the last encrypt or decrypt call left it.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.plugin.CustomSQLDialect;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.CustomJavaDialect;
import com.daltetra.dip.sql.CustomJavaDialectDesc;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.CustomSQLDialectsRegistry;
import com.daltetra.dip.sql.DummySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import org.apache.commons.lang.StringUtils;

public class JdbcConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {
    /**
     * Plain settings holder; the base connection reads driver and URL through getDriver and
     * getJdbcUrl, and displayedUrl is only used for display.
     */
    public static class Params extends AbstractSQLConnection.AbstractSQLParams {
        public String  driver;
        public String jdbcurl;
        public String displayedUrl;
        /** Name of the SQL dialect: a registered custom dialect or a class in com.daltetra.dip.sql */
        public String dialectName;
        public String user;
        public String password;

        public boolean supportsBrowsingCatalogs;

        /**
         * Beyond what the parent expands, only driver and dialectName get variables expanded here;
         * jdbcurl, displayedUrl, user and password keep their raw text.
         */
        @Override
        public void expandInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
            super.expandInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
            driver = vc.expand(driver);
            dialectName = vc.expand(dialectName);
        }
    }

    @Override
    public Params getParams() {
        return params;
    }
    public Params params = new Params();

    public static final String connectionType = "JDBC";

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Builds a new dialect instance on every call through a no-argument constructor. A blank or
     * null name falls back to the built-in dummy dialect.
     */
    @Override
    public SQLDialect getDialect() {
        String dialectName = params.dialectName;
        if (StringUtils.isBlank(dialectName)) {
            dialectName = DummySQLDialect.class.getSimpleName();
        }
        try {
            // Registered custom names take priority, so a custom dialect registered under a
            // built-in simple name is the one that gets loaded.
            if (CustomSQLDialectsRegistry.hasDialect(dialectName)) {
                CustomJavaDialectDesc dialectDesc = CustomSQLDialectsRegistry.getDialect(dialectName).getDesc();
                String fullClassName = dialectDesc.dialectClass;
                // Custom dialect classes are loaded through the class loader that the custom
                // dialect service keeps for this dialect name, not the one that loaded this class.
                ClassLoader classLoader = SpringUtils.getBean(CustomJavaDialectsService.class).getClassloader(dialectName);
                Class<?> dialectClass = classLoader.loadClass(fullClassName);
                // A class implementing the plugin CustomSQLDialect interface is wrapped together
                // with its descriptor. A class that is already a SQLDialect is used as is.
                // Anything else is rejected.
                if (CustomSQLDialect.class.isAssignableFrom(dialectClass)) {
                    final CustomSQLDialect customSQLDialect  = (CustomSQLDialect) dialectClass.newInstance();
                    return new CustomJavaDialect(customSQLDialect, dialectDesc);
                } else if (SQLDialect.class.isAssignableFrom(dialectClass)) {
                    return (SQLDialect) dialectClass.newInstance();
                } else {
                    throw ErrorContext.iae("SQL dialect class not found: " + dialectName);
                }

            } else {
                // Built-in names are simple class names. For example, "DummySQLDialect" becomes
                // "com.daltetra.dip.sql.DummySQLDialect".
                String fullClassName = "com.daltetra.dip.sql." + dialectName;
                // Built-in dialects resolve through the class loader of the connections package;
                // an unknown name fails here with ClassNotFoundException.
                Class<?> dialectClass = ConnectionUtils.class.getClassLoader().loadClass(fullClassName);
                if (!SQLDialect.class.isAssignableFrom(dialectClass)) {
                    throw ErrorContext.iae("SQL dialect class not found: " + dialectName);
                }
                Object dialect = dialectClass.newInstance();
                assert dialect instanceof SQLDialect;
                return (SQLDialect) dialect;
            }
        } catch (Exception e) {
            // Every failure, including the "class not found" errors thrown above, reaches the
            // caller as a RuntimeException naming the dialect, with the cause kept.
            throw new RuntimeException("Unable to init SQL dialect: " + dialectName, e);
        }
    }

    @Override
    String getDriver() {
        return params.driver;
    }

    @Override
    String getJdbcUrl() {
        return params.jdbcurl;
    }

    /**
     * A non-blank displayedUrl wins; otherwise the real JDBC URL is shown.
     */
    @Override
    String getDisplayableJdbcUrl() {
        return StringUtils.isNotBlank(params.displayedUrl) ?  params.displayedUrl : getJdbcUrl();
    }

    /**
     * Built fresh from params on each call, so it reflects the current user and password.
     */
    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    /**
     * The secret context names this connection's type, name and the "Password" field. The password
     * is left alone if it is empty or already encrypted. The security settings argument is not
     * read.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    /**
     * Mirrors encryptLocalFields with the same field label; the resolution context supplies the
     * secret visibility and auth context used for decryption.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

}
