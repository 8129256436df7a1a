/*
 * Runs a scenario trigger that fires when the output of a SQL query changes. run checks that the
 * caller may use the connection, fills project variables into the SQL, and passes it to a
 * QueryExecutionEngines implementation, which returns a state made of a params hash, a row count
 * and a rows hash. That state is compared with the one the trigger service has stored. On a first
 * run, or when the params hash differs, the new state is recorded and nothing fires. When the
 * count and rows hash match, nothing fires. Otherwise a TriggerFire carrying the new state and a
 * result summary is returned. META registers the type and builds runners wired to
 * RealQueryExecutionEngines.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryTriggerRunner implements TriggerRunner {
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.trigger.sql");
    @Autowired 
    private ConnectionsDAO connectionsDAO;

    @Autowired 
    private VariablesService variablesService;

    /**
     * Seam between run's comparison logic and actual query execution; the constructor accepts any
     * implementation, so the fire/no-fire decisions can be driven without a live database.
     */
    public static interface QueryExecutionEngines {
        SQLQueryTriggerState getTriggerState(DSSConnection connection, String projectKey, String substitutedSql, SQLQueryTriggerParams params, AuthCtx authCtx, String triggerId) throws Exception;
    }

    public static class RealQueryExecutionEngines implements QueryExecutionEngines {
        @Override
        public SQLQueryTriggerState getTriggerState(final DSSConnection connection, final String projectKey, String substitutedSql, final SQLQueryTriggerParams params,
                                                    AuthCtx authCtx, final String triggerIdForLog) throws Exception {
            QueryParams qp = new QueryParams();
            qp.connection = connection.name;
            qp.sql = substitutedSql;
            final SQLQueryRuntime queryRuntime = new SQLQueryRuntime(projectKey, qp, null, authCtx);
            // While the query runs, an abort of the enclosing future cancels it; a failed cancel
            // is only logged. Leaving the try-with-resources removes the hook again.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() { public void run() {
                try {
                    queryRuntime.cancel();
                } catch (SQLException e) {
                    logger.info("Failed to stop query for trigger", e);
                }
            }})) {
                logger.info("Running a query for a trigger: " + substitutedSql);
                queryRuntime.init(-1);
                ResultSet resultSet = null;
                try (FutureProgress.AutocloseableFutureProgressState progressState = FutureProgress.pushAutoCloseableState("Executing sql query", 1d, FutureProgressState.StateUnit.NONE)) {
                    resultSet = queryRuntime.getResultSet();
                    progressState.increment(1);
                    // Building the state consumes the result set, reading at most
                    // params.getLimit() rows and hashing them.
                    final SQLQueryTriggerState triggerState = new SQLQueryTriggerState(resultSet, queryRuntime.getDialect(), params);
                    // Closed as soon as hashing is done, before resource usage is read; the catch
                    // below closes it on the failure path instead.
                    resultSet.close();
                    ComputeResourceUsage cru = queryRuntime.getMainStatementCRU();
                    // The fetched count is the number of rows hashed, so it is capped by the limit
                    // rather than being the query's full size.
                    if (cru != null && cru.sqlQuery != null) {
                        cru.sqlQuery.fetchedRowCount = (long) triggerState.getRowCount();
                    }
                    progressState.increment(1);
                    return triggerState;
                } catch(Exception e) {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    logger.error("Failed query: ", e);
                    throw new Exception(String.format("(triggerId: %s) Failed to run the trigger's query.", triggerIdForLog));
                }
            } finally {
                // Runs on success and failure alike, after the abort hook has been removed by the
                // try-with-resources.
                queryRuntime.close(true, true);
            }
        }
    }

    private final SQLQueryTriggerParams params;
    private final Trigger trigger;
    private final Scenario scenario;
    /**
     * The engine given at construction; META always supplies RealQueryExecutionEngines.
     */
    private final QueryExecutionEngines executionEngines;

    public SQLQueryTriggerRunner(final Scenario scenario, final Trigger t, final SQLQueryTriggerParams params, QueryExecutionEngines executionEngines) {
        this.trigger = t;
        this.params = params;
        this.scenario = scenario;
        this.executionEngines = executionEngines;
    }

    @Override
    public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
        DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, params.getConnection());
        // Virtual connections skip the free-usability check; only named connections must be freely
        // usable by the caller.
        if (ConnectionsDAO.parseVirtualConnection(params.getConnection()) == null && !connection.isFreelyUsableBy(authCtx)) {
            throw new DKUSecurityException(String.format("(triggerId: %s) User %s is not allowed to use connection %s", trigger.id, authCtx, params.connection));
        }
        String projectKey = scenario.getProjectKey();
        VariablesContext variablesContext = variablesService.getForProject(projectKey);
        // Replaces ${name} placeholders with project variables; names with no matching variable
        // stay unchanged in the SQL.
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
        String expandedSql = substitutor.replace(params.getSql());
        SQLQueryTriggerState state = null;
        try {
            state = executionEngines.getTriggerState(connection, projectKey, expandedSql, params, authCtx, trigger.id);
        } catch(Exception e) {
            logger.error("Failed SQL trigger: " + e);
            throw new RuntimeException(e.getMessage());
        }
        String stateString = triggerService.getTriggerState(scenario, trigger);
        // A null stored state means this trigger has no baseline yet.
        SQLQueryTriggerState lastState = stateString == null ? null : JSON.parse(stateString, SQLQueryTriggerState.class);
        
        if (logger.isTraceEnabled()) {
            logger.trace("Compare: " + state);
        }
        logger.trace(() -> "With previous state: " + lastState);
        // The params hash is taken from the params' JSON form, which holds the SQL before
        // substitution. Editing the query, connection or limit therefore resets the baseline
        // without firing. A change in variable values does not alter the hash but can change the
        // rows.
        if (lastState == null || (!lastState.getParamsHash().equals(state.getParamsHash()))) {
            logger.trace("Params changed.");
            // params changed
            TriggerFire triggerFire = new TriggerFire().withProjectKey(projectKey).withScenarioId(scenario.getId()).withTrigger(trigger);
            triggerFire = triggerFire.withTriggerState(JSON.json(state));
            // The new state becomes the baseline, and returning null means no fire on this run.
            triggerService.recordState(triggerFire);
            return null;
        }
        // Both the count and the digest must match for "no change"; the stored state is left as it
        // was.
        if (lastState.getRowCount() == state.getRowCount() && lastState.getRowsHash().equals(state.getRowsHash())) {
            logger.trace("Everything similar");
            return null;
        }
        // params same, but different result

        logger.infoV("SQL trigger fired due to query result change : %s", lastState.getRowCount() != state.getRowCount() ? 
                "number of rows has changed from " + lastState.getRowCount() + " to " + state.getRowCount() : 
                "one or more rows have changed");
        // Returned with the new state attached; nothing here records it, unlike the params-changed
        // branch.
        TriggerFire triggerFire = new TriggerFire().withProjectKey(projectKey).withScenarioId(scenario.getId()).withTrigger(trigger);
        triggerFire = triggerFire.withTriggerState(JSON.json(state));
        QueryRunResult result = new QueryRunResult();
        result.totalRows = state.getRowCount();
        result.success = true;
        // Clipping is inferred from reaching the limit. With limit 100, a query returning exactly
        // 100 rows is reported as clipped too, since the state stops at 100 either way. With no
        // limit the bound is Integer.MAX_VALUE.
        result.totalRowsClipped = (state.getRowCount() == params.getLimit()); 
        result.hasResultset = false;
        triggerFire = triggerFire.withParam("result", JSON.json(result));
        return triggerFire;
    }

    /**
     * Trigger configuration; its JSON form is also the input of the params hash, so any field set
     * here affects change detection.
     */
    public static class SQLQueryTriggerParams implements TriggerParams, ParamsWithSelectableConnection {
        public String connection;
        public String sql;
        public Boolean hasLimit;
        public Integer limit;
        public String getSql() {
            return sql;
        }

        public int getLimit() {
            // Falls back to Integer.MAX_VALUE unless hasLimit is true and limit is a positive
            // number. For example, hasLimit true with limit 0 gives no limit, and so does a null
            // hasLimit with limit 50.
            if (hasLimit != null && hasLimit && limit != null && limit > 0) {
                return limit;
            } else {
                return Integer.MAX_VALUE;
            }
        }
        
        @Override
        public String getConnection() {
            return connection;
        }
        public SQLQueryTriggerParams withSql(String sql) {
            this.sql = sql;
            return this;
        }

        public SQLQueryTriggerParams withConnection(String connection) {
            this.connection = connection;
            return this;
        }
        
        public SQLQueryTriggerParams withHasLimit(boolean hasLimit) {
            this.hasLimit = hasLimit;
            return this;
        }
        
        public SQLQueryTriggerParams withLimit(int limit) {
            this.limit = limit;
            return this;
        }
        @Override
        public void setConnection(String connection) {
            this.connection = connection;
        }

        @Override
        public DatasetConnectionUtils.UsedConnection collectConnectionUsage(TaggableObjectsService.TaggableObject object) {
            // A blank or null connection reports no usage.
            if (StringUtils.isNotBlank(connection)) {
                return new DatasetConnectionUtils.UsedConnection(connection, null);
            }
            return null;
        }
    }
    
    /**
     * Registration for the "sql_query" trigger type; buildRunner reads the trigger's params as
     * SQLQueryTriggerParams.
     */
    public static final TriggerMeta META = new TriggerMeta() {
        @Override
        public Class<? extends TriggerParams> paramsClass() {
            return SQLQueryTriggerParams.class;
        }

        @Override
        public String getType() {
            return "sql_query";
        }

        @Override
        public TriggerRunner buildRunner(Scenario scenario, Trigger t) {
            return new SQLQueryTriggerRunner(scenario, t, t.getParamsAs(SQLQueryTriggerParams.class), new RealQueryExecutionEngines());
        }

        @Override
        public boolean delayIfScenarioAlreadyRuns() {
            // Asks that evaluation be delayed while the scenario is already running.
            return true;
        }

        @Override
        public String getDigest(Trigger trigger) {
            return "When a SQL query's output changes";
        }

        @Override
        public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
            // No predicted next run is given, because firing depends on query results rather than
            // a schedule.
            return null;
        }

        @Override
        public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
            // The trigger's own configured delay sets the evaluation loop's pace.
            return trigger.getDelay();
        }
    };
}
