/*
 * Lets a SQL connection keep a live JDBC session authenticated with short-lived OAuth2 access
 * tokens. makeInjectingSQLConnectionData opens the connection through the normal path and rewraps
 * it in AccessTokenInjectingSQLConnectionWrapper. When the connection reports that it needs
 * injection, the wrapper starts a RefreshTokenThread. That thread repeatedly resolves fresh
 * credentials, pushes the new token into the open connection through an AccessTokenInjector, and
 * sleeps until shortly before expiry. Closing the wrapper interrupts the thread. Implementations
 * must also extend AbstractSQLConnection, since both the data factory and the thread cast to it.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;

import org.apache.log4j.Logger;

public interface AccessTokenInjectingConnection {

    interface AccessTokenInjector {
        void inject(String accessToken) throws SQLException, InterruptedException, IOException, DKUSecurityException;
    }

    /**
     * The first value is in minutes before expiry, the second is the initial delay in minutes, the
     * third is the pause in seconds before each attempt, and the last is the number of consecutive
     * failures that stops the thread.
     */
    int MINUTES_TO_REFRESH_BEFORE_ACCESS_TOKEN_EXPIRES = 3;
    int MINUTES_BEFORE_REFRESHING_FIRST_ACCESS_TOKEN = 1;
    int SECONDS_BEFORE_NEXT_REFRESH_TOKEN_RETRY = 30;
    int NUMBER_MAX_REFRESH_TOKEN_RETRY = 3;

    /**
     * Interface fields are static, so one logger is shared by every implementation and refresh
     * thread.
     */
    Logger logger = Logger.getLogger("dku.accesstoken.injecting.connection");

    boolean needsAccessTokenInjection();

    /**
     * Called once per refresh thread to bind an injector to one physical JDBC connection and its
     * properties.
     */
    AccessTokenInjector buildAccessTokenInjector(Connection sqlConnection, Properties properties) throws SQLException;

    /**
     * One thread per wrapped connection. It runs until it is interrupted, until injection fails
     * with SQLClientInfoException, or until three refreshes in a row fail.
     */
    class RefreshTokenThread<T extends OAuth2Client.AccessTokenCredentialConvertible> extends Thread {

        private final AccessTokenInjectingConnection sqlConnection;
        private final AuthCtx authCtx;
        private final AccessTokenInjector injector;
        private final Class<T> clazz;

        public RefreshTokenThread(AccessTokenInjectingConnection sqlConnection, AuthCtx authCtx, Connection connection, Properties properties, Class<T> clazz) throws SQLException {
            this.sqlConnection = sqlConnection;
            this.authCtx = authCtx;
            this.injector = sqlConnection.buildAccessTokenInjector(connection, properties);
            this.clazz = clazz;
        }

        @Override
        public void run() {
            try {
                // An interrupt during this first delay ends the thread before any refresh happens.
                Thread.sleep(Duration.ofMinutes(MINUTES_BEFORE_REFRESHING_FIRST_ACCESS_TOKEN).toMillis());
            } catch (InterruptedException e) {
                logger.info("Refresh token thread has been interrupted before refreshing first access token", e);
                return;
            }
            int nbRefreshTokenFail = 0;
            // Each pass waits 30 seconds, then refreshes. A success resets the failure counter,
            // while other exceptions, including the short-TTL IllegalStateException and plain
            // SQLExceptions, increment it.
            while (true) {
                try {
                    Thread.sleep(Duration.ofSeconds(SECONDS_BEFORE_NEXT_REFRESH_TOKEN_RETRY).toMillis());
                    autoRefreshAccessToken();
                    nbRefreshTokenFail = 0;
                } catch (InterruptedException e) {
                    logger.info("Refresh token thread has been interrupted before refreshing next access token", e);
                    return;
                } catch (SQLClientInfoException e) {
                    // If we can't inject a new token into the connection, no need to carry on the thread
                    logger.error("Refresh token thread couldn't inject refreshed access token into JDBC connection", e);
                    return;
                } catch (Exception e) {
                    nbRefreshTokenFail++;
                    logger.warn("Couldn't refresh token '" + nbRefreshTokenFail + "' time(s) in a row due to unknown reason.", e);
                }
                if (nbRefreshTokenFail >= NUMBER_MAX_REFRESH_TOKEN_RETRY) {
                    break;
                }
            }
            logger.info("Stopped token refresh in JDBC connection");
        }

        private void autoRefreshAccessToken() throws SQLException, InterruptedException, IOException, DKUSecurityException {
            logger.info("Refreshing token in JDBC connection");
            // The cast requires the implementation to be an AbstractSQLConnection; otherwise the
            // ClassCastException is counted as an ordinary refresh failure.
            OAuth2Client.AccessTokenCredentialConvertible creds = ((AbstractSQLConnection) sqlConnection).getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), clazz);
            OAuth2Client.SerializableAccessTokenResult accessTokenResult = creds.toSerializableAccessTokenResult();
            long timeLeft = accessTokenResult.expiresOn - System.currentTimeMillis();
            logger.info("Successfully retrieved a new access token which expires in '" + timeLeft + "' ms");
            injector.inject(accessTokenResult.accessToken);
            // here we refresh the token when it's about to be expired (some minutes before)
            long sleepBeforeNext = timeLeft - Duration.ofMinutes(MINUTES_TO_REFRESH_BEFORE_ACCESS_TOKEN_EXPIRES).toMillis();
            // Example: a token with 60 minutes left gives 3,600,000 - 180,000 = 3,420,000 ms of
            // sleep, plus the loop's 30 seconds, so the next refresh comes about 2.5 minutes
            // before expiry. An interrupt during this sleep propagates and ends the thread.
            if (sleepBeforeNext > 0) {
                logger.info("Wait '" + sleepBeforeNext + "' ms before refreshing access token");
                Thread.sleep(sleepBeforeNext);
            } else {
                // The token has already been injected, but this throw counts as a failure, so
                // three short-lived tokens in a row stop the thread after about 90 seconds of
                // retries.
                throw new IllegalStateException("Returned a token with a very short TTL (less than '" + MINUTES_TO_REFRESH_BEFORE_ACCESS_TOKEN_EXPIRES + "' mins), no need to retry as we would either otherwise swamp AAD or hit a token expired anyway.");
            }
        }
    }

    /**
     * Connection wrapper that owns the refresh thread for its lifetime.
     */
    class AccessTokenInjectingSQLConnectionWrapper extends SQLConnectionProvider.SQLConnectionWrapper {

        private RefreshTokenThread refreshTokenThread;

        public AccessTokenInjectingSQLConnectionWrapper(AccessTokenInjectingConnection connection, SQLConnectionProvider.SQLConnectionData connData, String debugId, boolean verboseRollback, Connection conn, AuthCtx authCtx, SQLConnectionProvider.ConnectionCloser connectionCloser, Properties properties, Class<? extends OAuth2Client.AccessTokenCredentialConvertible> clazz) {
            super(connData, conn, debugId, verboseRollback, connectionCloser);
            // If the connection does not need an access token then we don't start the token injector which will schedule thread to refresh the token
            if (connection.needsAccessTokenInjection()) {
                try {
                    this.refreshTokenThread = new RefreshTokenThread<>(connection, authCtx, conn, properties, clazz);
                    this.refreshTokenThread.start();
                } catch (SQLException e) {
                    // Building the injector failed, so the wrapper still works but no thread is
                    // started.
                    logger.warn("Unable to inject access tokens. Query will fail when the token expires", e);
                }
            }
        }

        @Override
        public void close() throws SQLException {
            // The interrupt runs in finally so the refresh thread stops even when closing the
            // underlying connection throws.
            try {
                super.close();
            } finally {
                if (refreshTokenThread != null) {
                    refreshTokenThread.interrupt();
                }
            }
        }
    }

    /**
     * Returns connection data whose connect step adds token injection. The connection's own
     * driver, URL and JARs are used unchanged.
     */
    default SQLConnectionProvider.GenericSQLConnectionData makeInjectingSQLConnectionData(ConnectionUtils.SQLConnectionType type, SQLDialect dialect, AccessTokenInjectingConnection self, String driver, String url, String jarsDirectory, Class<? extends OAuth2Client.AccessTokenCredentialConvertible> clazz) {
        return new SQLConnectionProvider.GenericSQLConnectionData(type, dialect, (AbstractSQLConnection) self, driver, url, jarsDirectory) {
            @Override
            protected SQLConnectionProvider.SQLConnectionWrapper problemsAwareConnect(AuthCtx authCtx, SQLConnectionService.SQLConnectionKey connectionKey) throws SQLException {
                SQLConnectionProvider.SQLConnectionWrapper wrapper = super.problemsAwareConnect(authCtx, connectionKey);
                // Reuses the underlying connection, debug id, rollback flag and closer from the
                // normally opened wrapper, and passes the connection key's properties so the
                // injector sees the same settings.
                return new AccessTokenInjectingSQLConnectionWrapper(self, this, wrapper.debugId, wrapper.verboseRollback, wrapper.getConnectionUnsafe(true), authCtx, wrapper.getConnectionCloser(), connectionKey.properties, clazz);
            }
        };
    }
}
