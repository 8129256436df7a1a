/*
 * Exposes per-dataset actions under the public API: pushing a dataset to the Hive metastore,
 * rebuilding it from its Hive table, computing metrics, running data quality checks, and testing
 * settings for filesystem-like, SQL and Elasticsearch datasets. Every handler resolves the
 * caller's auth context, checks a privilege and loads the dataset inside a read transaction, and
 * it prepares its work object there too. The heavy work then runs after that transaction has
 * closed, and its result is written to the response as JSON. Metric and data quality runs are
 * launched as futures, and the handler blocks until the final response when the launch does not
 * return a result at once. Only updateFromHive opens a write transaction, and it does so only
 * after the Hive table has been read outside any transaction.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetTestHandler;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.MetastoreTableToDatasetResyncer;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.metrics.MetricUtils;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetsTestController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every route below is relative to a project key taken from the path, and most add a dataset name
 * segment followed by "/actions/...".
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsActionsController extends PublicAPIControllerBase {

    /**
     * Supplies the short read transactions that every handler opens, and the write transaction
     * used by updateFromHive.
     */
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private MetricsLaunchService metricsLaunchService;
    
    /**
     * Read once per metrics call to copy the Graphite server URL and metric prefix into the
     * computation environment.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    
    /**
     * Used to block on jobs that were launched without an immediate result, and to run the
     * filesystem-like detection thread.
     */
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DataQualityRulesLaunchService dataQualityRulesLaunchService;
    
    /**
     * Unlike the other actions, this one checks READ_DATA on the dataset itself rather than a
     * project-level privilege, using a location resolved by DatasetLocUtils.resolveSmart.
     */
    @AuditedCall({"msgType", "dataset-sync-to-hive", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/synchronizeHiveMetastore", method=RequestMethod.POST)
    public void synchronizeMetastore(HttpServletRequest req, HttpServletResponse resp, 
                                    @PathVariable String projectKey, 
                                    @PathVariable String datasetName) throws Exception {
        Dataset dataset;
        AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, datasetLoc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // The synchronizer is obtained for the caller's auth context after the read transaction
        // has closed, so the metastore work is not done inside it.
        HiveMetastoreSynchronizer synchronizer = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtx);
        // All arguments are fixed here; the endpoint reads no options from the request.
        InfoMessage.InfoMessages messages = synchronizer.synchronizeOneDataset(dataset, false, false, HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
        messages.summarize();
        // The summarized messages are returned as the response body, rather than a plain
        // confirmation text.
        writeJSON(resp, messages);
    }
    
    /**
     * Requires WRITE_CONF on the project, because the dataset's stored definition is overwritten
     * from the Hive table.
     */
    @AuditedCall({"msgType", "dataset-sync-from-hive", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/updateFromHive", method=RequestMethod.POST)
    public void updateFromHive(HttpServletRequest req, HttpServletResponse resp, 
                                @PathVariable String projectKey, 
                                @PathVariable String datasetName) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        String fullName;
        MetastoreTableToDatasetResyncer resyncer;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The full name is captured while the dataset is loaded, so the final message does not
            // depend on the object after it has been saved.
            fullName = dataset.getFullName();
            resyncer = new MetastoreTableToDatasetResyncer();
        }
        // The Hive table is read between the two transactions, so a slow metastore call holds
        // neither the read transaction nor the write transaction.
        HiveImportabilityChecker.HiveTableImportCandidate candidate = resyncer.prepareResyncTable_NT(authCtx, dataset);
        // The write transaction is opened from the request, and its user is passed to the save so
        // the change is attributed to the caller.
        try (RWTransaction rwTx = transactionService.beginWriteForAPI(req)) {
            resyncer.saveResyncTable(rwTx.getUser(), dataset, candidate);
            rwTx.commit("Resynchronized dataset " + dataset.getFullName() + " from its Hive definition");
        }
        writeMessage(resp, "Updated dataset %s", fullName);
    }
    
    /**
     * The partition parameter defaults to the empty string, and the request body, an optional JSON
     * ProbesSet, selects which probes to compute.
     */
    @AuditedCall({"msgType","dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/computeMetrics", method=RequestMethod.POST)
    public void computeMetrics(HttpServletRequest req, HttpServletResponse resp, 
                                         @PathVariable String projectKey, @PathVariable String datasetName, @RequestParam(defaultValue="") String partition) throws Exception {
        Dataset dataset;
        AuthCtx authCtx;
        ProbesSet probesToCompute;
        MetricsComputationService.MetricsComputationEnvironment environment;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            logger.info("Start to compute");
            // The whole body is read as text. A missing or zero-length body falls back to the
            // dataset's configured metrics; for example, a POST with no body computes exactly the
            // probes stored in the dataset's model.
            String content = IOUtils.toString(req.getInputStream());
            if(content != null && content.length() > 0) {
                probesToCompute = JSON.parse(content, ProbesSet.class);
            } else {
                logger.info("Probes to compute not specified, using the ones from the dataset config");
                probesToCompute = dataset.getModel().getMetrics();
            }
            // The environment is marked as not started from a build, and it carries the Graphite
            // settings taken from the general settings.
            environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
            environment.graphiteServerUrl = settings.graphiteServerUrl;
            environment.graphiteMetricPrefix = settings.graphiteMetricPrefix;
            logger.info("Will compute: " + JSON.json(probesToCompute));
        }
        // The computation is launched only after the read transaction has closed, with everything
        // it needs already copied out.
        compute(resp, authCtx, dataset, partition, probesToCompute, environment);
    }
    
    /**
     * Same flow as computeMetrics, except that the body names metric ids instead of giving probes.
     */
    @AuditedCall({"msgType","dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/computeMetricsFromIds", method=RequestMethod.POST)
    public void computeMetricsFromIds(HttpServletRequest req, HttpServletResponse resp, 
                                         @PathVariable String projectKey, @PathVariable String datasetName, @RequestParam(defaultValue="") String partition) throws Exception {
        Dataset dataset;
        AuthCtx authCtx;
        ProbesSet probesToCompute;
        MetricsComputationService.MetricsComputationEnvironment environment;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            logger.info("Start to compute");
            // The body must parse as a CustomMetricsSet; its ids are resolved against the
            // dataset's configured probes, so only metrics already defined on the dataset can be
            // selected.
            MetricUtils.CustomMetricsSet metricIds = getRequestBodyAs(req, MetricUtils.CustomMetricsSet.class);
            ProbesSet allProbesOnDataset = dataset.getModel().getMetrics();
            probesToCompute = MetricUtils.probesSetFromMetricIds(allProbesOnDataset, metricIds.metricIds);
            environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
            environment.graphiteServerUrl = settings.graphiteServerUrl;
            environment.graphiteMetricPrefix = settings.graphiteMetricPrefix;
            logger.info("Will compute: " + JSON.json(probesToCompute));
        }
        compute(resp, authCtx, dataset, partition, probesToCompute, environment);
    }

    /**
     * Shared tail of both metrics endpoints: it builds the partition, launches the job and writes
     * the resulting future as JSON.
     */
    private void compute(HttpServletResponse resp, AuthCtx authCtx, Dataset dataset, String partition,
            ProbesSet probesToCompute, MetricsComputationService.MetricsComputationEnvironment environment) throws Exception {
        // The raw partition id, which is empty when the caller omitted it, is interpreted against
        // the dataset's partitioning schema.
        Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
        FutureResponse<?> future = metricsLaunchService.launchComputeMetrics(authCtx, dataset, p, probesToCompute, new MetricsEngineDesc.MetricsEngineContext(authCtx), environment);
        // A launch may come back either with a finished result or with only a job id. In the
        // second case the call blocks until the final response, which makes the HTTP request
        // synchronous either way.
        if (!future.hasResult)
            future = futureService.waitForFinalResponse(future.jobId);
        
        writeJSON(resp, future);
    }

    /**
     * Mirrors computeMetrics: an empty body runs the dataset's own data quality rules, and the call
     * waits for the rules report before responding.
     */
    @AuditedCall({"msgType","dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/runChecks", method=RequestMethod.POST)
    public void runChecks(HttpServletRequest req, HttpServletResponse resp, 
                                         @PathVariable String projectKey, @PathVariable String datasetName, @RequestParam(defaultValue="") String partition) throws Exception {
        Dataset dataset;
        AuthCtx authCtx;
        DataQualityRuleSet rules;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            String content = IOUtils.toString(req.getInputStream());
            // Same rule as for probes: only a non-empty body replaces the dataset's configured
            // rules.
            if(content != null && content.length() > 0) {
                // A supplied body must parse as a complete DataQualityRuleSet; only its checks are
                // used further down.
                rules = JSON.parse(content, DataQualityRuleSet.class);
            } else {
                logger.info("Rules not specified, using the dataset's own data quality rules");
                rules = dataset.getModel().getDataQualityRuleSet();
            }
        }
        // Only the checks list of the rule set is passed on, and the partition is forwarded as the
        // raw string rather than being converted into a Partition as in compute.
        FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> future = dataQualityRulesLaunchService.computeRulesOnSinglePartition(
                authCtx, dataset, rules.checks, partition, DataQualityRulesLaunchService.RunOptions.fromPublicAPI());
        // Same wait-for-completion step as in compute, so the response holds the final rules
        // report whenever the launch did not already have it.
        if (!future.hasResult) {
            future = futureService.waitForFinalResponse(future.jobId);
        }
        writeJSON(resp, future);
    }

    /**
     * Request body for the filesystem-like detection endpoint. A blank restrictToFormat means no
     * format restriction, because the handler derives its restrict flag from
     * StringUtils.isNotBlank.
     */
    static class FSLikeTestSettings {
        boolean detectPossibleFormats;
        String restrictToFormat;
        boolean inferStorageTypes;
    }

    @AuditedCall({"msgType","dataset-detect-settings", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/testAndDetectSettings/fsLike", method=RequestMethod.POST)
    public void detectFSLikeSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
        // The body is parsed before the read transaction and before the permission check, so a
        // malformed body fails before any privilege is checked.
        FSLikeTestSettings settings = getRequestBodyAs(req, FSLikeTestSettings.class);
        DatasetsTestController.TestAndDetectFormatFutureThread handler = null;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The detection thread is only built inside the transaction; it runs later through the
            // future service, with the caller's auth context and the loaded dataset.
            handler = new DatasetsTestController.TestAndDetectFormatFutureThread(authCtx, dataset, settings.detectPossibleFormats, StringUtils.isNotBlank(settings.restrictToFormat), settings.restrictToFormat, settings.inferStorageTypes);
        }
        // The TypeToken keeps the generic result type for the future. Whatever runFuture returns
        // is written directly, with no call to waitForFinalResponse as the metrics endpoints make.
        FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> future = futureService.runFuture(handler, 0L, new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>(){});
        writeJSON(resp, future);
    }

    /**
     * Runs a test of an external SQL dataset synchronously and writes the test result itself, not
     * a future.
     */
    @AuditedCall({"msgType","dataset-detect-settings", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/testAndDetectSettings/externalSQL", method=RequestMethod.POST)
    public void detectExternalSQLSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
        ExternalSQLDatasetTestHandler handler = null;
        AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // buildTestHandlerAs is asked for the SQL test handler type for this dataset, and the
            // handler is built while the read transaction is open.
            handler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, ExternalSQLDatasetTestHandler.class);
        }
        // The finally block closes the handler even when the test or the JSON write throws. A
        // failure while building the handler happens before this try, so close is never reached
        // with a null handler.
        try {
            writeJSON(resp, handler.test(false, true, authCtx));
        } finally {
            handler.close();
        }
    }

    /**
     * Elasticsearch counterpart of the SQL test: the handler is built in the read transaction,
     * tested afterwards, and always closed.
     */
    @AuditedCall({"msgType","dataset-detect-settings", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/{datasetName}/actions/testAndDetectSettings/elasticsearch", method=RequestMethod.POST)
    public void detectElasticSearchSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
        ElasticSearchDatasetTestHandler handler = null;
        Dataset dataset;
        // Both test options are fixed locals that stay false, and no request parameter sets them.
        boolean connectionOnly = false;
        boolean forConsistencyCheck = false;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            handler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, ElasticSearchDatasetTestHandler.class);
        }
        try {
            // This test takes the project key and the dataset, not the auth context; the context
            // was used only to build the handler.
            writeJSON(resp, handler.test(projectKey, dataset, connectionOnly, forConsistencyCheck));
        } finally {
            handler.close();
        }
    }



    /**
     * Shared logger; the metrics endpoints use it to trace the probe fallback and the probes about
     * to be computed, and runChecks uses it for the rules fallback.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
