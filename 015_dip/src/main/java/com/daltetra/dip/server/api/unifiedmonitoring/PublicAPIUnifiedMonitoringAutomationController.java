/*
 * Serves read-only REST endpoints under a project's unified-monitoring-automation path, returning
 * model status, scenario run data and a data-quality summary for that project. Every handler opens
 * a read transaction, resolves the caller's auth context from the request and checks the READ_CONF
 * project privilege, then closes the transaction before the main work. The three status endpoints
 * hand off straight to UnifiedMonitoringAutomationComputationService. The data-quality endpoint
 * instead loads the datasets, project and owner inside the transaction, passes them to
 * DataQualitySummaryService, and reduces the result to counts of monitored datasets per last check
 * outcome plus a total of enabled rules.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringAutomationComputationService;
import com.daltetra.dip.unifiedmonitoring.project.ProjectDataQualityDTO;
import com.daltetra.dip.unifiedmonitoring.project.ProjectModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectScenarioRunsDTO;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The base path carries the projectKey path variable, so every handler receives it and uses it for
 * both the permission check and the service call.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/unified-monitoring-automation")
public class PublicAPIUnifiedMonitoringAutomationController extends PublicAPIControllerBase {
    @Autowired
    TransactionService transactionService;
    @Autowired
    ProjectsService projectsService;
    @Autowired
    UnifiedMonitoringAutomationComputationService unifiedMonitoringAutomationComputationService;
    @Autowired
    MetaAuthService authService;
    @Autowired
    PermissionsService permissionsService;
    /**
     * datasetsDAO, usersService, permissionsService and dataQualitySummaryService are used only by
     * getDataQualityStatus.
     */
    @Autowired
    DatasetsDAO datasetsDAO;
    @Autowired
    UsersService usersService;
    @Autowired
    DataQualitySummaryService dataQualitySummaryService;

    /**
     * Shares its audit msgType with getModelStatus; the two are told apart only by the modelId
     * entry that the single-model endpoint adds.
     */
    @AuditedCall({"msgType", "unified-monitoring-automation-model-status-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/models-status", method = RequestMethod.GET)
    @ResponseBody
    public ProjectModelStatus getProjectModelStatus(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The transaction spans only authentication and the READ_CONF check; the computation call
        // below runs after it has been closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });
        }
        return unifiedMonitoringAutomationComputationService.getProjectModelStatus(projectKey);
    }

    @AuditedCall({"msgType", "unified-monitoring-automation-model-status-get", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value = "/model-status/{modelId}", method = RequestMethod.GET)
    @ResponseBody
    public ModelStatus getModelStatus(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String modelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });
        }
        // modelId goes to the service as the raw path string, with no parsing.
        return unifiedMonitoringAutomationComputationService.getModelStatus(projectKey, modelId);
    }

    @AuditedCall({"msgType", "unified-monitoring-automation-latest-scenario-run-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/latest-scenario-run", method = RequestMethod.GET)
    @ResponseBody
    public ProjectScenarioRunsDTO getLatestScenarioRun(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });
        }
        // The result of getScenariosRun is returned unchanged as the response body.
        return unifiedMonitoringAutomationComputationService.getScenariosRun(projectKey);
    }

    @AuditedCall({"msgType", "unified-monitoring-automation-data-quality-status-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/data-quality-status", method = RequestMethod.GET)
    @ResponseBody
    public ProjectDataQualityDTO getDataQualityStatus(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // Declared outside the try so that the values read under the transaction stay usable after
        // it closes.
        List<SerializedDataset> sds;
        SerializedProject prj;
        PublicUser owner;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getTicketOrKey(req);
            // Uses PermissionsService.checkProjectPrivileges rather than the
            // ProjectsService.checkPerm call of the other handlers, with the same READ_CONF
            // privilege.
            permissionsService.checkProjectPrivileges(user, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });

            sds = datasetsDAO.listUnsafe(projectKey);
            prj = projectsService.getMandatoryUnsafe(projectKey);
            // When the project or its owner is null, an empty PublicUser is passed on instead of a
            // looked-up user.
            if (prj != null && prj.owner != null) {
                owner = usersService.getPublicUser(prj.owner);
            } else {
                owner = new PublicUser();
            }
        }

        // Runs outside the transaction, working only from the project, datasets and owner captured
        // above.
        DataQualitySummaryService.UIProjectDataQuality prjDataQuality = dataQualitySummaryService.getProjectStatus_NT(prj, sds, owner, projectKey);
        // Only items flagged monitored count toward any total below; unmonitored datasets are
        // dropped here.
        List<DataQualitySummaryService.UIDProjectDatasetDataQuality> lastOutcomes = (List)prjDataQuality.items.stream().filter(x -> x.monitored).collect(Collectors.toList());
        // Each count matches one CheckOutcome exactly, so an item whose last outcome is none of
        // these four adds to no count; e.g. monitored outcomes OK, OK, ERROR give okCount 2,
        // errorCount 1 and 0 for the rest.
        long emptyCount = lastOutcomes.stream().filter(x -> (x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.EMPTY)).count();
        long errorCount = lastOutcomes.stream().filter(x -> (x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.ERROR)).count();
        long warningCount = lastOutcomes.stream().filter(x -> (x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.WARNING)).count();
        long okCount = lastOutcomes.stream().filter(x -> (x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.OK)).count();
        // Sums numberEnabledRules over the monitored items starting from 0, so an empty list
        // yields 0; e.g. items with 2 and 5 enabled rules give 7.
        int activeRules = ((Integer)lastOutcomes.stream().<Integer>map(x -> Integer.valueOf(x.numberEnabledRules)).reduce(Integer.valueOf(0), Integer::sum)).intValue();
        // hasDataset and lastRunRuleDate come straight from the full summary, while the rule total
        // and outcome counts cover only monitored datasets.
        return new ProjectDataQualityDTO(prjDataQuality.hasDataset, prjDataQuality.lastRunRuleDate, activeRules, emptyCount, errorCount, warningCount, okCount);
    }
}
