/*
 * Serves the internal HTTP endpoints under /api/tintercom that read and write metric and check
 * values on datasets, managed folders, saved models, model evaluation stores and projects. Each
 * handler gets the caller's auth context from the request, checks a dataset-level or project-level
 * privilege, loads the target object, and only then calls MetricsService (reads) or
 * MetricsComputationService (writes), mostly after the transaction has closed. Read endpoints
 * either return the stored value lists, sometimes narrowed here to one partition or model version,
 * or resolve a metric or check by lookup string and return its history. Write endpoints parse a
 * JSON map from the data parameter, turn it into metric or check values stamped with the current
 * time, and store them; metric saves also carry an environment built from the general settings.
 * saveDatasetChecks alone opens a write transaction, to register external rules before the values
 * are stored.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.checks.ExternalCheck;
import com.daltetra.dip.metrics.engines.PythonProbeEngine;
import com.daltetra.dip.metrics.probes.ExternalProbeType;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Intercom access to metrics information
 */
@Controller
public class MetricsIntercomController extends DIPInternalControllerBase {

    /**
     * Gives each handler the AuthCtxUsage for the request; its auth context feeds every privilege
     * check and the save calls, and try-with-resources closes it when the block ends.
     */
    @Autowired
    private MetaAuthService authService;
    /**
     * Opens the read transaction that wraps the permission check and object loading in each
     * handler, and the write transaction used only by saveDatasetChecks.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private MetricsService metricsService;
    @Autowired
    private MetricsComputationService metricsComputationService;
    /**
     * Read only by buildMetricsEnvironment, once per metric save, to copy the Graphite server URL
     * and metric prefix.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    /**
     * Used only by saveDatasetChecks, first to register external rules and then to refresh dataset
     * status for the saved partition.
     */
    @Autowired
    private DataQualityService dataQualityService;

    /*
        Read last computed values of metrics
     */

    @AuditedCall(
            value = {"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/datasets/get-last-values")
    @ResponseBody
    public MetricsService.ComputedMetrics getLastValuesOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) final String partition) throws Exception {

        // Declared outside the try block so the dataset loaded under the read transaction is still
        // usable once the transaction and auth context have been closed.
        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            // The privilege check comes before getMandatory, so a caller denied READ_METADATA
            // stops here and the dataset is never loaded.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtxUsage.getAuthCtx(), loc, Privileges.DatasetLevelPrivilegeType.READ_METADATA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // Fetches the computed metrics for all partitions of the dataset; narrowing to one
        // partition is done below in this method, not by the service.
        MetricsService.ComputedMetrics list = metricsService.listComputedMetrics_NT(dataset, MetricTargetType.DATASET, null, true);

        // Worked example: partition "2020-02" and a metric whose partitionsWithValue is
        // ["2020-01","2020-02"] yields that metric with ["2020-02"]; a metric without "2020-02" is
        // left out, and if none match an empty ComputedMetrics is returned.
        if(StringUtils.isNotBlank(partition)) {
            MetricsService.ComputedMetrics restricted = new MetricsService.ComputedMetrics();

            for(MetricsService.ComputedMetric computedMetric : list.metrics) {

                String p = null;
                // Exact, case-sensitive String.equals scan; the first equal entry is kept and
                // break ends the scan.
                for(String metricsPartition : computedMetric.partitionsWithValue) {
                    if(partition.equals(metricsPartition)) {
                        p = metricsPartition;
                        break;
                    }
                }

                if(p != null) {
                    // Overwrites the metric's partition list in place with a new one-element list
                    // so the response names only the requested partition; the mutated objects
                    // belong to list, which this path does not return.
                    computedMetric.partitionsWithValue = Lists.newArrayList(p);
                    restricted.metrics.add(computedMetric);
                }
            }

            return restricted;
        }

        // A null, empty or whitespace-only partition returns the whole unfiltered list.
        return list;
    }

    /**
     * Same flow as getLastValuesOnDataset but for checks: READ_METADATA on the dataset, then the
     * full computed check list, optionally narrowed to one partition by exact string match.
     */
    @AuditedCall(
            value = {"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/datasets/get-last-values")
    @ResponseBody
    public MetricsService.ComputedChecks getLastChecksValuesOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) final String partition) throws Exception {

        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtxUsage.getAuthCtx(), loc, Privileges.DatasetLevelPrivilegeType.READ_METADATA);

            // The dataset is loaded under the read transaction and used after it closes.
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        MetricsService.ComputedChecks list = metricsService.listComputedChecks_NT(dataset, MetricTargetType.DATASET, null, true);

        // Example: partition "p1" keeps only checks whose partitionsWithValue contains "p1", each
        // reduced to ["p1"]; a blank partition returns every check unchanged.
        if(StringUtils.isNotBlank(partition)) {
            MetricsService.ComputedChecks restricted = new MetricsService.ComputedChecks();

            for(MetricsService.ComputedCheck computedCheck : list.checks) {

                String p = null;
                for(String checksPartition : computedCheck.partitionsWithValue) {
                    if(partition.equals(checksPartition)) {
                        p = checksPartition;
                        break;
                    }
                }

                if(p != null) {
                    // Mutates the check in place with a fresh single-entry list, as in the metrics
                    // variant.
                    computedCheck.partitionsWithValue = Lists.newArrayList(p);
                    restricted.checks.add(computedCheck);
                }
            }

            return restricted;
        }

        return list;
    }

    /**
     * Folders are gated at project level with READ_CONF rather than by a per-folder check; unlike
     * the dataset variant, partition filtering is delegated to the service through a Partition
     * object.
     */
    @AuditedCall(
            value = {"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/managed-folders/get-last-values")
    @ResponseBody
    public MetricsService.ComputedMetrics getLastValuesOnFolder(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam(required = false) String partitionId) throws Exception {

        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // getOrNull plus an explicit null test turns a missing folder into a NotFoundException
            // naming the folder id.
            folder = managedFolderDAO.getOrNull(projectKey, folderId);
            if (folder == null)
                throw new NotFoundException("Folder '" + folderId + "' does not exist");
        }
        // The raw partitionId is converted with the folder's own partitioning schema and passed to
        // the service, so no filtering loop is needed here.
        Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);
        return metricsService.listComputedMetrics_NT(folder, MetricTargetType.MANAGED_FOLDER, partition, null, true);
    }

    /**
     * For checks on a folder, filtering happens in this controller by comparing partitionId with
     * each check's partitionsWithValue strings, like the dataset endpoints, rather than through a
     * Partition object.
     */
    @AuditedCall(
            value = {"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/managed-folders/get-last-values")
    @ResponseBody
    public MetricsService.ComputedChecks getLastChecksValuesOnFolder(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam(required = false) String partitionId) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getOrNull(projectKey, folderId);
            if (folder == null)
                throw new NotFoundException("Folder '" + folderId + "' does not exist");
        }
        // No Partition is passed, so the full list comes back and is narrowed below only when
        // partitionId is not blank.
        MetricsService.ComputedChecks list = metricsService.listComputedChecks_NT(folder, MetricTargetType.MANAGED_FOLDER, null, true);

        // Example: partitionId "A" and a check with ["A","B"] returns that check with ["A"]; a
        // check with only ["B"] is dropped.
        if(StringUtils.isNotBlank(partitionId)) {
            MetricsService.ComputedChecks restricted = new MetricsService.ComputedChecks();

            for(MetricsService.ComputedCheck computedCheck : list.checks) {

                String p = null;
                for(String checksPartition : computedCheck.partitionsWithValue) {
                    if(partitionId.equals(checksPartition)) {
                        p = checksPartition;
                        break;
                    }
                }

                if(p != null) {
                    computedCheck.partitionsWithValue = Lists.newArrayList(p);
                    restricted.checks.add(computedCheck);
                }
            }

            return restricted;
        }

        return list;
    }

    /**
     * Returns only the metrics of the most recent evaluation in the store, under project-level
     * READ_CONF.
     */
    @AuditedCall(
            value = {"msgType", "folder-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/modelevaluationstores/get-last-values")
    @ResponseBody
    public MetricsService.ComputedMetrics getLastValuesOnMES(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String mesId) throws Exception {

        ModelEvaluationStore mes;
        String latestRunId;
        try (Transaction t = transactionService.beginRead();
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Both the store and its latest evaluation id are read inside the same read
            // transaction, so they come from one consistent view.
            mes = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
            latestRunId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
        }
        // Wraps the latest evaluation id as a Partition so the partition-keyed metric storage can
        // be queried for that evaluation alone.
        Partition partition = MetricsComputationService.fakeMEVersionPartition(latestRunId);
        return metricsService.listComputedMetrics_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, partition, null, true);
    }

    /**
     * Project-level metrics need READ_CONF on the project; a missing project becomes a
     * NotFoundException.
     */
    @AuditedCall(
            value = {"msgType", "project-read-status", "projectKey", "${projectKey}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/projects/get-last-values")
    @ResponseBody
    public MetricsService.ComputedMetrics getLastValuesOnProject(HttpServletRequest req, @RequestParam String projectKey) throws Exception {

        SerializedProject project;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getOrNull(projectKey);
            if (project == null)
                throw new NotFoundException("Project '" + projectKey + "' does not exist");
        }

        // No Partition is passed and no filtering follows, so every computed project metric is
        // returned.
        return metricsService.listComputedMetrics_NT(project, MetricTargetType.PROJECT, null, true);
    }

    /**
     * Check counterpart of getLastValuesOnProject, with the same privilege and not-found handling.
     */
    @AuditedCall(
            value = {"msgType", "project-read-status", "projectKey", "${projectKey}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/projects/get-last-values")
    @ResponseBody
    public MetricsService.ComputedChecks getLastChecksOnProject(HttpServletRequest req, @RequestParam String projectKey) throws Exception {

        SerializedProject project;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getOrNull(projectKey);
            if (project == null)
                throw new NotFoundException("Project '" + projectKey + "' does not exist");
        }

        // Returns every computed project check with no partition narrowing.
        return metricsService.listComputedChecks_NT(project, MetricTargetType.PROJECT, null, true);
    }


    /*
        Read value of a specific metric
     */

    @AuditedCall(
            value = {"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/datasets/get-metric-history")
    @ResponseBody
    public MetricsService.MetricHistoryData getHistoryValuesOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) String partition,
            @RequestParam String metricLookup) throws Exception {

        // History flow: authorize, load the dataset, resolve metricLookup against the last known
        // metrics, then fetch history by the resolved id.
        Dataset dataset;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtxUsage.getAuthCtx(), loc, Privileges.DatasetLevelPrivilegeType.READ_METADATA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // The partition is built before the lookup so the history returned is for that partition
        // of the dataset.
        Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
        // The lookup runs against the metrics last known for the dataset, so a metric that is not
        // among them cannot be queried here.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(dataset, MetricTargetType.DATASET);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        // An unmatched lookup string yields a NotFoundException naming the dataset's full name.
        if (lookedUpMetric == null)
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on dataset " + dataset.getFullName() + ".");
        // The resolved metric id, not the raw lookup string, is what selects the history.
        return metricsService.getMetricData_NT(dataset, MetricTargetType.DATASET, p, lookedUpMetric.getId(), true);
    }

    /**
     * Folder history: READ_CONF on the project, folder loaded, partition built from the folder
     * schema, metric resolved by lookup string, then history by id.
     */
    @AuditedCall(
            value = {"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/managed-folders/get-metric-history")
    @ResponseBody
    public MetricsService.MetricHistoryData getHistoryValuesOnFolder(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam(required = false) String partitionId,
            @RequestParam String metricLookup) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getOrNull(projectKey, folderId);
            if (folder == null)
                throw new IllegalArgumentException("Folder '" + folderId + "' does not exist");
        }
        // Built with the folder's partitioning schema so partitionId is read the same way as in
        // getLastValuesOnFolder.
        Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(folder, MetricTargetType.MANAGED_FOLDER);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        // The message names the folder as projectKey.id, which is the pair the folder was loaded
        // by.
        if (lookedUpMetric == null)
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on folder " + folder.projectKey + "." + folder.id + ".");
        // History is requested for the resolved id within the chosen partition.
        return metricsService.getMetricData_NT(folder, MetricTargetType.MANAGED_FOLDER, partition, lookedUpMetric.getId(), true);
    }

    /**
     * Model versions appear as entries of partitionsWithValue, so the whole list is fetched and
     * then narrowed here to the mandatory modelVersionId.
     */
    @AuditedCall(
        value = {"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/saved-models/get-values-for-version")
    @ResponseBody
    public MetricsService.ComputedMetrics getValuesOnSMVersion(HttpServletRequest req,
                                                @RequestParam String projectKey,
                                                @RequestParam String modelId,
                                                @RequestParam String modelVersionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Loaded under the read transaction after the READ_CONF check; the model is then used
            // outside the block.
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        MetricsService.ComputedMetrics list = metricsService.listComputedMetrics_NT(sm, MetricTargetType.SAVED_MODEL, null, true);
        // Logs the complete unfiltered list as JSON at info level before filtering, once per call.
        logger.infoV("Get version values for model %s (v %s): %s", sm.id, modelVersionId, JSON.log(list));
        MetricsService.ComputedMetrics restricted = new MetricsService.ComputedMetrics();

        // Example: modelVersionId "3" and a metric with ["1","3"] returns the metric with ["3"];
        // metrics lacking "3" are dropped, and an unknown version gives an empty result rather
        // than an error.
        for(MetricsService.ComputedMetric computedMetric : list.metrics) {

            String p = null;
            for(String metricsPartition : computedMetric.partitionsWithValue) {
                if(modelVersionId.equals(metricsPartition)) {
                    p = metricsPartition;
                    break;
                }
            }

            if(p != null) {
                // Mutates the metric in place so the response lists only the requested version.
                computedMetric.partitionsWithValue = Lists.newArrayList(p);
                restricted.metrics.add(computedMetric);
            }
        }

        return restricted;
    }

    /**
     * Check counterpart of getValuesOnSMVersion: full check list for the model, narrowed by exact
     * match on modelVersionId.
     */
    @AuditedCall(
        value = {"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/saved-models/get-values-for-version")
    @ResponseBody
    public MetricsService.ComputedChecks getChecksValuesOnSMVersion(HttpServletRequest req,
                                                @RequestParam String projectKey,
                                                @RequestParam String modelId,
                                                @RequestParam String modelVersionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        MetricsService.ComputedChecks list = metricsService.listComputedChecks_NT(sm, MetricTargetType.SAVED_MODEL, null, true);
        // Logs the unfiltered check list as JSON before narrowing.
        logger.infoV("Get version values for model %s (v %s): %s", sm.id, modelVersionId, JSON.log(list));
        MetricsService.ComputedChecks restricted = new MetricsService.ComputedChecks();

        // A check is kept only if one of its partitionsWithValue equals modelVersionId, and then
        // it carries that single entry.
        for(MetricsService.ComputedCheck computedCheck : list.checks) {

            String p = null;
            for (String metricsPartition : computedCheck.partitionsWithValue) {
                if (modelVersionId.equals(metricsPartition)) {
                    p = metricsPartition;
                    break;
                }
            }

            if (p != null) {
                computedCheck.partitionsWithValue = Lists.newArrayList(p);
                restricted.checks.add(computedCheck);
            }
        }

        return restricted;
    }

    /**
     * History of one metric on a model evaluation store, resolved by lookup string under
     * project-level READ_CONF.
     */
    @AuditedCall(
            value = {"msgType", "folder-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/modelevaluationstores/get-metric-history")
    @ResponseBody
    public MetricsService.MetricHistoryData getHistoryValuesOnMES(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String mesId,
            @RequestParam String metricLookup) throws Exception {

        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            mes = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
        }

        // Unlike getLastValuesOnMES, no evaluation partition is built; the lookup uses the store's
        // last known metrics.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);

        if (lookedUpMetric == null)
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on model evaluation store " +  mes.projectKey + "." + mes.id + ".");
        // null is passed as the partition, with the resolved metric id selecting the history.
        return metricsService.getMetricData_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null, lookedUpMetric.getId(), true);
    }

    /**
     * History of one project metric; projects carry no partition, so null is passed below.
     */
    @AuditedCall(
            value = {"msgType", "project-read-status", "projectKey", "${projectKey}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/projects/get-metric-history")
    @ResponseBody
    public MetricsService.MetricHistoryData getHistoryValuesOnProject(HttpServletRequest req,
                                                                      @RequestParam String projectKey,
                                                                      @RequestParam String metricLookup) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getOrNull(projectKey);
            if (project == null)
                throw new IllegalArgumentException("Project '" + projectKey + "' does not exist");
        }
        // The lookup string is resolved against the last known project metrics; no match gives a
        // NotFoundException.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(project, MetricTargetType.PROJECT);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        if (lookedUpMetric == null)
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on project " +  project.projectKey + ".");
        // The history is fetched by the resolved metric id.
        return metricsService.getMetricData_NT(project, MetricTargetType.PROJECT, null, lookedUpMetric.getId(), true);
    }

    /**
     * History of one project check, resolved through the project-specific last-known checks and
     * lookupCheck.
     */
    @AuditedCall(
            value = {"msgType", "project-read-status", "projectKey", "${projectKey}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/projects/get-metric-history")
    @ResponseBody
    public MetricsService.CheckHistoryData getHistoryChecksOnProject(HttpServletRequest req,
                                                                      @RequestParam String projectKey,
                                                                      @RequestParam String checkLookup) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getOrNull(projectKey);
            if (project == null)
                throw new IllegalArgumentException("Project '" + projectKey + "' does not exist");
        }
        // Project checks come from their own accessor rather than a target-typed call like the
        // metrics methods.
        Map<String, Check> lastChecks = metricsService.getLastKnownProjectChecks_NT(project);
        Check lookedUpCheck = MetricsService.lookupCheck(checkLookup, lastChecks);
        if (lookedUpCheck == null)
            throw new NotFoundException("Check: '" + checkLookup + "' does not exist on project " +  project.projectKey + ".");
        // The resolved check id, not the raw checkLookup string, selects the history.
        return metricsService.getCheckData_NT(project, MetricTargetType.PROJECT, null, lookedUpCheck.getId(), true);
    }

    /*
        Writing external values of metrics
     */

    @AuditedCall(
            value = {"msgType", "dataset-save-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/datasets/save-external-values")
    public void saveDatasetMetrics(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) String partitionId,
            @RequestParam String data,
            @RequestParam(required = false) String typesData) throws Exception {

        // The save runs inside the read transaction; the value store is written through
        // metricsComputationService, not by committing this transaction.
        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            // Writing metric values needs WRITE_METADATA on the dataset, checked before the
            // dataset is loaded.
            permissionsService.checkDatasetPrivileges(authCtxUsage.getAuthCtx(), loc, Privileges.DatasetLevelPrivilegeType.WRITE_METADATA);

            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            // An omitted partitionId is passed as null to makePartitionFromId along with the
            // dataset's partitioning schema.
            Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);

            // data must be a JSON object whose keys name the metrics and whose values are the
            // values to store.
            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});
            // A blank or missing typesData becomes an empty map, so the converter never receives
            // null types.
            Map<String, String> types = StringUtils.isBlank(typesData) ? new HashMap<>() : JSON.parse(typesData, new TypeToken<Map<String, String>>(){});

            // A new probe named "external" is built per call and given to the converter, which
            // derives the Metric keys for this dataset from it.
            Probe externalProbe = new Probe("external").withConfiguration(new ExternalProbeType.ExternalProbeConfiguration());
            Map<Metric, String> metricsValues = PythonProbeEngine.makeMetricsValuesFromObjectMap(dataset, MetricTargetType.DATASET, externalProbe, results, types);

            // DateTime.now() is read once, so every value saved by this call carries the same
            // timestamp; buildMetricsEnvironment rereads general settings on each call.
            metricsComputationService.saveMetricsValues(authCtxUsage.getAuthCtx(), dataset, MetricTargetType.DATASET, partition, DateTime.now(), metricsValues, buildMetricsEnvironment());

            // The empty JSON object is written while still inside the try block, so it is sent
            // only after the save returned without throwing.
            writeJSON(resp, "{}");
        }
    }

    @AuditedCall(
            value = {"msgType", "dataset-save-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/datasets/save-external-values")
    public void saveDatasetChecks(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) String partitionId,
            @RequestParam String data) throws Exception {

        // Parsed before any auth or transaction is opened, so malformed data fails before anything
        // is written.
        Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});
        SerializedDataset dataset;

        // The auth context is opened first because the write transaction is started as that user;
        // resources close in reverse order, the transaction before the auth context.
        try (AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
             RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtxUsage.getAuthCtx())) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();

            // This endpoint requires project-level WRITE_CONF, unlike saveDatasetMetrics, which
            // checks WRITE_METADATA on the dataset.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetsDAO.getMandatory(projectKey, datasetName);

            // The check names, the keys of data, are copied into a HashSet so each name is handled
            // once, and rules are added only if they do not already exist.
            dataQualityService.saveExternalRulesIfNotExists(dataset, new HashSet<>(results.keySet()), authCtx);
            // The rules are committed before any value is stored; if the later save fails, the
            // committed rules remain.
            t.commit("Save external rules on dataset " + datasetName);
        }

        // Runs after the write transaction has closed and uses the partitioning of the
        // SerializedDataset loaded inside it.
        Partition partition = MetricsComputationService.makePartitionFromId(dataset.partitioning, partitionId);
        Map<Check, AbstractCheckContext.CheckResult> checksValues = ExternalCheck.makeChecksValuesFromObjectMap(results);
        // Check values are stored under the project key and dataset name, marked with an External
        // run origin.
        metricsComputationService.saveChecksValues(dataset.projectKey, dataset.name, partition, DateTime.now(), checksValues, new DataQualityRunOrigin.External());
        // Dataset status is refreshed only for the one partition just written, passed as a
        // single-element list of its id.
        dataQualityService.updateDatasetStatusForPartitionsCascade_NT(dataset, Collections.singletonList(partition.id()));

        writeJSON(resp, "{}");
    }

    /**
     * Folder counterpart of saveDatasetMetrics, gated by project-level WRITE_CONF instead of a
     * dataset privilege.
     */
    @AuditedCall(
            value = {"msgType", "folder-save-status", "projectKey", "${projectKey}", "folderId", "${folderId}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/managed-folders/save-external-values")
    public void saveFolderMetrics(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam(required = false) String partitionId,
            @RequestParam String data,
            @RequestParam(required = false) String typesData) throws Exception {

        try (Transaction t = transactionService.beginRead();
                AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);

            // The partition comes from the folder's own schema, matching how the folder read
            // endpoints interpret partitionId.
            Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);

            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});
            // Blank typesData becomes an empty map, as in the dataset variant.
            Map<String, String> types = StringUtils.isBlank(typesData) ? new HashMap<>() : JSON.parse(typesData, new TypeToken<Map<String, String>>(){});

            Probe externalProbe = new Probe("external").withConfiguration(new ExternalProbeType.ExternalProbeConfiguration());
            // The converter builds metrics for this folder from the synthetic external probe and
            // the parsed maps.
            Map<Metric, String> metricsValues = PythonProbeEngine.makeMetricsValuesFromObjectMap(folder, MetricTargetType.MANAGED_FOLDER, externalProbe, results, types);
            // All values share a single timestamp taken here.
            metricsComputationService.saveMetricsValues(authCtxUsage.getAuthCtx(), folder, MetricTargetType.MANAGED_FOLDER, partition, DateTime.now(), metricsValues, buildMetricsEnvironment());

            writeJSON(resp, "{}");
        }
    }

    /**
     * Saves externally supplied check results for a folder; there is no typesData, so the values
     * come only from data.
     */
    @AuditedCall(
            value = {"msgType", "folder-save-status", "projectKey", "${projectKey}", "folderId", "${folderId}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/managed-folders/save-external-values")
    public void saveFolderChecks(HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String folderId,
                                @RequestParam(required = false) String partitionId,
                                @RequestParam String data) throws Exception {

        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);

            Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);

            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});

            // Keys of data name the checks and values hold their results, converted without
            // reference to the folder.
            Map<Check, AbstractCheckContext.CheckResult> checksValues = ExternalCheck.makeChecksValuesFromObjectMap(results);
            // Stored under the folder id for the partition built above, with an External run
            // origin.
            metricsComputationService.saveChecksValues(folder.projectKey, folder.id, partition, DateTime.now(), checksValues, new DataQualityRunOrigin.External());

            writeJSON(resp, "{}");
        }
    }

    /**
     * Saves external check results for one saved-model version, keyed by modelVersionId rather
     * than by a dataset partition.
     */
    @AuditedCall(
        value = {"msgType", "folder-save-status", "projectKey", "${projectKey}", "folderId", "${folderId}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/saved-models/save-external-values")
    public void saveModelChecks(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam String modelId,
                                 @RequestParam String modelVersionId,
                                 @RequestParam String data) throws Exception {

        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {

            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SavedModel model = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);

            // The version id is wrapped as a Partition, the same id that
            // getChecksValuesOnSMVersion later matches against partitionsWithValue.
            Partition partition = MetricsComputationService.fakeSMVersionPartition(modelVersionId);

            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});

            Map<Check, AbstractCheckContext.CheckResult> checksValues = ExternalCheck.makeChecksValuesFromObjectMap(results);
            // Stored under the model id, with an External run origin.
            metricsComputationService.saveChecksValues(model.projectKey, model.id, partition, DateTime.now(), checksValues, new DataQualityRunOrigin.External());

            writeJSON(resp, "{}");
        }
    }

    /**
     * Project counterpart of the metric save endpoints; projects have no partitions, so null is
     * passed as the partition.
     */
    @AuditedCall(
            value = {"msgType", "project-save-status", "projectKey", "${projectKey}"}
    )
    @RequestMapping(value = "/api/tintercom/metrics/projects/save-external-values")
    public void saveProjectMetrics(HttpServletRequest req,
                                                       HttpServletResponse resp,
                                                       @RequestParam String projectKey,
                                                       @RequestParam String data,
                                                       @RequestParam(required = false) String typesData) throws Exception {


        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SerializedProject project = projectsDAO.getMandatory(projectKey);

            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});

            // Blank typesData becomes an empty map before conversion.
            Map<String, String> types = StringUtils.isBlank(typesData) ? new HashMap<>() : JSON.parse(typesData, new TypeToken<Map<String, String>>(){});
            Probe externalProbe = new Probe("external").withConfiguration(new ExternalProbeType.ExternalProbeConfiguration());
            Map<Metric, String> metricsValues = PythonProbeEngine.makeMetricsValuesFromObjectMap(project, MetricTargetType.PROJECT, externalProbe, results, types);

            // All values saved by this call share one timestamp and the environment built from
            // current general settings.
            metricsComputationService.saveMetricsValues(authCtxUsage.getAuthCtx(), project, MetricTargetType.PROJECT, null, DateTime.now(), metricsValues, buildMetricsEnvironment());

            writeJSON(resp, "{}");
        }
    }


    /**
     * Saves external check results at project level under WRITE_CONF.
     */
    @AuditedCall(
            value = {"msgType", "project-save-status", "projectKey", "${projectKey}"}
    )
    @RequestMapping(value = "/api/tintercom/checks/projects/save-external-values")
    public void saveProjectChecks(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String data) throws Exception {


        try (Transaction t = transactionService.beginRead();
             AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SerializedProject project = projectsDAO.getMandatory(projectKey);

            // data maps check names to their results, as in the other check save endpoints.
            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>(){});

            Map<Check, AbstractCheckContext.CheckResult> checksValues = ExternalCheck.makeChecksValuesFromObjectMap(results);
            // Only the project key identifies the target; both the object id and the partition are
            // passed as null.
            metricsComputationService.saveChecksValues(project.projectKey, null, null, DateTime.now(), checksValues, new DataQualityRunOrigin.External());

            writeJSON(resp, "{}");
        }
    }

    /**
     * Builds the per-save environment handed to saveMetricsValues, reading the general settings on
     * every call so changes take effect without a restart.
     */
    private MetricsComputationService.MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
        MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();

        // Set to false since these values arrive through this HTTP API rather than from a build.
        environment.startedFromBuild = false;

        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
        // The Graphite server URL and prefix are copied as they stand from the general settings,
        // null included.
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

        return environment;
    }

    /**
     * Used only by getValuesOnSMVersion and getChecksValuesOnSMVersion, to log the unfiltered
     * lists.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.metrics.intercom");
}
