/*
 * Kafka streaming connection that turns its params into Kafka client Properties and ksqlDB
 * settings. Secrets live in params and are encrypted or decrypted in place.
 * getFullyResolvedCredentials_internal gathers them into a SerializableKafkaCredentials, and
 * buildBasicProperties and getKSqlParameters read secrets only through that object, resolved by
 * the parent class. buildBasicProperties applies the security mode, then SSL settings, then custom
 * properties, and the custom ones can override anything set before them.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class KafkaConnection extends DSSConnection implements ConnectionWithEncryptedFields, StreamingConnection {

    /**
     * check only validates bootstrapServers; the security-specific fields are validated when
     * buildBasicProperties runs.
     */
    public static class KafkaConnectionParams extends DSSConnection.DkuConnectionParams {
        public String bootstrapServers;

        /**
         * Defaults to NONE, so an unset mode gives PLAINTEXT or SSL depending on sslEnabled.
         */
        public KafkaSecurityMode securityMode = KafkaSecurityMode.NONE;

        // ssl configuration
        public boolean sslEnabled;
        public String sslTruststoreLocation;
        public SecretString sslTruststorePassword;

        public boolean sslClientAuth;

        // only if ssl client auth
        public String sslKeystoreLocation;
        public SecretString sslKeystorePassword;
        public SecretString sslKeyPassword;

        // kerberos auth configuration
        public boolean kerberosUseDSSKeytab;
        public String kerberosPrincipal;
        public String kerberosKeytab;
        public String kerberosServiceName;

        // sasl auth configuration
        public SecretString saslJAASConfig;
        public String saslMechanism;

        public KsqlConnectionParams ksqlConnectionParams = new KsqlConnectionParams();
        public List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        public void check() {
            if (StringUtils.isBlank(bootstrapServers)) {
                throw ErrorContext.iae("missing bootstrap servers for Kafka connection");
            }
        }
    }


    /**
     * Carries every secret the Kafka and ksqlDB settings need, plus the custom properties, as
     * returned by credential resolution.
     */
    public static class SerializableKafkaCredentials {
        public SecretString sslTruststorePassword;
        public SecretString sslKeystorePassword;
        public SecretString sslKeyPassword;

        public SecretString ksqlSslKeyPassword;
        public SecretString ksqlBasicAuthPassword;
        public SecretString ksqlSslKeystorePassword;
        public List<AbstractSQLConnection.CustomDatabaseProperty> properties = new ArrayList<>();
        public SecretString saslJAASConfig;
    }

    public enum KafkaSecurityMode {
        NONE,
        KERBEROS,
        SASL,
        CUSTOM
    }

    public static class KsqlConnectionParams {

        public boolean sslClientAuthEnabled;
        public String sslKeystoreLocation;
        public SecretString sslKeystorePassword;
        public SecretString sslKeyPassword;

        public boolean basicAuthentication;
        public String basicAuthUser;
        public SecretString basicAuthPassword;
        public String serverUrl;

        public String serverVersion;
    }
    
    /**
     * Resolves credentials with a context whose auth context and project key are both null, then
     * fills the three ksqlDB password fields of a deep copy from those credentials.
     */
    public KsqlConnectionParams getKSqlParameters() throws DKUSecurityException, IOException {
        SerializableKafkaCredentials creds = getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(null, null), SerializableKafkaCredentials.class);

        KsqlConnectionParams ksqlConnectionParams = JSON.deepCopy(params.ksqlConnectionParams);
        ksqlConnectionParams.basicAuthPassword = creds.ksqlBasicAuthPassword;
        ksqlConnectionParams.sslKeystorePassword = creds.ksqlSslKeystorePassword;
        ksqlConnectionParams.sslKeyPassword = creds.ksqlSslKeyPassword;
        return ksqlConnectionParams;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        params.bootstrapServers = vc.expand(params.bootstrapServers);
    }

    /**
     * Reads the secret fields as they currently stand in params. The assert requires callers to
     * ask for SerializableKafkaCredentials or a supertype, and the final cast depends on that.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(SerializableKafkaCredentials.class);
        SerializableKafkaCredentials creds = new SerializableKafkaCredentials();

        creds.sslKeyPassword = params.sslKeyPassword;
        creds.sslKeystorePassword = params.sslKeystorePassword;
        creds.sslTruststorePassword = params.sslTruststorePassword;
        creds.properties.addAll(params.properties);
        creds.ksqlBasicAuthPassword = params.ksqlConnectionParams.basicAuthPassword;
        creds.ksqlSslKeyPassword = params.ksqlConnectionParams.sslKeyPassword;
        creds.ksqlSslKeystorePassword = params.ksqlConnectionParams.sslKeystorePassword;
        creds.saslJAASConfig = params.saslJAASConfig;

        return clazz.cast(creds);
    }

    /**
     * An empty value either fails with message, when message is non-blank, or stores defaultValue.
     * For example a null truststore password with default "" stores "". Callers that pass a null
     * default always pass a message, because Properties rejects null values.
     */
    private void putPropWithDefault(Properties props, String key, String value, String defaultValue, String message) {
        if (StringUtils.isEmpty(value)) {
            if (StringUtils.isNotBlank(message)) {
                throw new IllegalArgumentException(message);
            } else {
                props.put(key, defaultValue);
            }
        } else {
            props.put(key, value);
        }
    }

    /**
     * Unwraps the secret, null if absent, and applies the same rules as the String overload.
     */
    private void putPropWithDefault(Properties props, String key, SecretString value, String defaultValue, String message) {
        putPropWithDefault(props, key, SecretString.getSecretOrNull(value), defaultValue, message);
    }

    /**
     * Credentials are resolved first with the caller's auth context and project key, so passwords
     * and the JAAS config come from the resolved copy, not directly from params.
     */
    public Properties buildBasicProperties(AuthCtx authCtx, String projectKey) throws DKUSecurityException, IOException {

        SerializableKafkaCredentials creds = getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), SerializableKafkaCredentials.class);
        Properties props = new Properties();
        // Mandatory: missing bootstrap servers fail with an IllegalArgumentException before any
        // security setting is looked at.
        putPropWithDefault(props, "bootstrap.servers", params.bootstrapServers, null, "Bootstrap servers cannot be empty");
        // KERBEROS and SASL both map to SASL_SSL or SASL_PLAINTEXT. CUSTOM sets no protocol here
        // and leaves it to custom properties.
        if (params.securityMode == KafkaSecurityMode.NONE) {
            props.put("security.protocol", params.sslEnabled ? "SSL" : "PLAINTEXT");
        } else if (params.securityMode == KafkaSecurityMode.KERBEROS) {
            props.put("security.protocol", params.sslEnabled ? "SASL_SSL" : "SASL_PLAINTEXT");
        } else if (params.securityMode == KafkaSecurityMode.SASL) {
            props.put("security.protocol", params.sslEnabled ? "SASL_SSL" : "SASL_PLAINTEXT");
        }

        if (params.securityMode == KafkaSecurityMode.KERBEROS) { // KERBEROS security
            String jaasConfigPattern;
            // With the DSS keytab, the JAAS entry points at the ticket cache from HadoopLoader's
            // environment lookup, and a blank cache path is an error.
            if (params.kerberosUseDSSKeytab) {
                jaasConfigPattern = "com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true ticketCache=\"%s\";";
                String ticketCache = HadoopLoader.getTicketCacheEnvVar();
                if (StringUtils.isBlank(ticketCache)) {
                    throw new IllegalArgumentException("Unable to find the ticket cache maintained by DSS");
                }
                String jaasConfig = String.format(jaasConfigPattern, ticketCache);
                props.put("sasl.jaas.config", jaasConfig);
            } else {
                // For example keytab "/etc/k.keytab" and principal "svc" give
                // keyTab="/etc/k.keytab" principal="svc". Unset values are formatted as "null",
                // since they are not checked.
                jaasConfigPattern = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true keyTab=\"%s\" principal=\"%s\";";
                String jaasConfig = String.format(jaasConfigPattern, params.kerberosKeytab, params.kerberosPrincipal);
                props.put("sasl.jaas.config", jaasConfig);
            }
            props.put("sasl.mechanism", "GSSAPI");
            // The Kerberos service name is optional and omitted when blank.
            if (StringUtils.isNotBlank(params.kerberosServiceName)) {
                props.put("sasl.kerberos.service.name", params.kerberosServiceName);
            }
        } else if (params.securityMode == KafkaSecurityMode.SASL) { // SASL security
            // SASL mode requires both a JAAS body, taken from the resolved credentials, and a
            // mechanism, taken from params.
            putPropWithDefault(props, "sasl.jaas.config", creds.saslJAASConfig, null, "JAAS  config body is mandatory");
            putPropWithDefault(props, "sasl.mechanism", params.saslMechanism, null, "SASL mechanism is mandatory");
        }

        // Truststore location is required when SSL is on, while passwords default to the empty
        // string. Keystore settings are only added with client auth enabled.
        if (params.sslEnabled) {
            putPropWithDefault(props, "ssl.truststore.location", params.sslTruststoreLocation, null, "The truststore location is mandatory");
            putPropWithDefault(props, "ssl.truststore.password", creds.sslTruststorePassword, "", null);
            if (params.sslClientAuth) {
                putPropWithDefault(props, "ssl.keystore.location", params.sslKeystoreLocation, null, "The keystore location is mandatory");
                putPropWithDefault(props, "ssl.keystore.password", creds.sslKeystorePassword, "", null);
                putPropWithDefault(props, "ssl.key.password", creds.sslKeyPassword, "", null);
            }
        }

        // Custom properties go in last and replace any key already set above.
        for (AbstractSQLConnection.CustomDatabaseProperty cdp : creds.properties) {
            props.put(cdp.name, cdp.value);
        }

        return props;
    }

    public KafkaConnectionParams params = new KafkaConnectionParams();

    public static final String connectionType = "Kafka";

    @Override
    public String getType() {
        return connectionType;
    }

    /**
     * Custom properties flagged secret are encrypted only when the security settings enable
     * secureSecretKeys. The fixed password fields and the JAAS config are always encrypted unless
     * empty or already encrypted. Each secret context names this connection and a field label.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings settings) {
        if (settings.secureSecretKeys) {
            for (AbstractSQLConnection.CustomDatabaseProperty property : params.properties) {
                if (property.secret) {
                    property.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field(property.name).build(), property.value);
                }
            }
        }

        params.sslTruststorePassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("SSL Truststore password").build(), params.sslTruststorePassword);
        params.sslKeystorePassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("SSL keystore password").build(), params.sslKeystorePassword);
        params.sslKeyPassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("SSL key password").build(), params.sslKeyPassword);

        params.ksqlConnectionParams.sslKeyPassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("KSQL SSL keystore password").build(), params.ksqlConnectionParams.sslKeyPassword);
        params.ksqlConnectionParams.basicAuthPassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("KSQL basic auth password").build(), params.ksqlConnectionParams.basicAuthPassword);
        params.ksqlConnectionParams.sslKeystorePassword = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("KSQL SSL keystore password").build(), params.ksqlConnectionParams.sslKeystorePassword);

        params.saslJAASConfig = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("SASL JAAS config").build(), params.saslJAASConfig);

    }

    /**
     * Unlike encryption, every secret custom property is decrypted regardless of the security
     * settings, and values that are not encrypted are left as they are.
     */
    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        for (AbstractSQLConnection.CustomDatabaseProperty property : params.properties) {
            if (property.secret) {
                property.value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field(property.name).build(), property.value);
            }
        }

        params.sslTruststorePassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("SSL Truststore password").build(), params.sslTruststorePassword);
        params.sslKeystorePassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("SSL keystore password").build(), params.sslKeystorePassword);
        params.sslKeyPassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("SSL key password").build(), params.sslKeyPassword);

        params.ksqlConnectionParams.sslKeyPassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("KSQL SSL keystore password").build(), params.ksqlConnectionParams.sslKeyPassword);
        params.ksqlConnectionParams.basicAuthPassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("KSQL basic auth password").build(), params.ksqlConnectionParams.basicAuthPassword);
        params.ksqlConnectionParams.sslKeystorePassword = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("KSQL SSL keystore password").build(), params.ksqlConnectionParams.sslKeystorePassword);

        params.saslJAASConfig = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("SASL JAAS config").build(), params.saslJAASConfig);


    }

    /**
     * dkuProperties is a separate list from properties and is not added to the client Properties
     * by buildBasicProperties.
     */
    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    /**
     * Testing is delegated to the test service's Kafka check with this connection.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testKafka(authCtx, this);
    }
}
