package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the configured SQL queries, in config order, on one pooled connection per request. Query
 * parameters are bound from the request's JSON fields.
 */
public class SQLQueryEndpointHandler extends LambdaEndpointHandler<SQLQueryEndpointConfig> {

    @Autowired private PasswordEncryptionService cryptoService;

    private final SQLConnectionProvider.SQLConnectionData connData;

    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) throws IOException, SQLException, DKUSecurityException {
        super(config);
        SpringUtils.getInstance().autowire(this);
        // Resolved once. Its dialect is reused by every connection validation.
        connData = SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(),null,config.connection);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        assert lmContext != null;
        // FIFO hand-out cycles through all idle connections instead of reusing only the most
        // recently returned one.
        connectionsPool.setLifo(false);
        connectionsPool.setTestOnBorrow(false);
        connectionsPool.setTestOnReturn(false);
        // Connections are checked only by the idle evictor, using validateObject. Borrow and
        // return skip the check, so requests pay no extra round trip.
        connectionsPool.setTestWhileIdle(true);
        // When maxPooledConnections are all borrowed, a request waits for one instead of failing.
        connectionsPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);

        connectionsPool.setMinEvictableIdleTimeMillis(serverEndpointConfig.sql.connectionsEvictionTimeMS);
        connectionsPool.setTimeBetweenEvictionRunsMillis(serverEndpointConfig.sql.evictionIntervalMS);

        connectionsPool.setMaxActive(serverEndpointConfig.sql.maxPooledConnections);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        try { connectionsPool.close(); } catch (Exception e) { logger.error("Failed to destroy endpoint", e); }
    }

    public static class QueryResultColumn {
        public QueryResultColumn(String name, String type) {
            this.name = name; this.type = type;
        }
        public String name;
        public String type;
    }

    public static class QueryResult {
        public List<QueryResultColumn> columns = new ArrayList<>();
        public List<Object[]> rows = new ArrayList<>();
        public long updatedRows;
    }

    public static class QueriesResult {
        public List<QueryResult> results = new ArrayList<>();
        public ResponseElements.Context apiContext;
    }

    public QueriesResult run(JsonObject input, ServiceManager.RefcountedEndpoint re) throws Exception {
        QueriesResult ret = new QueriesResult();
        ret.apiContext = newContext();

        // Marked before anything can fail, so failed requests are counted too.
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
        
        Exception error = null;
        try (DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")){
            SQLConnectionProvider.SQLConnectionWrapper wrapper = connectionsPool.borrowObject();
            try {

                for (SQLQueryEndpointConfig.SQLQueryEndpointQuery eq : config.queries) {

                    List<Object> paramValues = new ArrayList<>();
                    for (SQLQueryEndpointConfig.SQLQueryEndpointParam queryParam : eq.inputParameters) {
                        // A missing key binds SQL NULL. An explicit JSON null is a JsonNull in
                        // Gson, not a JsonPrimitive, so it is rejected below.
                        JsonElement value = input.get(queryParam.name);

                        if (value == null) {
                            paramValues.add(null);
                        } else if (value instanceof JsonPrimitive) {
                            JsonPrimitive jp = (JsonPrimitive) value;

                            if (jp.isNumber()) {
                                paramValues.add(jp.getAsNumber());
                            } else if (jp.isBoolean()) {
                                paramValues.add(jp.getAsBoolean());
                            } else {
                                paramValues.add(jp.getAsString());
                            }
                        } else {
                            // Arrays and objects abort the whole request, including queries not
                            // yet run.
                            throw new IllegalArgumentException("Bad value kind for parameter " + queryParam.name);
                        }
                    }

                    QueryParams queryParams = new QueryParams();
                    queryParams.sql = eq.query;
                    SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, paramValues, connData, wrapper, DSSAuthCtx.newNone(), null);
                    logger.info("Run query " + queryParams.sql + "\nwith params " + JSON.json(paramValues));
                    try {
                        runtime.init(eq.maxResults);

                        // maxResults <= 0 means no row limit. For example, maxResults 100 returns
                        // rows 0 to 99 only.
                        QueryRunResult qrr = runtime.getPage(0, eq.maxResults > 0 ? eq.maxResults : Integer.MAX_VALUE, null);
                        if (qrr.errorMessage != null) {
                            throw new SQLException("Query failed: " + qrr.errorMessage);
                        }

                        QueryResult qr = new QueryResult();

                        for (QueryRunResult.ScriptRunResultColumn origColumn : qrr.columns) {
                            qr.columns.add(new QueryResultColumn(origColumn.name, origColumn.type));
                        }

                        for (String[] origRow : qrr.rows) {
                            // Rows stay as the strings returned by the runtime, whatever the
                            // column type.
                            qr.rows.add(origRow);
                        }
                        qr.updatedRows = qrr.updatedRows;

                        ret.results.add(qr);
                    } finally {
                        // Always closes the runtime, even on a failed query. The pooled connection
                        // itself stays open.
                        runtime.close(false, false);
                    }

                    // Reached only if this query succeeded. A failure skips the commit and all
                    // later queries.
                    if (eq.postCommit) {
                        logger.debug("Committing as requested by query");
                        wrapper.commit();
                    }
                }
            }  finally {
                // The connection always goes back to the pool, even after a failure, so the pool
                // never loses a slot.
                connectionsPool.returnObject(wrapper);
            }
        }
        catch (Exception exc) {
            // Kept for the audit in the finally block. The exception still propagates to the
            // caller.
            error = exc;
            throw exc;
        }
        finally {
            // Runs on success and failure alike. After a failure, ret holds only the results of
            // the queries that completed.
            audit(re, input, ret, ret.apiContext, error);
        }
        return ret;
    }

    /**
     * Any audit failure is only logged, so it never replaces the query result or the original
     * error.
     */
    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, QueriesResult ret, ResponseElements.Context apiContext, Exception error) {
        try {
            createEvent(re, logger, input, createResult(JSON.toJsonArray(ret.results)), error, JSON.json(ret), JSON.json(apiContext))
                .ifPresent(AuditTrailService.EmittableAuditObj::emit);
        } catch (Exception e) {
            logger.warn("failed to log queries", e);
        }
    }

    @Override
    protected String getMessageType() {
        return "sql-query";
    }
    @Override
    protected String getQueryType() {
        return "sql-query";
    }

    /**
     * Activate and passivate only log, so a returned connection keeps whatever session state its
     * last query left.
     */
    private final PoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper> connectionFactory = new BasePoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper>() {
        @Override
        public SQLConnectionProvider.SQLConnectionWrapper makeObject() throws Exception {
            logger.info("Creating a new SQL connection");
            return SQLConnectionProvider.newConnection(config.connection, DSSAuthCtx.newNone(), null);
        }

        public void activateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Activate SQLServer connection");
        }

        public void destroyObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Destroy SQL connection");
            connection.close();
        }

        public void passivateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Passivate SQL connection");
        }

        // Runs a constant SELECT 1 in the connection's dialect. Returning false makes the pool
        // drop the connection. Only SQLException is treated as a dead connection.
        public boolean validateObject(SQLConnectionProvider.SQLConnectionWrapper connection) {
            logger.debug("Validate SQL connection");
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));

            String select1 = qb.toSQL(connData.getDialect());
            try (Statement statement = connection.createStatement()) {
                statement.execute(select1);
                return true;
            } catch (SQLException e) {
                logger.info("SQL connection is not functional, dropping it", e);
                return false;
            }
        }

    };

    /**
     * Created with pool defaults at field initialisation. init() later applies the configured
     * limits and eviction settings.
     */
    private GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper> connectionsPool = new GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper>(connectionFactory);

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.custPredEPH");
}
