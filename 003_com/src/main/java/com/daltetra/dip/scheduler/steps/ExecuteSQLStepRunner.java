/*
 * Runs a scenario step that executes one SQL statement on a named connection and records the
 * outcome in the step report. The nested params class holds the connection, the SQL text, the
 * row-limit settings and extra key/value settings, and META maps the "exec_sql" step type to those
 * params and builds the runner, display name and id. At run time the connection is checked for the
 * run-as user and project variables are substituted into the SQL. The query is then initialised
 * with a row limit, fetched as one page under an abort hook, and closed. The result becomes both
 * the step payload and the scenario-run output for this step.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.scheduler.ScenarioCodes;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("serial")
public class ExecuteSQLStepRunner implements StepRunner {

    public static class ExecuteSQLStepParams extends NonFatalStepParams implements StepParams, ParamsWithSelectableConnection {
        public String connection;
        public String sql;

        public boolean overrideDefaultLimit;
        public Integer maxRows;

        public List<SimpleKeyValue> extraConf = Lists.newArrayList();

        public String getSql() {
            return sql;
        }
        @Override
        public String getConnection() {
            return connection;
        }
        /**
         * Returns a copy, so callers that add to or remove from the returned list leave the stored
         * list unchanged.
         */
        public List<SimpleKeyValue> getExtraConf() {
            return Lists.newArrayList(extraConf);
        }

        public ExecuteSQLStepParams withSql(String sql) {
            this.sql = sql;
            return this;
        }

        /**
         * Replaces the stored list with a copy of the argument, so later changes to the caller's
         * list are not seen here.
         */
        public ExecuteSQLStepParams withExtraConf(List<SimpleKeyValue> extraConf) {
            this.extraConf = Lists.newArrayList(extraConf);
            return this;
        }

        /**
         * Appends to the current list without checking keys, so the same key can appear more than
         * once.
         */
        public ExecuteSQLStepParams withExtraConf(SimpleKeyValue extraConf) {
            this.extraConf.add(extraConf);
            return this;
        }

        public ExecuteSQLStepParams withExtraConf(String key, String value) {
            return withExtraConf(new SimpleKeyValue(key, value));
        }

        public ExecuteSQLStepParams withConnection(String connection) {
            this.connection = connection;
            return this;
        }

        @Override
        public void setConnection(String connection) {
            this.connection = connection;
        }

        @Override
        public DatasetConnectionUtils.UsedConnection collectConnectionUsage(TaggableObjectsService.TaggableObject object) {
            if (StringUtils.isNotBlank(connection)) {
                return new DatasetConnectionUtils.UsedConnection(connection, null);
            }
            return null;
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override public Class<? extends StepParams> paramsClass() { return ExecuteSQLStepParams.class; }
        @Override public String getType() { return "exec_sql"; }

        @Override public StepRunner buildRunner(Scenario scenario, Step step) { return new ExecuteSQLStepRunner(step.getParamsAs(ExecuteSQLStepParams.class)); }

        // Gives "run sql on pg" for connection "pg", and just "run sql on " when the params or the
        // connection are missing.
        @Override public String buildName(Step step) {
            ExecuteSQLStepParams stepParams = step.getParamsAs(ExecuteSQLStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("run sql on ");
            if(stepParams != null && stepParams.connection != null) {
                sb.append(stepParams.connection);
            }
            return sb.toString();
        }

        // For connection "pg" and SQL "select 1" the id is "sql_pg_" followed by the MD5 Base64 of
        // the SQL text, so the same connection and SQL always give the same id. A blank SQL drops
        // the hash part, giving "sql_pg", and a null connection is appended as the text "null".
        @Override public String buildId(Step step) {
            ExecuteSQLStepParams stepParams = step.getParamsAs(ExecuteSQLStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("sql");
            if(stepParams != null) {
                sb.append("_");
                sb.append(stepParams.connection);
                if(StringUtils.isNotBlank(stepParams.sql)) {
                    sb.append("_");
                    sb.append(DKUtils.md5Base64(stepParams.sql));
                }
            }
            return sb.toString();
        }

        // Returns null for every step of this type, whatever the plugin usages are.
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    /**
     * The constructor does not set this field, and run calls it, so it must be injected before
     * run.
     */
    @Autowired private VariablesService variablesService;

    private final ExecuteSQLStepParams params;

    public ExecuteSQLStepRunner(ExecuteSQLStepParams params) {
        this.params = params;
    }

    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {

        logger.info("Start EXEC_SQL step run: " + JSON.log(params));

        // Fails before any variable or connection lookup when no connection name is configured.
        if(StringUtils.isBlank(params.connection)) {
            throw new CodedException(ScenarioCodes.ERR_SCENARIO_INVALID_STEP_CONFIG, "Execute SQL step: no connection specified");
        }

        String projectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        VariablesContext variablesContext = variablesService.getForProject(projectKey);

        AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();

        // Only names that do not parse as a virtual connection are looked up and checked for free
        // use by the run-as user. Virtual connections skip this check.
        if (ConnectionsDAO.parseVirtualConnection(params.connection) == null) {
            DSSConnection connection = ConnectionsDAO.get().getMandatoryConnection(authCtx, params.connection);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("User " + authCtx + " is not allowed to use connection " + params.connection);
            }
        }

        // Replaces ${name} placeholders with project variables, and StrSubstitutor leaves unknown
        // placeholders as they are. The log line below prints the SQL before this substitution.
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
        QueryParams qp = new QueryParams();
        qp.connection = this.params.getConnection();
        qp.sql = substitutor.replace(params.getSql());


        SQLQueryRuntime queryRuntime = new SQLQueryRuntime(projectKey, qp, null, authCtx);
        QueryRunResult result = null;
        // The default limit is 10 rows. With the override set, a null maxRows becomes -1, which
        // disables the row-limit warning below.
        int maxRows = 10;
        if (params.overrideDefaultLimit ) {
            maxRows = params.maxRows != null ? params.maxRows : -1;
        }
        // A separate cap, 500 unless configured, used as the page size when fetching and as the
        // failure threshold below.
        int safetyRowLimit = ApplicationConfigurator.getParams().getIntParam("dku.sql.step.safetyLimit", 500);

        try {
            logger.info("Running a query for a step: " + params.getSql());

            queryRuntime.init(maxRows);

            // The hook stays pushed only while the page is fetched, so aborting the running future
            // cancels the query. A failed cancel is logged, not rethrown.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    try {
                        queryRuntime.cancel();
                    } catch (SQLException e) {
                        logger.error("Failed to cancel SQL query", e);
                    }
                }
            })) {
                GeneralSettingsDAO.SoftHardLimit globalLimit = SpringUtils.<GeneralSettingsDAO>getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().limits.sqlScenarioResultSetBytes;
                // A hard limit of -1 means no byte cap, so it is turned into Long.MAX_VALUE.
                long maxByteSize = globalLimit.hard != -1 ? globalLimit.hard : Long.MAX_VALUE;
                result = queryRuntime.getPage(0, safetyRowLimit, maxByteSize, null);
            }
        } finally {
            // Closes the runtime even when init or getPage throws. In that case the exception
            // propagates and result is never read below.
            queryRuntime.close(true, true);
        }
        if (result.success) {
            // The check uses >=, so reaching the cap counts: with a cap of 500 and 500 rows, the
            // step is FAILED with a warning even though the query itself succeeded.
            if (result.totalRows >= safetyRowLimit) {
                stepReportItem.withThrown(new WarningsContext.SerializedThrowable("SQL result exceeded safety row limit (" + safetyRowLimit + ")"));
                stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            } else {
                // This only logs. With maxRows 10 and 10 rows a warning is written, but the
                // outcome stays SUCCESS, and maxRows -1 skips the check entirely.
                if(maxRows > 0 && result.totalRows >= maxRows){
                    logger.warn("SQL result exceeded row limit (" + maxRows + ")");
                }
                stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } else {
            // A failed result with no error message is still marked FAILED, just without a thrown
            // entry.
            if(result.errorMessage != null) {
                stepReportItem.withThrown(new WarningsContext.SerializedThrowable(result.errorMessage));
            }
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
        }
        logger.infoV("Exited the exec sql step. Result: success=%s, updatedRows=%s, totalRows=%s, totalRowsClipped=%s, hasResultSet=%s, columnNames=[%s]",
                result.success,
                result.updatedRows,
                result.totalRows,
                result.totalRowsClipped,
                result.hasResultset,
                result.columns.stream().map(col -> col.name).collect(Collectors.joining(", "))
        );

        // The same result object is stored as the step payload and passed to the scenario run as
        // this step's output.
        stepRun.payload = result;
        stepRun.getScenarioRun().withStepRunOutput(stepRun, result);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.sql");
}
