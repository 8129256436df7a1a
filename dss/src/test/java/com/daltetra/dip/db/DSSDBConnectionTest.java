/*
 * Opens one connection from an in-memory H2 factory and asks its statement cache for the same SQL
 * twice. Each round closes the statement and its result set. The second round must still bind, run
 * and read back its own parameter. ultimateClose ends the connection in finally, even when an
 * assertion fails.
 */
package com.daltetra.dip.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The statements that an internal database connection keeps for reuse. */
class DSSDBConnectionTest {

    @Test
    void aCachedStatementStaysUsableAfterTheCallerClosesIt(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        SingleH2DatabaseConnectionsFactory factory = new SingleH2DatabaseConnectionsFactory("stmt-cache", "stmt-cache", "jdbc:h2:mem:stmt-cache");
        // The pool is constructed and then discarded; the test keeps no reference to it.
        new DSSDBConnectionsManagementService.ConnectionPool(factory);
        DSSDBConnection conn = factory.makeObject();
        try {
            // the callers close what they are given, the first time as every later time
            for (int i = 1; i <= 2; i++) {
                try (PreparedStatement ps = conn.getOrCreatePreparedStatement("SELECT CAST(? AS INT)")) {
                    // Binding i and reading it back shows which round's parameter the statement
                    // ran with: 1 in the first round, 2 in the second.
                    ps.setInt(1, i);
                    try (ResultSet rs = ps.executeQuery()) {
                        assertTrue(rs.next());
                        assertEquals(i, rs.getInt(1));
                    }
                }
            }
        } finally {
            conn.ultimateClose();
        }
    }
}
