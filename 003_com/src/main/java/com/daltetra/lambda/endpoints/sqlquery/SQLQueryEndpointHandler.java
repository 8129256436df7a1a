/*
 * Serves an API endpoint that runs a configured list of SQL queries in order and returns each
 * query's columns, rows and update count. Values from the JSON input are bound by name as
 * positional query parameters. All queries of one call share a single connection borrowed from a
 * commons-pool GenericObjectPool, whose factory opens connections through SQLConnectionProvider
 * and tests idle ones with a constant select. Pool limits and eviction settings take effect only
 * once init has run, and destroy closes the pool. Every call is audited, whether it succeeds or
 * fails.
 */
package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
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

public class SQLQueryEndpointHandler extends LambdaEndpointHandler<SQLQueryEndpointConfig> {
    
    /**
     * Filled by the autowire call in the constructor and read by the factory's makeObject when it
     * opens a connection.
     */
    @Autowired private PasswordEncryptionService cryptoService;
    
    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) throws IOException, SQLException {
        super(config);
        
        // Field initializers have already built the pool by this point, but no connection is
        // opened before this call, so makeObject sees an injected cryptoService.
        SpringUtils.getInstance().autowire(this);
        // Resolved once per handler; every query runtime and the validation query's dialect reuse
        // it.
        connData = SQLConnectionProvider.getConnectionData(DSSAuthCtx.newNone(), config.connection);
    }
    
    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        
        assert (lmContext != null);
        
        // FIFO borrowing hands out the oldest idle connection first, so idle connections take
        // turns instead of one staying hot.
        connectionsPool.setLifo(false);
        connectionsPool.setTestOnBorrow(false);
        connectionsPool.setTestOnReturn(false);
        // Connections are checked only by the evictor while idle, never on borrow or return, so a
        // borrowed connection that died since the last eviction run fails inside the query.
        connectionsPool.setTestWhileIdle(true);
        // Once maxActive connections are out, borrowObject waits for a return instead of failing;
        // no wait limit is set here.
        connectionsPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        // Idle connections older than connectionsEvictionTimeMS are destroyed on the evictor runs
        // scheduled every evictionIntervalMS.
        connectionsPool.setMinEvictableIdleTimeMillis(serverEndpointConfig.sql.connectionsEvictionTimeMS);
        connectionsPool.setTimeBetweenEvictionRunsMillis(serverEndpointConfig.sql.evictionIntervalMS);
        connectionsPool.setMaxActive(serverEndpointConfig.sql.maxPooledConnections);
    }
    
    @Override
    synchronized public void destroy() {
        logger.info("Destroy endpoint");
        
        /* Closing the connections pool will destroy all open connections */
        try {
            connectionsPool.close();
        }
        catch(Exception e) {
            logger.error("Failed to destroy endpoint", e);
        }
    }
    
    public static class QueryResultColumn {
        public String name;
        public String type;
        
        public QueryResultColumn(String name, String type) {
            this.name = name;
            this.type = type;
        }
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

    /**
     * Runs the queries one after another on the same connection, so a later query sees uncommitted
     * changes made by an earlier one. The first failure stops the remaining queries and is
     * rethrown, and results already produced still go to the audit.
     */
    public QueriesResult run(JsonObject input, ServiceManager.RefcountedEndpoint re) throws Exception {
        QueriesResult ret = new QueriesResult();
        
        ret.apiContext = newContext();
        
        // Marked before any work, so failed requests are counted too.
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
        
        Exception error = null;
        // try-with-resources closes the timer before the catch and finally blocks run, so audit
        // time is not included.
        try(DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")) {
            
            // Can block here when the pool is exhausted.
            SQLConnectionProvider.SQLConnectionWrapper wrapper = connectionsPool.borrowObject();
            try {
                for (SQLQueryEndpointConfig.SQLQueryEndpointQuery eq : config.queries) {
                    
                    // For each query, build the parameters from the input object
                    List<Object> paramValues = new ArrayList<>();
                    // Values are added in the order of inputParameters, giving positional binding.
                    // A missing key binds SQL null, while an explicit JSON null is a JsonNull
                    // rather than a JsonPrimitive and is rejected like arrays and objects.
                    for (SQLQueryEndpointConfig.SQLQueryEndpointParam queryParam : eq.inputParameters) {
                        JsonElement value = input.get(queryParam.name);
                        if (value == null) {
                            paramValues.add(null);
                        }
                        else if (value instanceof JsonPrimitive) {
                            JsonPrimitive jp = (JsonPrimitive) value;
                            if (jp.isNumber()) {
                                // Adds a generic Number, not a specific boxed type.
                                paramValues.add(jp.getAsNumber());
                            }
                            else if (jp.isBoolean()) {
                                paramValues.add(jp.getAsBoolean());
                            }
                            else {
                                paramValues.add(jp.getAsString());
                            }
                        }
                        else {
                            throw new IllegalArgumentException("Bad value kind for parameter " + queryParam.name);
                        }
                    }
                    
                    QueryParams queryParams = new QueryParams();
                    queryParams.sql = eq.query;
                    // A fresh runtime is built for each query, and all of them use the one
                    // borrowed wrapper.
                    SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, paramValues, connData, wrapper, DSSAuthCtx.newNone(), null);
                    logger.info("Run query " + queryParams.sql + "\nwith params " + JSON.json(paramValues));
                    
                    try {
                        runtime.init(eq.maxResults);
                        // A maxResults of zero or less means no limit: 100 fetches rows 0 to 99,
                        // and 0 asks for Integer.MAX_VALUE rows.
                        QueryRunResult qrr = runtime.getPage(0, eq.maxResults > 0 ? eq.maxResults : Integer.MAX_VALUE, null);
                        // Errors that the runtime reports in its result are turned into an
                        // exception, so they abort the call just as a thrown one would.
                        if (qrr.errorMessage != null) {
                            throw new SQLException("Query failed: " + qrr.errorMessage);
                        }
                        
                        QueryResult qr = new QueryResult();
                        for (QueryRunResult.ScriptRunResultColumn origColumn : qrr.columns) {
                            qr.columns.add(new QueryResultColumn(origColumn.name, origColumn.type));
                        }
                        for (String[] origRow : qrr.rows) {
                            // Rows keep the runtime's String arrays as they are, so every value
                            // comes back as a string.
                            qr.rows.add(origRow);
                        }
                        qr.updatedRows = qrr.updatedRows;
                        ret.results.add(qr);
                    }
                    finally {
                        // Runs whether or not the page succeeded.
                        runtime.close(false, false);
                    }
                    
                    // The commit happens only after this query succeeded, and only when postCommit
                    // is set.
                    if (eq.postCommit) {
                        logger.debug("Committing as requested by query");
                        wrapper.commit();
                    }
                }
                
            }
            finally {
                // Returning the connection even on failure keeps pool capacity intact, which later
                // borrowObject calls depend on.
                connectionsPool.returnObject(wrapper);
            }
        }
        catch (Exception exc) {
            // Kept so the finally block can pass the failure to the audit.
            error = exc;
            throw exc;
        }
        finally {
            audit(re, input, ret, ret.apiContext, error);
        }
        
        return ret;
    }
    
    /**
     * The results array and the whole response are serialized into the event, which is emitted
     * only when createEvent yields one. Any exception is swallowed, so auditing can neither
     * replace the exception being rethrown from run nor turn a success into a failure.
     */
    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, QueriesResult ret, ResponseElements.Context apiContext, Exception error) {
        try {
            createEvent(re, logger, input,
                    createResult(JSON.toJsonArray(ret.results)), error,
                    JSON.json(ret), JSON.json(apiContext)).ifPresent(AuditTrailService.EmittableAuditObj::emit);
        } catch (Exception e) {
            // never fail because of audit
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
     * Only makeObject, destroyObject and validateObject do real work; activate and passivate only
     * log.
     */
    private final PoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper> connectionFactory = new BasePoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper>() {
        @Override
        public SQLConnectionProvider.SQLConnectionWrapper makeObject() throws Exception {
            logger.info("Creating a new SQL connection");
            return SQLConnectionProvider.newConnection(config.connection, DSSAuthCtx.newNone(), null, cryptoService);
        }

        @Override
        public void activateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Activate SQLServer connection");
        }

        @Override
        public void destroyObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Destroy SQL connection");
            connection.close();
        }

        @Override
        public void passivateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Passivate SQL connection");
        }

        @Override
        public boolean validateObject(SQLConnectionProvider.SQLConnectionWrapper connection) {
            logger.debug("Validate SQL connection");
            
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));
            // Rendering through the connection's dialect gives the constant select the syntax of
            // the target database.
            String select1 = qb.toSQL(connData.getDialect());
            try(Statement statement = connection.createStatement()) {
                statement.execute(select1);
                return true;
            } catch (SQLException e) {
                logger.info("SQL connection is not functional, dropping it", e);
                // Returning false makes the pool destroy this connection.
                return false;
            }
        }
    };
    
    private final SQLConnectionProvider.SQLConnectionData connData;
    
    /**
     * Built with default pool settings during field initialization; init overrides them.
     */
    private GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper> connectionsPool = new GenericObjectPool(connectionFactory);
    /**
     * Static and shared by all handlers, including the anonymous factory.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.custPredEPH");
}
