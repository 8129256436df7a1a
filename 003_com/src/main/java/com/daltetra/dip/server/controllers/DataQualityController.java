/*
 * Serves the HTTP API for data-quality rules on datasets and projects: saving and reading rule
 * config, switching monitoring, launching rule runs, reading status, breakdowns, timelines and
 * history, and managing rule templates. Most endpoints follow one order: open a transaction,
 * resolve the caller from the request, check permissions, load the dataset or dataset list, close
 * the transaction, then call the `_NT` service methods outside it. Dataset read endpoints share
 * `checkReadAccessWithOptionalContext`, so a request made from another project's context takes a
 * different permission path. Results go back either through the inherited `writeJSON` or as
 * `@ResponseBody` return values.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityTemplate;
import com.daltetra.dip.dataquality.UIComputeRuleSelection;
import com.daltetra.dip.dataquality.UIRuleHistory;
import com.daltetra.dip.dataquality.rules.DataQualityBreakdown;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every mapping below is relative to `/api/data-quality`, and `writeJSON` is inherited from
 * `DIPInternalControllerBase`, since this class does not declare it.
 */
@Controller
@RequestMapping("/api/data-quality")
public class DataQualityController extends DIPInternalControllerBase {

    /**
     * Resolves the calling user from the request; nearly every endpoint calls `getMandatoryUser`
     * first thing inside its transaction.
     */
    @Autowired
    private UIAuthService authService;

    /**
     * Opens the read and write transactions that wrap permission checks and loading; the `_NT`
     * service calls are made after those blocks close.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DataQualityService dataQualityService;

    @Autowired
    private DataQualitySummaryService dataQualitySummaryService;

    @Autowired
    private DataQualityRulesLaunchService launchService;

    /**
     * `getMandatory` is used inside the write transaction of `saveConfig`, while the read-only and
     * launch endpoints use `getMandatoryUnsafe` or `listUnsafe`.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Used by the project-level endpoints through `checkProjectPrivileges`, whereas dataset
     * endpoints check through `projectsService`.
     */
    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Consulted only by the three template write endpoints, which have no project to check
     * permissions against.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    // failIfNoDatasetReadUseAccess when a context project is given, checkPermissionRegardlessOfContext otherwise
    private void checkReadAccessWithOptionalContext(AuthCtx user, String projectKey, String datasetName, @Nullable String contextProjectKey) throws IOException, DKUSecurityException {
        // `isNotBlank` treats null, empty and whitespace-only keys alike, so an omitted optional
        // `contextProjectKey` falls through to the else branch.
        if(StringUtils.isNotBlank(contextProjectKey)){
            // The dataset is named by its own project key and name through `AnyLoc`, while the
            // context project is passed as a separate argument, so the two keys may differ.
            projectsService.failIfNoDatasetReadUseAccess(user, new AnyLoc(projectKey, datasetName), contextProjectKey);
        } else {
            // Checks READ mode on the dataset as a taggable object within its own project, with no
            // context project involved.
            projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
        }
    }

    /**
     * Replaces the dataset's rules and engine config under WRITE_CONF, then refreshes stored
     * status for the partitions the change touches, and returns the service's result map as JSON.
     */
    @AuditedCall({"msgType", "data-quality-edit-config", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/dataset/save-config", method = RequestMethod.POST)
    public void saveConfig(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String projectKey,
                           @RequestParam String datasetName,
                           @RequestParam List<DataQualityRule> rules,
                           @RequestParam MetricsEngineDesc.MetricsEngineConfig engineConfig) throws Exception {
        SerializedDataset dataset;
        List<DataQualityRule> originalRules;
        Map<String, String> result;
        // The write transaction is bound to the request, and only the save itself runs inside it;
        // the status recompute below runs after it closes.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            dataset = datasetsDAO.getMandatory(projectKey, datasetName);
            // Snapshot of the rules as they were before saving, copied into a new list so a later
            // in-place change to the dataset's rule list cannot alter what the comparison below
            // sees.
            originalRules = new ArrayList<>(dataset.getDataQualityRuleSet().getRules());
            // The returned string map is kept aside and written to the response only after the
            // partition cascade has run.
            result = dataQualityService.saveConfig(dataset, rules, engineConfig, user);

            // Without this commit the closing `try` ends the transaction and the save is not kept.
            t.commit("Save data quality config on dataset " + datasetName);
        }

        // Runs after the commit, comparing the new rule list with the snapshot on the same dataset
        // object to find which partitions need their status recomputed.
        Set<String> partitionsToRecompute = dataQualityService.getPartitionSetToRecompute_NT(rules, originalRules, dataset);

        // The cascade is skipped when the rule change affects no partition.
        if(! partitionsToRecompute.isEmpty()){
            dataQualityService.updateDatasetStatusForPartitionsCascade_NT(dataset, partitionsToRecompute);
        }

        // Writes the result map from `saveConfig`; if the cascade throws, nothing is written.
        writeJSON(resp, result);
    }

    /**
     * Returns the stored data-quality config of one dataset to callers with READ_CONF on its
     * project.
     */
    @AuditedCall({"msgType", "data-quality-get-config", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/dataset/get-config", method = RequestMethod.GET)
    public void getConfig(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String datasetName) throws Exception {
        DataQualityService.DataQualityConfig config;
        try (Transaction t = transactionService.beginRead()) {
            // This overload of `checkPerm` takes the request itself rather than a resolved
            // `AuthCtx`.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The config is read inside the transaction and serialized after it has closed.
            config = dataQualityService.getConfig(projectKey, datasetName);
        }
        writeJSON(resp, config);
    }

    /**
     * Turns monitoring on or off for several datasets of one project in a single write
     * transaction, then refreshes each changed dataset's status and the project's status, and
     * answers with how many datasets changed.
     */
    @AuditedCall({"msgType", "data-quality-set-monitoring", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "monitor", "${monitor}"})
    @RequestMapping(value = "/dataset/set-monitoring", method = RequestMethod.POST)
    public void setMonitoring(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam List<String> datasetNames,
                              @RequestParam boolean monitor) throws Exception{
        // Collects only the datasets whose `setMonitoring` call returned true; the commit and the
        // status refresh are driven by this list.
        List<SerializedDataset> updatedDatasets = new ArrayList<>();
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = t.getUser();
            // One WRITE_CONF check on the project covers every dataset name in the list.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            for(String datasetName : datasetNames) {
                SerializedDataset dataset = datasetsDAO.getMandatory(projectKey, datasetName);
                boolean updated = dataQualityService.setMonitoring(dataset, monitor, user);
                if (updated) {
                    updatedDatasets.add(dataset);
                }
            }
            // The commit message depends on how many datasets changed: with one it names that
            // dataset, with three in project P it reads "Set monitoring on 3 datasets in project
            // P". With none, no commit is made.
            if (updatedDatasets.size() == 1) {
                t.commit("Set monitoring on dataset " + updatedDatasets.get(0).getFullName());
            } else if (updatedDatasets.size() > 1){
                t.commit("Set monitoring on " + updatedDatasets.size() + " datasets in project " + projectKey);
            }
        }

        // Update the status of each changed dataset first, then the project status
        long currentTime = DateTime.now().getMillis();
        // All changed datasets and the project share the single `currentTime` taken just above, so
        // their status entries carry the same timestamp.
        for(SerializedDataset dataset : updatedDatasets){
            // Passes the new `monitor` flag straight through, with the last argument fixed to
            // false.
            dataQualitySummaryService.updateDataQualityObjectStatus_NT(dataset.projectKey, dataset.name, currentTime, dataset.getDisplayName(), monitor, false);
        }
        // The project status is refreshed only when at least one dataset changed.
        if(! updatedDatasets.isEmpty()){
            dataQualitySummaryService.updateDataQualityProjectStatus_NT(projectKey, currentTime);
        }

        // The response body is just the count of changed datasets, 0 when `setMonitoring` reported
        // no change for any of them.
        writeJSON(resp, updatedDatasets.size());
    }

    /************************************************************
     *
     * General config
     *
     */

    @AuditedCall({"msgType", "data-quality-get-monitoring", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/dataset/get-monitoring", method = RequestMethod.GET)
    public void getMonitoring(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam(required = false) String contextProjectKey,
                              @RequestParam String projectKey,
                              @RequestParam String datasetName) throws Exception {
        // Returns only the dataset's monitoring flag, after the read check, which depends on
        // whether a context project was given.
        boolean monitor;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            // The flag is read inside the transaction, and only the JSON write happens after it
            // closes.
            monitor = dataQualityService.getMonitoring(projectKey, datasetName);
        }
        writeJSON(resp, monitor);
    }

    /************************************************************
     *
     * Computation launch
     *
     */

    @AuditedCall({"msgType", "data-quality-compute-rules-on-single-partition", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "ruleSelection", "${ruleSelection}", "partitionId", "${partitionId}"})
    @RequestMapping(value = "/dataset/compute-rules-on-single-partition", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> computeRulesOnSinglePartition(HttpServletRequest req, HttpServletResponse resp,
                                                                                           @RequestParam String projectKey,
                                                                                           @RequestParam String datasetName,
                                                                                           @RequestParam UIComputeRuleSelection.RuleSelectionSpec ruleSelection,
                                                                                           @RequestParam String partitionId,
                                                                                           @RequestParam boolean isTestRun
    ) throws Exception {
        // `user` and `dataset` are declared outside the `try` because they are still needed after
        // the read transaction closes.
        AuthCtx user;
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
            // Running rules needs WRITE_CONF on the project, even for a test run.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        //build run options
        DataQualityRulesLaunchService.RunOptions options = isTestRun ? DataQualityRulesLaunchService.RunOptions.testRun(!ruleSelection.excludeAutoRun()) : DataQualityRulesLaunchService.RunOptions.manualRun(!ruleSelection.excludeAutoRun());

        // Run options are built first from `isTestRun` and the negated `excludeAutoRun` flag; then
        // only the dataset's checks that `ruleSelection` matches are kept, in their stored order.
        // If no check matches, an empty list is passed to the launch service.
        List<DataQualityRule> rules = dataset.getDataQualityRuleSet().checks.stream()
                .filter(ruleSelection::matches)
                .collect(Collectors.toList());

        // Hands the converted dataset, the filtered rules and the single partition id to the
        // launch service and returns its `FutureResponse` as the body, so the HTTP call returns
        // before the computation report is complete.
        return launchService.computeRulesOnSinglePartition(user, Dataset.fromSerialized(dataset), rules, partitionId, options);
    }

    @AuditedCall({"msgType", "data-quality-compute-rules-on-multiple-partitions", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "ruleSelection", "${ruleSelection}", "partitionSelection", "${partitionSelection}"})
    @RequestMapping(value = "/dataset/compute-rules-on-multiple-partitions", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Map<String, AbstractCheckReport.DataQualityRulesComputationReport>> computeRulesOnMultiplePartitions(HttpServletRequest req, HttpServletResponse resp,
                                                                                                           @RequestParam String projectKey,
                                                                                                           @RequestParam String datasetName,
                                                                                                           @RequestParam UIComputeRuleSelection.RuleSelectionSpec ruleSelection,
                                                                                                           @RequestParam UIComputeRuleSelection.MultiPartitionSelectionSpec partitionSelection,
                                                                                                           @RequestParam boolean isTestRun) throws Exception {
        // Same load and permission steps as the single-partition endpoint: WRITE_CONF, dataset
        // loaded inside a read transaction.
        AuthCtx user;
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // build run options
        DataQualityRulesLaunchService.RunOptions options = isTestRun ? DataQualityRulesLaunchService.RunOptions.testRun(!ruleSelection.excludeAutoRun()) : DataQualityRulesLaunchService.RunOptions.manualRun(!ruleSelection.excludeAutoRun());

        // Rule filtering matches the single-partition endpoint: checks matched by `ruleSelection`,
        // kept in their stored order.
        List<DataQualityRule> rules = dataset.getDataQualityRuleSet().checks.stream()
                .filter(ruleSelection::matches)
                .collect(Collectors.toList());

        // The launch path is picked by the runtime subtype of `partitionSelection`, and both
        // branches pass its `fullDataset` flag on.
        if (partitionSelection instanceof UIComputeRuleSelection.MultiPartitionSelectionSpec.PartitionsSpec) {
            UIComputeRuleSelection.MultiPartitionSelectionSpec.PartitionsSpec partSpec = (UIComputeRuleSelection.MultiPartitionSelectionSpec.PartitionsSpec) partitionSelection;
            // An explicit partition list: `partsSpec.partitionsSpec` is forwarded as given to
            // `computeRulesOnMultiplePartitions`.
            return launchService.computeRulesOnMultiplePartitions(
                    user, Dataset.fromSerialized(dataset), rules, partSpec.partitionsSpec, partitionSelection.fullDataset, options);
        } else if (partitionSelection instanceof UIComputeRuleSelection.MultiPartitionSelectionSpec.AllPartitions) {
            // All partitions: no partition list is needed, so `computeRulesOnAllPartitions`
            // receives only the rules, the `fullDataset` flag and the options.
            return launchService.computeRulesOnAllPartitions(user, Dataset.fromSerialized(dataset), rules, partitionSelection.fullDataset, options);
        } else {
            // Any other subtype of the selection spec is rejected with an `IllegalStateException`
            // before anything is launched.
            throw new IllegalStateException("Invalid partition selection");
        }
    }


    /************************************************************
     *
     * Reporting
     *
     */

    @AuditedCall({"msgType", "get-dataset-current-daily-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/dataset/get-dataset-current-daily-status")
    @ResponseBody
    public DataQualityDailyStatus getDatasetCurrentDailyStatus(HttpServletRequest req, HttpServletResponse resp,
                                                               @RequestParam(required = false) String contextProjectKey,
                                                               @RequestParam String projectKey,
                                                               @RequestParam String datasetName) throws Exception {
        // Returns the dataset's latest daily status; unlike the other dataset reads, the
        // context-project path checks dashboard permission instead of going through
        // `checkReadAccessWithOptionalContext`.
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // failIfNoDashboardPermission when a context project is given, checkPermissionRegardlessOfContext otherwise
            if(StringUtils.isNotBlank(contextProjectKey)){
                // The `SmartObjectRef` is resolved for the dataset type with the dataset's own
                // project key and name, and the context project is passed both inside the
                // reference and as a separate argument.
                projectsService.failIfNoDashboardPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey,
                        datasetName, contextProjectKey), contextProjectKey, SerializedProject.ReaderAuthorization.Mode.READ);
            } else {
                projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
            }
            // The dataset is loaded only after the permission check passes.
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // The status is read outside the transaction, from the dataset object already loaded.
        return dataQualityService.getDatasetStatusLast_NT(dataset);
    }

    @AuditedCall({"msgType", "get-current-status-breakdown", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/dataset/get-current-status-breakdown")
    @ResponseBody
    public DataQualityBreakdown getDatasetCurrentStatusBreakdown(HttpServletRequest req, HttpServletResponse resp,
                                                                 @RequestParam(required = false) String contextProjectKey,
                                                                 @RequestParam String projectKey,
                                                                 @RequestParam String datasetName) throws Exception {
        // Returns the latest status breakdown for one dataset, using the same dashboard-or-direct
        // permission choice as the daily status endpoint.
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            if(StringUtils.isNotBlank(contextProjectKey)){
                projectsService.failIfNoDashboardPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey,
                        datasetName, contextProjectKey), contextProjectKey, SerializedProject.ReaderAuthorization.Mode.READ);
            } else {
                projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
            }
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // The breakdown is computed outside the read transaction, from the dataset loaded inside
        // it.
        return dataQualityService.getDatasetBreakDownLast_NT(dataset);
    }

    @AuditedCall({"msgType", "data-quality-get-dataset-status-last-each-partition", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/dataset/get-dataset-status-last-each-partition")
    @ResponseBody
    public List<PartitionResult> getDatasetStatusLastEachPartition(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam(required = false) String contextProjectKey,
                                                                   @RequestParam String projectKey,
                                                                   @RequestParam String datasetName) throws Exception {
        // Lists each partition with its latest check outcome after the usual optional-context read
        // check.
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // The service's map from partition id to outcome is flattened into a list of
        // `PartitionResult` pairs.
        return PartitionResult.fromOutcomeMap(dataQualityService.getDatasetStatusLastEachPartition_NT(dataset));
    }

    @AuditedCall({"msgType", "data-quality-get-dataset-status-timeline", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "partitionId", "${partitionId}", "startDay", "${startDay}", "endDay", "${endDay}"})
    @RequestMapping("/dataset/get-dataset-status-timeline")
    public void getDatasetStatusTimeline(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam(required = false) String contextProjectKey,
                                         @RequestParam String projectKey,
                                         @RequestParam String datasetName,
                                         @RequestParam String partitionId,
                                         @RequestParam long startDay,
                                         @RequestParam long endDay) throws Exception {

        // `startDay` and `endDay` are epoch milliseconds, as the `MILLISECONDS` conversion in the
        // range check shows.
        SerializedDataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // The range check runs after the permission check and before any history is fetched.
        // `toDays` truncates, so a span of 90 days plus 23 hours counts as 90 and passes, while 91
        // full days fails with Guava's `IllegalArgumentException`.
        Preconditions.checkArgument(TimeUnit.MILLISECONDS.toDays(endDay - startDay) <= 90, "Time frame must be within 90 days");

        // The timeline is fetched outside the transaction for the single partition named by
        // `partitionId`.
        List<DataQualityDailyStatus> timeline = dataQualityService.getDatasetStatusTimeline_NT(dataset, partitionId, startDay, endDay);
        writeJSON(resp, timeline);
    }

    @AuditedCall({"msgType", "data-quality-get-dataset-summary-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/dataset/get-dataset-summary-status")
    public void getDatasetSummaryStatus(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam(required = false) String contextProjectKey,
                                        @RequestParam String projectKey,
                                        @RequestParam String datasetName,
                                        @RequestParam String partitionId,
                                        @RequestParam boolean allowDisabled) throws Exception {

        // The user is kept past the first transaction because the redaction step later needs it.
        AuthCtx user;
        SerializedDataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // The rule summary is built outside any transaction; `allowDisabled` is passed straight to
        // the service.
        DataQualitySummaryService.UIDatasetDataQuality uiDq = dataQualitySummaryService.getDatasetDataQualityRules_NT(dataset, partitionId, allowDisabled);

        // A second, short read transaction wraps only the enrichment step. Redaction takes the
        // caller and the project key, so what comes back depends on who asks.
        try (Transaction t = transactionService.beginRead()) {
            dataQualitySummaryService.enrichAndRedactUIDatasetDataQuality(user, projectKey, uiDq);
        }

        // The object is written after enrichment and redaction.
        writeJSON(resp, uiDq);
    }

    @AuditedCall({"msgType", "data-quality-get-dataset-summary-status-for-day", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/dataset/get-dataset-summary-status-for-day")
    public void getDatasetSummaryStatusForDay(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam(required = false) String contextProjectKey,
                                              @RequestParam String projectKey,
                                              @RequestParam String datasetName,
                                              @RequestParam String partitionId,
                                              @RequestParam long computeDay) throws Exception {

        // Same pattern as `getDatasetSummaryStatus`: load in one read transaction, compute outside
        // it, enrich and redact in a second one.
        AuthCtx user;
        SerializedDataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // Truncates `computeDay` (epoch milliseconds) to midnight UTC, e.g. 90000000, which is one
        // day plus one hour, becomes 86400000. Any time within the same UTC day therefore selects
        // the same day.
        long startOfDayTimestamp = new DateTime(computeDay).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

        // The summary for that day is built outside any transaction from the dataset loaded above.
        DataQualitySummaryService.UIDatasetDataQuality uiDq = dataQualitySummaryService.getDatasetDataQualityRulesForDay_NT(dataset, partitionId, startOfDayTimestamp);

        // Enrichment and redaction run for the same user in their own read transaction, as in the
        // non-dated summary.
        try (Transaction t = transactionService.beginRead()) {
            dataQualitySummaryService.enrichAndRedactUIDatasetDataQuality(user, projectKey, uiDq);
        }

        writeJSON(resp, uiDq);
    }

    @AuditedCall({"msgType", "data-quality-get-project-current-status", "projectKey", "${projectKey}"})
    @RequestMapping("/project/get-current-status")
    public void getProjectCurrentStatus(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        // Builds the project's data-quality summary from the project, all its datasets and the
        // owner's public profile, all loaded in one read transaction.
        List<SerializedDataset> sds;
        SerializedProject prj;
        PublicUser owner;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            // Project-level endpoints check READ_CONF through
            // `permissionsService.checkProjectPrivileges`.
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Lists every dataset of the project; which ones count as monitored is left to the
            // summary service.
            sds = datasetsDAO.listUnsafe(projectKey);
            prj = projectsService.getMandatoryUnsafe(projectKey);
            // An empty `PublicUser` is used when the project or its owner field is null, so the
            // summary service is never handed a null owner.
            if(prj != null && prj.owner != null){
                owner = usersService.getPublicUser(prj.owner);
            } else {
                owner = new PublicUser();
            }
        }

        // The summary is computed after the transaction, from the objects loaded inside it.
        DataQualitySummaryService.UIProjectDataQuality projectStatus = dataQualitySummaryService.getProjectStatus_NT(prj, sds, owner, projectKey);
        writeJSON(resp, projectStatus);
    }

    @AuditedCall({"msgType", "get-project-current-daily-status", "projectKey", "${projectKey}"})
    @RequestMapping("/project/get-current-daily-status")
    @ResponseBody
    public DataQualityDailyStatus getProjectCurrentDailyStatus(HttpServletRequest req, HttpServletResponse resp,
                                                               @RequestParam String projectKey) throws Exception {
        // The transaction here only covers identifying the user and checking READ_CONF; no project
        // data is loaded inside it.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The latest project status is looked up by project key alone, after the transaction has
        // closed.
        return dataQualityService.getProjectStatusLast_NT(projectKey);
    }

    @AuditedCall({"msgType", "get-current-status-breakdown", "projectKey", "${projectKey}"})
    @RequestMapping("/project/get-current-status-breakdown")
    @ResponseBody
    public DataQualityBreakdown getProjectCurrentBreakdown(HttpServletRequest req, HttpServletResponse resp,
                                                           @RequestParam String projectKey) throws Exception {
        // As with the project daily status, the transaction covers only the identity and READ_CONF
        // check.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The breakdown is looked up by project key outside the transaction.
        return dataQualityService.getProjectBreakDownLast_NT(projectKey);
    }

    @AuditedCall({"msgType", "data-quality-get-project-status-timeline", "projectKey", "${projectKey}", "startDay", "${startDay}", "endDay", "${endDay}"})
    @RequestMapping("/project/get-status-timeline")
    public void getProjectStatusTimeline(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String projectKey,
                                         @RequestParam long startDay,
                                         @RequestParam long endDay) throws Exception{

        // Project timeline: READ_CONF check in a short read transaction, then the same 90-day
        // range rule as the dataset timeline.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Millisecond bounds, truncated to whole days, must span at most 90 days; otherwise an
        // `IllegalArgumentException` is thrown before any lookup.
        Preconditions.checkArgument(TimeUnit.MILLISECONDS.toDays(endDay - startDay) <= 90, "Time frame must be within 90 days");
        // The timeline is fetched by project key outside the transaction.
        List<DataQualityDailyStatus> timeline = dataQualityService.getProjectStatusTimeline_NT(projectKey, startDay, endDay);
        writeJSON(resp, timeline);
    }

    @AuditedCall({"msgType", "data-quality-get-project-summary-status-for-day", "projectKey", "${projectKey}", "computeDay", "${computeDay}"})
    @RequestMapping("/project/get-project-summary-status-for-day")
    public void getProjectSummaryStatusForDay(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam String projectKey,
                                              @RequestParam long computeDay) throws Exception {

        // Only the project's dataset list is loaded inside the transaction; the day's summary is
        // built from it afterwards.
        List<SerializedDataset> sds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sds = datasetsDAO.listUnsafe(projectKey);
        }
        // Same truncation to midnight UTC as the dataset day summary, e.g. 90000000 becomes
        // 86400000.
        long startOfDayTimestamp = new DateTime(computeDay).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

        // Returns one entry per dataset as computed by the summary service for that UTC day, with
        // no redaction step, unlike the dataset summaries.
        List<DataQualitySummaryService.UIDProjectDatasetDataQuality> datasets = dataQualitySummaryService.getProjectSummaryStatusForDay_NT(projectKey, sds, startOfDayTimestamp);
        writeJSON(resp, datasets);
    }

    /************************************************************
     *
     * History
     *
     */

    @AuditedCall({"msgType", "data-quality-get-dataset-rule-history", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/dataset/get-dataset-rule-history", method = RequestMethod.POST)
    public void getDatasetRuleHistory(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam(required = false) String contextProjectKey,
                                                 @RequestParam String projectKey,
                                                 @RequestParam String datasetName,
                                                 @RequestParam UIRuleHistory.PageFilters filters) throws Exception {
        // Pages through a dataset's rule history with the given filters, then enriches the page
        // for the caller in a second read transaction.
        AuthCtx user;
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // The history page is fetched outside any transaction, using the filters as posted.
        UIRuleHistory.RuleFetchResult result = dataQualityService.getDatasetRuleHistory_NT(dataset, filters);

        // Enrichment takes the user and project key and runs in its own short read transaction.
        try (Transaction t = transactionService.beginRead()) {
            dataQualitySummaryService.enrichUIRuleHistory(user, projectKey, result);
        }

        writeJSON(resp, result);
    }

    @AuditedCall({"msgType", "data-quality-has-dataset-rule-history", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/dataset/has-dataset-rule-history", method = RequestMethod.POST)
    public void hasDatasetRuleHistory(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam(required = false) String contextProjectKey,
                                      @RequestParam String projectKey,
                                      @RequestParam String datasetName,
                                      @RequestParam(required = false) @Nullable List<String> partitionList) throws Exception {
        // Answers whether the dataset has any rule history, optionally limited to the listed
        // partitions.
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // `partitionList` may be null when the parameter is omitted, and is passed to the service
        // as is.
        writeJSON(resp, dataQualityService.hasDatasetRuleHistory_NT(dataset, partitionList));
    }

    @AuditedCall({"msgType", "data-quality-get-all-rules-that-existed", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "partitionId", "${partitionId}"})
    @RequestMapping(value = "/dataset/get-all-rules-that-existed")
    public void getAllRulesThatExisted(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam(required = false) String contextProjectKey,
                                       @RequestParam String projectKey,
                                       @RequestParam String datasetName,
                                       @RequestParam String partitionId ) throws Exception{
        // Lists every rule found in the history of one partition, after the optional-context read
        // check.
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // The lookup runs outside the transaction on the dataset loaded inside it.
        writeJSON(resp, dataQualityService.getAllRulesThatExisted_NT(dataset, partitionId));
    }

    /************************************************************
     *
     * Instance
     *
     */

    @AuditedCall({"msgType", "get-monitored-project-summary-statuses"})
    @RequestMapping("/get-monitored-project-summary")
    public void getInstanceSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception{
        // Instance-wide view: lists the projects the caller can read with READ_CONF, then asks the
        // summary service which of them are monitored.
        List<ProjectsService.UIProject> projects;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Only projects where the caller holds READ_CONF are listed, so the counts below
            // reflect that caller.
            projects = projectsService.listAccessibleUnsafe(user, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        List<DataQualitySummaryService.UIMonitoredProject> monitoredProjects = dataQualitySummaryService.getMonitoredProjects_NT(projects);
        // Pairs the number of accessible projects with the monitored-project list returned for
        // them.
        writeJSON(resp, new DataQualitySummaryService.UIInstanceDataQuality(projects.size(), monitoredProjects));
    }

    /************************************************************
     *
     * Results History
     *
     */

    @UIModel
    public static class PartitionResult {
        /**
         * Partition id as used as a key in the service's outcome map.
         */
        public final String partitionId;
        /**
         * May be null for a partition that has an entry in the map but no outcome.
         */
        public final AbstractCheckContext.@Nullable CheckOutcome outcome;
        public PartitionResult(String partitionId, AbstractCheckContext.@Nullable CheckOutcome outcome) {
            this.partitionId = partitionId;
            this.outcome = outcome;
        }

        /**
         * Turns each map entry into one `PartitionResult`, in the map's own iteration order. An
         * empty map gives an empty list, and null outcomes are carried over.
         */
        public static List<PartitionResult> fromOutcomeMap(Map<String, AbstractCheckContext.CheckOutcome> map) {
            return map.entrySet().stream()
                    .map(e -> new PartitionResult(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
        }
    }

    @AuditedCall({"msgType", "get-last-run-partitions"})
    @RequestMapping("/last-run-partitions")
    @ResponseBody
    public List<PartitionResult> getLastRunPartitions(HttpServletRequest req,
                                                      @RequestParam(required = false) String contextProjectKey,
                                                      @RequestParam String projectKey,
                                                      @RequestParam String datasetName) throws Exception {
        // The read transaction covers only the access check; no dataset is loaded here.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            checkReadAccessWithOptionalContext(user, projectKey, datasetName, contextProjectKey);
        }
        // The service is given the project key and dataset name directly, and its
        // partition-to-outcome map is flattened into `PartitionResult` pairs.
        return PartitionResult.fromOutcomeMap(dataQualityService.getLastRunPartitions_NT(projectKey, datasetName));
    }

    @AuditedCall({"msgType", "delete-partition-history", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "partitionId", "${partitionId}"})
    @RequestMapping(value = "/delete-partition-history", method = RequestMethod.POST)
    @ResponseBody
    public void deletePartitionHistory(HttpServletRequest req, @RequestParam String projectKey,@RequestParam String datasetName, @RequestParam String partitionId) throws Exception{
        // Deleting a partition's history needs WRITE_CONF on the project, checked in a read
        // transaction that also loads the dataset.
        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // The deletion runs after the read transaction has closed, and no response body is
        // written.
        dataQualityService.deletePartitionHistory(dataset, partitionId);
    }

    /************************************************************
     *
     * Templates management
     *
     */

    @AuditedCall({"msgType", "data-quality-templates-list"})
    @RequestMapping("/list-templates")
    @ResponseBody
    public List<DataQualityTemplate> listTemplates(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The `return` sits inside the `try`, so the template list is read before the transaction
        // closes.
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is dropped; only the call itself matters here.
            authService.getMandatoryUser(req);
            // No permission check: templates are visible to any logged-in user
            return dataQualityService.listDataQualityTemplatesUnsafe();
        }
    }

    @AuditedCall({"msgType", "data-quality-templates-get", "id", "${id}"})
    @RequestMapping("/get-template")
    @ResponseBody
    public DataQualityTemplate getTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        // The template is fetched by id inside the transaction, before the `try` block ends.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            // No permission check: templates are visible to any logged-in user
            return dataQualityService.getDataQualityTemplateMandatoryUnsafe(id);
        }
    }

    /**
     * Creates a global template from a name, description and rule list, checked only against the
     * license, and returns the created template with its generated id.
     */
    @AuditInline
    @RequestMapping(value = "/create-template", method = RequestMethod.POST)
    @ResponseBody
    public DataQualityTemplate createTemplate(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam String name,
                                              @RequestParam String description,
                                              @RequestParam List<DataQualityRule> rules) throws Exception {
        DataQualityTemplate template;
        // A write transaction bound to the request wraps the license check, the creation and the
        // commit.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkWriteProjectContentAllowed(user);
            // No permission check beyond the license: templates are globally editable
            template = dataQualityService.createTemplate(name, description, rules);
            // The commit message uses the id assigned by `createTemplate`, so it can only be built
            // after creation.
            t.commit("Created data quality template with id " + template.getId());
            // Since the method uses `@AuditInline`, the audit event is emitted by hand here, after
            // the commit and with the new id.
            auditTrailService.generic("data-quality-templates-create").with("id", template.getId()).emit();
        }
        return template;
    }

    @AuditInline
    @RequestMapping(value = "/update-template", method = RequestMethod.PUT)
    @ResponseBody
    public Map<String, String> updateTemplate(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam DataQualityTemplate template) throws Exception {
        Map<String, String> result;
        // Updates an existing template in a write transaction after the license check; the
        // service's result map is the response body.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkWriteProjectContentAllowed(user);

            // No permission check beyond the license: templates are globally editable
            result = dataQualityService.updateTemplate(template);
            // The commit message and the audit event both take the id from the template object
            // that was sent in.
            t.commit("Updated data quality template with id " + template.getId());
            // Emitted after the commit, inside the same `try`, as in `createTemplate`.
            auditTrailService.generic("data-quality-templates-update").with("id", template.getId()).emit();
        }
        return result;
    }

    @AuditedCall({"msgType", "data-quality-templates-delete", "id", "${id}"})
    @RequestMapping(value = "/delete-template", method = RequestMethod.POST)
    @ResponseBody
    public void deleteTemplate(HttpServletRequest req, @RequestParam String id) throws Exception{
        // License check, deletion and commit all run in a single write transaction bound to the
        // request.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkWriteProjectContentAllowed(user);

            // No permission check beyond the license: templates are globally editable
            dataQualityService.deleteTemplate(id);
            // The commit message names the id given in the request.
            t.commit("Deleted data quality template with id " + id);
        }
    }

}
