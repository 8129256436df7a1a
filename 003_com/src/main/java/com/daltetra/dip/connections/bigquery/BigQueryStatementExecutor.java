/*
 * Executes CREATE TABLE and DROP TABLE statements through the BigQuery REST client instead of as
 * SQL. executeStatement classifies the text with the coarse patterns of BigQuerySQLHelper, tries
 * the detailed patterns in a fixed order, reads their named groups and dispatches to a private
 * method that builds a CreateTableInfo or calls the client directly. shouldHandleStatement uses
 * the same coarse patterns, so a statement it accepts is either executed or rejected with
 * UnsupportedOperationException, never answered with false. IOException and InterruptedException
 * from the client are turned into SQLException.
 */
package com.daltetra.dip.connections.bigquery;

import com.daltetra.dip.connections.helpers.RetryPolicyExecutor;
import com.daltetra.dip.sql.bigquery.BigQueryClient;
import com.daltetra.dip.sql.bigquery.BigQueryException;
import com.daltetra.dip.sql.bigquery.CreateTableInfo;
import com.daltetra.dip.sql.bigquery.Field;
import com.daltetra.dip.sql.bigquery.Schema;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class BigQueryStatementExecutor {
    private final BigQueryClient restClient;
    public BigQueryStatementExecutor(BigQueryClient restClient) {
        this.restClient = restClient;
    }
    /**
     * Executes a SQL statement supported by BQ REST API without returning any result
     * @param sql The SQL statement
     * @return true upon successful execution of statement, false if the statement is not handled
     * @throws SQLException
     * @throws UnsupportedOperationException if the statement is not a supported type.
     */
    public boolean executeStatement(String sql) throws SQLException {
        // Null or blank input fails here with IllegalArgumentException before any pattern runs.
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql cannot be null or empty");

        if (BigQuerySQLHelper.CREATE_TABLE_STATEMENT.matcher(sql).matches()) {
            // The AS SELECT form is tried before the column-list form; a statement matching
            // neither, such as one with an unsupported column type, ends in
            // UnsupportedOperationException.
            Matcher createTableAsSelect = BigQuerySQLHelper.CREATE_TABLE_AS_SELECT_REGEX.matcher(sql);
            if(createTableAsSelect.matches()) {
                boolean temporary = hasGroup(createTableAsSelect, "temp");
                boolean usePartitioning = hasGroup(createTableAsSelect,"partitioningField");
                String partitioningField = usePartitioning ? createTableAsSelect.group("partitioningField") : null;
                BigQuerySQLHelper.TargetName targetName = BigQuerySQLHelper.parseTargetName(createTableAsSelect.group("targetName"));
                String selectExpr = createTableAsSelect.group("selectExpr");
                createTableAsSelect(targetName.datasetId, targetName.tableId, selectExpr, temporary, partitioningField);
                return true;
            } else {
                Matcher createTableWithSchema =  BigQuerySQLHelper.CREATE_TABLE_WITH_SCHEMA_REGEX.matcher(sql);
                if(createTableWithSchema.matches()) {
                    boolean temporary = hasGroup(createTableWithSchema, "temp");
                    boolean usePartitioning = hasGroup(createTableWithSchema,"partitioningField");
                    String partitioningField = usePartitioning ? createTableWithSchema.group("partitioningField") : null;
                    BigQuerySQLHelper.TargetName targetName = BigQuerySQLHelper.parseTargetName(createTableWithSchema.group("targetName"));
                    String columnList = createTableWithSchema.group("columnList");
                    createTableWithSchema(targetName.datasetId, targetName.tableId, columnList, temporary, partitioningField);
                    return true;
                } else {
                    throw new UnsupportedOperationException("Unsupported CREATE TABLE statement: " + sql);
                }
            }
        } else if (BigQuerySQLHelper.DROP_TABLE_STATEMENT.matcher(sql).matches()) {
            Matcher dropTable = BigQuerySQLHelper.DROP_TABLE_REGEX.matcher(sql);
            if(dropTable.matches()) {
                BigQuerySQLHelper.TargetName targetName = BigQuerySQLHelper.parseTargetName(dropTable.group("targetName"));
                dropTableStatement(targetName .datasetId, targetName.tableId);
                return true;
            } else {
                throw new UnsupportedOperationException("Unsupported DROP TABLE statement: " + sql);
            }
        }
        // Text not starting with CREATE [TEMPORARY] TABLE or DROP TABLE, for example CREATE OR
        // REPLACE TABLE, returns false so the caller can run it another way.
        return false;
    }

    /**
     * Check if we should handle the provided SQL statement
     */
    public static boolean shouldHandleStatement(String sql) {
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "sql cannot be null or empty");
        return BigQuerySQLHelper.CREATE_TABLE_STATEMENT.matcher(sql).matches()
                || BigQuerySQLHelper.DROP_TABLE_STATEMENT.matcher(sql).matches();
    }

    private void createTableWithSchema(String datasetId, String tableName, String columnList, boolean temporary, String partitioningField) throws SQLException {
        CreateTableInfo tableInfo = new CreateTableInfo();
        tableInfo.tableId = tableName;
        if(temporary) {
            // 86,400,000 ms is 24 × 60 × 60 × 1000, so the table expires one day after this call.
            tableInfo.expirationTime = System.currentTimeMillis() + 86400000L; // 24 hours
            tableInfo.description = "Temporary table created by DSS. Expires 24 hours after creation.";
        } else {
            tableInfo.description = "Table created by DSS.";
        }
        tableInfo.schema = new Schema();
        // columnList is the text between the parentheses, already checked by the schema pattern,
        // and names and types contain no commas, so splitting on commas yields one definition per
        // piece.
        tableInfo.schema.fields =  parseFields(columnList);
        tableInfo.partitioningField = partitioningField;

        try{
            this.restClient.createTable(datasetId, tableInfo);
        } catch (IOException e) {
            throw BigQuerySQLConnection.toSQLException(e);
        }
    }

    private void createTableAsSelect(final String datasetId, final String tableName, final String selectExpr, boolean temporary, String partitioningField)
            throws SQLException {
        try {
            // A plain CREATE TABLE ... AS SELECT sends no CreateTableInfo; the table is created up
            // front only when an expiration or a partitioning field must be set, and always before
            // the query runs.
            if(temporary || partitioningField != null) {
                CreateTableInfo tableInfo = new CreateTableInfo();
                tableInfo.tableId = tableName;
                if(temporary) {
                    tableInfo.expirationTime = System.currentTimeMillis() + 86400000L; // 24 hours
                    tableInfo.description = "Temporary table created by DSS. Expires 24 hours after creation.";
                } else {
                    tableInfo.description = "Table created by DSS.";
                }
                tableInfo.partitioningField = partitioningField;
                restClient.createTable(datasetId, tableInfo);
            }
            // The synchronous select runs inside the executor returned for REST mode by
            // createRetryRateLimitExceptionPolicyExecutor, so any repetition of the query is
            // governed there.
            RetryPolicyExecutor execution = BigQueryRetryPolicyExecutorFactory.createRetryRateLimitExceptionPolicyExecutor(BigQueryRetryPolicyExecutorFactory.BigQueryClientMode.REST);
            execution.execute(new RetryPolicyExecutor.Runnable<BigQueryException>(){
                @Override
                public void run() throws BigQueryException, InterruptedException {
                    restClient.executeSelectQuerySync(datasetId, selectExpr, tableName);
                }
            });
        } catch (IOException e) {
            throw BigQuerySQLConnection.toSQLException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting, so code higher on this thread
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new SQLException("Thread interrupted while creating temporary BigQuery table.");
        }
    }

    private void dropTableStatement(String datasetId, String tableName) throws  SQLException{
        try {
            restClient.deleteTableIfExist(datasetId, tableName);
        } catch (BigQueryException e) {
           throw BigQuerySQLConnection.toSQLException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw BigQuerySQLConnection.toSQLException(e);
        }
    }
    @VisibleForTesting
    List<Field> parseFields(String columnList) {
        List<Field> fields = new ArrayList<>();

        for (String column : columnList.split(",")) {
            Matcher matcher = BigQuerySQLHelper.COLUMN_REGEX.matcher(column);
            if(!matcher.matches()){
                 throw new IllegalArgumentException(String.format("Invalid column definition: '%s'",column));
            }
            fields.add(Field.of(matcher.group("columnName"), matcher.group("columnType")));
        }
        return fields;
    }

    /**
     * Matcher.group returns null when an optional group took no part in the match and throws
     * IllegalArgumentException when the pattern has no group of that name; both count as absent.
     */
    private static boolean hasGroup(Matcher matcher, String groupName) {
        try {
            return matcher.group(groupName) != null;
        } catch (IllegalArgumentException e) {
            // thrown if group doesn't exist
            return false;
        }
    }

}
