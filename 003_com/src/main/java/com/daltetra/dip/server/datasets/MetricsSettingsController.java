/*
 * Exposes the UI HTTP endpoints that save, compute, plan, run, hint and clear metrics and checks
 * on datasets, managed folders, recipes, projects, saved models and model evaluation stores. Save
 * endpoints parse the posted JSON settings, require WRITE_CONF, validate code environments for
 * probes and checks where they have them, persist through MetricsService and commit a write
 * transaction. Compute, refresh and run-check endpoints resolve the user, the permission, the
 * target object and an optional partition inside a read transaction, then hand the work to
 * MetricsLaunchService along with an environment built from the general settings. Clear endpoints
 * load the target inside a read transaction and call clearMetrics once it has closed, while plan
 * and hint endpoints return computed descriptions without launching anything.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler.DatasetMeta;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams.RetrievalScope;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams.View;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationEnvironment;
import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineContext;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.RecipeMetricsSettings;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.probes.BasicProbeType.BasicProbeConfiguration;
import com.daltetra.dip.metrics.probes.PartitioningProbeType.PartitioningProbeConfiguration;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.shaker.model.SerializedShakerScript.FullSampleStatisticsConfig;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Handlers share no per-request state. Each one opens its own transaction with try-with-resources,
 * so the transaction is closed on every exit path. Most handlers write their result to the
 * response through writeJSON from the base controller; the clear endpoints write nothing.
 */
@Controller
public class MetricsSettingsController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Folder lookups go through getMandatory, except in createMetricsDataset, which uses
     * getMandatoryUnsafe.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * Saved models are loaded with getMandatoryUnsafe in each endpoint that uses them here.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    /**
     * Besides loading stores, this service supplies the latest evaluation id when a check run
     * names no evaluation.
     */
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    /**
     * Persists settings, derives the per-column probe subset, builds hints and clears metrics for
     * each kind of target.
     */
    @Autowired
    private MetricsService metricsService;

    /**
     * Used here only to compute plans. Partitions are built through its static makePartitionFromId
     * instead.
     */
    @Autowired
    private MetricsComputationService metricsComputationService;

    @Autowired
    private DataQualityRulesLaunchService dataQualityRulesLaunchService;

    /**
     * Every compute-metrics, compute-probe, refresh and run-check endpoint launches its work
     * through this service.
     */
    @Autowired
    private MetricsLaunchService metricsLaunchService;

    /**
     * Used only by createMetricsDataset, both to derive the new dataset's name and to create it.
     */
    @Autowired
    private DatasetSaveService datasetSaveService;

    /**
     * Every dataset lookup in the compute, plan, hint and clear endpoints uses getMandatory here.
     * createMetricsDataset uses datasetsDAO instead.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;

    /**
     * Read on each buildMetricsEnvironment call rather than kept in a field of this controller.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Consulted in the dataset, folder, project and saved model save endpoints before the save
     * call, for each probe and each check posted.
     */
    @Autowired
    private CodeEnvPermissionsService codeEnvPermissionsService;

    /**
     * Used only to place a newly created metrics dataset in the flow zone returned for its source
     * object.
     */
    @Autowired
    private FlowZonesService flowZonesService;

    /**
     * Used only by createMetricsDataset, to load a dataset that serves as the source object.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Used only by clearMetricsOnRecipe to load the recipe.
     */
    @Autowired
    private RecipesDAO recipesDAO;

    /**
     * Stores the probe set posted as metricsData on the dataset and returns what
     * saveMetricsSetOnDataset produces. The audit placeholders ${projectKey} and ${datasetName}
     * match this method's request parameters.
     */
    @AuditedCall({"msgType", "dataset-edit-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/save-metrics")
    public void saveOnDataset(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String datasetName,
                              @RequestParam String metricsData,
                              @RequestParam String checksData) throws Exception {
        // The permission check runs after the write transaction opens. If it or any later step
        // throws, try-with-resources closes the transaction without ever reaching commit.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx user = t.getUser();
            // JSON.parse maps metricsData onto ProbesSet. A malformed payload throws here, before
            // any code environment check or save.
            ProbesSet metrics = JSON.parse(metricsData, ProbesSet.class);
            // Each probe's type string is resolved to its ProbeType and checked, with its
            // configuration, against the caller's code environment rights. If this throws for any
            // probe, the save below is never reached.
            for (Probe probe : metrics.probes) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, ProbeType.getProbeType(probe.getType()), probe.getConfiguration(), null, t.getUser());
            }
            // The save result is serialized to the response before the commit on the next line.
            writeJSON(resp, metricsService.saveMetricsSetOnDataset(projectKey, datasetName, metrics, user));
            // The commit message names the target as projectKey.datasetName, for example
            // "SALES.orders".
            t.commit("Save metrics settings on dataset " + projectKey + "." + datasetName);
        }
    }

    /**
     * Saves both the probes from metricsData and the checks from checksData on a managed folder,
     * validating code environments for each probe and then each check.
     */
    @AuditedCall({"msgType", "folder-edit-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/save-metrics")
    public void saveOnFolder(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String projectKey,
                             @RequestParam String folderId,
                             @RequestParam String metricsData,
                             @RequestParam String checksData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx user = t.getUser();
            ProbesSet metrics = JSON.parse(metricsData, ProbesSet.class);
            // A malformed checksData fails here, after metricsData has parsed but still before any
            // validation or write.
            ChecksSet checks = JSON.parse(checksData, ChecksSet.class);
            for (Probe probe : metrics.probes) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, ProbeType.getProbeType(probe.getType()), probe.getConfiguration(), null, t.getUser());
            }
            // Each check is passed as both the second and third argument, so it serves as its own
            // type and its own configuration for the code environment test.
            for (Check check : checks.checks) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, check, check, null, t.getUser());
            }
            // Probes and checks are handed to saveMetricsSetOnManagedFolder in a single call
            // together with the user.
            writeJSON(resp, metricsService.saveMetricsSetOnManagedFolder(projectKey, folderId, metrics, checks, user));
            t.commit("Save metrics settings on managed folder " + projectKey + "." + folderId);
        }
    }

    /**
     * Saves recipe-level metrics settings parsed as RecipeMetricsSettings. No code environment
     * check is made on this path before the service call.
     */
    @AuditedCall({"msgType", "recipe-edit-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping("/api/flow/recipes/save-metrics-settings")
    public void saveMetricsSettingsOnRecipe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name, @RequestParam String metricsSettingsData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx user = t.getUser();
            RecipeMetricsSettings settings = JSON.parse(metricsSettingsData, RecipeMetricsSettings.class);
            // The recipe is addressed by the name parameter, which also fills the audit entry's
            // recipeName and the commit message.
            writeJSON(resp, metricsService.saveMetricsSettingsOnRecipe(projectKey, name, settings, user));
            t.commit("Save metrics settings on recipe " + projectKey + "." + name);
        }
    }

    /**
     * Project-level save of probes and checks. It follows the same steps as the folder endpoint,
     * and projectKey is the only identifier.
     */
    @AuditedCall({"msgType", "project-edit-status", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/save-metrics")
    public void saveOnProject(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String metricsData,
                              @RequestParam String checksData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx user = t.getUser();
            ProbesSet metrics = JSON.parse(metricsData, ProbesSet.class);
            ChecksSet checks = JSON.parse(checksData, ChecksSet.class);
            // Probes are validated before checks, so a probe failure is reported even when a check
            // would also fail.
            for (Probe probe : metrics.probes) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, ProbeType.getProbeType(probe.getType()), probe.getConfiguration(), null, t.getUser());
            }
            for (Check check : checks.checks) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, check, check, null, t.getUser());
            }
            // The result written back is what saveMetricsSetOnProject returns. The commit message
            // names only the project key.
            writeJSON(resp, metricsService.saveMetricsSetOnProject(projectKey, metrics, checks, user));
            t.commit("Save metrics settings on project " + projectKey);
        }
    }

    /**
     * Saved models carry checks only, so there is no metricsData parameter. The saved model's id
     * arrives in a parameter named folderId, which also fills the audit entry's modelId.
     */
    @AuditedCall({"msgType", "model-edit-status", "projectKey", "${projectKey}", "modelId", "${folderId}"})
    @RequestMapping("/api/savedmodels/save-metrics")
    public void saveOnModel(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String folderId,
                            @RequestParam String checksData) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx user = t.getUser();
            ChecksSet checks = JSON.parse(checksData, ChecksSet.class);
            for (Check check : checks.checks) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, check, check, null, t.getUser());
            }
            // folderId is passed as the saved model id. The commit message reads like "Save
            // metrics settings on saved model SALES.abc" with folderId as the id part.
            writeJSON(resp, metricsService.saveMetricsSetOnSavedModel(projectKey, folderId, checks, user));
            t.commit("Save metrics settings on saved model " + projectKey + "." + folderId);
        }
    }

    // ==============================================
    //  Computes
    // ==============================================

    private MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
        MetricsComputationEnvironment environment = new MetricsComputationEnvironment();
        environment.startedFromBuild = false;
        GeneralSettings generalSettings = generalSettingsDAO.read();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        return environment;
    }

    /**
     * Launches computation of the dataset's metrics, and READ_CONF is enough here. partitionId is
     * optional, so it may be absent; it is turned into a Partition against the dataset's
     * partitioning schema.
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/compute-metrics")
    public void computeOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String datasetName,
                                 @RequestParam(required = false) String partitionId,
                                 @RequestParam boolean allPartitions)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
            // With allPartitions set, no probe set is passed, so which metrics run is up to
            // launchComputeMetricsOnAllAndAllPartitions. Otherwise one partition is computed with
            // a new MetricsEngineContext for the user.
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchComputeMetricsOnAllAndAllPartitions(user, dataset, buildMetricsEnvironment()));
            } else {
                writeJSON(resp, metricsLaunchService.launchComputeMetrics(user, dataset, partition,
                        new MetricsEngineContext(user), buildMetricsEnvironment()));
            }
        }
    }

    /**
     * Computes only the probes that subsetProbesForColumn derives from the dataset for columnName.
     * Unlike compute-metrics, this endpoint needs WRITE_CONF.
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/compute-column-metrics")
    public void computeColumnOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String projectKey, @RequestParam String datasetName,
                                       @RequestParam String columnName,
                                       @RequestParam(required = false) String partitionId, @RequestParam boolean allPartitions)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
            ProbesSet metrics = metricsService.subsetProbesForColumn(dataset, columnName);
            // Both branches receive the column subset, so probes outside it are not part of this
            // launch.
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchComputeMetricsOnAllAndAllPartitions(user, dataset, metrics, buildMetricsEnvironment()));
            } else {
                writeJSON(resp, metricsLaunchService.launchComputeMetrics(user, dataset, partition,
                        metrics, new MetricsEngineContext(user), buildMetricsEnvironment()));
            }
        }
    }

    /**
     * Launches detailed column statistics. columnName is optional and is checked against the
     * schema only when non-blank; forceRefresh defaults to false.
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/compute-detailed-column-metrics")
    public void computeDetailedColumnOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam String projectKey, @RequestParam String datasetName,
                                               @RequestParam(required = false) String columnName,
                                               @RequestParam("statisticsConfig") String statisticsConfigStr,
                                               @RequestParam(required = false) String partitionId,
                                               @RequestParam(required = false, defaultValue = "false") boolean forceRefresh) throws Exception {
        // statisticsConfig is parsed before the transaction opens, so a malformed statisticsConfig
        // fails before the user or permission is checked.
        FullSampleStatisticsConfig statisticsConfig = JSON.parse(statisticsConfigStr, FullSampleStatisticsConfig.class);
        AuthCtx user;
        Dataset dataset;
        MetricsComputationEnvironment metricsEnvironment;

        // Only the user, the dataset and the environment are captured inside the read transaction.
        // The validations and the launch below run after the transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            metricsEnvironment = buildMetricsEnvironment();
        }

        // Only a non-blank columnName is checked, and a null from getColumn means the name is
        // absent. The error message points at case, so a request for "Price" against a column
        // "price" lands here.
        if (StringUtils.isNotBlank(columnName) && dataset.getSchema().getColumn(columnName) == null) {
            throw new CodedException(DatasetCodes.ERR_DATASET_SCHEMA_TO_DATA_MISMATCH, "Column not found in the dataset schema, check case-sensitivity issues");
        }
        // Accepts numberTopValues from 10 to 100 inclusive: 10 and 100 launch, while 9 or 101
        // throw a plain Exception. The column check above runs first, so an unknown column is
        // reported even when the count is also out of range.
        if (statisticsConfig.numberTopValues >= 10 && statisticsConfig.numberTopValues <= 100) {
            writeJSON(resp, metricsLaunchService.computeDetailedColumnMetrics_NT(columnName, partitionId, forceRefresh, dataset, user, metricsEnvironment, statisticsConfig));
        } else {
            throw new Exception("The number of top values should be between 10 and 100");
        }
    }
    /**
     * Folder counterpart of computeOnDataset, also with READ_CONF. The single-partition branch
     * passes the folder's own metrics explicitly, while the all-partitions branch passes no probe
     * set.
     */
    @AuditedCall({"msgType", "folder-compute-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/compute-metrics")
    public void computeOnFolder(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey, @RequestParam String folderId,
                                @RequestParam(required = false) String partitionId,
                                @RequestParam boolean allPartitions) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchComputeMetricsOnAllAndAllPartitions(user, folder, buildMetricsEnvironment()));
            } else {
                writeJSON(resp, metricsLaunchService.launchComputeMetrics(user, folder, partition,
                        folder.metrics, new MetricsEngineContext(user), buildMetricsEnvironment()));
            }
        }
    }

    /**
     * Computes the probes posted in data instead of stored settings, so probe definitions can run
     * before they are saved. It needs WRITE_CONF.
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/compute-probe")
    public void computeProbeOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey,
                                      @RequestParam String datasetName,
                                      @RequestParam(required = false) String partitionId, @RequestParam boolean allPartitions,
                                      @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);

            ProbesSet metrics = JSON.parse(data, ProbesSet.class);

            // The all-partitions branch calls launchComputeMetricsOnAllPartitions with the posted
            // probes, not the AllAndAllPartitions variant used by the compute-metrics endpoints.
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchComputeMetricsOnAllPartitions(user, dataset, metrics, buildMetricsEnvironment()));
            } else {
                writeJSON(resp, metricsLaunchService.launchComputeMetrics(user, dataset, partition,
                        metrics, new MetricsEngineContext(user), buildMetricsEnvironment()));
            }
        }
    }

    /**
     * Folder counterpart of computeProbeOnDataset. Partition resolution uses the folder's
     * partitioning schema, and the probes come from data.
     */
    @AuditedCall({"msgType", "folder-compute-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/compute-probe")
    public void computeProbeOnFolder(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey, @RequestParam String folderId,
                                     @RequestParam(required = false) String partitionId, @RequestParam boolean allPartitions,
                                     @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);
            ProbesSet metrics = JSON.parse(data, ProbesSet.class);
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchComputeMetricsOnAllPartitions(user, folder, metrics, buildMetricsEnvironment()));
            } else {
                writeJSON(resp, metricsLaunchService.launchComputeMetrics(user, folder, partition,
                        metrics, new MetricsEngineContext(user), buildMetricsEnvironment()));
            }
        }
    }

    /**
     * Recomputes a fixed pair of probes over the whole dataset, built here rather than read from
     * the dataset's saved probes.
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/refresh-partition-list-metric")
    public void refreshDatasetPartitions(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String projectKey, @RequestParam String datasetName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The set ends up with two probes, partitioning first and basic second. Each is given
            // a default configuration of its own type and enabled.
            ProbesSet metrics = new ProbesSet();
            Probe partitioningProbe = new Probe("partitioning");
            Probe basicProbe = new Probe("basic");
            metrics.probes.add(partitioningProbe);
            metrics.probes.add(basicProbe);
            PartitioningProbeConfiguration partitioningProbeConfiguration = new PartitioningProbeConfiguration();
            BasicProbeConfiguration basicProbeConfiguration = new BasicProbeConfiguration();
            partitioningProbe.withConfiguration(partitioningProbeConfiguration).withEnabled(true);
            basicProbe.withConfiguration(basicProbeConfiguration).withEnabled(true);

            // The launch targets the partition that Partition.newALL builds from the dataset's
            // partitioning schema; no partition is taken from the request.
            writeJSON(resp, metricsLaunchService.launchComputeMetrics(user, dataset, Partition.newALL(dataset.getPartitioningSchema()),
                    metrics, new MetricsEngineContext(user), buildMetricsEnvironment()));
        }
    }

    /**
     * Folder counterpart of refreshDatasetPartitions. It builds the same two enabled probes but
     * launches them through launchComputeMetricsOnAllAndAllPartitions instead of a single ALL
     * partition.
     */
    @AuditedCall({"msgType", "folder-compute-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/refresh-partition-list-metric")
    public void refreshFolderPartitions(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey, @RequestParam String folderId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            ProbesSet metrics = new ProbesSet();
            Probe partitioningProbe = new Probe("partitioning");
            Probe basicProbe = new Probe("basic");
            metrics.probes.add(partitioningProbe);
            metrics.probes.add(basicProbe);
            PartitioningProbeConfiguration partitioningProbeConfiguration = new PartitioningProbeConfiguration();
            BasicProbeConfiguration basicProbeConfiguration = new BasicProbeConfiguration();
            partitioningProbe.withConfiguration(partitioningProbeConfiguration).withEnabled(true);
            basicProbe.withConfiguration(basicProbeConfiguration).withEnabled(true);
            writeJSON(resp, metricsLaunchService.launchComputeMetricsOnAllAndAllPartitions(user, folder, metrics, buildMetricsEnvironment()));
        }
    }

    /**
     * JSON view of one planned metric computation. The metric, its metadata from getMeta() and its
     * cost are read once at construction into final fields.
     */
    public static class ComputedPlanComputation {
        public final Metric metric;
        public final MetricMetadata meta;
        public final double cost;

        ComputedPlanComputation(MetricComputation metricComputation) {
            metric = metricComputation.metric;
            meta = metricComputation.metric.getMeta();
            cost = metricComputation.cost;
        }
    }

    /**
     * One engine run of a plan as sent back to the UI: the engine type, the run's cost and its
     * converted computations.
     */
    public static class ComputedPlanRun {
        public final String engineType;
        public final List<ComputedPlanComputation> computations;
        public final double cost;

        ComputedPlanRun(MetricsEngineRun metricsEngineRun) {
            engineType = metricsEngineRun.engineType;
            cost = metricsEngineRun.cost;
            // Iterables.transform returns a lazy view, so copying it into a new ArrayList applies
            // the conversion once per computation here. The field then holds
            // ComputedPlanComputation objects in the run's order.
            computations = Lists.newArrayList(Iterables.transform(metricsEngineRun.getComputations(), new Function<MetricComputation, ComputedPlanComputation>() {
                @Override
                public ComputedPlanComputation apply(MetricComputation metricComputation) {
                    return new ComputedPlanComputation(metricComputation);
                }
            }));
        }
    }

    /**
     * Returns the engine runs that computePlan chooses for the posted probes on a dataset, without
     * launching them, and is not audited. For a plan of two runs, the response is a JSON array of
     * two ComputedPlanRun entries, each with its engineType, cost and computations.
     */
    @AuditNotNeeded
    @RequestMapping("/api/datasets/compute-plan")
    public void computePlanOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam String datasetName,
                                     @RequestParam String metricsData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            ProbesSet metrics = JSON.parse(metricsData, ProbesSet.class);
            // The project key is taken from the loaded dataset, and MetricTargetType.DATASET tells
            // computePlan which kind of object it plans for.
            List<MetricsEngineRun> plan = metricsComputationService.computePlan(dataset.getProjectKey(), authCtx, dataset, MetricTargetType.DATASET, metrics);
            // Each MetricsEngineRun becomes a ComputedPlanRun in plan order, and the list is
            // materialized before writeJSON serializes it.
            writeJSON(resp, Lists.newArrayList(Iterables.transform(plan, new Function<MetricsEngineRun, ComputedPlanRun>() {
                @Override
                public ComputedPlanRun apply(MetricsEngineRun metricsEngineRun) {
                    return new ComputedPlanRun(metricsEngineRun);
                }
            })));
        }
    }

    /**
     * Same as computePlanOnDataset for a managed folder, planned with
     * MetricTargetType.MANAGED_FOLDER.
     */
    @AuditNotNeeded
    @RequestMapping("/api/managedfolder/compute-plan")
    public void computePlanOnFolder(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String folderId,
                                    @RequestParam String metricsData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            ProbesSet metrics = JSON.parse(metricsData, ProbesSet.class);
            List<MetricsEngineRun> plan = metricsComputationService.computePlan(folder.getProjectKey(), authCtx, folder, MetricTargetType.MANAGED_FOLDER, metrics);
            writeJSON(resp, Lists.newArrayList(Iterables.transform(plan, new Function<MetricsEngineRun, ComputedPlanRun>() {
                @Override
                public ComputedPlanRun apply(MetricsEngineRun metricsEngineRun) {
                    return new ComputedPlanRun(metricsEngineRun);
                }
            })));
        }
    }

    /**
     * Creates a JobsDB dataset that exposes one object's metrics or checks view. view defaults to
     * METRICS_HISTORY, and partition and filter default to empty strings; taggableType picks which
     * kind of object objectId names.
     */
    @AuditedCall({"msgType", "object-create-metrics-dataset", "projectKey", "${projectKey}", "objectId", "${objectId}"})
    @RequestMapping("/api/datasets/create-metrics-dataset")
    public void createMetricsDataset(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey, @RequestParam String objectId,
                                     @RequestParam(required = false, defaultValue = "METRICS_HISTORY") View view,
                                     @RequestParam(required = false, defaultValue = "") String partition,
                                     @RequestParam(required = false, defaultValue = "") String filter,
                                     @RequestParam TaggableType taggableType) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Checks views get "_checks" and every other view gets "_metrics". The DATASET case
            // below overrides this choice.
            String datasetNameSuffix = (view == View.CHECKS_HISTORY || view == View.CHECKS_LAST) ? "_checks" : "_metrics";
            TaggableObject taggableObject;
            // Loads the source object for its display name and flow zone. Any TaggableType not
            // listed throws IllegalArgumentException naming the type, before anything is created.
            switch (taggableType) {
                case MODEL_EVALUATION_STORE:
                    taggableObject = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, objectId);
                    break;
                case SAVED_MODEL:
                    taggableObject = savedModelsDAO.getMandatoryUnsafe(projectKey, objectId);
                    break;
                case MANAGED_FOLDER:
                    taggableObject = managedFolderDAO.getMandatoryUnsafe(projectKey, objectId);
                    break;
                case DATASET:
                    taggableObject = datasetsDAO.getMandatoryUnsafe(projectKey, objectId);
                    // For datasets the checks suffix is "_rules". A dataset displayed as "orders"
                    // with view CHECKS_LAST gives the candidate name "orders_rules", while a
                    // folder "docs" with the same view gives "docs_checks".
                    datasetNameSuffix = (view == View.CHECKS_HISTORY || view == View.CHECKS_LAST) ? "_rules" : "_metrics";
                    break;
                case PROJECT:
                    // Projects are loaded by key alone; objectId is still used later as the
                    // params' smartName.
                    taggableObject = projectsDAO.getMandatoryUnsafe(projectKey);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Object type %s is not valid", taggableType));
            }

            // The display name plus suffix goes through transmogrifyName, and its result becomes
            // the new dataset's name.
            String metricsDatasetName = datasetSaveService.transmogrifyName(projectKey, taggableObject.getDisplayName() + datasetNameSuffix);
            // The dataset is built as a JobsDB managed dataset. The handler meta fills its managed
            // params first, then the schema is set from JobsdbDatasetHandler for a single-object
            // scope and the chosen view.
            DatasetMeta<?, ?> datasetMeta = DatasetHandlerFactory.getMeta("JobsDB");
            Dataset dataset = new Dataset();
            // The full name is projectKey + "." + name, for example "SALES.orders_rules".
            dataset.setFullName(projectKey + "." + metricsDatasetName);
            datasetMeta.fillManagedDatasetParams(dataset, null, null);
            dataset.setSchema(JobsdbDatasetHandler.getSchema(RetrievalScope.SINGLE_OBJECT, view));
            // The params tie the dataset to one object: view and SINGLE_OBJECT scope, smartName
            // set to objectId, plus the partition and filter strings from the request.
            JobsdbDatasetParams params = dataset.getParamsAs(JobsdbDatasetParams.class);
            params.view = view;
            params.scope = RetrievalScope.SINGLE_OBJECT;
            params.smartName = objectId;
            params.partition = partition;
            params.filter = filter;

            // The creation context starts from the defaults and takes the flow zone that
            // retrieveZone returns for the source object.
            DatasetCreationContext dsCtx = DatasetCreationContext.buildDefault();
            String zoneId =flowZonesService.retrieveZone(projectKey, taggableObject);
            dsCtx.setZoneId(zoneId);
            
            // The dataset is serialized and created for the user, and the creation result is
            // written back. The commit message then names the view, for example "Added dataset to
            // view CHECKS_LAST of SALES.orders".
            writeJSON(resp, datasetSaveService.create(projectKey, dataset.serialize(), dsCtx, user));
            t.commit("Added dataset to view " + view.name() + " of " + projectKey + "." + objectId);
        }
    }

    /**
     * Test run of the checks posted in data on a folder, tagged DataQualityRunOrigin.Test and
     * requiring WRITE_CONF. allPartitions selects launchRunChecksOnAllPartitions; otherwise
     * partitionId is resolved against the folder's schema.
     */
    @AuditedCall({"msgType", "folder-compute-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/run-check")
    public void runMFCheck(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                           @RequestParam String folderId, @RequestParam(required = false) String partitionId,
                           @RequestParam boolean allPartitions, @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ManagedFolder mf = managedFolderDAO.getMandatory(projectKey, folderId);
            ChecksSet checks = JSON.parse(data, ChecksSet.class);
            Partition partition = MetricsComputationService.makePartitionFromId(mf.getPartitioningSchema(), partitionId);
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchRunChecksOnAllPartitions(user, mf, checks,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Test()));
            } else {
                writeJSON(resp, metricsLaunchService.launchRunChecks(user, mf, partition, checks,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Test()));
            }
        }
    }

    /**
     * Runs the posted checks against the saved model's activeVersion only, tagged as a test run.
     */
    @AuditedCall({"msgType", "model-compute-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping("/api/savedmodels/run-check")
    public void runSMCheck(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                           @RequestParam String modelId, @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
            ChecksSet checks = JSON.parse(data, ChecksSet.class);
            writeJSON(resp, metricsLaunchService.launchRunChecksOnSMVersion(user, sm, sm.activeVersion, checks,
                    buildMetricsEnvironment(), new DataQualityRunOrigin.Test()));
        }
    }

    /**
     * Test run of posted checks on a model evaluation store, either across all runs or on one
     * evaluation.
     */
    @AuditedCall({"msgType", "modelevaluationstore-compute-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping("/api/modelevaluationstores/run-check")
    public void runMECheck(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                           @RequestParam String mesId, @RequestParam(required = false) String evaluationId,
                           @RequestParam boolean allRuns, @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ChecksSet checks = JSON.parse(data, ChecksSet.class);
            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
            // With allRuns, the store goes to the same launchRunChecksOnAllPartitions entry point
            // that folders use, and evaluationId is ignored.
            if (allRuns) {
                writeJSON(resp, metricsLaunchService.launchRunChecksOnAllPartitions(user, mes, checks,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Test()));
            } else {
                // StringUtils.isEmpty treats both null and "" as missing, so either falls back to
                // the latest evaluation id. A whitespace-only id is passed on unchanged.
                if (StringUtils.isEmpty(evaluationId)) {
                    evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
                }
                writeJSON(resp, metricsLaunchService.launchRunChecks(user, mes, evaluationId, checks,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Test()));
            }
        }
    }

    /**
     * Runs the folder's stored checks, since no checks are posted, tagged
     * DataQualityRunOrigin.Manual. READ_CONF is enough here, whereas the run-check test endpoint
     * needs WRITE_CONF.
     */
    @AuditedCall({"msgType", "folder-compute-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/run-checks")
    public void runMFChecks(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                            @RequestParam String folderId, @RequestParam(required = false) String partitionId,
                            @RequestParam boolean allPartitions) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ManagedFolder mf = managedFolderDAO.getMandatory(projectKey, folderId);
            Partition partition = MetricsComputationService.makePartitionFromId(mf.getPartitioningSchema(), partitionId);
            if (allPartitions) {
                writeJSON(resp, metricsLaunchService.launchRunChecksOnAllPartitions(user, mf,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Manual()));
            } else {
                writeJSON(resp, metricsLaunchService.launchRunChecks(user, mf, partition,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Manual()));
            }
        }
    }

    /**
     * Manual run of the saved model's stored checks on its activeVersion, requiring READ_CONF.
     */
    @AuditedCall({"msgType", "model-compute-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping("/api/savedmodels/run-checks")
    public void runSMChecks(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                            @RequestParam String modelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
            writeJSON(resp, metricsLaunchService.launchRunChecksOnSMVersion(user, sm, sm.activeVersion,
                    buildMetricsEnvironment(), new DataQualityRunOrigin.Manual()));
        }
    }

    /**
     * Manual run of the store's stored checks. Unlike runMECheck, the store is loaded with
     * getMandatory, and evaluationId falls back to the latest evaluation in the same way.
     */
    @AuditedCall({"msgType", "modelevaluationstore-compute-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping("/api/modelevaluationstores/run-checks")
    public void runMESChecks(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                             @RequestParam String mesId, @RequestParam(required = false) String evaluationId,
                             @RequestParam boolean allRuns) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);
            if (allRuns) {
                writeJSON(resp, metricsLaunchService.launchRunChecksOnAllPartitions(user, mes,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Manual()));
            } else {
                if (StringUtils.isEmpty(evaluationId)) {
                    evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
                }
                writeJSON(resp, metricsLaunchService.launchRunChecks(user, mes, evaluationId,
                        buildMetricsEnvironment(), new DataQualityRunOrigin.Manual()));
            }
        }
    }

    /**
     * Returns what getHint builds for the single Probe posted in data, for a dataset, with
     * READ_CONF. The user is resolved but not kept.
     */
    @AuditNotNeeded
    @RequestMapping("/api/datasets/get-hint")
    public void listComputedChecksOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey,
                                          @RequestParam String datasetName,
                                          @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            Probe probe = JSON.parse(data, Probe.class);
            writeJSON(resp, metricsService.getHint(dataset, MetricTargetType.DATASET, probe));
        }
    }

    /**
     * Folder variant of the hint endpoint, built with MetricTargetType.MANAGED_FOLDER.
     */
    @AuditNotNeeded
    @RequestMapping("/api/managedfolder/get-hint")
    public void listComputedChecksOnMF(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey,
                                          @RequestParam String folderId,
                                          @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            Probe probe = JSON.parse(data, Probe.class);
            writeJSON(resp, metricsService.getHint(folder, MetricTargetType.MANAGED_FOLDER, probe));
        }
    }

    /**
     * Saved model variant of the hint endpoint, built with MetricTargetType.SAVED_MODEL.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/get-hint")
    public void listComputedChecksOnSM(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String projectKey,
                                       @RequestParam String modelId,
                                       @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
            Probe probe = JSON.parse(data, Probe.class);
            writeJSON(resp, metricsService.getHint(sm, MetricTargetType.SAVED_MODEL, probe));
        }
    }

    /**
     * Model evaluation store variant of the hint endpoint, built with
     * MetricTargetType.MODEL_EVALUATION_STORE.
     */
    @AuditNotNeeded
    @RequestMapping("/api/modelevaluationstores/get-hint")
    public void listComputedChecksOnMES(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String mesId,
                                        @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // The probe is parsed before the store is loaded, so a malformed probe fails before
            // the store lookup.
            Probe probe = JSON.parse(data, Probe.class);
            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);
            writeJSON(resp, metricsService.getHint(mes, MetricTargetType.MODEL_EVALUATION_STORE, probe));
        }
    }

    /**
     * Loads the dataset inside a read transaction and clears its metrics after the transaction has
     * closed. partition is optional and is passed through as given, so it reaches clearMetrics as
     * null when absent; nothing is written to the response.
     */
    @AuditedCall({"msgType", "dataset-clear-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/datasets/clear-metrics")
    public void clearMetricsOnDataset(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey, @RequestParam String datasetName,
                                      @RequestParam(required = false) String partition) throws Exception {

        Dataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // This call runs outside any transaction opened here, because the try block above has
        // already closed it.
        metricsService.clearMetrics(dataset, partition);
    }

    /**
     * Folders are cleared with a null partition, since this endpoint takes no partition parameter.
     */
    @AuditedCall({"msgType", "folder-clear-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping("/api/managedfolder/clear-metrics")
    public void clearMetricsOnFolder(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey, @RequestParam String folderId) throws Exception {

        ManagedFolder folder;

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }

        metricsService.clearMetrics(folder, null);
    }

    /**
     * Recipes use a clearMetrics overload with no partition argument, after a lookup through
     * recipesDAO.
     */
    @AuditedCall({"msgType", "recipe-clear-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping("/api/flow/recipes/clear-metrics")
    public void clearMetricsOnRecipe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name) throws Exception {

        SerializedRecipe recipe;

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
        }

        metricsService.clearMetrics(recipe);
     }

    /**
     * Saved model variant: the optional partition is passed through to clearMetrics as given.
     */
    @AuditedCall({"msgType", "model-clear-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping("/api/savedmodels/clear-metrics")
    public void clearMetricsOnSM(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String modelId,
                                 @RequestParam(required = false) String partition) throws Exception {

        SavedModel model;

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            model = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }

        metricsService.clearMetrics(model, partition);
    }

    /**
     * Model evaluation store variant: the optional partition is passed through to clearMetrics as
     * given.
     */
    @AuditedCall({"msgType", "model-clear-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping("/api/modelevaluationstores/clear-metrics")
    public void clearMetricsOnMES(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey, @RequestParam String mesId,
                                  @RequestParam(required = false) String partition) throws Exception {

        ModelEvaluationStore mes;

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }

        metricsService.clearMetrics(mes, partition);
    }

    /**
     * Project-level clear. The loaded SerializedProject goes to a clearMetrics overload that takes
     * no partition.
     */
    @AuditedCall({"msgType", "project-clear-status", "projectKey", "${projectKey}"})
    @RequestMapping("/api/projects/clear-metrics")
    public void clearMetricsOnProject(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey) throws Exception {

        SerializedProject model;

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            model = projectsDAO.getMandatoryUnsafe(projectKey);
        }

        metricsService.clearMetrics(model);
    }

    static DKULogger logger = DKULogger.getLogger("dip.datasets.metrics.settings.controller");
}
