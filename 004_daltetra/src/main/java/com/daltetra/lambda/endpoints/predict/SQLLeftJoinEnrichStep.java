/*
 * Enriches each row of a prediction pipeline message with columns looked up in a SQL table,
 * running one query per row. init must run before process: it resolves the table description and
 * connection data, either from a bundled remapped table or from the dataset's own SQL settings.
 * process reuses a single connection kept across calls, which is checked with a constant select
 * and reopened if dead; destroy closes it. For each row, generateOneQuery builds a filtered
 * select, and enrichOneRow copies the mapped values and applies the mapping's not-found,
 * multiple-match and missing-key behaviors.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.dataload.LoadedDataMapping.DataGen;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse.IgnoreReason;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.DatasetResource.PackagingType;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping.KeyEltMatching;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLLeftJoinEnrichStep {
    @Autowired
    private DataLoadManager loadManager;

    /**
     * Holds the lookup key pairs, the table-to-message column mapping and the three behaviors used
     * in enrichOneRow.
     */
    private PredictionFeaturesLeftJoinMapping mapping;

    private DatasetResource resource;
    /**
     * Supplies the SQL dialect used to render every query, so it must be set by init before any
     * query is built.
     */
    private SQLConnectionData connData;
    private String remappedTable;
    /**
     * Owned by this object and shared across process calls; replaced when the liveness check fails
     * and cleared by destroy.
     */
    private SQLConnectionWrapper currentConn;
    private SQLTable tableDesc;
    
    /**
     * Returns the cached connection if a constant select on it succeeds; otherwise it drops it and
     * opens a new one, so callers always get a connection that just answered or was just created.
     */
    private SQLConnectionWrapper acquireConnection() throws SQLException, IOException, DKUSecurityException, InterruptedException {
        if(currentConn != null) {
            logger.info("Verifying connection");
            ExpressionBuilderFactory ef = new ExpressionBuilderFactory();

            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));
            String select1 = qb.toSQL(connData.getDialect());
            try(Statement st = currentConn.createStatement()) {
                st.execute(select1);
                logger.info("Connection OK");
                return currentConn;
            } catch (Exception e) {
                logger.warn("Connection is not alive anymore, dropping it", e);
                try {
                    currentConn.close();
                } catch (SQLException ce) {
                }
                currentConn = null;
            }
        }
        currentConn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null);
        // Autocommit is on, so each lookup statement completes on its own and no transaction stays
        // open between calls.
        SQLUtils.unsafeSetAutoCommit(currentConn, true);
        return currentConn;
    }

    public SQLLeftJoinEnrichStep(PredictionFeaturesLeftJoinMapping mapping, DatasetResource resource) {
        this.mapping = mapping;
        this.resource = resource;
    }
    
    public void init(ServiceGenContext ctx) throws Exception {
        // Autowiring here fills loadManager, which the bundled branch below needs, because this
        // object is built with new rather than by Spring.
        SpringUtils.getInstance().autowire(this);
        if (resource.packagingType == PackagingType.BUNDLED_TOCONNECTION) {
            // For bundled resources, the table name comes from the load manager's mapping for this
            // service, resource and generation, and its schema comes from the bundled connection's
            // naming rule, with no catalog.
            DataGen dg = loadManager.getMapped(ctx.getServiceId(), resource.resourceId, ctx.getGenerationId());
            remappedTable = dg.tableLike;
            logger.info("Using remapped table " + remappedTable);
            connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), null, "___dku_bundled");
            tableDesc = new SQLTable(null, connData.getConnection().getParams().namingRule.schemaName, remappedTable, true);
        } else {
            // This cast assumes the dataset has SQL parameters; other dataset types fail here with
            // a ClassCastException.
            AbstractSQLConfig config = (AbstractSQLConfig) resource.dssDataset.getParams();
            remappedTable = config.table;
            connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), resource.dssDataset);
            tableDesc = new SQLTable(config.catalog, config.schema, remappedTable, true);
        }
    }

    public void destroy() {
        if(currentConn != null) {
            try {
                currentConn.close();
            } catch (SQLException e) {
            } finally {
                // Clearing the field in finally means a later process call opens a fresh
                // connection even if close failed.
                currentConn = null;
            }
        }
    }

    /**
     * Thrown when a row has no value for a lookup key, and caught in enrichOneRow to apply
     * missingLookupKeyBehavior.
     */
    static class MissingLookupKeyException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private String generateOneQuery(MemTable mt, int rowIdx, MemRow row) throws MissingLookupKeyException {
        QueryAst.TableLike tl =  SelectQueryBuilder.table(tableDesc, tableDesc.getTable());
        SelectQueryBuilder select = new SelectQueryBuilder();
        select.from(tl);
        // Two rows are enough to tell a single match from a multiple match without fetching every
        // match.
        select.limit(2);

        ExpressionBuilderFactory ef = new ExpressionBuilderFactory();

        for (KeyEltMatching keyElt : mapping.on) {
            ExpressionBuilder colCond = ef.col(keyElt.resourceLookupCol);
            colCond = applyTimezoneConversion(keyElt.resourceLookupCol, resource.dssDataset, colCond);
            // An empty input key falls back to the table column name; this writes into the shared
            // mapping, so later rows and calls reuse the filled-in key.
            if(StringUtils.isEmpty(keyElt.inputLookupKey)) {
                keyElt.inputLookupKey = keyElt.resourceLookupCol;
            }

            String value = row.get(mt.column(keyElt.inputLookupKey));
            logger.info("Lookup " + keyElt.inputLookupKey + " -> " + value);
            if (value == null) {
                throw new MissingLookupKeyException();
            } else {
                // Adds one equality condition per key element, for example key id with row value
                // 42 gives a condition on id equal to 42.
                select.where(colCond.eq(value));
            }
        }

        for (String tableCol : mapping.columnsMapping.keySet()) {
            ExpressionBuilder col = ef.col(tableCol);
            col = applyTimezoneConversion(tableCol, resource.dssDataset, col);
            // Each column is aliased to its own table name so that rs.getString(tableCol) in
            // enrichOneRow can find it.
            select.select(col, tableCol);
        }

        return select.toSQL(connData.getDialect());
    }

    /**
     * Wraps the column in a conversion from the dataset's assumed database timezone only when all
     * four checks hold: DATE type with timestampNoTzAsDate, unmanaged dataset, and SQL parameters.
     * Otherwise it returns the column unchanged. It throws when the dataset has no schema, even
     * for columns that would need no conversion.
     */
    private ExpressionBuilder applyTimezoneConversion(String columnName, SerializedDataset source, ExpressionBuilder col) {
        Schema schema = source.getSchema();
        if (schema == null) {
            throw ErrorContext.iaef("Dataset '%s' has no schema", source.name);
        }
        SchemaColumn sc = schema.getColumn(columnName);
        if (sc != null &&
                sc.getType() == Type.DATE  && sc.timestampNoTzAsDate &&
                !source.managed &&
                source.getParams() instanceof AbstractSQLConfig) {
            String assumedDBTzForUnknownTz = ((AbstractSQLConfig) source.getParamsAs(AbstractSQLConfig.class))
                    .getAssumedDBTzForUnknownTz();
            col = col.convertFromTz(assumedDBTzForUnknownTz);
        }
        return col;
    }

    private void enrichOneRow(PipelineMessage message, SQLConnectionWrapper conn, int rowIdx, MemRow row) throws SQLException, MissingLookupKeyException, NotFoundException {
        try {
            String sqlQuery = generateOneQuery(message.table, rowIdx, row);
            if (logger.isTraceEnabled()) {
                logger.trace("Enrich with query: " + sqlQuery);
            }
            try (Statement st = conn.createStatement()) {
                boolean hasResult = st.execute(sqlQuery);
                // The assert only runs when assertions are enabled; otherwise a missing result set
                // surfaces on the following lines.
                assert hasResult;

                ResultSet rs = st.getResultSet();
                ResultSetMetaData rsmd = rs.getMetaData();
                // Values come from the first result row and are written before checking for a
                // second one, so rows marked DROP_ROW or KEEP_FIRST on a multiple match still
                // carry these values.
                if (rs.next()) {
                    for (String tableCol : mapping.columnsMapping.keySet()) {
                        Column mc = message.table.column(mapping.columnsMapping.get(tableCol));
                        String val = rs.getString(tableCol);
                        row.put(mc, val);

                        int index = rs.findColumn(tableCol);
                        // The SQL type is recorded per message column name and is overwritten by
                        // each row with the same value.
                        message.columnsSQLTypes.put(mc.getName(), rsmd.getColumnType(index));
                    }

                    if (!rs.next()) { // Single match, good !
                    } else { // Multiple match
                        switch (mapping.multimatchBehavior) {
                            case ERROR:
                                // Throwing here aborts the loop in process; rows enriched earlier
                                // keep their values.
                                throw new RuntimeException("Multiple matches for " + sqlQuery);
                            case DROP_ROW:
                                message.prePredictIgnoreReasons.set(rowIdx, IgnoreReason.MULTIPLE_LOOKUP_MATCHES);
                                break;
                            case KEEP_FIRST:
                                logger.info("Multiple results, keeping first ...");
                                break;
                        }
                    }
                } else { // Not found
                    // When nothing matches, the mapped columns of the row are left as they were.
                    switch(mapping.notFoundBehavior) {
                        case DROP_ROW:
                            message.prePredictIgnoreReasons.set(rowIdx, IgnoreReason.NO_LOOKUP_MATCH);
                            break;
                        case IGNORE:
                            logger.info("No result ... ignoring");
                            break;
                        case ERROR:
                            throw new RuntimeException("Lookup value not found for " + sqlQuery);
                    }
                }
            }
        } catch (MissingLookupKeyException e) {
            // ERROR rethrows the exception to the caller; DROP_ROW marks the row, and any other
            // value leaves the row unchanged.
            switch (mapping.missingLookupKeyBehavior) {
                case ERROR:
                    throw e;
                case DROP_ROW:
                    message.prePredictIgnoreReasons.set(rowIdx, IgnoreReason.MISSING_LOOKUP_KEY);
            }
        }
    }
    
    public void process(PipelineMessage message) throws Exception {
        // The connection is acquired and checked once per message, not once per row.
        SQLConnectionWrapper conn = acquireConnection();

        // rowIdx follows the iteration order so that ignore reasons line up with the position of
        // each row in the table.
        int rowIdx = 0;
        for (MemRow row: message.table.rows) {
            enrichOneRow(message, conn, rowIdx, row);
            rowIdx++;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("MemTable after enrich:\n" + message.table.dumpToString());
        }
    }
    
    /**
     * Queries are logged at trace level and lookup values at info level under this logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.join");
}
