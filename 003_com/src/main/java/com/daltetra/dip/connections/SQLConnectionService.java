/*
 * Defines the contract for handing out wrapped JDBC connections, and the key that describes which
 * physical connection is wanted. The key gathers, at construction, the caller identity, the JDBC
 * URL and properties, the driver and its jar settings, the post-connect statements and the
 * connection data. Implementations read the driver, URL and properties from it to connect, and a
 * pool uses its equality to group interchangeable connections.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;

import java.sql.Driver;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * A SQLConnectionService provides {@link SQLConnectionProvider.SQLConnectionWrapper} instances that hold a real {@link java.sql.Connection}
 */
public interface SQLConnectionService {

    /**
     * Get a connection from a service
     */
    SQLConnectionProvider.SQLConnectionWrapper take(AuthCtx authCtx, SQLConnectionKey key) throws Exception;

    /**
     * Immutable after construction; equals and hashCode cover only the identity, URL, properties,
     * driver class, jar directory, fall-through packages and both post-connect statement strings,
     * so two keys differing only in driver instance, connection data, debug id, display URL or
     * rollback verbosity are equal and share the same pooled connections.
     */
    class SQLConnectionKey {
        public final String authCtxIdentifier;
        public final String jdbcUrl;
        /**
         * Part of equals and hashCode, so mutating this Properties object after the key is stored
         * in a hashed structure would break lookups.
         */
        public final Properties properties;
        public final String driverClass;
        public final String jarsDirectory;
        public final List<String> fallThroughPackages;
        public final String postConnectStatements;
        public final String jobOnlyPostConnectStatements;

        public final SQLConnectionProvider.SQLConnectionData sqlConnectionData;

        public final String displayableJdbcUrl; // for info purposes only
        public final Driver driver;

        public final String debugId;
        public final boolean verboseRollback;

        public SQLConnectionKey(AuthCtx authCtx, SQLConnectionProvider.JdbcConnectionData jdbcConnectionData, SQLConnectionProvider.AbstractSQLConnectionData sqlConnectionData, String driverClass, Driver driver, String debugId, boolean verboseRollback) {
            // Throws NullPointerException if authCtx, jdbcConnectionData or sqlConnectionData is
            // null, since each is dereferenced immediately.
            this.authCtxIdentifier = authCtx.getIdentifier();
            this.jdbcUrl = jdbcConnectionData.getJdbcUrl();
            this.displayableJdbcUrl = jdbcConnectionData.getDisplayableJdbcUrl();
            this.properties = jdbcConnectionData.getProperties();
            this.driverClass = driverClass;
            this.sqlConnectionData = sqlConnectionData;
            this.jarsDirectory = sqlConnectionData.getJarsDirectory();
            this.fallThroughPackages = sqlConnectionData.getJarsFallThroughPackages();
            this.postConnectStatements = sqlConnectionData.postConnectStatements;
            this.jobOnlyPostConnectStatements = sqlConnectionData.jobOnlyPostConnectStatements;
            this.driver = driver;
            this.debugId = debugId;
            this.verboseRollback = verboseRollback;
        }

        /**
         * Navigates from the connection data to its connection and then its params on each call;
         * the pool factory reads revalidateAfterMS and validationTimeoutSeconds from the result.
         */
        public AbstractSQLConnection.ConnectionPoolSettings getConnectionPoolSettings() {
            return sqlConnectionData.getConnection().getParams().connectionPoolSettings;
        }

        @Override
        public String toString() {
            // Shows only the identity and the displayable URL; the raw URL and the properties are
            // left out.
            return "SQLConnectionKey{" +
                "authCtxIdentifier='" + authCtxIdentifier + '\'' +
                ", displayableJdbcUrl='" + displayableJdbcUrl + '\'' +
                '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SQLConnectionKey that = (SQLConnectionKey) o;
            return Objects.equals(authCtxIdentifier, that.authCtxIdentifier) &&
                Objects.equals(jdbcUrl, that.jdbcUrl) &&
                Objects.equals(properties, that.properties) &&
                Objects.equals(driverClass, that.driverClass) &&
                Objects.equals(jarsDirectory, that.jarsDirectory) &&
                Objects.equals(fallThroughPackages, that.fallThroughPackages) &&
                Objects.equals(postConnectStatements, that.postConnectStatements) &&
                Objects.equals(jobOnlyPostConnectStatements, that.jobOnlyPostConnectStatements);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(authCtxIdentifier, jdbcUrl, properties, driverClass, jarsDirectory, fallThroughPackages, postConnectStatements, jobOnlyPostConnectStatements);
            return result;
        }
    }
}
