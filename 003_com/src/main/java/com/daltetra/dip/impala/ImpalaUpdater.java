/*
 * Asks Impala to reload its metadata for one table so later queries see changes made outside
 * Impala, returning true on success and false when Impala is unavailable or a lenient failure
 * occurs.
 */
package com.daltetra.dip.impala;

import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

public class ImpalaUpdater {

    public boolean invalidateTable(String projectKey, String database, String table, AuthCtx authCtx, WarningsContext warningsContext, boolean lenient) throws SQLException, IOException, DKUSecurityException, InterruptedException {
        // Returns false without opening any connection when Impala is unavailable globally or for
        // this project.
        if (!ImpalaConfigurator.impalaAvailable(authCtx, projectKey)) return false;
        
        try {
            
            // Connects through the default database; the target database is named in the statement
            // instead.
            ImpalaConnection connection = ImpalaConfigurator.configureConnectionForDatabase(authCtx, "default");
            SQLConnectionProvider.SQLConnectionData cdata = connection.getConnectionData_NT(authCtx, projectKey);
            try (SQLConnectionProvider.SQLConnectionWrapper jdbc = SQLConnectionProvider.newConnection(cdata, authCtx, projectKey); Statement stmt = jdbc.createStatement()) {
                ImpalaSQLDialect dialect = new ImpalaSQLDialect();
                // Without a database the table name is left unqualified, so Impala resolves it
                // against the session's current database.
                if (StringUtils.isBlank(database)) {
                    stmt.execute("INVALIDATE METADATA " + dialect.quoteIdentifier(table));
                } else {
                    stmt.execute("INVALIDATE METADATA " + dialect.quoteIdentifier(database) + "." + dialect.quoteIdentifier(table));                    
                }
            }
            logger.info("Invalidated Impala metadata for table " + database + "." + table);
            return true;
        } catch (SQLException e) {
            if (lenient) {
                String message = "Cannot invalidate Impala metadata for table " + database + "." + table;
                if (warningsContext != null) {
                    warningsContext.addWarning(WarningsContext.WarningType.IMPALA_METADATA_SYNCHRONIZE, message, e, logger);
                } else {
                    logger.warn(message, e);
                }
                return false;
            } else {
                throw e;
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger(ImpalaUpdater.class);
}
