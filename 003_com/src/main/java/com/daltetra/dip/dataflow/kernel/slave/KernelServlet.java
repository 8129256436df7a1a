/*
 * Serves the HTTP commands sent to a job kernel process. Every request is first authenticated,
 * either by an API ticket that the current session accepts or by the shared secret given at
 * construction, and then dispatched on its path. The "/pintercom" paths drive the session
 * lifecycle: start_session creates the session and sets up the profiler, resolve_job and run_fully
 * work on it, abort_session signals it, and stop_session closes and clears it. The "/tintercom"
 * paths answer callers during a run: job definition, variables, partial SQL, Hive, Impala and Pig
 * recipe execution inside the session transaction, permission checks, and ML and container
 * lookups. All of these share the single currentSession field, so start_session must come before
 * any command that dereferences it, and unmatched paths go to baseCommandService.
 */
package com.daltetra.dip.dataflow.kernel.slave;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.ProfilingDAO;
import com.daltetra.dip.dataflow.AbstractJobKernelServlet;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.jobrunner.ActivityRunner;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.kernel.Model;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.code.hive.HiveInternalRunner;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaQueryInternalRunner;
import com.daltetra.dip.recipes.code.pig.PigInternalRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryInternalRunner;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.intercom.p.PubSubIntercomController;
import com.daltetra.dip.server.intercom.t.MachineLearningIntercomController;
import com.daltetra.dip.server.intercom.t.PermissionsIntercomController;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExprDeserializer;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SQLGenerationService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUProfiler;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.hproxy.model.PingResponse;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One instance holds at most one session at a time, in currentSession, and every request handled
 * by this instance reads that same field.
 */
public class KernelServlet extends AbstractJobKernelServlet{
    /**
     * Null until start_session runs and null again after stop_session; the handlers that use it
     * dereference it without a null check.
     */
    protected KernelSession currentSession;
    /**
     * Configured by start_session to write into a "profiles" folder under the job folder and
     * enabled per the stored profiling settings; run_fully disables it once the run returns.
     */
    private final DKUProfiler profiler = new DKUProfiler();

    private static final long serialVersionUID = 1L;

    /**
     * Compared with the X-DKU-IPythonSharedSecret header; a match gives SHARED_SECRET
     * authentication, which is the only way in before a session exists.
     */
    private final String sharedSecret;

    private static final DKULogger logger;

    static {
        // Force init of serializers/deserializers
        DKUtils.forceInit(ExprDeserializer.class);
        DKUtils.forceInit(CustomMetricResult.class);
        // The static block runs at class load, so the serializers of both forced classes are in
        // place before any handler parses JSON, such as the AST read by sql-generation/expr.
        logger = DKULogger.getLogger("dku.jobs");
    }


    /**
     * The secret is fixed for the servlet's lifetime, and no session exists until start_session is
     * received.
     */
    public KernelServlet(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    @Override
    protected RWTransactionRef getCurrentTransactionRef() {
        // Delegates to the session, so it must only be called while a session is started.
        return currentSession.getTransactionRef();
    }

    @Override
    protected void setJobContext() {
        // Publishes the session's project key, job id and job to JobContext; like
        // getCurrentTransactionRef it requires a started session.
        JobContext.setJob(currentSession.jobProjectKey, currentSession.jobId, currentSession.job);
    }


    /**
     * Handles every HTTP method the same way: authenticate, trim the path, dispatch, then log the
     * elapsed time in the finally block. It is final, so subclasses add commands only through what
     * baseCommandService handles.
     */
    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();

        // Taken before authentication, so the logged duration includes the authentication checks
        // and any failure handling.
        long startTime = System.currentTimeMillis();

        String receivedSecretKey = req.getHeader("X-DKU-IPythonSharedSecret");
        String receivedApiKey = req.getHeader("X-DKU-APITicket");

        try {
            AuthenticationType authenticationType;
            // The API ticket is tried first and only when a session exists, because the session is
            // what recognises it. start_session itself must therefore authenticate with the shared
            // secret.
            if (currentSession != null && currentSession.authenticates(receivedApiKey)) {
                logger.info("Connects using API ticket");
                authenticationType = AuthenticationType.API_TICKET;
            } else if (StringUtils.isNotBlank(receivedSecretKey) && StringUtils.equals(sharedSecret, receivedSecretKey)) {
                logger.info("Connects using Shared secret");
                authenticationType = AuthenticationType.SHARED_SECRET;
            } else {
                // This exception is not an AuthenticationTypeException, so the generic catch below
                // reports it through sendError rather than as a plain 403.
                throw new NotAuthenticatedException("No or bad authentication", "no-authentication");
            }

            // Trailing slashes are removed so that, for example, "/pintercom/ping//" becomes
            // "/pintercom/ping" and matches its case. A path of "/" becomes empty and reaches the
            // default branch.
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            // Only the exact path "/ping" skips the debug line. It has no case here, so it reaches
            // baseCommandService.
            if(!path.equals("/ping")) logger.debug("Received command : " + path);

            // Matching is exact and case-sensitive on the trimmed path.
            switch(path) {
            // Both ping paths skip the caller-origin checks, so any authenticated caller can test
            // liveness. The body is consumed before replying.
            case "/tintercom/ping":
            case "/pintercom/ping":
            {
                JettyUtils.consumeRequest(req);

                PingResponse pr = new PingResponse();
                pr.ok = true;
                writeJSON(resp, pr);
                break;
            }
            case "/pintercom/start_session":
            {
                // A failed caller-origin check that raises AuthenticationTypeException becomes a
                // 403 in the outer catch.
                assertCallFromBackend(path, authenticationType);
                assert(currentSession == null);
                // The body is read fully as UTF-8 and parsed into the start-session query that
                // supplies every constructor argument below.
                String bodyData = IOUtils.toString(req.getInputStream(), "utf8");
                Model.StartSessionQuery ssq = JSON.parse(bodyData, Model.StartSessionQuery.class);
                logger.info("Start Session:\n" + JSON.log(ssq));

                currentSession = new KernelSession(ssq.jobProjectKey, ssq.jobId, ssq.jobTicketSecret, ssq.initiatorAuthContext, ssq.scenarioRun, ssq.stepRun);
                // Spring autowiring injects the session's dependencies before any other command
                // uses it.
                SpringUtils.getInstance().autowire(currentSession);

                // The stored profiling settings supply the size cap, the JFR configuration name
                // and whether job profiling is on.
                ProfilingDAO.ProfilerSettings profilerSettings = SpringUtils.getBean(ProfilingDAO.class).getProfilerSettings_AutoTXN();

                DKUProfiler.ProfilerConfiguration profilerConfiguration = new DKUProfiler.ProfilerConfiguration();
                // With jobFolder(false, key, id) as J, profiles go to J/profiles. The
                // configuration is set before enabling, so the profiler starts with the right
                // folder and limits.
                profilerConfiguration.directory = new File(FlowJobUtils.jobFolder(false, currentSession.jobProjectKey, currentSession.jobId), "profiles");
                profilerConfiguration.maxSizeMB = profilerSettings.maxSizeMB;
                profilerConfiguration.jfrConfigName = profilerSettings.jfrConfigName;
                profiler.setConfiguration(profilerConfiguration);
                profiler.setEnabled(profilerSettings.jobProfilingEnabled);

                break;
            }
            case "/pintercom/resolve_job":
            {
                // The body is consumed before the session resolves the job, and the resolve
                // response is returned as JSON.
                JettyUtils.consumeRequest(req);
                assertCallFromBackend(path, authenticationType);
                assert(currentSession != null);
                Model.ResolveResponse rr = currentSession.resolve();
                writeJSON(resp, rr);
                break;
            }
            case "/pintercom/run_fully":
            {
                assertCallFromBackend(path, authenticationType);

                String bodyData = IOUtils.toString(req.getInputStream(), "utf8");
                // The query carries the activity ids to skip and the kernel pid, both passed
                // straight to runFully.
                Model.RunFullyQuery rfq = JSON.parse(bodyData, Model.RunFullyQuery.class);

                assert(currentSession != null);
                // Blocks until the session's run finishes; success is whatever runFully returns,
                // independent of the status read next.
                boolean success = currentSession.runFully(rfq.skippedActivityIds, rfq.kernelPid);

                Model.RunFullyResponse rfr = new Model.RunFullyResponse();
                rfr.finalStatus = currentSession.job.getStatus();
                rfr.success = success;
                // Sums the warning totals of all activities onto the response counter. For
                // example, activities with 3 and 0 warnings add 3.
                for (SerializedJobActivityStatus sjas : rfr.finalStatus.activities.values()) {
                    rfr.warningCount += sjas.getWarningsTotalCount();
                }
                // Profiling stops after the run and before the response is written, so the profile
                // covers only the run.
                profiler.setEnabled(false);
                writeJSON(resp, rfr);
                break;
            }
            case "/pintercom/stop_session":
            {
                JettyUtils.consumeRequest(req);
                assertCallFromBackend(path, authenticationType);
                assert(currentSession != null);
                // The session is closed and then cleared, so a later start_session starts afresh,
                // and any session-dependent command sent before then finds no session.
                currentSession.close();
                currentSession = null;
                break;
            }
            case "/pintercom/abort_session":
            {
                JettyUtils.consumeRequest(req);
                assertCallFromBackend(path, authenticationType);
                assert(currentSession != null);
                logger.warn("Received abort signal");
                // Abort only notifies the session and leaves it set, so stop_session is still
                // needed to close and clear it.
                currentSession.notifyAbort();
                break;
            }
            case "/tintercom/job/get-def":
            {
                JettyUtils.consumeRequest(req);
                // Child-side endpoints use verifyCallFromChild where backend commands use
                // assertCallFromBackend; either way the authentication type decides.
                verifyCallFromChild(path, authenticationType);

                writeJSON(resp, currentSession.def);
                break;
            }
            case "/tintercom/variables/get-resolved-for-project":
            {
                verifyCallFromChild(path, authenticationType);
                // Scenario variables are activated on this request thread before resolving, so the
                // resolution sees them.
                currentSession.activateScenarioVariablesInThread();

                // A missing or blank "typed" parameter means "false". parseBoolean is true only
                // for "true", in any letter case.
                String typed = StringUtils.defaultIfBlank(req.getParameter("typed"), "false");
                writeJSON(resp, currentSession.getResolvedProjectVariables(req.getParameter("projectKey"), Boolean.parseBoolean(typed)));
                break;
            }
            case "/tintercom/sql/execute-partial-query-recipe":
            {
                verifyCallFromChild(path, authenticationType);

                String activityId = req.getParameter("activityId");
                String outputDatasetFullname = req.getParameter("outputDataset");
                String sqlQuery = req.getParameter("query");
                String preQueriesStr = req.getParameter("preQueries");
                String postQueriesStr = req.getParameter("postQueries");
                // preQueries and postQueries are JSON arrays of strings; a blank or missing
                // parameter gives an empty list rather than null.
                List<String> preQueries = StringUtils.isNotBlank(preQueriesStr) ? JSON.parse(preQueriesStr, new TypeToken<ArrayList<String>>(){}) : new ArrayList<>();
                List<String> postQueries = StringUtils.isNotBlank(postQueriesStr) ? JSON.parse(postQueriesStr, new TypeToken<ArrayList<String>>(){}) : new ArrayList<>();
                // A missing flag parses as false, so schema overwrite and dropping on mismatch are
                // opt-in.
                boolean overwriteOutputSchema = Boolean.parseBoolean(req.getParameter("overwriteOutputSchema"));
                boolean dropPartitionedOnSchemaMismatch = Boolean.parseBoolean(req.getParameter("dropPartitionedOnSchemaMismatch"));

                logger.infoV("Executing a partial SQL query recipe for %s (write to %s)", activityId, outputDatasetFullname);

                assert (currentSession != null);
                assert (currentSession.getTransactionRef() != null);
                // The runner is looked up by activity id in the session's job runner. The new
                // internal runner is registered on it before execution.
                ActivityRunner arunner = currentSession.getJobRunner().getActivityRunner(activityId);
                SQLQueryInternalRunner irunner = new SQLQueryInternalRunner(arunner.getActivity(), overwriteOutputSchema, dropPartitionedOnSchemaMismatch);
                arunner.registerAdditionalRunnable(irunner);
                // The output dataset full name is resolved to a location before the context is
                // set, so a bad name fails before anything runs.
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(outputDatasetFullname);

                // Request threads do not carry the job context, so job, current activity and
                // scenario variables are bound to this thread before the runner starts.
                JobContext.setJob(currentSession.jobProjectKey, currentSession.jobId, currentSession.job);
                JobContext.setCurrentActivityInThread(arunner.getActivity());
                currentSession.activateScenarioVariablesInThread();

                logger.infoV("Executing a partial SQL query recipe for %s (write to %s)", activityId, outputDatasetFullname);
                logger.info("Starting runner");
                RWTransaction sessionTransaction = currentSession.getTransactionRef();
                // The session transaction is attached only for the duration of execute. The
                // finally block detaches it even when the query fails, so a reused container
                // thread does not keep it.
                TransactionContext.attach(sessionTransaction);
                try {
                    // The bunch groups the main query with its pre- and post-queries, which the
                    // runner receives together.
                    QueryBunch bunch = new QueryBunch();
                    bunch.query = sqlQuery;
                    bunch.preQueries = preQueries;
                    bunch.postQueries = postQueries;
                    irunner.execute(loc, bunch);
                } finally {
                    TransactionContext.detach(sessionTransaction);
                }

                break;
            }
            case "/tintercom/hive/execute-partial-recipe":
            {
                verifyCallFromChild(path, authenticationType);

                String activityId = req.getParameter("activityId");
                assert (currentSession != null);
                assert (currentSession.getTransactionRef() != null);
                ActivityRunner arunner = currentSession.getJobRunner().getActivityRunner(activityId);
                JobActivity activity = arunner.getActivity();

                // Build the full query from the pre-queries, the main query and the post-queries
                String hiveQuery = req.getParameter("query");
                boolean overwriteOutputSchema = Boolean.parseBoolean(req.getParameter("overwriteOutputSchema"));
                boolean dropPartitionedOnSchemaMismatch = Boolean.parseBoolean(req.getParameter("dropPartitionedOnSchemaMismatch"));
                String metastoreHandlingStr = req.getParameter("metastoreHandling");
                // Hive settings come from the cluster selected for the recipe's project. The cast
                // requires the activity's subgraph to be a recipe subgraph; otherwise the
                // ClassCastException is reported through sendError.
                HiveSettings hiveSettings = new ClusterSelector().selectForProject(currentSession.getAuthCtx(),
                        ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getProjectKey()).getHiveSettings();
                // A non-blank metastoreHandling must name a HiveExecutionEngine constant exactly,
                // or valueOf throws. A blank one falls back to the cluster's configured execution
                // engine.
                HiveRecipeMeta.HiveExecutionEngine metastoreHandling = StringUtils.isNotBlank(metastoreHandlingStr) ?
                        HiveRecipeMeta.HiveExecutionEngine.valueOf(metastoreHandlingStr) : hiveSettings.engineCreationSettings.executionEngine;
                boolean addDkuUdf = Boolean.parseBoolean(req.getParameter("addDkuUdf"));
                String preQueriesStr = req.getParameter("preQueries");
                String postQueriesStr = req.getParameter("postQueries");
                String extraHiveConfStr = req.getParameter("extraHiveConf");
                List<String> preQueries = StringUtils.isNotBlank(preQueriesStr) ? JSON.parse(preQueriesStr, new TypeToken<ArrayList<String>>(){}) : new ArrayList<>();
                List<String> postQueries = StringUtils.isNotBlank(postQueriesStr) ? JSON.parse(postQueriesStr, new TypeToken<ArrayList<String>>(){}) : new ArrayList<>();
                // extraHiveConf is a JSON object of string keys to string values; a blank
                // parameter gives an empty map.
                Map<String, String> extraHiveConf = StringUtils.isNotBlank(extraHiveConfStr) ? JSON.parse(req.getParameter("extraHiveConf"), new TypeToken<Map<String,String>>(){}) : new HashMap<>();

                // Every part is followed by "\n;\n". For example, preQueries ["SET a=1"], query
                // "SELECT 1" and no postQueries give "SET a=1\n;\nSELECT 1\n;\n".
                StringBuilder fullHiveQuery = new StringBuilder();
                if (preQueries != null) {
                    for (String query : preQueries) {
                        fullHiveQuery.append(query);
                        fullHiveQuery.append("\n;\n");
                    }
                }
                fullHiveQuery.append(hiveQuery);
                fullHiveQuery.append("\n;\n");
                if (postQueries != null) {
                    for (String query : postQueries) {
                        fullHiveQuery.append(query);
                        fullHiveQuery.append("\n;\n");
                    }
                }

                // Guarantees the runner always receives a map, even if parsing produced null.
                if (extraHiveConf == null) {
                    extraHiveConf = Maps.newHashMap();
                }
                logger.infoV("Executing a partial Hive query recipe for %s", activityId);
                HiveInternalRunner irunner = new HiveInternalRunner(activity, overwriteOutputSchema, dropPartitionedOnSchemaMismatch,
                        metastoreHandling, extraHiveConf, addDkuUdf);
                arunner.registerAdditionalRunnable(irunner);

                JobContext.setJob(currentSession.jobProjectKey, currentSession.jobId, currentSession.job);
                JobContext.setCurrentActivityInThread(arunner.getActivity());
                currentSession.activateScenarioVariablesInThread();

                logger.info("Starting runner");
                RWTransaction sessionTransaction = currentSession.getTransactionRef();
                TransactionContext.attach(sessionTransaction);
                try {
                    // Unlike the SQL and Impala paths, no output dataset location is passed; the
                    // runner gets only the concatenated script.
                    irunner.execute(fullHiveQuery.toString());
                } finally {
                    TransactionContext.detach(sessionTransaction);
                }

                break;
            }
            case "/tintercom/impala/execute-partial-query-recipe":
            {
                verifyCallFromChild(path, authenticationType);

                String activityId = req.getParameter("activityId");
                String outputDatasetFullname = req.getParameter("outputDataset");
                String sqlQuery = req.getParameter("query");
                // Read as a raw string so that absence can be told apart from "false".
                String useStreamMode = req.getParameter("useStreamMode");
                String preQueriesStr = req.getParameter("preQueries");
                String postQueriesStr = req.getParameter("postQueries");
                List<String> preQueries = StringUtils.isNotBlank(preQueriesStr) ? JSON.parse(preQueriesStr, new TypeToken<ArrayList<String>>(){}) : new ArrayList<>();
                List<String> postQueries = StringUtils.isNotBlank(postQueriesStr) ? JSON.parse(postQueriesStr, new TypeToken<ArrayList<String>>(){}) : new ArrayList<>();
                boolean overwriteOutputSchema = Boolean.parseBoolean(req.getParameter("overwriteOutputSchema"));

                logger.infoV("Executing a partial Impala query recipe for %s (write to %s)", activityId, outputDatasetFullname);

                assert (currentSession != null);
                assert (currentSession.getTransactionRef() != null);
                ActivityRunner arunner = currentSession.getJobRunner().getActivityRunner(activityId);
                // Takes only the overwrite flag; there is no drop-on-mismatch option on this path.
                ImpalaQueryInternalRunner irunner = new ImpalaQueryInternalRunner(arunner.getActivity(), overwriteOutputSchema);
                arunner.registerAdditionalRunnable(irunner);
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(outputDatasetFullname);

                JobContext.setJob(currentSession.jobProjectKey, currentSession.jobId, currentSession.job);
                JobContext.setCurrentActivityInThread(arunner.getActivity());
                currentSession.activateScenarioVariablesInThread();

                logger.infoV("Executing a partial Impala query recipe for %s (write to %s)", activityId, outputDatasetFullname);
                logger.info("Starting runner");
                RWTransaction sessionTransaction = currentSession.getTransactionRef();
                TransactionContext.attach(sessionTransaction);
                try {
                    // Stream mode defaults to true when the parameter is absent. Otherwise
                    // parseBoolean applies, so "false" or "yes" both give false.
                    irunner.execute(loc, sqlQuery, preQueries, postQueries, useStreamMode == null || Boolean.parseBoolean(useStreamMode));
                } finally {
                    TransactionContext.detach(sessionTransaction);
                }

                break;
            }
            case "/tintercom/pig/execute-partial-recipe":
            {
                verifyCallFromChild(path, authenticationType);

                String activityId = req.getParameter("activityId");
                // The Pig script is passed to the runner unchanged, with no pre- or post-queries.
                String pigScript = req.getParameter("script");
                boolean overwriteOutputSchema = Boolean.parseBoolean(req.getParameter("overwriteOutputSchema"));

                logger.infoV("Executing a partial pig recipe for %s", activityId);

                assert (currentSession != null);
                assert (currentSession.getTransactionRef() != null);
                ActivityRunner arunner = currentSession.getJobRunner().getActivityRunner(activityId);
                PigInternalRunner irunner = new PigInternalRunner(arunner.getActivity(), overwriteOutputSchema);
                arunner.registerAdditionalRunnable(irunner);

                JobContext.setJob(currentSession.jobProjectKey, currentSession.jobId, currentSession.job);
                JobContext.setCurrentActivityInThread(arunner.getActivity());
                currentSession.activateScenarioVariablesInThread();

                logger.info("Starting runner");
                RWTransaction sessionTransaction = currentSession.getTransactionRef();
                TransactionContext.attach(sessionTransaction);
                try {
                    // Transaction handling is the same as the other recipe paths: attach, execute,
                    // detach in finally.
                    irunner.execute(pigScript);
                } finally {
                    TransactionContext.detach(sessionTransaction);
                }

                break;
            }
            case "/tintercom/sql-generation/expr":
            {
                // This endpoint needs no session; its result depends only on the AST, the dialect
                // id and the connection name.
                String ast = req.getParameter("ast");
                String dialect = req.getParameter("dialect");
                String connection = req.getParameter("connection");

                logger.trace(() -> "Got object to translate: " + ast);

                QueryAst.Expr expr = JSON.parse(ast, QueryAst.Expr.class);

                logger.trace(() -> "Parsed AST: " + JSON.log(expr));

                SQLGenerationService sqlGenerationService = SpringUtils.getBean(SQLGenerationService.class);
                // The dialect is resolved from both the dialect id and the connection, so one id
                // can map to a connection-specific dialect.
                SQLDialect sqlDialect = sqlGenerationService.getDialect(dialect, connection);
                SQLGenerationService.SQLTranslationResult res;
                try {
                    res = sqlGenerationService.generateSQL(expr, sqlDialect);
                    // Logs input and output sizes in characters, together with the dialect id
                    // actually used.
                    logger.info("AST successfully translated inputSize=" + ast.length() + " outputSize=" + res.sql.length() + " dialect=" + sqlDialect.getId());
                } catch(Exception e) {
                    logger.error("Failed to translate AST object=" + JSON.log(expr), e);
                    // The failure is logged with the parsed AST and rethrown, so the outer catch
                    // still reports it to the caller.
                    throw e;
                }
                writeJSON(resp, res);
                break;
            }

            case "/tintercom/ml/available-container-configurations":
            {
                verifyCallFromChild(path, authenticationType);
                String containerType = req.getParameter("type");
                // The type parameter must match a Container constant name exactly, or valueOf
                // throws and sendError reports it.
                ContainerExecRuntimeConfig.Container container = ContainerExecRuntimeConfig.Container.valueOf(containerType);
                List<String> configurations = currentSession.findAvailableContainerConfigurations(container);
                writeJSON(resp, configurations);
                break;
            }
            case "/tintercom/ml/prediction/get-max-nb-timeseries-in-forecast-charts":
            {
                verifyCallFromChild(path, authenticationType);
                // Reads the configured limit, defaulting to 1000 when it is unset.
                writeJSON(resp, ApplicationConfigurator.getParams().getIntParam("dku.ml.timeseries.maxNbTimeseriesInForecastCharts", 1000));
                break;
            }
            case "/tintercom/ml/prediction/get-max-columns-to-explain":
            {
                JettyUtils.consumeRequest(req);
                verifyCallFromChild(path, authenticationType);
                // Same pattern as the previous case, with a default of 50 columns.
                writeJSON(resp, ApplicationConfigurator.getParams().getIntParam("dku.ml.ufi.maxColumnsToExplain", 50));
                break;
            }
            case "/tintercom/containers/download-local-config":
            {
                verifyCallFromChild(path, authenticationType);
                String executionId = req.getParameter("executionId");
                getExecution(executionId);
                // The execution secret id comes from a header and is handed to the session, which
                // writes the download into the response itself.
                currentSession.downloadLocalConfig(resp, executionId, req.getHeader("X-DKU-ExecutionSecretId"));
                break;
            }
            case "/tintercom/containers/poll-aborted":
            {
                JettyUtils.consumeRequest(req);
                verifyCallFromChild(path, authenticationType);
                // Returns the session's abort state as JSON, so a poller can notice an
                // abort_session signal.
                writeJSON(resp, currentSession.pollAborted());
                break;
            }
            case "/tintercom/forward-pubsub-from-cde":
            {
                verifyCallFromChild(path, authenticationType);

                String executionId = req.getParameter("executionId");
                String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
                // The execution origin is checked before the body is read, so no message body is
                // parsed for an unchecked execution.
                currentSession.ensureCDEOrigin(executionId, executionSecretId);

                String bodyData = IOUtils.toString(req.getInputStream(), "utf8");
                PubSubIntercomController.WrappedMessage wm = JSON.parse(bodyData, PubSubIntercomController.WrappedMessage.class);
                logger.trace(() -> "Received a wrapped pubsub message: " + bodyData);
                // The wrapper carries a class name and a JSON payload. Class.forName loads the
                // class, and asSubclass throws unless it is a DSSEvent subtype before the payload
                // is parsed and forwarded to the backend.
                DSSEvent event = JSON.parse(wm.payload, Class.forName(wm.clazz).asSubclass(DSSEvent.class));
                currentSession.forwardPubSubEventToBackend(event);
                break;
            }
            case "/tintercom/permissions/check-cluster-privilege":
            {
                verifyCallFromChild(path, authenticationType);

                String clusterId = req.getParameter("clusterId");
                String privilege = req.getParameter("privilege");

                // Writes no response body; the privilege name must match a cluster-level privilege
                // constant, and any exception from the check reaches sendError.
                ClusterSelector.checkClusterPrivilege(currentSession.getAuthCtx(), clusterId, Privileges.ClusterLevelPrivilegeType.valueOf(privilege));
                break;
            }
            case "/tintercom/permissions/has-plugin-privilege":
            {
                verifyCallFromChild(path, authenticationType);

                String pluginId = req.getParameter("pluginId");
                String privilege = req.getParameter("privilege");

                // The boolean result is wrapped in a PermissionCheckResult so callers get the same
                // JSON shape from each plugin check.
                boolean ok = PluginSettingsResolver.hasPluginPrivilege(currentSession.getAuthCtx(), pluginId, Privileges.PluginLevelPrivilegeType.valueOf(privilege));
                writeJSON(resp, new PermissionsIntercomController.PermissionCheckResult(ok));
                break;
            }
            case "/tintercom/permissions/has-plugin-preset-privilege":
            {
                verifyCallFromChild(path, authenticationType);

                String pluginId = req.getParameter("pluginId");
                String projectKey = req.getParameter("projectKey");
                String parameterSetId = req.getParameter("parameterSetId");
                String presetName = req.getParameter("presetName");
                String privilege = req.getParameter("privilege");

                // Note the argument order: presetName is passed before parameterSetId, unlike the
                // order in which the parameters are read above.
                boolean ok = PluginSettingsResolver.hasPluginPresetPrivilege(currentSession.getAuthCtx(), pluginId, projectKey, presetName, parameterSetId, Privileges.PluginPresetLevelPrivilegeType.valueOf(privilege));
                writeJSON(resp, new PermissionsIntercomController.PermissionCheckResult(ok));
                break;
            }
            case "/tintercom/permissions/has-plugin-parameter-set-privilege":
            {
                verifyCallFromChild(path, authenticationType);

                String pluginId = req.getParameter("pluginId");
                String parameterSetName = req.getParameter("parameterSetName");
                String privilege = req.getParameter("privilege");

                // Same pattern as the plugin and preset checks, scoped to a named parameter set.
                boolean ok = PluginSettingsResolver.hasPluginParameterSetPrivilege(currentSession.getAuthCtx(), pluginId, parameterSetName, Privileges.PluginParameterSetLevelPrivilegeType.valueOf(privilege));
                writeJSON(resp, new PermissionsIntercomController.PermissionCheckResult(ok));
                break;
            }
            case "/tintercom/ml/get-model-folders-info":
            {
                verifyCallFromChild(path, authenticationType);
                // The fmi parameter is parsed into a FullModelId, from which the folder info is
                // derived.
                FullModelId fmi = FullModelId.parse(req.getParameter("fmi"));
                writeJSON(resp, MachineLearningIntercomController.ModelFoldersInfo.fromFullModelId(fmi));
                break;
            }
            case "/tintercom/ml/get-model-partitions-fmis":
            {
                verifyCallFromChild(path, authenticationType);
                FullModelId fmi = FullModelId.parse(req.getParameter("fmi"));
                // Returns the FullModelId strings of the model's partitions as a JSON list.
                writeJSON(resp, fmi.getPartitionsFmiStrings());
                break;
            }
            case "/tintercom/ml/get-model-type-info":
            {
                verifyCallFromChild(path, authenticationType);
                FullModelId fmi = FullModelId.parse(req.getParameter("fmi"));
                writeJSON(resp, MachineLearningIntercomController.ModelTypeInfo.fromFullModelId(fmi));
                break;
            }
            default:
                // Unmatched paths are delegated with the same session, which may be null before
                // start_session, and the same authentication type.
                baseCommandService(currentSession, path, authenticationType, req, resp);
                break;
            }
        } catch (AuthenticationTypeException e) {
            // Authentication-type rejections become a bare 403 without a body.
            resp.sendError(403);
        } catch (Throwable e) {
            // Everything else, including NotAuthenticatedException, parse errors and failed enum
            // lookups, goes through sendError.
            sendError(resp, e);
        } finally {
            long endTime = System.currentTimeMillis();
            // The elapsed time covers authentication, dispatch and error handling for the request.
            if(!path.equals("/ping")) logger.debug("Command " + path + " processed in " + (endTime - startTime) + "ms");
        }
    }
}
