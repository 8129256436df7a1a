/*
 * Adapts the SQL Server dialect to Azure Synapse dedicated SQL pools: it caps VARCHAR length, maps
 * no-timezone datetimes to datetime2(3), rewrites CONCAT with casts and a collation, appends a
 * WITH (DISTRIBUTION ...) clause to generated CREATE TABLE statements, and rejects week and
 * quarter truncation. Table preparation for writes goes through createTableIfNeeded and
 * dropAndRecreateTableOrPartition. Each takes a named lock built from the dataset's full name and
 * then runs its private worker under that lock. The workers switch a manual-commit connection to
 * autocommit, run the checks and DDL, and switch it back in finally. On SQL failure they query
 * @@VERSION, so a server that is not a Synapse pool surfaces as a coded error instead of the raw
 * SQL error.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.datasets.sql.SynapseDatasetConfig;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.SchemaMismatchException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NamedLock;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * SQLDialect specific for Synapse (SQL Data Warehouse)
 */
public class SynapseSQLDialect extends SQLServerSQLDialect {
    private static final Logger logger = Logger.getLogger("dku.sql.synapse");

    @Override
    public int getMaxPossibleVarcharLen() {
        return 4000;
    }
    
    @Override
    public String cleanupColumnName(String columnName) {
        //Not clear what kind of characters are not supported on Synapse
        return columnName;
    }
    
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Only DATETIMENOTZ gets a Synapse-specific mapping, to datetime2 with millisecond
        // precision; every other column type falls through to the SQL Server mapping.
        switch (schemaColumn.getType()) {
            case DATETIMENOTZ:
                return new DSSTypeSQLMapping(Type.DATETIMENOTZ, 93, "datetime2(3)", new Integer[] { 91 });
            default:
                break;
        }
        return super.getSQLType(schemaColumn, dataset);
    }

    @Override
    protected void initOperators() {
        super.initOperators();
        
        // CONCAT and str_concat() will do different stuff on SQLServer depending on the input types, so we need a stronger casting
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.CONCAT, "CONCAT", QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // Every operand gets COLLATE DATABASE_DEFAULT, so all of them share one collation,
                // and non-string operands are also cast to NVARCHAR. For operands rendered as a (a
                // string) and b (not a string), this builds "CONCAT (a COLLATE DATABASE_DEFAULT,
                // CAST( b AS NVARCHAR) COLLATE DATABASE_DEFAULT)".
                validateNumberOfParameters(args);
                StringBuilder sb = new StringBuilder("CONCAT (");
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    String val = toSQLNoBrackets(args[i]);
                    // Cast non-character types to NVARCHAR
                    if (SynapseSQLDialect.this.isStringType(args[i])) {
                        sb.append(val);
                    } else {
                        sb.append(" CAST( ").append(val).append(" AS NVARCHAR)");
                    }
                    sb.append(" COLLATE DATABASE_DEFAULT");
                }
                return sb.append(")").toString();
            } 
        });
    }

    @Override
    public String getCreateTableStatementSQL(AbstractSQLConnection conn, Dataset dataset, InfoMessage.InfoMessages messages, boolean createTableIfNotExists) {
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        // In custom mode the user's statement is used as is, with only the field-list placeholder
        // substituted: no distribution clause is appended and createTableIfNotExists is ignored.
        if ("custom".equals(config.tableCreationMode)) {
            String createStatement = config.customCreateStatement;
            return createStatement.replace("$DKU_CREATE_TABLE_FIELDS", getCreateTableFieldsSQL(conn, dataset));
        } else {
            String createTable = "CREATE TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n"
                    + getCreateTableFieldsSQL(conn, dataset) + ")";
            if (createTableIfNotExists) {
                // OBJECT_ID with type N'U' is NULL when no user table has that name, so the CREATE
                // only runs for a missing table; the distribution clause follows the closing
                // parenthesis of the field list.
                return "IF OBJECT_ID(N'" + getQuotedTableFullName(config.catalog, config.schema, config.table) + "', N'U') IS NULL\n" + createTable + getDistribution(dataset);
            } else {
                return createTable + getDistribution(dataset);
            }        
        }
    }
    
    // Can be called concurrently on the same table during partitioned recipe
    @Override
    public void createTableIfNeeded(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset dataset, 
            boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages) throws Exception {
        // Delegation does not end the method: the local existence check and creation below still
        // run afterwards.
        if (shouldDelegatePrepareSqlWriteToJEK(dataset)) {
            delegatePrepareSqlWriteToJEK(dataset, Output.WriteMode.APPEND, null, messages);
        }
        // Prevent concurrently creating the same table
        final String name = "com.daltetra.dip.synapse." + dataset.getFullName();
        try (AutoCloseableLock lock = NamedLock.acquire(name)) {
            doCreateTableIfNeeded(authCtx, connData, conn, dataset, dropPartitionedTableOnSchemaMismatch, messages);
        }
    }

    private void doCreateTableIfNeeded(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn,
            Dataset dataset, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages) throws Exception {
        final boolean partitioned = dataset.getPartitioningSchema().isPartitioned();
        final AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        // note: synapse type always in autocommit
        final boolean autocommitMode = "Synapse".equals(connData.getConnection().type) || connData.getConnection().getParams().autocommitMode;
        // An existing table is only checked for compatibility. A mismatch is fatal for a
        // partitioned table unless dropping is allowed; otherwise dropOnMismatch handles it. A
        // compatible table is left untouched.
        if (tableExists(authCtx, connData, conn, config.catalog, config.schema, config.table, dataset.getProjectKey())) {
            try {
                SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, conn, config.catalog, config.schema, config.table, connData);
            } catch (SchemaMismatchException e) {
                try {
                    // be sure to close the transaction opened by querying the table def 
                    ensureAutocommitMode(autocommitMode, conn);
                    if (partitioned && !dropPartitionedTableOnSchemaMismatch) {
                        throw new SQLException("Cannot write table " + config.table + ", table already exists but with an incompatible schema: " + ExceptionUtils.getMessageWithCauses(e), e);
                    }
                    dropOnMismatch(authCtx, conn, connData, config, dataset, e, messages);
                }
                catch (SQLException e2) {
                    // get back synapse error code
                    checkIsAzureSynapse(conn);
                    throw e2;
                } finally {
                    restoreAutocommitMode(autocommitMode, conn);
                }
            }
        } else {
            try {
                ensureAutocommitMode(autocommitMode, conn);
                // The statement is generated with false, so there is no IF OBJECT_ID guard;
                // existence was already checked under the lock. Messages from generating the SQL
                // go to a throwaway InfoMessages, while messages from executing it go to the
                // caller.
                SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, new InfoMessage.InfoMessages(), false), messages);
            }
            catch (SQLException e) {
                // get back synapse error code
                checkIsAzureSynapse(conn);
                throw e;
            } finally {
                restoreAutocommitMode(autocommitMode, conn);
            }
        }
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable target, String sourceSELECTExpression) {
        // The temporary table always uses ROUND_ROBIN, whatever the dataset's own distribution
        // settings say.
        return new String[] {"CREATE TABLE " + getQuotedTableFullName(target) + " WITH (DISTRIBUTION = ROUND_ROBIN) AS " + sourceSELECTExpression};
    }
    
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection conn, Dataset dataset, InfoMessage.InfoMessages messages, boolean createTableIfNotExists) {
        // Builds the same statement shape as the non-custom branch of getCreateTableStatementSQL,
        // but never uses a custom creation statement.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        String createTable = "";
        if (createTableIfNotExists) {
            createTable += "IF OBJECT_ID(N'" + getQuotedTableFullName(config.catalog, config.schema, config.table) + "', N'U') IS NULL" + "\n";
        }
        createTable += "CREATE TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n";
        createTable += getCreateTableFieldsSQL(conn, dataset);
        createTable += ")";
        return createTable + getDistribution(dataset);
    }

    // Index creation on temporary tables is not allowed on Synapse
    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }
        
    @Override
    protected boolean supportEscapeKeywordAfterLikeOperator() {
        return false;
    }
    
    // Delete + Create if needed
    @Override
    public void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn,
            Dataset dataset, Partition partition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages)
            throws Exception {
        if (shouldDelegatePrepareSqlWriteToJEK(dataset)) {
            delegatePrepareSqlWriteToJEK(dataset, Output.WriteMode.OVERWRITE, partition, messages);
        }
        // This check runs before the lock is taken, so it can abort the call before any DDL is
        // issued.
        AbstractSQLTableDatasetHandler.checkClearIsNotDangerous(authCtx, dataset, false);
        final String name = "com.daltetra.dip.synapse." + dataset.getFullName();
        // Same locking as createTableIfNeeded
        try (AutoCloseableLock lock = NamedLock.acquire(name)) {
            doDropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, partition, dropPartitionedTableOnSchemaMismatch, messages);
        }
    }

    /**
     * Builds the table option clause with a leading space so it can be appended right after the
     * field list's closing parenthesis. For example, HASH mode with hash column id gives " WITH
     * (DISTRIBUTION = HASH(<quoted id>))". A null mode and any mode other than HASH or REPLICATE
     * both give ROUND_ROBIN.
     */
    private String getDistribution(Dataset dataset) {
        String distributionConfig = "";
        if (dataset.getParams() instanceof SynapseDatasetConfig) {
            SynapseDatasetConfig synapseConfig = dataset.getParamsAs(SynapseDatasetConfig.class);
            if (synapseConfig.tableDistributionMode != null) {
                switch(synapseConfig.tableDistributionMode) {
                case HASH:
                    distributionConfig ="DISTRIBUTION = HASH(" + quoteIdentifier(synapseConfig.distributionHashColumn) + ")";
                    break;
                case REPLICATE:
                    distributionConfig = "DISTRIBUTION = REPLICATE";
                    break;
                default:
                    distributionConfig = "DISTRIBUTION = ROUND_ROBIN";
                }    
            } else {
                distributionConfig = "DISTRIBUTION = ROUND_ROBIN";
            }
        }
        return " WITH (" + distributionConfig + ")";
    }

    // Can be called concurrently on the same table during partitioned recipe
    private void doDropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn,
            Dataset dataset, Partition partition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages)
            throws Exception {
        final AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        // A null partition gives a null id, which is only used in log lines and error messages.
        final String partitionId = (partition != null) ? partition.id() : null;
        // note: Synapse is always in autocommit 
        final boolean autocommitMode = "Synapse".equals(connData.getConnection().type) || connData.getConnection().getParams().autocommitMode;

        try {
            // Autocommit is switched on before the existence check, so every statement below runs
            // in autocommit when the connection was in manual-commit mode.
            ensureAutocommitMode(autocommitMode, conn);
            // A partitioned dataset keeps its table, creating it if missing, and then deletes only
            // the target partition's rows. An unpartitioned dataset has its whole table dropped
            // and recreated.
            if (dataset.getPartitioningSchema().isPartitioned()) {
                logger.info("Preparing to write partition " + partitionId + " of " + dataset.getName());
                if (tableExists(authCtx, connData, conn, config.catalog, config.schema, config.table, dataset.getProjectKey())) {
                    try {
                        SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, conn, config.catalog, config.schema, config.table, connData);
                        logger.info("Table exists with compatible schema");
                    } catch (SchemaMismatchException e) {
                        if (!dropPartitionedTableOnSchemaMismatch) {
                            throw new SQLException("Cannot write to partition " + partitionId + ", table already exists but with an incompatible schema: " + ExceptionUtils.getMessageWithCauses(e), e);
                        }
                        dropOnMismatch(authCtx, conn, connData, config, dataset, e, messages);
                    }
                } else {
                    logger.info("Creating table");
                    SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, false), messages);
                    conn.commit(); // commit the creation before deleting
                }

                logger.info("Deleting records for " + partitionId);
                // The WHERE clause is derived from the partitioning schema and the given
                // partition, rendered with the connection's dialect.
                final ExpressionBuilder clause = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition, connData.getDialect());
                final String deleteSQL = "DELETE FROM " + getQuotedTableFullName(config.catalog, config.schema, config.table) + " WHERE " + clause.toSQL(this);

                SQLUtils.safeExec(conn, deleteSQL, true, messages);
            } else {
                try {
                    // Any SQLException from the DROP is only logged, so recreation is always
                    // attempted; a real problem will then show up when the CREATE runs.
                    SQLUtils.safeExec(conn, "DROP TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table), messages);
                } catch (SQLException e) {
                    logger.info("Drop table failed, table probably did not exist: " + ExceptionUtils.getMessageWithCauses(e));
                }
                logger.info("Creating table");
                SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, false), messages);
            }
        } catch (SQLException e) {
            // get back synapse error code 
            checkIsAzureSynapse(conn);
            throw e;
        } finally {
            restoreAutocommitMode(autocommitMode, conn);
        }
    }

    /**
     * A null version, which means the query failed or returned no row, also counts as not Synapse
     * and throws. When the server does report "data warehouse", this returns normally and the
     * callers rethrow their original SQL error.
     */
    public void checkIsAzureSynapse(SQLConnectionProvider.SQLConnectionWrapper conn) throws CodedIOException {
        String sqlServerVersion = getSQLServerVersion(conn);
        if (!isSQLServerDataWarehouse(sqlServerVersion)) {
            throw new CodedIOException(SQLCodes.ERR_NOT_SYNAPSE, "'" + sqlServerVersion + "' does not look like an Azure Synapse Dedicated SQL pool.");
        }
    }

    /**
     * Nothing happens when the connection is already in autocommit. Otherwise it turns autocommit
     * on and issues ROLLBACK TRANSACTION; if the rollback fails, the error goes through
     * checkIsAzureSynapse before being rethrown.
     */
    private void ensureAutocommitMode(boolean autocommitMode, final SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException, CodedIOException {
        if (!autocommitMode) {
            conn.setAutoCommit(true);
            try {
                SQLUtils.safeExec(conn, "ROLLBACK TRANSACTION"); // ensure close any transaction as it's forbidden in autocommit mode
            } catch (SQLException e) {
                checkIsAzureSynapse(conn);
                throw e;
            }
        }
    }

    /**
     * Sets autocommit back to false only for connections that ensureAutocommitMode switched on.
     * Callers run it in finally so the connection's mode is restored even when the DDL fails.
     */
    private void restoreAutocommitMode(boolean autocommitMode, final SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException {
        if (!autocommitMode) {
            conn.setAutoCommit(false);
        }
    }
    
    private boolean isSQLServerDataWarehouse(String sqlServerVersion) {
        // Lowercasing with an explicit English locale keeps the match independent of the JVM's
        // default locale, so "Microsoft Azure SQL Data Warehouse" matches.
        return sqlServerVersion != null && sqlServerVersion.toLowerCase(Locale.ENGLISH).contains("data warehouse");
    }

    private String getSQLServerVersion(final SQLConnectionProvider.SQLConnectionWrapper conn) {
        try (Statement createStatement = conn.createStatement();
                ResultSet resultSet = createStatement.executeQuery("SELECT @@VERSION")) {
            if (resultSet.next()) {
                return resultSet.getString(1);
            } else {
                return null;
            }
        } catch (SQLException e) {
            logger.warn("Unable to retrieve SQL Server version", e);
            return null;
        }
    }
    
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // WEEK and QUARTER fail with IllegalArgumentException; all other roundings use the SQL
        // Server expression. The two methods below apply the same rule to date-only and
        // no-timezone datetime inputs.
        if ((rounding == DateRounding.WEEK) || (rounding == DateRounding.QUARTER)) {
            throw new IllegalArgumentException("Rounding " + rounding + "  is not implemented on Synapse"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return super.dateTrunc(inputDateExpression, rounding);
    }
    
    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        if ((rounding == DateRounding.WEEK) || (rounding == DateRounding.QUARTER)) {
            throw new IllegalArgumentException("Rounding " + rounding + "  is not implemented on Synapse"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return super.dateonlyTrunc(inputDateExpression, rounding);
    }
    
    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        if ((rounding == DateRounding.WEEK) || (rounding == DateRounding.QUARTER)) {
            throw new IllegalArgumentException("Rounding " + rounding + "  is not implemented on Synapse"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return super.datetimenotzTrunc(inputDateExpression, rounding);
    }
    
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        if (DatePart.DAY_OF_WEEK.equals(part)) {
            // Shifts the day numbering so that Monday is 1 and Sunday is 7. With Sunday as day 1,
            // Sunday gives (1 + 5) % 7 + 1 = 7 and Monday gives (2 + 5) % 7 + 1 = 1. The two
            // methods below use the same formula.
            return "(DATEPART(dw, " + inputDateExpression + ") + 5) % 7 + 1"; //by default, first day is Sunday on Synapse.
        }
        return super.datePartExpression(inputDateExpression, part);
    }
    
    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        if (DatePart.DAY_OF_WEEK.equals(part)) {
            return "(DATEPART(dw, " + inputDateExpression + ") + 5) % 7 + 1"; //by default, first day is Sunday on Synapse.
        }
        return super.dateonlyPartExpression(inputDateExpression, part);
    }
    
    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        if (DatePart.DAY_OF_WEEK.equals(part)) {
            return "(DATEPART(dw, " + inputDateExpression + ") + 5) % 7 + 1"; //by default, first day is Sunday on Synapse.
        }
        return super.datetimenotzPartExpression(inputDateExpression, part);
    }
    
    @Override
    public String getLogClause(double base, String argument) {
        // Every base, whatever its value, is routed through the single-argument log helper.
        return getLogClauseForSingleArgumentLog(base, argument);
    }
    
    @Override
    public String getId() {
        return "Synapse";
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        // generateCTASTemp ignores fieldListFragment. SELECT TOP 0 * INTO copies the target's
        // columns into a new, empty temporary table.
        return new SQLUtils.RegularTableMaterializedTemporaryTableWriter(this, false) {
            @Override
            protected String generateCTASTemp(String tempTableQuotedFullName, String targetQuotedTableFullName, String fieldListFragment) {
                return String.format("SELECT TOP 0 * INTO %s FROM %s", tempTableQuotedFullName, targetQuotedTableFullName);
            }
        };
    }
}
