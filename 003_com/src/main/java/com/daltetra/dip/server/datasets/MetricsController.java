/*
 * Serves the HTTP endpoints behind the metrics and checks screens for datasets, managed folders,
 * recipes, saved models, model evaluation stores and projects. It also has two endpoints that
 * store metric and check values sent from outside onto a project. Most handlers follow one order:
 * open a read transaction, require a logged-in user, check a permission, load the target object,
 * close the transaction, then pass the loaded object to MetricsService. Every call to a
 * MetricsService method ending in _NT is made after the transaction block has closed. Request
 * bodies arrive as JSON strings in a data parameter and are parsed into displayed-state objects
 * whose id lists and partition id choose what is returned.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.metrics.DisplayedChecksSet;
import com.daltetra.dip.metrics.DisplayedMetricsSet;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.MetricsService.AvailableMetrics;
import com.daltetra.dip.metrics.MetricsService.CheckHistoriesData;
import com.daltetra.dip.metrics.MetricsService.ComputedChecks;
import com.daltetra.dip.metrics.MetricsService.ComputedMetric;
import com.daltetra.dip.metrics.MetricsService.ComputedMetrics;
import com.daltetra.dip.metrics.MetricsService.MetricHistoriesData;
import com.daltetra.dip.metrics.MetricsService.MetricHistoryData;
import com.daltetra.dip.metrics.MetricsService.MetricPartitionsData;
import com.daltetra.dip.metrics.MetricsService.MetricPartitionsList;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.RecipeRunMetricsCatalog;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.checks.ExternalCheck;
import com.daltetra.dip.metrics.engines.PythonProbeEngine;
import com.daltetra.dip.metrics.probes.ExternalProbeType;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.RecipeProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MetricsController extends DIPInternalControllerBase {
    
    /**
     * Collaborators injected by Spring. Every handler loads its target objects through these DAOs
     * and services inside a read transaction opened from transactionService.
     */
    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private MetricsService metricsService;
    @Autowired private ExploresService exploresService;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private MetricsComputationService metricsComputationService;
    
    /**
     * Lists the metrics that can be set up on a dataset. This is one of three handlers, with
     * listOnFolder and listOnProject, that compute their answer inside the transaction and write
     * JSON only once it has closed. The AuthCtx is kept because getAvailableMetricsSet takes the
     * user as well as the object.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/list-available-metrics")
    public void listOnDataset(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName
            ) throws Exception {
        AvailableMetrics metrics;
        // Try-with-resources closes the transaction on every exit path. This includes a thrown
        // authentication or permission failure, so nothing is written to the response while the
        // transaction is open.
        try (Transaction t = transactionService.beginRead()) {
            // The user is resolved before the permission check, so an anonymous request fails on
            // authentication rather than on project rights.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // READ_CONF on the project is enough to read metric definitions and values for any
            // object inside it.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Loaded only after the permission check passes, so a request without rights learns
            // nothing about whether the dataset exists.
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            metrics = metricsService.getAvailableMetricsSet(authCtx, dataset, MetricTargetType.DATASET);
        }
        // Written outside the try block. A serialization failure here cannot leave the read
        // transaction open.
        writeJSON(resp, metrics);
    }
    
    /**
     * Folder version of listOnDataset. The flow is the same; the folder is looked up by folderId
     * and MANAGED_FOLDER is the target type.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/list-available-metrics")
    public void listOnFolder(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String folderId
    ) throws Exception {
        AvailableMetrics metrics;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            metrics = metricsService.getAvailableMetricsSet(authCtx, folder, MetricTargetType.MANAGED_FOLDER);
        }
        writeJSON(resp, metrics);
    }
    
    /**
     * Project version of listOnDataset. The project itself is the metrics target, so only
     * projectKey is needed.
     */
    @AuditedCall({"msgType", "project-read-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/list-available-metrics")
    public void listOnProject(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey
            ) throws Exception {
        AvailableMetrics metrics;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SerializedProject project = projectsDAO.getMandatory(projectKey);
            metrics = metricsService.getAvailableMetricsSet(authCtx, project, MetricTargetType.PROJECT);
        }
        writeJSON(resp, metrics);
    }

    
    /**
     * Returns the history of one metric on a dataset. partitionId and metricId are optional and
     * are passed through unchanged. How a null partition id or a null metric id is handled is left
     * to makePartitionFromId and getMetricData_NT. Only the permission check and the dataset
     * lookup run inside the transaction.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-prepared-metric-history")
    public @ResponseBody MetricHistoryData getMetricHistoryOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) String partitionId,
            @RequestParam(required = false) String metricId
            ) throws Exception {
        // Declared outside the try so the loaded dataset can still be used after the transaction
        // has closed.
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // The partition id is read against this dataset's own partitioning schema. That is why the
        // dataset must be loaded before the partition can be built.
        Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
        return metricsService.getMetricData_NT(dataset, MetricTargetType.DATASET, partition, metricId, true);
    }
    
    /**
     * Folder version of getMetricHistoryOnDataset. The partition id is read against the folder's
     * partitioning schema.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/get-prepared-metric-history")
    public @ResponseBody MetricHistoryData getMetricHistoryOnFolder(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam(required = false) String partitionId,
            @RequestParam(required = false) String metricId
            ) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }
        Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);
        return metricsService.getMetricData_NT(folder, MetricTargetType.MANAGED_FOLDER, partition, metricId, true);
    }
    
    /**
     * Recipe version of the single-metric history. A recipe's metrics partitioning scheme is
     * derived by MetricsService from the recipe, inside the transaction. The partition is then
     * built with the service's recipe-specific factory instead of
     * MetricsComputationService.makePartitionFromId.
     */
    @AuditedCall({"msgType", "recipe-read-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping(value="/api/flow/recipes/get-prepared-metric-history")
    public @ResponseBody MetricHistoryData getMetricHistoryOnRecipe(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam(required = false) String partitionId,
            @RequestParam(required = false) String metricId
            ) throws Exception {
        SerializedRecipe recipe;
        PartitioningScheme recipePartitioningScheme;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            // Derived while the transaction is open, together with the recipe load. Only the
            // partition building and history reading run after it closes.
            recipePartitioningScheme = metricsService.getRecipeMetricsPartitioningScheme(recipe);
        }
        Partition partition = metricsService.makeRecipeMetricsPartitionFromId(recipePartitioningScheme, partitionId);
        // RECIPE target type, the partition from the derived scheme, and the same trailing true
        // flag as the dataset and folder variants.
        return metricsService.getMetricData_NT(recipe, MetricTargetType.RECIPE, partition, metricId, true);
    }

    /**
     * Saved models take no partition parameter. The history is always read with a null partition.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/savedmodels/get-prepared-metric-history")
    public @ResponseBody MetricHistoryData getMetricHistoryOnModel(HttpServletRequest req,                                                            
                                                            @RequestParam String projectKey,
                                                            @RequestParam String modelId,
                                                            @RequestParam(required = false) String metricId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        // The null argument stands in place of the partition that the dataset and folder variants
        // pass.
        return metricsService.getMetricData_NT(sm, MetricTargetType.SAVED_MODEL, null, metricId, true);
    }
    
    /**
     * Model evaluation store version. As with saved models, there is no partition and the history
     * is read with null in its place.
     */
    @AuditedCall({"msgType", "modelevaluationstore-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/modelevaluationstore/get-prepared-metric-history")
    public @ResponseBody MetricHistoryData getMetricHistoryOnMES(HttpServletRequest req,                                                            
                                                            @RequestParam String projectKey,
                                                            @RequestParam String mesId,
                                                            @RequestParam(required = false) String metricId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
        }
        return metricsService.getMetricData_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null, metricId, true);
    }
    
    /**
     * Project-level history. Projects are not partitioned here, so null is passed for the
     * partition.
     */
    @AuditedCall({"msgType", "project-read-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-prepared-metric-history")
    public @ResponseBody MetricHistoryData getMetricHistoryOnProject(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam(required = false) String metricId) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getMandatoryUnsafe(projectKey);
        }
        return metricsService.getMetricData_NT(project, MetricTargetType.PROJECT, null, metricId, true);
    }
    
    /**
     * Returns per-partition values for the metrics listed in the posted DisplayedMetricsSet. Only
     * its metrics list is read. The JSON is parsed after the transaction closes, so a malformed
     * body fails only after authentication, permission and the saved model lookup have all passed.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/savedmodels/get-prepared-metric-partitions")
    public @ResponseBody MetricPartitionsData getMetricPartitionsOnSM(HttpServletRequest req,HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String modelId,
            @RequestParam String data) throws Exception {
        SavedModel savedModel;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            savedModel = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        // A body whose shape does not match DisplayedMetricsSet fails here, before any metric data
        // is read.
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getPartitionMetricData(savedModel, displayedState.metrics);
    }
    
    
    /**
     * Model evaluation store version of getMetricPartitionsOnSM. Only the metrics list of the
     * parsed body is used.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value="/api/modelevaluationstores/get-prepared-metric-partitions")
    public @ResponseBody MetricPartitionsData getMetricPartitionsOnMES(HttpServletRequest req,HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String mesId,
            @RequestParam String data) throws Exception {
        ModelEvaluationStore modelEvaluationStore;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            modelEvaluationStore = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
        }
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getPartitionMetricData(modelEvaluationStore, displayedState.metrics);
    }

    /**
     * Returns check histories for a dataset. The posted DisplayedChecksSet supplies both the
     * partition id and the list of check ids to return.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-prepared-check-histories")
    public @ResponseBody CheckHistoriesData getCheckHistoriesOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String data) throws Exception {
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        DisplayedChecksSet displayedState = JSON.parse(data, DisplayedChecksSet.class);
        // The partition comes from the body rather than from a request parameter. It is still read
        // against the dataset's partitioning schema.
        Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), displayedState.partition);
        
        // Unlike the metric history calls, no trailing flag is passed to getCheckData_NT.
        return metricsService.getCheckData_NT(dataset, MetricTargetType.DATASET, partition, displayedState.checks);
    }
    
    /**
     * Per-partition metric values on a dataset. Only the metrics list of the posted state is used;
     * its partition field is not read by this handler.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-prepared-metric-partitions")
    public @ResponseBody MetricPartitionsData getMetricPartitionsOnDataset(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String data) throws Exception {
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getPartitionMetricData(dataset, displayedState.metrics);
    }
    
    /**
     * Folder version of getMetricPartitionsOnDataset. The folder is loaded inside the transaction
     * and the body is parsed after it.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/managedfolder/get-prepared-metric-partitions")
    public @ResponseBody MetricPartitionsData getMetricPartitionsOnFolder(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam String data) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getPartitionMetricData(folder, displayedState.metrics);
    }
    
    /**
     * Recipe version of the per-partition values. Recipes are the only target for which the
     * derived partitioning scheme is passed to getPartitionMetricData as an explicit argument.
     */
    @AuditedCall({"msgType", "recipe-read-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping(value="/api/flow/recipes/get-prepared-metric-partitions")
    public @ResponseBody MetricPartitionsData getMetricPartitionsOnRecipe(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam String data) throws Exception {
        SerializedRecipe recipe;
        PartitioningScheme recipePartitioningScheme;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            recipePartitioningScheme = metricsService.getRecipeMetricsPartitioningScheme(recipe);
        }
        DisplayedMetricsSet metricsState = JSON.parse(data, DisplayedMetricsSet.class);
        // The scheme was derived inside the transaction, so it reflects the recipe as loaded
        // there.
        return metricsService.getPartitionMetricData(recipe, recipePartitioningScheme, metricsState.metrics);
    }
  
    /**
     * Lists the partitions recorded for a recipe's metrics, based on the derived recipe scheme.
     * The dataset and folder versions further down pass a target type instead of a scheme.
     */
    @AuditedCall({"msgType", "recipe-read-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping(value="/api/flow/recipes/get-partition-list-metric")
    public @ResponseBody MetricPartitionsList getRecipePartitions(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name) throws Exception {
        SerializedRecipe recipe;
        PartitioningScheme recipePartitioningScheme;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            recipePartitioningScheme = metricsService.getRecipeMetricsPartitioningScheme(recipe);
        }
        return metricsService.getLastKnownListOfPartitions(recipe, recipePartitioningScheme);
    }

    /**
     * Returns column-level metric values for one partition of a dataset. All of the work,
     * including writing the JSON response, happens inside the read transaction. The body supplies
     * the partition id, the metric ids and an optional list of columns.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-prepared-metric-columns")
    public void getMetricColumnsOnDataset(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
            Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), displayedState.partition);
            // A missing columns field becomes an empty list, so getColumnMetricData never receives
            // null for it. For example, a body with metrics ["m1"] and no columns field passes an
            // empty column list.
            List<String> columnNames = displayedState.columns != null ? displayedState.columns : new ArrayList<String>();
            writeJSON(resp, metricsService.getColumnMetricData(dataset, partition, displayedState.metrics, columnNames));
        }
    }
    
    /**
     * Multi-metric history on a dataset. The body is parsed inside the transaction in this handler
     * and after it in the folder version. In both, the partition is built after the transaction
     * has closed.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-prepared-metric-histories")
    public @ResponseBody MetricHistoriesData getMetricHistoriesOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String data) throws Exception {
        Dataset dataset;
        DisplayedMetricsSet displayedState;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        }
        Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), displayedState.partition);
        // This overload of getMetricData_NT takes the list of metric ids from the body and no
        // trailing flag.
        return metricsService.getMetricData_NT(dataset, MetricTargetType.DATASET, partition, displayedState.metrics);
    }
        
    /**
     * Folder version of the multi-metric history, with the partition id taken from the posted
     * body.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/get-prepared-metric-histories")
    public @ResponseBody MetricHistoriesData getMetricHistoriesOnFolder(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String folderId,
            @RequestParam String data) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), displayedState.partition);
        return metricsService.getMetricData_NT(folder, MetricTargetType.MANAGED_FOLDER, partition, displayedState.metrics);
    }
    
    /**
     * Recipe version of the multi-metric history. The derived scheme and the parsed body are both
     * produced inside the transaction.
     */
    @AuditedCall({"msgType", "recipe-read-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping(value="/api/flow/recipes/get-prepared-metric-histories")
    public @ResponseBody MetricHistoriesData getMetricHistoriesOnRecipe(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam String data) throws Exception {
        SerializedRecipe recipe;
        PartitioningScheme recipePartitioningScheme;
        DisplayedMetricsSet displayedState;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            recipePartitioningScheme = metricsService.getRecipeMetricsPartitioningScheme(recipe);
            displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        }
        // The recipe-specific partition factory is used here too, for consistency with the
        // single-metric recipe endpoint.
        Partition partition = metricsService.makeRecipeMetricsPartitionFromId(recipePartitioningScheme, displayedState.partition);
        return metricsService.getMetricData_NT(recipe, MetricTargetType.RECIPE, partition, displayedState.metrics);
    }
    
    /**
     * Saved model version of the multi-metric history. Any partition field in the body is ignored
     * and null is passed instead.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/savedmodels/get-prepared-metric-histories")
    public @ResponseBody MetricHistoriesData getMetricHistoriesOnModel(HttpServletRequest req,
                                                            @RequestParam String projectKey,
                                                            @RequestParam String modelId,
                                                            @RequestParam String data) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getMetricData_NT(sm, MetricTargetType.SAVED_MODEL, null, displayedState.metrics);
    }
    
    /**
     * Model evaluation store version of the multi-metric history. As with saved models, null is
     * passed as the partition.
     */
    @AuditedCall({"msgType", "modelevaluationstore-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value="/api/modelevaluationstores/get-prepared-metric-histories")
    public @ResponseBody MetricHistoriesData getMetricHistoriesOnMES(HttpServletRequest req,
                                                            @RequestParam String projectKey,
                                                            @RequestParam String mesId,
                                                            @RequestParam String data) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
        }
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getMetricData_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null, displayedState.metrics);
    }
    
    /**
     * Project version of the multi-metric history. The partition is null and the metric ids come
     * from the body.
     */
    @AuditedCall({"msgType", "project-read-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-prepared-metric-histories")
    public @ResponseBody MetricHistoriesData getMetricHistoriesOnProject(HttpServletRequest req,
                                                                         @RequestParam String projectKey,
                                                                         @RequestParam String data) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getMandatoryUnsafe(projectKey);
        }
       
        DisplayedMetricsSet displayedState = JSON.parse(data, DisplayedMetricsSet.class);
        return metricsService.getMetricData_NT(project, MetricTargetType.PROJECT, null, displayedState.metrics);
    }
    
    /**
     * Lists the latest computed check results on a dataset. The displayed state comes from the
     * data-quality rule set on the dataset's model. It is passed through with the trailing false
     * argument as is.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/list-computed-checks")
    public @ResponseBody ComputedChecks listComputedChecksOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName
            ) throws Exception {
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        return metricsService.listComputedChecks_NT(dataset, MetricTargetType.DATASET, dataset.getModel().getDataQualityRuleSet().displayedState, false);
    }
    
    /**
     * Lists the latest computed metric values on a dataset. When the model has no metrics object,
     * null is passed as the displayed state and MetricsService decides what to list.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/list-computed-metrics")
    public @ResponseBody ComputedMetrics listComputedMetricsOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName
            ) throws Exception {
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // Only the displayedState of the metrics settings is forwarded. The probes themselves are
        // not read here.
        return metricsService.listComputedMetrics_NT(dataset, MetricTargetType.DATASET, dataset.getModel().getMetrics() != null ? dataset.getModel().getMetrics().displayedState : null, false);
    }
    
    /**
     * Folder version of listComputedMetricsOnDataset. folder.metrics may be null, in which case
     * the displayed state passed on is null.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/list-computed-metrics")
    public @ResponseBody ComputedMetrics listComputedMetricsOnFolder(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String folderId) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }
        return metricsService.listComputedMetrics_NT(folder, MetricTargetType.MANAGED_FOLDER, folder.metrics != null ? folder.metrics.displayedState : null, false);
    }
    
    /**
     * Recipes differ from the other computed-metric listings in three ways. The displayed metrics
     * come from getRecipeDisplayedMetrics, two LLM-related flags from RecipeRunMetricsCatalog are
     * set on the result, and the list is reordered and padded by
     * ensureExposedRecipeMetricsAreReturned.
     */
    @AuditedCall({"msgType", "recipe-read-status", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping(value="/api/flow/recipes/list-computed-metrics")
    public @ResponseBody ComputedMetrics listComputedMetricsOnRecipe(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String name) throws Exception {
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
        }
        // One DisplayedMetricsSet is used both for listing and for reordering, so the two steps
        // agree on which ids count as displayed.
        DisplayedMetricsSet displayedMetrics = getRecipeDisplayedMetrics(recipe);
        ComputedMetrics computedMetrics = metricsService.listComputedMetrics_NT(recipe, MetricTargetType.RECIPE, displayedMetrics, false);
        // Both flags are computed from the recipe alone. They overwrite whatever the service left
        // in these fields.
        computedMetrics.supportsLLMMetrics = RecipeRunMetricsCatalog.getLLMMetricsSupport(recipe).isSupported();
        computedMetrics.recordLLMMetrics = RecipeRunMetricsCatalog.isLLMMetricsRecordingEnabled(recipe);
        // Must run after listComputedMetrics_NT, because it replaces computedMetrics.metrics with
        // a list rebuilt from that result.
        ensureExposedRecipeMetricsAreReturned(recipe, computedMetrics, displayedMetrics);
        return computedMetrics;
    }

    /**
     * Puts the displayed metrics first, in their displayed order, then every metric exposed by the recipe,
     * using a placeholder for exposed metrics that have no computed value yet.
     */
    private void ensureExposedRecipeMetricsAreReturned(SerializedRecipe recipe, ComputedMetrics computedMetrics, DisplayedMetricsSet displayedMetrics) {
        // A null displayed state and a null id list both mean there are no displayed ids.
        // List.of() is an immutable empty list that is only read below.
        List<String> displayedMetricIds = displayedMetrics != null && displayedMetrics.metrics != null ? displayedMetrics.metrics : List.of();
        // Indexes the computed metrics by id; if two share an id, the later one wins. Entries are
        // removed as they are placed. Anything still here at the end is neither displayed nor
        // exposed, and it does not appear in the result.
        Map<String, ComputedMetric> metricsById = new LinkedHashMap<>();
        for (ComputedMetric computedMetric : computedMetrics.metrics) {
            metricsById.put(computedMetric.metric.getId(), computedMetric);
        }

        // Example: computed [a, b, c], displayed [c, x] and exposed [a, x, y] give c, a, a
        // placeholder for x marked displayed, and a placeholder for y not marked. b is dropped.
        List<ComputedMetric> orderedMetrics = new ArrayList<>();
        Set<String> addedMetricIds = new HashSet<>();
        // Displayed ids come first, in their given order. A displayed id with no computed value is
        // not placed here.
        for (String displayedMetricId : displayedMetricIds) {
            // Removing rather than getting means a repeated displayed id finds nothing the second
            // time, so no metric is added twice.
            ComputedMetric displayedMetric = metricsById.remove(displayedMetricId);
            if (displayedMetric != null) {
                orderedMetrics.add(displayedMetric);
                addedMetricIds.add(displayedMetricId);
            }
        }

        // Exposed metrics follow in the order the catalog returns them. Each one is added at most
        // once, either with its computed value or as a placeholder.
        for (RecipeProbeType.RecipeMetric metric : RecipeRunMetricsCatalog.getExposedMetrics(recipe)) {
            // Skips metrics already placed because they were displayed and had a computed value.
            if (addedMetricIds.contains(metric.getId())) {
                continue;
            }
            // Removing the entry keeps the rule that leftover map entries are exactly the metrics
            // to drop.
            ComputedMetric computedMetric = metricsById.remove(metric.getId());
            if (computedMetric == null) {
                // The second argument is true only for an id that is displayed but had no computed
                // value. Displayed ids that had a value were already placed and skipped.
                computedMetric = ComputedMetric.placeholder(metric, displayedMetricIds.contains(metric.getId()));
            }
            orderedMetrics.add(computedMetric);
        }
        // Replaces the list on the passed object itself. The caller returns that same
        // ComputedMetrics instance, so it sees the new order.
        computedMetrics.metrics = orderedMetrics;
    }

    /**
     * Chooses the displayed metrics for a recipe. The stored state, passed through the catalog's
     * sanitizer, is used only when both metricsSettings and its displayedMetricsState are present;
     * otherwise the catalog default is used.
     */
    private DisplayedMetricsSet getRecipeDisplayedMetrics(SerializedRecipe recipe) {
        if (recipe.metricsSettings != null && recipe.metricsSettings.displayedMetricsState != null) {
            return RecipeRunMetricsCatalog.sanitizeDisplayedMetrics(recipe, recipe.metricsSettings.displayedMetricsState);
        }
        return RecipeRunMetricsCatalog.getDefaultDisplayedMetrics(recipe);
    }
    
    /**
     * Saved model version of the computed-metric listing. It loads with getMandatory rather than
     * the getMandatoryUnsafe used by the saved model history endpoints.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/savedmodels/list-computed-metrics")
    public @ResponseBody ComputedMetrics listComputedMetricsOnModel(HttpServletRequest req,
                                                              @RequestParam String projectKey,
                                                              @RequestParam String modelId) throws Exception {
        SavedModel model;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            model = savedModelsDAO.getMandatory(projectKey, modelId);
        }
        // Falls back to a null displayed state when the saved model has no metrics object.
        return metricsService.listComputedMetrics_NT(model, MetricTargetType.SAVED_MODEL, model.metrics != null ? model.metrics.displayedState : null, false);
    }
    
    /**
     * Model evaluation store version of the computed-metric listing, using the store's metrics
     * displayed state when it is present.
     */
    @AuditedCall({"msgType", "modelevaluationstore-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value="/api/modelevaluationstores/list-computed-metrics")
    public @ResponseBody ComputedMetrics listComputedMetricsOnMES(HttpServletRequest req,
                                                              @RequestParam String projectKey,
                                                              @RequestParam String mesId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresDAO.getMandatory(projectKey, mesId);
        }
        return metricsService.listComputedMetrics_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, mes.metrics != null ? mes.metrics.displayedState : null, false);
    }
    
    /**
     * Project version of the computed-metric listing, using the project's metrics displayed state
     * or null.
     */
    @AuditedCall({"msgType", "project-read-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/list-computed-metrics")
    public @ResponseBody ComputedMetrics listComputedMetricsOnProject(HttpServletRequest req,
            @RequestParam String projectKey) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getMandatory(projectKey);
        }
        return metricsService.listComputedMetrics_NT(project, MetricTargetType.PROJECT, project.metrics != null ? project.metrics.displayedState : null, false);
    }
    
    /**
     * Lists computed checks on a saved model, routed under the savedmodels path. It uses the
     * model's metricsChecks displayed state when present and null otherwise.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/savedmodels/list-computed-checks")
    public @ResponseBody ComputedChecks listComputedChecksOnMES(HttpServletRequest req,
                                                              @RequestParam String projectKey,
                                                              @RequestParam String modelId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        return metricsService.listComputedChecks_NT(sm, MetricTargetType.SAVED_MODEL, sm.metricsChecks != null ? sm.metricsChecks.displayedState : null, false);
    }
    
    /**
     * Lists computed checks on a model evaluation store, routed under the modelevaluationstores
     * path, using the store's metricsChecks displayed state or null.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value="/api/modelevaluationstores/list-computed-checks")
    public @ResponseBody ComputedChecks listComputedChecksOnSM(HttpServletRequest req,
                                                              @RequestParam String projectKey,
                                                              @RequestParam String mesId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
        }
        return metricsService.listComputedChecks_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, mes.metricsChecks != null ? mes.metricsChecks.displayedState : null, false);
    }
    
    /**
     * Check histories on a saved model. Only the check ids of the posted body are used, and the
     * partition is null.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value="/api/savedmodels/get-prepared-check-histories")
    public @ResponseBody CheckHistoriesData getCheckHistoriesOnModel(HttpServletRequest req,                                                            
                                                            @RequestParam String projectKey,
                                                            @RequestParam String modelId,
                                                            @RequestParam String data) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, modelId);
        }
        DisplayedChecksSet displayedState = JSON.parse(data, DisplayedChecksSet.class);
        return metricsService.getCheckData_NT(sm, MetricTargetType.SAVED_MODEL, null, displayedState.checks);
    }
    
    /**
     * Model evaluation store version of getCheckHistoriesOnModel, also called with a null
     * partition.
     */
    @AuditedCall({"msgType", "model-read-status", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value="/api/modelevaluationstores/get-prepared-check-histories")
    public @ResponseBody CheckHistoriesData getCheckHistoriesOnMES(HttpServletRequest req,                                                            
                                                            @RequestParam String projectKey,
                                                            @RequestParam String mesId,
                                                            @RequestParam String data) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);
        }
        DisplayedChecksSet displayedState = JSON.parse(data, DisplayedChecksSet.class);
        return metricsService.getCheckData_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null, displayedState.checks);
    }
    
    /**
     * Folder version of the computed-check listing. It reads folder.checks, a different field from
     * the metricsChecks used by models, stores and projects.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/list-computed-checks")
    public @ResponseBody ComputedChecks listComputedChecksOnMF(HttpServletRequest req,
                                                            @RequestParam String projectKey,
                                                            @RequestParam String folderId) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }
        return metricsService.listComputedChecks_NT(folder, MetricTargetType.MANAGED_FOLDER, folder.checks != null ? folder.checks.displayedState : null, false);
    }
    
    /**
     * Project version of the computed-check listing, using project.metricsChecks when present.
     */
    @AuditedCall({"msgType", "project-read-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/list-computed-checks")
    public @ResponseBody ComputedChecks listComputedChecksOnProject(HttpServletRequest req,
                                                                @RequestParam String projectKey) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getMandatory(projectKey);
        }
        return metricsService.listComputedChecks_NT(project, MetricTargetType.PROJECT, project.metricsChecks != null ? project.metricsChecks.displayedState : null, false);
    }

    /**
     * Folder check histories. Unlike the model and project versions, the body's partition id is
     * read against the folder's schema.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/get-prepared-check-histories")
    public @ResponseBody CheckHistoriesData getCheckHistoriesOnFolder(HttpServletRequest req,
                                                                @RequestParam String projectKey,
                                                                @RequestParam String folderId,
                                                                @RequestParam String data) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            folder = managedFolderDAO.getMandatory(projectKey, folderId);
        }
        DisplayedChecksSet displayedState = JSON.parse(data, DisplayedChecksSet.class);
        // The partition is built after the transaction closes, from a folder object loaded inside
        // it.
        Partition partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), displayedState.partition);
        return metricsService.getCheckData_NT(folder, MetricTargetType.MANAGED_FOLDER, partition, displayedState.checks);
    }
    
    /**
     * Project check histories. Any partition field in the body is ignored and null is passed.
     */
    @AuditedCall({"msgType", "project-read-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/get-prepared-check-histories")
    public @ResponseBody CheckHistoriesData getCheckHistoriesOnProject(HttpServletRequest req,
                                                                @RequestParam String projectKey,
                                                                @RequestParam String data) throws Exception {
        SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsDAO.getMandatory(projectKey);
        }
        DisplayedChecksSet displayedState = JSON.parse(data, DisplayedChecksSet.class);
        return metricsService.getCheckData_NT(project, MetricTargetType.PROJECT, null, displayedState.checks);
    }
    
    
    /**
     * Reads a metric's history on a dataset, found through metricLookup rather than by exact id.
     * MetricsService.lookupMetric searches the dataset's last known metrics, and the id of the
     * metric it finds is then used for the history read.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-metric-history")
    public @ResponseBody MetricHistoryData getHistoryValuesOnDataset(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam(required = false) String partition,
            @RequestParam String metricLookup
            ) throws Exception {
        // Used only to give the full dataset name in the not-found message.
        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // This handler passes the AuthCtx to checkPerm, while most others in this class pass
            // the request.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // The partition parameter is optional and is read against the dataset's schema, as in the
        // other dataset endpoints.
        Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
        // Read after the transaction, so the lookup works on the metrics known at that point.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(dataset, MetricTargetType.DATASET);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        // An unmatched lookup is answered with NotFoundException before any history is read.
        if (lookedUpMetric == null) {
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on dataset " + loc.getFullName() + ".");
        }
        // Called with the resolved metric's id, not with the raw lookup string.
        return metricsService.getMetricData_NT(dataset, MetricTargetType.DATASET, p, lookedUpMetric.getId(), true);
    }
    
    
    /**
     * Response body of getMetricWithHistory. It pairs the metric's latest computed value with its
     * history, both produced during the same request.
     */
    public static class ComputedMetricWithHistory {
        public ComputedMetric metric;
        public MetricHistoryData history;
    }
    
    /**
     * Generic metric lookup for any target type, guarded by dashboard read permission instead of
     * project READ_CONF. The object reference is resolved before any transaction opens. A
     * non-blank smart name is parsed for the target's taggable type; a project may leave it out
     * and is then referenced by projectKey.
     */
    @AuditedCall({"msgType", "object-read-status", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectRef", "${objectSmartName}"})
    @RequestMapping(value="/api/metrics/get-computed-metric-with-history")
    public @ResponseBody ComputedMetricWithHistory getMetricWithHistory(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam MetricTargetType objectType,
            @RequestParam(required = false) String objectSmartName,
            @RequestParam(required = false) String partitionId,
            @RequestParam(required = false) String metricId
            ) throws Exception {

        // Both stay null unless a case in the switch below sets them. Only the dataset and folder
        // cases set a partition.
        Object object = null;
        Partition partition = null;
        SmartObjectRef ref;
        if (StringUtils.isNotBlank(objectSmartName)) {
            ref = SmartObjectRef.fromSmartName(objectType.toTaggableType(), objectSmartName);
        }else {
            // Example: objectType PROJECT with no objectSmartName builds a project ref from
            // projectKey, while DATASET with none throws below.
            if (objectType == MetricTargetType.PROJECT) {
                ref = new SmartObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, null);
            } else {
                // Thrown before a transaction is opened or the user is checked.
                throw new IllegalArgumentException("A smartName is mandatory for all objects except projects");
            }
            
        }
        
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Checked on the resolved ref, with projectKey as context, before any object is
            // loaded.
            projectsService.failIfNoDashboardReadPermission(user, ref, projectKey);
            // Each case loads with ref.getProjectKey(projectKey), so an object named by a smart
            // name can be loaded from the project the ref resolves to.
            switch(objectType) {
            case DATASET:
                Dataset dataset = datasetAccessService.getMandatory(ref.getProjectKey(projectKey), ref.objectId);
                partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
                object = dataset;
                break;
            case MANAGED_FOLDER:
                ManagedFolder folder = managedFolderDAO.getMandatory(ref.getProjectKey(projectKey), ref.objectId);
                partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), partitionId);
                object = folder;
                break;
            // Model evaluation stores, projects and saved models get no partition; partition stays
            // null for them.
            case MODEL_EVALUATION_STORE:
                object = modelEvaluationStoresDAO.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
                break;
            case PROJECT:
                object = projectsDAO.getMandatoryUnsafe(ref.getProjectKey(projectKey));
                break;
            case SAVED_MODEL:
                object = savedModelsDAO.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
                break;
            // A target type without its own case leaves object null, and that null is passed on
            // unchanged to the calls below.
            default:
                break;
            }
        }
        // Metric resolution runs after the transaction, against the object's last known metrics,
        // in the same way as getHistoryValuesOnDataset.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(object, objectType);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricId, lastMetrics);
        // The message joins projectKey and objectSmartName exactly as received.
        if (lookedUpMetric == null) {
            throw new NotFoundException("Metric: '" + metricId + "' does not exist on " + objectType + " " +
                        projectKey + "." + objectSmartName + ".");
        }
        ComputedMetricWithHistory metricWithHistory = new ComputedMetricWithHistory();
        // The computed value is fetched with a DatasetLoc built from the ref's project key and
        // object id, whatever the target type. The history call below uses the loaded object and
        // partition instead.
        metricWithHistory.metric = metricsService.getComputedMetric_NT(new DatasetLocUtils.DatasetLoc(ref.getProjectKey(projectKey), ref.objectId), lookedUpMetric, false);
        metricWithHistory.history = metricsService.getMetricData_NT(object, objectType, partition, lookedUpMetric.getId(), true);
        return metricWithHistory;
    }
    
    /**
     * Lists the known partitions of a dataset, which may belong to another project. The result is
     * computed inside the transaction and written after it closes.
     */
    @AuditedCall({"msgType", "dataset-read-status", "contextProjectKey", "${contextProjectKey}", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-partition-list-metric")
    public void getDatasetPartitions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false) String contextProjectKey,
            @RequestParam String projectKey,
            @RequestParam String datasetName
            ) throws Exception {
        // Declared as Object because it is only passed on to writeJSON.
        Object partitions;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // With a context project, access is checked as use of the dataset from that project.
            if (StringUtils.isNotBlank(contextProjectKey)) {
                projectsService.failIfNoDatasetReadUseAccess(user, new AnyLoc(projectKey, datasetName), contextProjectKey);
            } else {
                // Without a context project, a READ check is done on the dataset itself.
                projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
            }
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // Loaded only after whichever access check applied has passed.
            partitions = metricsService.getLastKnownListOfPartitions(dataset, MetricTargetType.DATASET);
        }
        writeJSON(resp, partitions);
    }
    
    /**
     * Folder partitions need only project READ_CONF; there is no context-project parameter as
     * there is for datasets.
     */
    @AuditedCall({"msgType", "folder-read-status", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/api/managedfolder/get-partition-list-metric")
    public void getFolderPartitions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String folderId
            ) throws Exception {
        Object partitions;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            // Authentication before the permission check, as in the other project-scoped handlers.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            ManagedFolder folder = managedFolderDAO.getMandatory(projectKey, folderId);
            partitions = metricsService.getLastKnownListOfPartitions(folder, MetricTargetType.MANAGED_FOLDER);
        }
        writeJSON(resp, partitions);
    }
    
    /**
     * Returns the full-sample statistics settings stored in the dataset's exploration script.
     * contextProjectKey is required here, unlike getDatasetPartitions. Everything, including the
     * response write, runs inside the read transaction.
     */
    @AuditedCall({"msgType", "dataset-read-status", "contextProjectKey", "${contextProjectKey}", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/api/datasets/get-full-sample-statistics-config")
    public void getFullSampleStatisticsConfig(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String contextProjectKey,
            @RequestParam String projectKey,
            @RequestParam String datasetName
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkNotEmpty(projectKey);
            checkNotEmpty(datasetName);
            // Dashboard read on the dataset, with the ref resolved from projectKey and datasetName
            // within the context project.
            projectsService.failIfNoDashboardReadPermission(authCtx,
                    SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey),
                    contextProjectKey);
            // The exploration is looked up by project and dataset name. Its script holds the
            // stored configuration, if any.
            SerializedShakerScript shakerScript = exploresService.get(projectKey, datasetName).script;
            SerializedShakerScript.FullSampleStatisticsConfig config = shakerScript.fullSampleStatistics;
            if (config == null) {
                // If no fullSampleStatistics object is stored in the exploration, fill it with default values
                SerializedDataset dataset = datasetsDAO.getMandatory(projectKey, datasetName);
                // Only engineConfig is copied from the dataset's probes; every other field keeps
                // the defaults of a newly constructed config. Nothing here writes this default
                // back, so each call rebuilds it until a config is stored.
                ProbesSet probes = dataset.getMetrics();
                config = new SerializedShakerScript.FullSampleStatisticsConfig();
                // The new config shares the probes' engineConfig object; no copy is made here.
                config.engineConfig = probes.engineConfig;
            }
            writeJSON(resp, config);
        }
    }
    
    
    /**
     * Stores metric values sent from outside for a project and requires WRITE_CONF. data is a JSON
     * object mapping keys to values. The optional typesData is a JSON object mapping keys to type
     * strings.
     */
    @AuditedCall({"msgType", "project-save-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/save-external-metrics-values")
    public void saveProjectExternalMetrics(HttpServletRequest req, HttpServletResponse resp,                                                           
                                   @RequestParam String projectKey,
                                   @RequestParam String data,
                                   @RequestParam(required = false) String typesData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            SerializedProject project = projectsDAO.getMandatory(projectKey);
            // The anonymous TypeToken subclass keeps the generic Map type so Gson can parse into
            // Map<String, Object>.
            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>() {});
            // A blank or missing typesData becomes an empty HashMap, so
            // makeMetricsValuesFromObjectMap never receives null for the types.
            Map<String, String> types = StringUtils.isBlank(typesData) ? new HashMap<>() : JSON.parse(typesData, new TypeToken<Map<String, String>>() {});
            // A fresh probe named "external" with a default external configuration. The parsed
            // values are turned into metrics of this probe.
            Probe externalProbe = new Probe("external").withConfiguration(new ExternalProbeType.ExternalProbeConfiguration());
            Map<Metric, String> metricsValues = PythonProbeEngine.makeMetricsValuesFromObjectMap(project, MetricTargetType.PROJECT, externalProbe, results, types);
            // DateTime.now() is taken once, so every value saved in this call shares the same
            // instant. The environment comes from buildMetricsEnvironment.
            metricsComputationService.saveMetricsValues(authCtx, project, MetricTargetType.PROJECT, null, DateTime.now(), metricsValues, buildMetricsEnvironment());
            // An acknowledgment body is written only after the save call returns without throwing.
            writeJSON(resp, "{}");
        }
    }
    
    /**
     * Stores check results sent from outside for a project and requires WRITE_CONF. Unlike the
     * metrics save, no user context or computation environment is passed on.
     */
    @AuditedCall({"msgType", "project-save-status", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/projects/save-external-checks-values")
    public void saveProjectExternalChecks(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String projectKey,
                                   @RequestParam String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            SerializedProject project = projectsDAO.getMandatory(projectKey);
            Map<String, Object> results = JSON.parse(data, new TypeToken<Map<String, Object>>() {});
            // The parsed map is turned into check results paired with their Check objects by
            // ExternalCheck.
            Map<Check, AbstractCheckContext.CheckResult> metricsValues = ExternalCheck.makeChecksValuesFromObjectMap(results);
            // Saved under the project key with two null arguments, the current time and an
            // External run origin.
            metricsComputationService.saveChecksValues(project.projectKey, null, null, DateTime.now(), metricsValues, new DataQualityRunOrigin.External());
            writeJSON(resp, "{}");
        }
    }
    
    /**
     * Builds the environment for external metric saves. It reads the general settings each time it
     * is called and copies the two metric export fields from them.
     */
    private MetricsComputationService.MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
        MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
        // Marks the save as not started from a build.
        environment.startedFromBuild = false;
        // read() is declared to throw IOException, which is why this helper and its caller declare
        // it.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        return environment;
    }
    
    /**
     * Static, package-visible logger named dip.datasets.metrics.controller.
     */
    static DKULogger logger = DKULogger.getLogger("dip.datasets.metrics.controller");
}
