/*
 * Lists BigQuery projects, datasets and tables for JDBC-style metadata calls, filtering each level
 * by an optional LIKE-style pattern. listTablesInfo first calls listDatasetsIds, which narrows the
 * project list, then lists or checks datasets in each project; tables are then read one dataset at
 * a time with an INFORMATION_SCHEMA query. When more than one project or dataset is involved, the
 * per-item work runs on a 16-thread pool, which is shut down and awaited before the results are
 * merged and sorted. In that parallel path, a failing dataset listing is logged and skipped, and a
 * failing table listing is collected by an aggregator instead of stopping the other items.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.sql.bigquery.QueryResult;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.ProjectList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Dataset;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.DatasetId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValue;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValueList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.StandardSQLTypeName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableId;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class BigQueryInformationSchema {
    /**
     * Page size passed to executeQuery when reading the table metadata query's rows.
     */
    private static final long METADATA_PAGE_SIZE = 10000;

    /**
     * Orders null strings before any non-null string, so ids with missing parts sort first instead
     * of throwing.
     */
    private static final Comparator<String> STRING_COMPARATOR = Comparator.nullsFirst(String::compareTo);
    /**
     * Sorts dataset ids by project, then by dataset name.
     */
    private static final Comparator<DatasetId> DATASET_COMPARATOR = (d1, d2) -> {
        int order = STRING_COMPARATOR.compare(d1.getProject(), d2.getProject());
        return order != 0 ? order : STRING_COMPARATOR.compare(d1.getDataset(), d2.getDataset());
    };

    /**
     * One row of the table listing: the fully qualified id, the table type with "BASE TABLE"
     * mapped to "TABLE", and the description option or null.
     */
    public static class TableInfo {
        public final TableId tableId;
        public final String tableType;
        public final String description;

        public TableInfo(TableId tableId, String tableType, String description) {
            this.tableId = tableId;
            this.tableType = tableType;
            this.description = description;
        }
    }

    /**
     * Sorts tables by project, then dataset, then table name, so merged results from parallel
     * tasks come back in a stable order.
     */
    private static final Comparator<TableInfo> TABLE_COMPARATOR = (t1, t2) -> {
        int order = STRING_COMPARATOR.compare(t1.tableId.getProject(), t2.tableId.getProject());
        if (order == 0) {
            order = STRING_COMPARATOR.compare(t1.tableId.getDataset(), t2.tableId.getDataset());
            if (order == 0) {
                order = STRING_COMPARATOR.compare(t1.tableId.getTable(), t2.tableId.getTable());
            }
        }
        return order;
    };

    private final BigQueryJdbcConnection connection;

    public BigQueryInformationSchema(BigQueryJdbcConnection connection) {
        this.connection = connection;
    }

    /**
     * Wraps client failures in SQLException so callers only deal with JDBC exceptions.
     */
    public Iterable<ProjectList.Projects> listProjects() throws SQLException {
        try {
            return connection.getBigQueryClient().listProjects();
        } catch (BigQueryException e) {
            throw new SQLException("Unable to list BigQuery projects", e);
        }
    }

    /**
     * A pattern is null, contains '%', or is a literal name. Any projects or datasets that match
     * are returned as ids sorted by DATASET_COMPARATOR, and the list is empty when nothing
     * matches.
     */
    public List<DatasetId> listDatasetsIds(String projectIdPattern, String datasetIdPattern) throws SQLException {
        // Try to reduce the number of BQ projects to list
        final List<String> projectIds;
        // Only a null or '%'-containing pattern needs the full project list. A literal id skips
        // that call and is used as it is, even if no such project exists; a missing project then
        // yields no datasets through the 404 handling in listDatasets.
        if (projectIdPattern == null || projectIdPattern.contains("%")) {
            logger.debug("Listing all BigQuery projects" + (projectIdPattern == null ? "" : " matching " + projectIdPattern));
            projectIds = Lists.newArrayList(listProjects())
                    .stream()
                    .map(ProjectList.Projects::getId)
                    .filter(projectId -> projectIdPattern == null || SqlLikePatternMatcher.matches(projectId, projectIdPattern))
                    .collect(Collectors.toList());
        } else {
            // Not a pattern
            projectIds = Collections.singletonList(projectIdPattern);
        }

        final List<DatasetId> datasetsIds = new ArrayList<>();
        // A single project is queried on the calling thread, so its errors propagate. With zero
        // projects both branches are skipped and the result is empty.
        if (projectIds.size() == 1) {
            datasetsIds.addAll(listDatasetsInProject(projectIds.get(0), datasetIdPattern));
        } else if (projectIds.size() > 1) {
            final ExecutorService executorService = newExecutorService("BigQueryGetDatasets-%d");
            final List<DatasetId> threadSafeDatasetsIds = Collections.synchronizedList(new ArrayList<>());
            logger.debug("Listing all BigQuery projects" + (projectIdPattern == null ? "" : " matching " + projectIdPattern));
            for (String projectId: projectIds) {
                // Each task appends to the synchronized list. A failure in one project is logged
                // and that project contributes nothing, so the listing still succeeds with the
                // other projects.
                executorService.submit(() -> {
                    try {
                        threadSafeDatasetsIds.addAll(listDatasetsInProject(projectId, datasetIdPattern));
                    } catch (BigQueryException | SQLException e) {
                        logger.warn("Unable to list BigQuery datasets of project " + projectId, e);
                    }
                });
            }
            // Blocks until every task has finished, or throws after the timeout, so the copy below
            // sees all appended ids.
            shutdownExecutor(executorService);
            // Iterating a synchronizedList through addAll needs its lock held, per the
            // Collections.synchronizedList contract.
            synchronized (threadSafeDatasetsIds) {
                datasetsIds.addAll(threadSafeDatasetsIds);
            }
        }
        datasetsIds.sort(DATASET_COMPARATOR);
        return datasetsIds;
    }

    /**
     * Reuses the same patterns for project and dataset selection, then lists tables in every
     * matching dataset. The result is all tables sorted by project, dataset and name.
     */
    public List<TableInfo> listTablesInfo(String projectIdPattern, String datasetIdPattern, String tableNamePattern) throws SQLException {
        final List<DatasetId> datasetsIds = listDatasetsIds(projectIdPattern, datasetIdPattern);
        final ListTableInfoAggregator resultAggregator = new ListTableInfoAggregator();
        // One dataset is handled inline; several are fanned out. Either way the result goes
        // through the aggregator, so the exception rules in compute apply to both.
        if (datasetsIds.size() == 1) {
            listTablesInfoFromDataset(datasetsIds.get(0), tableNamePattern, resultAggregator);
        } else if (datasetsIds.size() > 1) {
            final ExecutorService executorService = newExecutorService("BigQueryGetTables-%d");
            for (DatasetId datasetId: datasetsIds) {
                executorService.submit(() -> {
                    listTablesInfoFromDataset(datasetId, tableNamePattern, resultAggregator);
                });
            }
            shutdownExecutor(executorService);
        }
        return resultAggregator.compute();
    }

    /**
     * With a literal dataset name, a single hasDataset check replaces listing every dataset in the
     * project. The result then has zero or one id.
     */
    private List<DatasetId> listDatasetsInProject(String projectId, String datasetIdPattern) throws SQLException {
        if (datasetIdPattern == null || datasetIdPattern.contains("%")) {
            logger.debug("Listing all BigQuery datasets in project " + projectId);
            return listDatasets(projectId)
                    .stream()
                    .map(Dataset::getDatasetId)
                    .filter(datasetId -> datasetIdPattern == null || SqlLikePatternMatcher.matches(datasetId.getDataset(), datasetIdPattern))
                    .collect(Collectors.toList());
        }
        logger.debug("Checking that BigQuery dataset " + datasetIdPattern + " exists in project " + projectId);
        final DatasetId datasetId = DatasetId.of(projectId, datasetIdPattern);
        return connection.getBigQueryClient().hasDataset(datasetId) ? Collections.singletonList(datasetId) : Collections.emptyList();
    }

    /**
     * Adapter for the aggregator: each dataset adds either its table list or its SQLException, and
     * never both.
     */
    private void listTablesInfoFromDataset(DatasetId datasetId,
                                           String tableNamePattern,
                                           ListTableInfoAggregator resultAggregator) {
        try {
            resultAggregator.addResult(listTablesInfoFromDataset(datasetId, tableNamePattern));
        } catch (SQLException exception) {
            resultAggregator.addResult(exception);
        }
    }

    /**
     * Builds a query that left-joins each table to its 'description' option, so tables without a
     * description still appear with a null DESCRIPTION.
     */
    private List<TableInfo> listTablesInfoFromDataset(DatasetId datasetId, String tableNamePattern) throws SQLException {
        logger.debug("Listing all BigQuery tables in dataset " + toPrettyString(datasetId));
        final List<QueryParameter> parameters;
        String query =
                "SELECT\n" +
                "  tbl.TABLE_CATALOG AS CATALOG,\n" +
                "  tbl.TABLE_SCHEMA AS SCHEMA,\n" +
                "  tbl.TABLE_NAME AS NAME,\n" +
                "  tbl.TABLE_TYPE AS TYPE,\n" +
                "  opt.DESCRIPTION AS DESCRIPTION\n" +
                "FROM\n" +
                "  INFORMATION_SCHEMA.TABLES AS tbl\n" +
                "LEFT JOIN (\n" +
                "  SELECT\n" +
                "    TABLE_CATALOG,\n" +
                "    TABLE_SCHEMA,\n" +
                "    TABLE_NAME,\n" +
                "    OPTION_VALUE AS DESCRIPTION,\n" +
                "  FROM\n" +
                "    INFORMATION_SCHEMA.TABLE_OPTIONS\n" +
                "  WHERE\n" +
                "    OPTION_NAME='description') AS opt\n" +
                "ON\n" +
                "  opt.TABLE_CATALOG=tbl.TABLE_CATALOG\n" +
                "  AND opt.TABLE_SCHEMA=tbl.TABLE_SCHEMA\n" +
                "  AND opt.TABLE_NAME=tbl.TABLE_NAME";
        // Null or a lone "%" means no filter. A value containing '%' is bound to a LIKE, and any
        // other value to an equality test, always as a query parameter rather than spliced into
        // the SQL.
        if (tableNamePattern != null && !"%".equals(tableNamePattern)) {
            query += " WHERE tbl.TABLE_NAME " + (tableNamePattern.contains("%") ? "LIKE" : "=") + " ?";
            parameters = Arrays.asList(new QueryParameter(tableNamePattern, StandardSQLTypeName.STRING));
        } else {
            parameters = null;
        }
        try {
            // The query names INFORMATION_SCHEMA without a dataset prefix; the datasetId is passed
            // separately to executeQuery.
            final QueryResult queryResult = connection.getBigQueryClient().executeQuery(datasetId, query, parameters, false, METADATA_PAGE_SIZE);
            final List<TableInfo> result = new ArrayList<>();
            for (FieldValueList row: queryResult.tableResult.iterateAll()) {
                final String catalog = getColumnValue(row, "CATALOG");
                final String schema = getColumnValue(row, "SCHEMA");
                final String tableName = getColumnValue(row, "NAME");
                final String tableType = convertToTableType(getColumnValue(row, "TYPE"));
                String description = getColumnValue(row, "DESCRIPTION");
                if (tableName != null) {
                    // Option values arrive as quoted string literals and are unescaped by
                    // stripping the outer quotes, then \" and then \\. Example: "say \"hi\""
                    // becomes say "hi".
                    if (description != null && description.startsWith("\"") && description.endsWith("\"")) {
                        description = description.substring(1, description.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                    }
                }
                // Rows without a catalog cannot form a TableId and are dropped with a warning.
                if (catalog == null) {
                    logger.warnV("Missing catalog in returned response for row: datasetId=%s, tableName=%s, tableType=%s",
                            schema, tableName, tableType);
                    continue;
                }
                result.add(new TableInfo(TableId.of(catalog, schema, tableName), tableType, description));
            }
            return result;
        } catch (BigQueryException e) {
            // A 403 returns an empty list rather than an exception, so the dataset counts as a
            // successful, empty result in the aggregator.
            if (e.getCode() == 403) {
                // No permissions to list tables: skip this dataset
                logger.infoV("Missing permissions to list tables from dataset %s: %s", toPrettyString(datasetId), e.getMessage());
                return Collections.emptyList();
            }
            throw new SQLException("Unable to list tables from dataset " + toPrettyString(datasetId), e);
        }
    }

    /**
     * A 404 means the project does not exist and yields no datasets. Other errors are wrapped in
     * SQLException.
     */
    private List<Dataset> listDatasets(String projectId) throws SQLException {
        try {
            return connection.getBigQueryClient().listDatasets(projectId);
        } catch (BigQueryException e) {
            if (e.getCode() == 404) {
                // Error while listing all datasets, ignore non-existent projects
                return Collections.emptyList();
            }
            throw new SQLException("Unable to list BigQuery datasets of project " + projectId, e);
        }
    }

    /**
     * Collects per-dataset outcomes from several threads; every method is synchronized on the
     * instance.
     */
    private static class ListTableInfoAggregator {
        private SQLException exception;
        private boolean hasResult;
        private final List<TableInfo> tables = new ArrayList<>();

        /**
         * Marks that at least one dataset succeeded, even with an empty list.
         */
        public synchronized void addResult(List<TableInfo> result) {
            hasResult = true;
            tables.addAll(result);
        }

        /**
         * Only the most recent exception is kept; earlier ones are overwritten.
         */
        public synchronized void addResult(SQLException exception) {
            this.exception = exception;
        }

        /**
         * Throws only if no dataset succeeded and at least one failed. Otherwise the failures are
         * dropped and the partial result is returned sorted. Example: one dataset returns 3 tables
         * and another throws, so the 3 tables are returned.
         */
        public synchronized List<TableInfo> compute() throws SQLException {
            if (!hasResult && exception != null) {
                throw exception;
            }
            tables.sort(TABLE_COMPARATOR);
            return tables;
        }
    }

    /**
     * A fixed pool of 16 threads named from the format, e.g. "BigQueryGetTables-0",
     * "BigQueryGetTables-1".
     */
    static ExecutorService newExecutorService(String nameFormat) {
        return Executors.newFixedThreadPool(
                16,
                new ThreadFactoryBuilder().setNameFormat(nameFormat).build());
    }

    /**
     * Stops accepting tasks and waits up to 60 minutes for the submitted ones. On timeout or
     * interruption, running tasks are interrupted and a SQLException is thrown; on interruption
     * the thread's interrupt flag is restored first.
     */
    static void shutdownExecutor(ExecutorService executorService) throws SQLException {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.MINUTES)) {
                executorService.shutdownNow();
                throw new SQLException("Timeout while listing BigQuery tables");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executorService.shutdownNow();
            throw new SQLException("Interrupted while listing BigQuery objects", e);
        }
    }

    /**
     * Formats as "project.dataset" for log and error messages, and tolerates a null id.
     */
    static String toPrettyString(DatasetId datasetId) {
        if (datasetId == null) {
            return "null";
        }
        return datasetId.getProject() + "." + datasetId.getDataset();
    }

    /**
     * Other types, such as "VIEW", and null pass through unchanged.
     */
    private static String convertToTableType(String type) {
        if ("BASE TABLE".equalsIgnoreCase(type)) {
            return "TABLE";
        }
        return type;
    }

    /**
     * SQL NULL becomes Java null; any other value is returned in its string form.
     */
    private static String getColumnValue(FieldValueList row, String columnName) {
        final FieldValue fieldValue = row.get(columnName);
        return fieldValue.isNull() ? null : fieldValue.getStringValue();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.jdbc");
}
