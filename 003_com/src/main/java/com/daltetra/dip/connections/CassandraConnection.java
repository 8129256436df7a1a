/*
 * Defines a Cassandra connection: a serializable holder for contact hosts, keyspace, credentials
 * and driver options, plus validation, equality, variable expansion, password encryption and
 * decryption, and a connection test. All state lives in the nested params object. Variable
 * expansion, encryption and decryption each overwrite fields of that object in place, so any later
 * read sees the rewritten values. Testing is handed to ConnectionsTestService, which receives the
 * whole connection.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class CassandraConnection extends SimpleDSSConnectionWithBasicCredential implements ConnectionWithEncryptedFields {

    public static class CassandraConnectionParams extends DSSConnection.DkuConnectionParams {
        public String hosts;
        public String keyspace;
        public String user;
        /**
         * Defaults to an empty string rather than null.
         */
        public String password = "";
        public boolean ssl;
        /**
         * -1 marks an unset port; check() rejects only values above 65535, so -1 passes.
         */
        public int port = -1;
        public ProtocolVersion protocolVersion;
        /**
         * Uses the same -1 default as port, and check() does not validate it.
         */
        public int readTimeout = -1; // Timeout of a request
        /**
         * Not part of equals, hashCode or toString, so two params that differ only here compare
         * equal.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        /**
         * Throws on the first rule that fails, in the order hosts, port, keyspace; isBlank treats
         * null, empty and whitespace-only text alike, so hosts "  " fails before the port is
         * looked at.
         */
        public void check() {
            if (StringUtils.isBlank(hosts))
                throw ErrorContext.iae("missing contact hosts for Cassandra connection");
            if (port > 65535)
                throw ErrorContext.iaef("invalid port value for Cassandra connection %s", port);
            if (StringUtils.isBlank(keyspace))
                throw ErrorContext.iae("missing keyspace for Cassandra connection");

        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CassandraConnectionParams)) {
                return false;
            }
            final CassandraConnectionParams ccp = (CassandraConnectionParams) o;
            // StringUtils.equals is null-safe, so two null hosts count as equal; protocolVersion
            // is an enum and is compared by reference.
            return StringUtils.equals(hosts, ccp.hosts)
                    && StringUtils.equals(keyspace, ccp.keyspace)
                    && StringUtils.equals(user, ccp.user)
                    && StringUtils.equals(password, ccp.password)
                    && ccp.ssl == ssl
                    && ccp.port == port
                    && ccp.protocolVersion == protocolVersion
                    && ccp.readTimeout == readTimeout;
        }

        @Override
        public int hashCode() {
            // Hashes the same eight fields that equals compares, so equal params always give equal
            // hashes.
            return Objects.hash(hosts, keyspace, user, password, ssl, port, protocolVersion, readTimeout);
        }

        @Override
        public String toString() {
            // Leaves out password and dkuProperties, so printing params never shows the password.
            return "CassandraConnectionParams{" +
                    "hosts='" + hosts + '\'' +
                    ", keyspace='" + keyspace + '\'' +
                    ", user='" + user + '\'' +
                    ", ssl=" + ssl +
                    ", port=" + port +
                    ", protocolVersion=" + protocolVersion +
                    ", readTimeout=" + readTimeout +
                    '}';
        }
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly (VariablesContext globalContext) {
        // Only the string fields are expanded, and only against the global context; port, ssl and
        // readTimeout are kept as stored.
        params.hosts = globalContext.expand(params.hosts);
        params.keyspace = globalContext.expand(params.keyspace);
        params.user = globalContext.expand(params.user);
        params.password = globalContext.expand(params.password);
    }

    /**
     * Public and mutable; every override below reads or rewrites this one instance.
     */
    public CassandraConnectionParams params = new CassandraConnectionParams();

    public final static String connectionType = "Cassandra";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public ICredentialsService.BasicCredential getGlobalCredential() {
        // Built from the current field values, so the password is in whatever form params holds at
        // call time.
        return new ICredentialsService.BasicCredential(params.user, params.password);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret context is keyed by connection type, name and the field label "Password";
        // decryption below builds the same key, so both labels must stay in step.
        params.password = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name)
                .field("Password").build(), params.password);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // The secret visibility comes from the caller's resolution context, not from the
        // connection.
        params.password = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name)
                .field("Password").build(), params.password);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }
    @Override
    public String toString() {
        // Reuses params.toString, so the password stays out of this text too.
        return "CassandraConnection{" +
                "params=" + params +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testCassandra(authCtx, this);
    }
}
