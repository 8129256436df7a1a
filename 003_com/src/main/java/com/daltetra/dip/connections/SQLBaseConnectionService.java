/*
 * Opens a fresh JDBC connection on every take, with no pooling, and wraps it with the key's
 * connection data, debug id and rollback verbosity.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * This service provides unpooled SQL connections: a new connection is opened for each request.
 */
@Service
public class SQLBaseConnectionService implements SQLConnectionService {

    @Override
    public SQLConnectionProvider.SQLConnectionWrapper take(AuthCtx authCtx, SQLConnectionKey key) throws SQLException {
        try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx(new String[]{"dku.connections.sqlUnpooled.overall.take",
            "dku.connections.sqlUnpooled." + SQLConnectionFactory.connName(key) + ".take"})) {
            Connection realConnection = key.driver.connect(key.jdbcUrl, key.properties);
            // Driver.connect returns null rather than throwing when it does not accept the URL, so
            // null becomes an error that names the displayable URL.
            if (realConnection == null) {
                throw new SQLException("Unable to retrieve connection " + key.displayableJdbcUrl);
            }
            return new SQLConnectionProvider.SQLConnectionWrapper(key.sqlConnectionData, realConnection, key.debugId, key.verboseRollback);
        }
    }
}
