/*
 * Serves the HTTP endpoints for column-level data lineage: saving and reading a recipe's manual
 * column relations, exporting a column's lineage and downloading the result, and listing or
 * emailing the data stewards found along a column's lineage. Each handler first resolves the
 * caller and checks project or dataset access inside a short transaction. Most of the service work
 * then runs after that transaction has closed, through the `_NT` service methods. Export takes two
 * calls: `export` returns a future for the job, and `download-export` later streams the produced
 * file by its export id and then asks the export service to clean it up.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.export.DataLineageExportService;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.datalineage.ColumnRelation;
import com.daltetra.dip.datalineage.ManualDataLineage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataLineageController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DataLineageService dataLineageService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private DataLineageExportService dataLineageExportService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Save manual column relations for a given recipe.
     * This method saves the manual relations for each updated column from the dataset's manual column relation object
     */
    @AuditedCall({"msgType", "save-manual-relations", "projectKey", "${projectKey}", "recipeName", "$" + "{recipeName}", "ignoreAutoComputedLineage", "$" + "{ignoreAutoComputedLineage}"})
    @RequestMapping(value = "/api/data-lineage/save-manual-relations", method = RequestMethod.POST)
    public void saveManualRelations(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String recipeName,
            @RequestParam(name = "manualDataLineages") Map<String, ManualDataLineage> manualDataLineages,
            @RequestParam boolean ignoreAutoComputedLineage
    ) throws Exception {
        // Unlike the other handlers, this one opens a write transaction. The permission check and
        // the update both run inside it, so a failed WRITE_CONF check leaves the transaction
        // without a commit.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            boolean updated = dataLineageService.updateManualColumnRelations(
                    authCtx,
                    projectKey,
                    manualDataLineages,
                    ignoreAutoComputedLineage,
                    recipeName);
            // A commit is made only when the service reports that something changed. An unchanged
            // save closes the transaction with no commit and no commit message.
            if (updated) {
                t.commit("Saved manual data lineage");
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the caller still gets the failure. The
            // `true` JSON body below is written only when the whole block succeeded.
            logger.warn("Failed to save manual data lineage");
            throw e;
        }
        writeJSON(resp, true);
    }

    /**
     * The payload returned by `getFullDataLineage`. It holds the recipe's auto-computed relations,
     * the manual relations keyed by dataset name, and the recipe's flag for ignoring auto-computed
     * lineage.
     */
    @UIModel
    public static class FullDataLineage {
        public Set<ColumnRelation> autoComputedDataLineage;
        public Map<String, ManualDataLineage> manualDataLineages;
        public boolean ignoreAutoComputedLineage;
        public FullDataLineage(final Set<ColumnRelation> autoComputedRelations, final Map<String, ManualDataLineage> manualDataLineages, boolean ignoreAutoComputedLineage) {
            this.autoComputedDataLineage = autoComputedRelations;
            this.manualDataLineages = manualDataLineages;
            this.ignoreAutoComputedLineage = ignoreAutoComputedLineage;
        }
    }

    /**
     * Get full data lineage for a recipe.
     * This method fetches both the auto computed data lineage and the manual column relation object
     * for each dataset associated with the recipe.
     *
     * @return a FullDataLineage object
     */
    @AuditedCall({"msgType", "get-full-data-lineage", "projectKey", "${projectKey}", "recipeName", "${recipeName}", "datasetNames", "${datasetNames}"})
    @RequestMapping(value = "/api/data-lineage/get-full-data-lineage", method = RequestMethod.GET)
    @ResponseBody
    public DataLineageController.FullDataLineage getFullDataLineage(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String recipeName,
            @RequestParam List<String> datasetNames
    ) throws IOException, DKUSecurityException {
        Set<ColumnRelation> autoComputedRelations;
        boolean ignoreAutoComputedLineage;
        // The flow graph lookup and the auto-computed relation computation both run under a read
        // transaction, after the READ_CONF check. Only the two results are kept in locals, so they
        // can still be used once the transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            ProjectFlowGraph projectFlowGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
            DataLineageService.RecipeColumnRelations recipeColumnRelations = dataLineageService.getRecipeAutoComputedRelations(
                    projectFlowGraph.getRecipe(projectKey, recipeName),
                    authCtx,
                    true);
            autoComputedRelations = recipeColumnRelations.columnRelations;
            ignoreAutoComputedLineage = recipeColumnRelations.ignoreAutoComputed;
        }
        // Manual relations are read outside the transaction through the `_NT` call. For each
        // dataset, only `columnRelationsPatch` is copied into a fresh `ManualDataLineage`.
        Map<String, ManualDataLineage> manualDataLineages = new HashMap<>();
        for (String datasetName : datasetNames) {
            ManualDataLineage manualDataLineage = new ManualDataLineage();
            try {
                manualDataLineage.columnRelationsPatch.addAll(dataLineageService.getManualColumnRelation_NT(projectKey, datasetName).columnRelationsPatch);
                manualDataLineages.put(datasetName, manualDataLineage);
            } catch (IllegalArgumentException ignored) {
                logger.warn("Could not find a dataset named '" + datasetName + "'.");
            }
        }
        return new DataLineageController.FullDataLineage(autoComputedRelations, manualDataLineages, ignoreAutoComputedLineage);
    }

    @AuditedCall({
            "msgType", "export-data-lineage", "projectKey", "$" + "{contextProjectKey}",
            "datasetName", "${smartName}", "columnName", "${columnName}",
            "exportFormat", "${exportFormat}"
    })
    @RequestMapping(value = "/api/data-lineage/export", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<ExportResult> exportDataLineage(HttpServletRequest req, HttpServletResponse resp,
                                                          @RequestParam String contextProjectKey,
                                                          @RequestParam String smartName,
                                                          @RequestParam String columnName,
                                                          @RequestParam FlowExportFormat exportFormat) throws Exception {
        // The user and the READ_CONF check are resolved inside a read transaction. The export
        // itself is started after the transaction has closed. The returned `FutureResponse` stands
        // for a job that finishes later; its file is fetched through `download-export`.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, contextProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        FlowExport export = new FlowExport(contextProjectKey, exportFormat, smartName, columnName);
        return dataLineageExportService.export(user, export);
    }

    @AuditedCall({"msgType", "data-lineage-download-export", "projectKey", "$" + "{projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value = "/api/data-lineage/download-export", method = RequestMethod.GET)
    public void downloadExport(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey, @RequestParam String exportId) throws Exception {
        File file;
        try (Transaction t = transactionService.beginRead()) {
            // The user is fetched with the no-XSRF variant, unlike the other handlers in this
            // class. The export file is then resolved only after the READ_CONF check has passed.
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            file = dataLineageExportService.getExportFile(user, projectKey, exportId);
        }

        // A separate audit-trail event is emitted before the file is streamed. This is in addition
        // to the `@AuditedCall` record for the request.
        auditTrailService.generic("data-lineage-flow-export-download")
                .with("ProjectKey", projectKey)
                .with("ExportId", exportId)
                .emit();
        String mimeType = DKUtils.probeContentTypeWithFallback(file);
        writeFileForDownload(resp, file, mimeType, file.getName());

        // delete the download
        dataLineageExportService.clean(projectKey, exportId);
    }

    @AuditedCall({"msgType", "data-lineage-send-mail-data-stewards"})
    @RequestMapping(value = "/api/data-lineage/send-data-stewards-mail", method = RequestMethod.POST)
    public void sendDataStewardsMail(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String contextProjectKey,
        @RequestParam String datasetSmartName,
        @RequestParam String column,
        @RequestParam List<String> userRecipients,
        @RequestParam DataLineageService.DataStewardLocation direction,
        @Nullable String message,
        @RequestParam(required = false, defaultValue = "false") boolean includeHiddenDataStewards
    ) throws Exception {
        // The smart name is resolved against `contextProjectKey`, so the dataset may belong to
        // another project. The access check therefore uses both the resolved location and the
        // context project.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetSmartName);

        final AuthCtx authCtx;
        final GeneralSettingsDAO.GeneralSettings gs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, contextProjectKey);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            // The general settings are read under the same read transaction as the access and
            // license checks. They are kept in `gs` for the notification-channel test below.
            gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        }

        // With no email channel id configured, the handler replies with a 422 and the
        // `NoNotificationChannel` code and returns without calling the notification service.
        if(StringUtils.isBlank(gs.notifications.emailChannelId)) {
            logger.warn("Email channel is disabled or not configured, no email was sent");
            sendErrorExplicit(422, "NoNotificationChannel", "Could not send any mail as notification channel is not set, ask your administrator to set one.", resp);
            return;
        }

        // The request values are copied one-to-one into the service's parameter object. `message`
        // may be null, and `includeHiddenDataStewards` defaults to false when the parameter is
        // absent.
        DataLineageService.SendDataStewardsNotificationEmailParams params = new DataLineageService.SendDataStewardsNotificationEmailParams();
        params.contextProjectKey = contextProjectKey;
        params.datasetSmartName = datasetSmartName;
        params.includeHiddenDataStewards = includeHiddenDataStewards;
        params.direction = direction;
        params.column = column;
        params.message = message;
        params.userRecipients = userRecipients;
        // The service call runs outside any transaction started here. The `EmailStatus` it returns
        // is sent back unchanged as JSON.
        DataLineageService.EmailStatus emailStatus = dataLineageService.sendDataStewardColumnChangeNotification_NT(authCtx, params);

        writeJSON(resp, emailStatus);
    }
    @AuditedCall({"msgType",
            "data-lineage-get-data-stewards-lineage",
            "contextProjectKey", "${contextProjectKey}",
            "smartName", "${smartName}",
            "column", "${column}"
    })
    @RequestMapping("/api/data-lineage/get-data-stewards-lineage")
    public void getDataStewardLineage(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String contextProjectKey,
            @RequestParam String smartName,
            @RequestParam String column) throws Exception {

        // The location is resolved and access checked as in `sendDataStewardsMail`. The lineage
        // query then uses the resolved project key and dataset name, not the raw smart name.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, smartName);
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
          authCtx = authService.getMandatoryUser(req);
          projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, contextProjectKey);
          licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
        }

        Map<String, DataLineageService.DataStewardLineageInfo> dataStewardsInfo = dataLineageService.getDataStewardsInLineage_NT(
                authCtx,
                contextProjectKey,
                datasetLoc.getProjectKey(),
                datasetLoc.getName(),
                column
        );


        DataLineageService.DataStewardsLineageDTO dto = new DataLineageService.DataStewardsLineageDTO();
        // A steward is listed as visible only if it owns at least one upstream or downstream
        // dataset. For example, a steward with both lists empty is left out here, but may still be
        // counted by the hidden counters below.
        dto.visibleDatastewards = dataStewardsInfo.values().stream().
                filter(dsInfo -> !dsInfo.ownedUpstreamDatasets.isEmpty() || !dsInfo.ownedDownstreamDatasets.isEmpty())
                .map(dsInfo -> {
                    DataLineageService.DataStewardLineageDTO datastewardLineageDTO = new DataLineageService.DataStewardLineageDTO();
                    datastewardLineageDTO.displayedName = dsInfo.displayedName;
                    datastewardLineageDTO.login = dsInfo.login;
                    datastewardLineageDTO.email = dsInfo.email;
                    datastewardLineageDTO.isDeleted = dsInfo.isDeleted;
                    datastewardLineageDTO.ownedUpstreamDatasets = dsInfo.ownedUpstreamDatasets;
                    datastewardLineageDTO.ownedDownstreamDatasets = dsInfo.ownedDownstreamDatasets;
                    return datastewardLineageDTO;
                }).collect(Collectors.toList());
        // Each hidden counter is a separate pass over the same map, using its own predicate on the
        // lineage info. The `long` count is cast to `int`.
        dto.hiddenDatastewardsUpstreamCount = (int) dataStewardsInfo.values().stream().filter(dataStewardsLineageInfo -> dataStewardsLineageInfo.isHiddenUpstreamDataSteward()).count();
        dto.hiddenDatastewardsDownstreamCount = (int) dataStewardsInfo.values().stream().filter(dataStewardsLineageInfo -> dataStewardsLineageInfo.isHiddenDownstreamDataSteward()).count();
        dto.hiddenDatastewardsBothCount = (int) dataStewardsInfo.values().stream().filter(DataLineageService.DataStewardLineageInfo::isHiddenDataSteward).count();

        writeJSON(resp, dto);
    }
}
