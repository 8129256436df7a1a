/*
 * Adapts the SQL Server dialect to a data warehouse server, changing table DDL, temporary tables,
 * the day-of-week expression and log clauses. Table creation and drop-and-recreate run their DDL
 * with autocommit switched on when the connection's params have it off. Before that DDL they issue
 * ROLLBACK TRANSACTION, and they restore autocommit in a finally block. When a SQLException
 * escapes, the server's @@VERSION is read. If it does not mention "data warehouse", a
 * CodedIOException replaces the original error. Otherwise the original exception is rethrown
 * unchanged.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SQLServerDWHSQLDialect extends SQLServerSQLDialect {
	private static Logger logger = Logger.getLogger("dku.sql.sqlserver");

    @Override
    public int getMaxPossibleVarcharLen() {
        return 4000;
    }

    @Override
    public String getCreateTableStatementSQL(Dataset dataset, boolean ifNotExist) {
        // Only plain CREATE TABLE is produced, so callers must pass false. With assertions
        // disabled the flag is simply ignored.
        assert !ifNotExist;
        AbstractSQLDatasetHandler.AbstractSQLConfig c = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
                .getResolved(dataset.getProjectKey());
        // In "custom" mode the user's statement is returned with every $DKU_CREATE_TABLE_FIELDS
        // replaced by the generated column list. No table name or WITH clause is added, so the
        // custom text must supply them.
        if ("custom".equals(c.tableCreationMode)) {
            String createStat = c.customCreateStatement;
            return createStat.replace("$DKU_CREATE_TABLE_FIELDS", getCreateTableFieldsSQL(dataset));
        } else {
            StringBuffer createStat = new StringBuffer();
            createStat.append("CREATE TABLE ").append(getQuotedTableFullName(c.schema, c.table)).append(" (\n");
            createStat.append(getCreateTableFieldsSQL(dataset));
            // WITH (HEAP) creates the table as a heap with no clustered index. This suffix is what
            // distinguishes generated DDL here from the parent dialect's.
            createStat.append(") WITH (HEAP)");
            return createStat.toString();
        }
    }

    @Override
    public void createTableIfNeeded(SQLConnectionProvider.SQLConnectionData connData,
            SQLConnectionProvider.SQLConnectionWrapper con, Dataset dataset,
            boolean dropPartitionedTableOnSchemaMismatch) throws Exception {
        // An existing table whose schema passes SchemaReader is left untouched. On a mismatch, a
        // non-partitioned table is always dropped and recreated. A partitioned table is recreated
        // only when dropPartitionedTableOnSchemaMismatch is true; otherwise a SQLException is
        // thrown. A missing table is created.
        boolean isPartitioned = dataset.getPartitioningSchema().isPartitioned();
        AbstractSQLDatasetHandler.AbstractSQLConfig dsConfig = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
                .getResolved(dataset.getProjectKey());
        boolean autocommit = connData.getConnection().getParams().autocommitMode;
        if (tableExists(connData, con, dsConfig.schema, dsConfig.table)) {
            try {
                SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, con, dsConfig.schema,
                        dsConfig.table, connData);
            } catch (Exception e) {
                // DDL is executed outside an explicit transaction. The finally block restores
                // autocommit to false only when it was false in the connection params.
                if (!autocommit) {
                    con.setAutoCommit(true);
                }
                try {
                    if (!autocommit) {
                        // Any uncommitted work already on this connection is discarded here,
                        // before the DROP and CREATE run.
                        ensureNoPendingTransaction(con);
                    }
                    if (isPartitioned) {
                        if (dropPartitionedTableOnSchemaMismatch) {
                            logger.info("Table already exists but with an incompatible schema", e);
                            logger.info("Will drop and recreate table");
                            tryDeleteTable(con, dsConfig.schema, dsConfig.table);
                            String sql = getCreateTableStatementSQL(dataset, false);
                            SQLUtils.safeSplitAndExec(this, con, sql);
                        } else {
                            throw new SQLException("Cannot write table " + dsConfig.table
                                    + ", table already exists but with an incompatible schema: "
                                    + ExceptionUtils.getMessageWithCauses(e), e);
                        }
                    } else {
                        logger.info("Table already exists but with an incompatible schema", e);
                        logger.info("Will drop and recreate table");
                        tryDeleteTable(con, dsConfig.schema, dsConfig.table);
                        String sql = getCreateTableStatementSQL(dataset, false);
                        SQLUtils.safeSplitAndExec(this, con, sql);
                    }
                } catch (SQLException e2) {
                    checkIsAzureDataWarehouse(con);
                    throw e2;
                } finally {
                    if (!autocommit) {
                        con.setAutoCommit(false);
                    }
                }
            }
        } else {
            if (!autocommit) {
                con.setAutoCommit(true);
            }
            try {
                if (!autocommit) {
                    ensureNoPendingTransaction(con);
                }
                String sql = getCreateTableStatementSQL(dataset, false);
                SQLUtils.safeSplitAndExec(this, con, sql);
            } catch (SQLException e2) {
                checkIsAzureDataWarehouse(con);
                throw e2;
            } finally {
                if (!autocommit) {
                    con.setAutoCommit(false);
                }
            }
        }
    }

    @Override
    public String createTemporaryTable(String tableName, String columnListSQL) {
        // The name must start with '#' so the server creates a session-scoped temp table. This is
        // checked only when assertions are enabled.
        assert (tableName.startsWith("#"));
        // temporary table should start with # to have a temp table on server side
        return "CREATE TABLE " + quoteIdentifier(tableName) + " (" + columnListSQL + ")";
    }

    @Override
    public String[] createTemporaryTableAs(String tableName, String selectQuery) {
        // Builds a one-statement CREATE TABLE AS SELECT that spreads rows round-robin across
        // distributions. Callers execute each element of the returned array.
        return new String[] { "CREATE TABLE " + quoteIdentifier(tableName) + " WITH (DISTRIBUTION = ROUND_ROBIN) AS " + selectQuery };
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        // Reports that indexes cannot be built on temporary tables for this dialect.
        return false;
    }
    
    @Override
	public void dropAndRecreateTableOrPartition(SQLConnectionProvider.SQLConnectionData connData,
			SQLConnectionProvider.SQLConnectionWrapper connection, Dataset dataset, Partition partition,
			boolean dropPartitionedTableOnSchemaMismatch) throws Exception {
		AbstractSQLDatasetHandler.AbstractSQLConfig dsConfig = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
				.getResolved(dataset.getProjectKey());
		// A null partition is allowed; it then appears as "null" in the log messages.
		String partitionIdentifier = partition != null ? partition.id() : null;
		boolean autocommit = connData.getConnection().getParams().autocommitMode;
		if (!autocommit) {
			connection.setAutoCommit(true);
		}
        try {
            if (!autocommit) {
	            ensureNoPendingTransaction(connection);
			}
            // For a partitioned dataset the table is kept or created, and only the rows matching
            // the partition filter are deleted. A non-partitioned dataset gets a full DROP
            // followed by CREATE.
            if (dataset.getPartitioningSchema().isPartitioned()) {
                logger.info("Preparing to write partition " + partitionIdentifier + " of " + dataset.getName());
                if (tableExists(connData, connection, dsConfig.schema, dsConfig.table)) {
                    try {
                        SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, connection, dsConfig.schema, dsConfig.table, connData);
                        logger.info("Table exists with compatible schema");
                    } catch (Exception e) {
                        if (dropPartitionedTableOnSchemaMismatch) {
                            logger.info("Table already exists but with an incompatible schema", e);
                            logger.info("Will drop and recreate table");
                            tryDeleteTable(connection, dsConfig.schema, dsConfig.table);
                            String sql = getCreateTableStatementSQL(dataset, false);
                            SQLUtils.safeSplitAndExec(this, connection, sql);
                        } else {
                            throw new SQLException("Cannot write to partition " + partitionIdentifier + ", table already exists but with an incompatible schema: " + ExceptionUtils.getMessageWithCauses(e), e);
                        }
                    }
                } else {
                    logger.info("Creating table");
                    String sql = getCreateTableStatementSQL(dataset, false);
                    SQLUtils.safeSplitAndExec(this, connection, sql);
                    // The commit follows only a fresh CREATE in the partitioned path.
                    connection.commit();
                }
                logger.info("Deleting records for " + partitionIdentifier);
                // The WHERE clause comes from the partitioning schema and the given partition. It
                // is rendered with this dialect through toSQL(this), so the DELETE removes just
                // that partition's rows.
                ExpressionBuilder where = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition);
                String sql = "DELETE FROM " + getQuotedTableFullName(dsConfig.schema, dsConfig.table) + " WHERE " + where.toSQL(this);
                logger.info("Executing SQL : " + sql);
                SQLUtils.safeExec(connection, sql);
            } else {
                // A failed DROP is logged and swallowed, so a missing table is not an error. Any
                // real problem then surfaces when the CREATE below fails.
                try {
                    SQLUtils.safeExec(connection, "DROP TABLE " + getQuotedTableFullName(dsConfig.schema, dsConfig.table));
                } catch (SQLException e) {
                    logger.info("Drop table failed, table probably did not exist: " + ExceptionUtils.getMessageWithCauses(e));
                }
                logger.info("Creating table");
                String sql = getCreateTableStatementSQL(dataset, false);
                SQLUtils.safeSplitAndExec(this, connection, sql);
            }
        } catch (SQLException e) {
            checkIsAzureDataWarehouse(connection);
            throw e;
        } finally {
            if (!autocommit) {
                connection.setAutoCommit(false);
            }
        }
	}
    
    public void checkIsAzureDataWarehouse(SQLConnectionProvider.SQLConnectionWrapper con) throws SQLException, CodedIOException {
        String version = getSQLServerVersion(con);
        if (!isSQLServerDataWarehouse(version)) {
            throw new CodedIOException(SQLCodes.ERR_NOT_AZURE_DWH_SERVER, "'" + version + "' does not look like an Azure Data Warehouse server.");
        }
    }

    private void ensureNoPendingTransaction(SQLConnectionProvider.SQLConnectionWrapper con) throws SQLException, CodedIOException {
        try {
            // If the rollback itself fails, the server type is checked first, so an unsupported
            // server reports the coded error rather than the raw SQL failure.
            SQLUtils.safeExec(con, "ROLLBACK TRANSACTION");
        } catch (SQLException e) {
            checkIsAzureDataWarehouse(con);
            throw e;
        }
    }

    private boolean isSQLServerDataWarehouse(String sqlServerVersion) {
        if (sqlServerVersion == null) {
            return false;
        }
        // Lowercasing with Locale.ENGLISH keeps the match independent of the JVM's default locale.
        // For example, "X Data Warehouse - 10.0" becomes "x data warehouse - 10.0" and matches,
        // while "X SQL Server 2019" does not.
        sqlServerVersion = sqlServerVersion.toLowerCase(Locale.ENGLISH);
        return sqlServerVersion.contains("data warehouse");
    }

    private String getSQLServerVersion(SQLConnectionProvider.SQLConnectionWrapper con) throws SQLException {
        try {
            // Statement and ResultSet are closed by try-with-resources. Any SQLException is logged
            // and turned into null rather than propagated.
            try (Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("SELECT @@VERSION")) {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            logger.warn("Unable to retrieve SQL Server version", e);
            return null;
        }
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart outputPart) {
        // day of week in SQL server is from Sunday to Saturday, we need
        // [1,7] - Monday-Sunday
        switch (outputPart) {
        case DAY_OF_WEEK:
            // With a week starting on Sunday, DATEPART(dw) gives Sunday=1 through Saturday=7. The
            // shift maps Monday 2 to (2+5)%7+1 = 1, Sunday 1 to (1+5)%7+1 = 7 and Saturday 7 to
            // (7+5)%7+1 = 6. The result depends on the session's first-day-of-week setting.
            return "(DATEPART(dw, " + inputDateExpression + ") + 5) % 7 + 1";
        default:
            return super.datePartExpression(inputDateExpression, outputPart);
        }
    }

    @Override
    public String getLogClause(double base, String quotedColumn) {
        // Builds the clause through getLogClauseForSingleArgumentLog, passing the base and quoted
        // column unchanged.
        return getLogClauseForSingleArgumentLog(base, quotedColumn);
    }
    

    @Override
    public String getId() {
        // Identifier returned for this dialect, distinct from the parent SQL Server dialect's.
        return "SQLServerDWH";
    }
    
}
