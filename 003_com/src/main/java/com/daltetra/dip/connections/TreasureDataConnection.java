/*
 * Configures a Trino JDBC connection to Treasure Data, built either from a full URL or from a
 * region (or custom host) plus port and database. Params holds the user settings and
 * checkConfiguration validates them. getDriver, getJdbcUrl and getJarsDirectory turn those
 * settings into the pieces that getConnectionData_NT packs into connection data. Credentials are
 * reduced to a single API key, which is sent as the JDBC "user" property and also feeds
 * getClientConfig. Free-form custom properties (useSSL, trinoBaseURL, apiBaseURL) override derived
 * values through getCustomProperty, and the password is encrypted and decrypted in place on
 * params.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.treasuredata.TreasureDataClientConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.sql.TreasureDataSQLDialect;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class TreasureDataConnection extends SimpleSQLDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {
    /**
     * Catalog used in region-based URLs; custom-host URLs use params.db instead.
     */
    public static final String DEFAULT_CATALOG = "td-presto";
    public static final String connectionType = "TreasureData";

    public enum TreasureDataDriverMode {
        MANAGED, CUSTOM
    }

    /**
     * Each host is a base domain that gets "api-presto." prepended for JDBC and "api." for the
     * client config; CUSTOM has no host, so params.host is used instead.
     */
    public enum TreasureDataRegion {
        US("treasuredata.com"),
        EUROPE("eu01.treasuredata.com"),
        JAPAN("treasuredata.co.jp"),
        KOREA("ap02.treasuredata.com"),
        CUSTOM(null);

        public final String host;

        TreasureDataRegion(String host) {
            this.host = host;
        }
    }

    public static class Params extends AbstractSQLConnection.AbstractSQLParamsWithStdFields {
        /**
         * The port is only put into custom-host URLs; region URLs leave it out.
         */
        public int port = 443;
        public TreasureDataRegion region = TreasureDataRegion.US;
        public TreasureDataDriverMode driverMode = TreasureDataDriverMode.MANAGED;
        /**
         * When set, this class name replaces the default Trino driver and also makes
         * getJarsDirectory return params.jarsDirectory whatever driverMode says.
         */
        public String driver;
    }

    protected Params params = new Params();

    @Override
    public AbstractSQLConnection.AbstractSQLParams getParams() {
        return params;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public void checkConfiguration() throws CodedException, DKUSecurityException {
        // URL mode needs only the URL; region mode needs a region, plus a host only when the
        // region is CUSTOM.
        if (params.useURL) {
            ConfValidators.checkNotBlank(params.url, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Presto URL");
        } else {
            ConfValidators.checkNotNull(params.region, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Region");
            if (params.region == TreasureDataRegion.CUSTOM) {
                ConfValidators.checkNotBlank(params.host, ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Host");
            }
        }
    }

    /**
     * Shared by all instances and created on the first getDialect call.
     */
    private static TrinoSQLDialect dialect;

    @Override
    public TrinoSQLDialect getDialect() {
        if (dialect == null) {
            dialect = new TreasureDataSQLDialect();
        }

        return dialect;
    }

    @Override
    String getDriver() {
        if (StringUtils.isNotBlank(params.driver)) {
            return params.driver;
        } else {
            return "io.trino.jdbc.TrinoDriver";
        }
    }

    @Override
    String getJdbcUrl() {
        // useSSL defaults to "true" and becomes the SSL query parameter in both derived forms; a
        // full URL is returned untouched.
        String useSSL = getCustomProperty("useSSL").orElse("true");
        if (params.useURL) {
            if (StringUtils.isBlank(params.url))
                throw ErrorContext.iae("Trino connection JDBC URL is not set");
            return params.url;
        } else {
            if (params.region == null || params.region == TreasureDataRegion.CUSTOM) {
                final String jdbcHost = getCustomProperty("trinoBaseURL").orElse("api-presto." + params.host);
                return "jdbc:trino://" + jdbcHost + ":" + params.port + "/" + params.db + "?SSL=" + useSSL;
            } else {
                return "jdbc:trino://api-presto." + params.region.host + "/" + DEFAULT_CATALOG + "?SSL=" + useSSL;
            }
        }
    }

    @Override
    String getJarsDirectory() {
        if (StringUtils.isNotBlank(params.driver))
            return params.jarsDirectory;
        else {
            // MANAGED points at the jars under the install's lib/ivy/jdbc-trino directory; CUSTOM
            // uses the user's directory.
            switch (params.driverMode) {
                case MANAGED:
                    return DKUApp.getInstallFile("lib", "ivy", "jdbc-trino").getAbsolutePath();
                case CUSTOM:
                    return params.jarsDirectory;
            }

            // Both enum cases return, so this throw exists only because the switch has no default
            // and the method needs a result on every path.
            throw new Error("unreachable");
        }
    }

    @Override
    String getDisplayableJdbcUrl() {
        // displayedUrl is used only in URL mode and only when not blank; otherwise the real JDBC
        // URL is shown.
        return params.useURL && StringUtils.isNotBlank(params.displayedUrl) ? params.displayedUrl : getJdbcUrl();
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // The secret context is keyed by connection type, name and field "Password";
        // decryptLocalFields builds the same key, so the two must stay in step.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Password").build(), params.password);
        encryptCustomFields(this, authCtx, cryptoService);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Password").build(), params.password);
        decryptCustomFields(this, ctx, cryptoService);
    }

    @Override
    public List<String> getKnownDriverJars() {
        return super.getKnownDriverJarsFromJarsDirectory();
    }

    @Override
    public InfoMessage.InfoMessages canHaveSparkIntegration() {
        // Returns an empty message list.
        return new InfoMessage.InfoMessages();
    }

    /**
     * Holds the one secret Treasure Data needs; toBasicCredential puts the key in the user slot
     * with no password.
     */
    private static class SerializableTreasureDataCredentials implements ICredentialsService.BasicCredentialConvertible {
        public String apiKey;

        @Override
        public ICredentialsService.BasicCredential toBasicCredential() {
            return new ICredentialsService.BasicCredential(apiKey, null);
        }
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Callers must ask for this class or a supertype, since the cast at the end fails for
        // anything else when assertions are off.
        assert clazz.isAssignableFrom(SerializableTreasureDataCredentials.class);
        final ICredentialsService.Credential decryptedCreds = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(this, ctx);
        final SerializableTreasureDataCredentials creds = new SerializableTreasureDataCredentials();
        if (decryptedCreds instanceof ICredentialsService.BasicCredential) {
            // Example: user "u" with a blank password gives key "u"; password "k" gives key "k"
            // whatever the user is.
            ICredentialsService.BasicCredential basicCreds = (ICredentialsService.BasicCredential) decryptedCreds;
            // The API key is taken from the password, or from the user when no password is set
            creds.apiKey = StringUtils.isNotBlank(basicCreds.password) ? basicCreds.password : basicCreds.user;
        } else if (decryptedCreds instanceof ICredentialsService.SingleFieldCredential) {
            ICredentialsService.SingleFieldCredential singleFieldCredential = (ICredentialsService.SingleFieldCredential) decryptedCreds;
            creds.apiKey = singleFieldCredential.value;
        } else {
            // Any other credential kind is rejected instead of leaving the key null.
            throw new IllegalStateException("Unhandled credentials:" + decryptedCreds.getClass().getName());
        }

        return clazz.cast(creds);
    }

    @Override
    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey) throws DKUSecurityException, SQLException {
        final SerializableTreasureDataCredentials creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableTreasureDataCredentials.class);
        // Driver, URL and jar directory come from the methods above; fillConnectionData runs
        // before the user property is added.
        final SQLConnectionProvider.GenericSQLConnectionData cd = new SQLConnectionProvider.GenericSQLConnectionData(getType(), getDialect(), this, getDriver(), getJdbcUrl(), getJarsDirectory());
        fillConnectionData(cd);
        // The API key is passed as the JDBC "user" property, which is how the Trino driver
        // receives it here.
        cd.withProperty(new AbstractSQLConnection.CustomDatabaseProperty("user", creds.apiKey, true));
        return cd;
    }

    public TreasureDataClientConfig getClientConfig(AuthCtx authCtx, String projectKey) throws DKUSecurityException, IOException, SQLException {
        final SerializableTreasureDataCredentials creds = getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableTreasureDataCredentials.class);

        // URL mode, a null region and CUSTOM all require the apiBaseURL property because no region
        // host is available. Example: KOREA gives "api.ap02.treasuredata.com".
        if (params.useURL || params.region == null || params.region == TreasureDataRegion.CUSTOM) {
            final Optional<String> apiBaseURL = getCustomProperty("apiBaseURL");
            if (apiBaseURL.isEmpty()) {
                throw new IllegalArgumentException("apiBaseURL property not set. It must be set when using a custom URL");
            }
            return new TreasureDataClientConfig(apiBaseURL.get(), getProxySettings(), creds.apiKey);
        } else {
            String host = "api." + params.region.host;
            return new TreasureDataClientConfig(host, null, null, getProxySettings(), creds.apiKey);
        }
    }

    /**
     * Matches names exactly and returns the value of the first matching property, so a later
     * duplicate is ignored; a blank name yields empty.
     */
    private Optional<String> getCustomProperty(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            return Optional.empty();
        }

        return params.properties.stream()
                .filter(p -> propertyName.equals(p.name))
                .map(p -> p.value)
                .findFirst();
    }
}
