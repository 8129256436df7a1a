/*
 * Computes a change-detection fingerprint for an external SQL dataset by running a user-supplied
 * query from its config and hashing the single value it returns. The constructor rejects managed
 * datasets and datasets with the variables expansion loop enabled. computeHash first replaces the
 * query's table-name and partition-filter placeholders, then runs the query. It checks that the
 * result is exactly one non-NULL value in one column and one row. getHashScope reports partition
 * scope only when the query references the partition filter placeholder, so a query without it
 * yields one hash for the whole table.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

final class CustomSQLQuerySQLTableHashComputer implements SQLTableHashComputer {
    /**
     * Placeholders are matched as literal text, and each occurrence is replaced by plain string
     * substitution rather than by the variables system.
     */
    private static final String DATASET_TABLE_NAME_PLACEHOLDER = "${DKU_DATASET_TABLE_NAME}";
    private static final String PARTITION_FILTER_PLACEHOLDER = "${DKU_PARTITION_FILTER}";
    /**
     * Substituted for the partition filter placeholder when no partition clause is built, so a
     * query such as SELECT MAX(ts) FROM ${DKU_DATASET_TABLE_NAME} WHERE ${DKU_PARTITION_FILTER}
     * still parses and covers every row.
     */
    private static final String ALL_PARTITIONS_FILTER = "1=1";

    private final Dataset dataset;
    private final SQLDialect dialect;
    /**
     * Source of the query text; computeHash reads the query from this field, not from the config
     * argument it receives.
     */
    private final AbstractSQLDatasetHandler.AbstractSQLConfig rawAbstractConfig;

    CustomSQLQuerySQLTableHashComputer(Dataset dataset,
                                       SQLDialect dialect,
                                       AbstractSQLDatasetHandler.AbstractSQLConfig rawAbstractConfig) {
        this.dataset = dataset;
        this.dialect = dialect;
        this.rawAbstractConfig = rawAbstractConfig;
        // Both checks throw before the instance can be used, so any constructed computer has an
        // unmanaged dataset without the expansion loop.
        if (dataset.isManaged()) {
            throw new IllegalArgumentException(String.format(
                    "Can't detect change with custom SQL query for managed dataset %s",
                    dataset.getFullName()
                )
            );
        }
        if (rawAbstractConfig.isVariablesExpansionLoopEnabled()) {
            throw new IllegalArgumentException(String.format(
                    "Can't detect change with custom SQL query for dynamic repeated dataset %s",
                    dataset.getFullName()
                )
            );
        }
    }

    @Override
    public HashScope getHashScope() {
        // A null query contains no placeholder, so it gives TABLE scope here and is then rejected
        // as blank by computeHash.
        return (StringUtils.contains(rawAbstractConfig.contentChangeDetectionQuery, PARTITION_FILTER_PLACEHOLDER))
                ? HashScope.PARTITION
                : HashScope.TABLE;
    }

    @Override
    public String computeHash(SQLConnectionProvider.SQLConnectionData connectionData,
                              SQLConnectionProvider.SQLConnectionWrapper conn,
                              AbstractSQLDatasetHandler.AbstractSQLConfig config,
                              SQLUtils.SQLTable sqlTable,
                              Partition partition) throws Exception {
        // Placeholder resolution happens before the blank check; a blank query stays blank after
        // substitution and fails with an invalid-config error before any statement is opened.
        String query = getResolvedCustomContentChangeDetectionQuery(sqlTable, partition);
        if (StringUtils.isBlank(query)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                "Custom SQL content change detection query is blank for SQL dataset " + dataset.getFullName());
        }
        logger.info("Using custom SQL content change detection query for SQL dataset " + dataset.getFullName() + ": " + query);

        // try-with-resources closes the result set and the statement on every exit path, including
        // the validation exceptions thrown below.
        try (Statement stmt = SQLUtils.getProperlyStreamableStatement(connectionData, conn);
             ResultSet rs = stmt.executeQuery(query)) {

            ResultSetMetaData rsmd = rs.getMetaData();
            if (rsmd.getColumnCount() != 1) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                        "Custom SQL content change detection query for SQL dataset " +
                                dataset.getFullName() + " must return exactly one column, got " + rsmd.getColumnCount() +
                                ". Executed query: " + query);
            }

            // The checks run in a fixed order: column count, at least one row, non-NULL first
            // value, then no second row. A query returning NULL in the first of several rows is
            // therefore reported as NULL rather than as too many rows.
            if (!rs.next()) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                        "Custom SQL content change detection query for SQL dataset " + dataset.getFullName() +
                                " must return exactly one row, got zero rows. Executed query: " + query);
            }

            String rawHashValue = rs.getString(1);
            if (rawHashValue == null || rs.wasNull()) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                        "Custom SQL content change detection query for SQL dataset " + dataset.getFullName() +
                                " returned SQL NULL. Executed query: " + query);
            }

            if (rs.next()) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                        "Custom SQL content change detection query for SQL dataset " + dataset.getFullName() +
                                " must return exactly one row, got multiple rows. Executed query: " + query);
            }

            // The raw value is hashed with SHA-256 and prefixed, e.g. '42' gives CUSTOM_SQL_QUERY:
            // followed by 64 hex characters. Any change in the returned text changes the hash, and
            // identical text gives an identical hash on every run.
            String contentHash = "CUSTOM_SQL_QUERY:" + DigestUtils.sha256Hex(rawHashValue);
            logger.infoV("Custom SQL content change detection query for dataset %s returned value '%s' with hash %s",
                    dataset.getFullName(), rawHashValue, contentHash);
            return contentHash;
        } catch (SQLException e) {
            // Only SQLException is converted here; the CodedRuntimeException validation errors
            // above propagate unchanged.
            throw SQLExceptionsParser.newCodedSQLException("Failed to compute custom SQL content change detection hash. Executed query: " + query, connectionData, e, true);
        }
    }

    private String getResolvedCustomContentChangeDetectionQuery(SQLUtils.SQLTable sqlTable,
                                                                Partition partition) {
        String resolvedQuery = rawAbstractConfig.contentChangeDetectionQuery;

        // The placeholder is replaced by a full name already quoted by the dialect, built from
        // catalog, table and the schema only when it is non-blank.
        if (StringUtils.contains(resolvedQuery, DATASET_TABLE_NAME_PLACEHOLDER)) {
            String quotedTableName = dialect.getQuotedTableFullName(
                    sqlTable.getCatalog(),
                    sqlTable.getSchemaNullIfBlank(),
                    sqlTable.getTable()
            );
            resolvedQuery = StringUtils.replace(resolvedQuery, DATASET_TABLE_NAME_PLACEHOLDER, quotedTableName);
        }

        if (StringUtils.contains(resolvedQuery, PARTITION_FILTER_PLACEHOLDER)) {
            ExpressionBuilder partitionFilterClause = ExpressionUtils.getPartitionFilterClause(
                    dataset.getPartitioningSchema(),
                    dataset,
                    partition,
                    dialect
            );
            // A null clause from ExpressionUtils becomes 1=1; otherwise the clause is rendered to
            // SQL with the same dialect used for the table name.
            String partitionFilter = (partitionFilterClause != null)
                    ? partitionFilterClause.toSQL(dialect)
                    : ALL_PARTITIONS_FILTER;
            resolvedQuery = StringUtils.replace(resolvedQuery, PARTITION_FILTER_PLACEHOLDER, partitionFilter);
        }

        return resolvedQuery;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql.hash");
}
