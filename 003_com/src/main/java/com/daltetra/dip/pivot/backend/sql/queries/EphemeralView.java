/*
 * Creates a database view over a notebook SQL query so its result can be read as a pivot input
 * table, and later drops that view. createViewFromSQLQuery resolves a temporary catalog and schema
 * from the project's variables and the connection, then names the view after the project, notebook
 * and query IDs. It runs the create statement and keeps the auth context for later. toInputTable
 * points readers at the view, and dropView removes it at most once using the creator's auth
 * context. Every statement goes through safeExecAndCommit, which opens a new connection for each
 * statement.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.SQLException;
import java.sql.Statement;

public class EphemeralView {

    public final SQLUtils.SQLTable targetSqlTable;
    /**
     * Reused by dropView so the drop runs with the same identity that created the view.
     */
    public final AuthCtx createdBy;
    public final String sourceProjectKey;
    public final SQLConnectionProvider.SQLConnectionData sqlConnectionData;
    /**
     * Set only after a successful drop; read and written under the instance lock in dropView.
     */
    private boolean dropped = false;

    private EphemeralView(String sourceProjectKey, AuthCtx createdBy, SQLConnectionProvider.SQLConnectionData sqlConnectionData, SQLUtils.SQLTable targetSqlTable) {
        this.createdBy = createdBy;
        this.sourceProjectKey = sourceProjectKey;
        this.targetSqlTable = targetSqlTable;
        this.sqlConnectionData = sqlConnectionData;
    }

    /**
     * The query text is appended verbatim after the dialect's create-view prefix and runs with no
     * timeout; if it throws, no EphemeralView is returned.
     */
    public static EphemeralView createViewFromSQLQuery(String sql,
                                                       SQLNotebooksDataService.QueryFullIdentifier qfi,
                                                       SQLConnectionProvider.SQLConnectionData sqlConnectionData,
                                                       AuthCtx authCtx)
            throws SQLException, DKUSecurityException, InterruptedException {
        // The braces limit the variables service to the lookup of this project's variables
        // context.
        final VariablesContext variablesContext;
        {
            VariablesService variablesService =  SpringUtils.getBean(VariablesService.class);
            variablesContext = variablesService.getForProject(qfi.projectKey);
        }

        SQLTemporaryTableLocationResolver.SQLTableNamespace targetNamespace = SQLTemporaryTableLocationResolver.resolve(sqlConnectionData.getDialect(),
                                                                                                                                variablesContext,
                                                                                                                                sqlConnectionData);
        String targetViewName = SQLUtils.generateSqlViewName(String.format("notebook_%s_%s_%s",qfi.projectKey, qfi.notebookId, qfi.qid),
                                                             sqlConnectionData.getDialect());

        SQLUtils.SQLTable targetSQLtable = new SQLUtils.SQLTable(
                targetNamespace.catalog(),
                targetNamespace.schema(),
                targetViewName);

        String createViewQuery = sqlConnectionData.getDialect()
                .getCreateViewInstruction(targetSQLtable.getCatalog(),
                        targetSQLtable.getSchemaNullIfBlank(),
                        targetSQLtable.getTable()) + sql;
        safeExecAndCommit(sqlConnectionData, authCtx, qfi.projectKey, createViewQuery, 0);

        return new EphemeralView(qfi.projectKey, authCtx, sqlConnectionData, targetSQLtable);
    }

    /**
     * The statement and its resource-usage tracker close before the commit, and the connection
     * closes last. A timeout of zero or less sets no query timeout, and the commit happens only
     * when the dialect supports commit and rollback.
     */
    private static void safeExecAndCommit(SQLConnectionProvider.SQLConnectionData sqlConnectionData,
                                          AuthCtx authCtx, String projectKey, String sql, int timeoutSeconds) throws SQLException, DKUSecurityException, InterruptedException {
        try(SQLConnectionProvider.SQLConnectionWrapper connection = SQLConnectionProvider.newConnection(
                sqlConnectionData, authCtx, projectKey);
            ) {
            logger.info("Executing statement: " + sql);
            try (
                    Statement statement = connection.createStatement();
                    ComputeResourceUsage ignored = SQLComputeResourceUsage
                            .startSQLQuery(connection, sql, true);
                    ) {
                if (timeoutSeconds > 0) {
                    statement.setQueryTimeout(timeoutSeconds);
                }
                statement.execute(sql);
                logger.info("Statement done");
            }
            if (sqlConnectionData.getDialect().supportsCommitAndRollback()) {
                connection.commit();
            }
        }
    }

    /**
     * Date-only and timezone-less datetime values are read as they are, and unknown timezones are
     * assumed to be the JVM default zone.
     */
    public InputTable toInputTable() {
        InputTable inputTable = new InputTable();
        inputTable.connection = sqlConnectionData;
        inputTable.dialect = sqlConnectionData.getDialect();
        inputTable.table = targetSqlTable;
        inputTable.dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
        inputTable.datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
        inputTable.assumedDBTzForUnknownTz = DateTimeZone.getDefault().getID();
        inputTable.projectKey = sourceProjectKey;
        return inputTable;
    }

    public synchronized void dropView() throws Exception {
        dropView(0);
    }

    /**
     * If the drop statement throws, dropped stays false, so a later call tries again;
     * synchronization keeps two concurrent calls from both dropping the view.
     */
    public synchronized void dropView(int timeoutSeconds) throws Exception {
        if (dropped) {
            return;
        }

        String dropViewQuery = sqlConnectionData.getDialect().getDropViewInstruction(
                targetSqlTable.getCatalog(),
                targetSqlTable.getSchemaNullIfBlank(),
                targetSqlTable.getTable());
        safeExecAndCommit(sqlConnectionData, createdBy, sourceProjectKey, dropViewQuery, timeoutSeconds);

        this.dropped = true;
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.view");

}
