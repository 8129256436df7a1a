/*
 * Serves HTTP endpoints for reading a project's experiments and runs, deleting and restoring them
 * in batches, and creating runs or an empty experiment from lab models. Each endpoint opens a read
 * transaction only to check the caller's project privilege, READ_CONF for reads and WRITE_CONF for
 * changes. The transaction is closed before ExperimentTrackingService is called, so the service
 * work runs outside it. Read endpoints return objects through @ResponseBody, while the batch
 * endpoints take ids as a JSON array string and echo the parsed array back.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.Experiment;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.experimenttracking.Run;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/experiment-tracking")
public class ExperimentTrackingController extends DIPInternalControllerBase {

    /**
     * Cap on runs returned by searchRuns; experiment listing uses its own literal limit of 1000
     * instead.
     */
    private static final int MAX_RESULTS = 100000;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private ExperimentTrackingService experimentTrackingService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private UIAuthService authService;

    /**
     * The try-with-resources closes the transaction before the fetch, so a failed READ_CONF check
     * stops the request before the service is touched.
     */
    @AuditedCall({"msgType", "experiments-get", "projectKey", "${projectKey}", "experimentId", "${experimentId}"})
    @RequestMapping("/experiments/get")
    @ResponseBody
    public Experiment getExperiment(HttpServletRequest req,
                                    @RequestParam String projectKey,
                                    @RequestParam String experimentId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return experimentTrackingService.getExperiment(projectKey, experimentId);
    }

    @AuditedCall({"msgType", "experiments-list", "projectKey", "${projectKey}", "viewType", "${viewType}"})
    @RequestMapping("/experiments/list")
    @ResponseBody
    public List<Experiment> listExperiments(HttpServletRequest req,
                                            @RequestParam String projectKey,
                                            @RequestParam(defaultValue = "ACTIVE_ONLY") ViewType viewType
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // At most 1000 experiments are requested; viewType falls back to ACTIVE_ONLY when the
        // request omits it.
        return experimentTrackingService.listExperiments(projectKey, 1000, viewType, true);
    }

    @AuditedCall({"msgType", "runs-search", "projectKey", "${projectKey}", "experimentIds", "${experimentIds}", "viewType", "${viewType}"})
    @RequestMapping("/runs/search")
    @ResponseBody
    public List<Run> searchRuns(HttpServletRequest req,
                                @RequestParam String projectKey,
                                @RequestParam List<String> experimentIds,
                                @RequestParam(defaultValue = "ACTIVE_ONLY") ViewType viewType
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Searches with an empty string and an empty list as the remaining filter arguments,
        // capped at MAX_RESULTS.
        return experimentTrackingService.searchRuns_NT(projectKey, experimentIds, viewType, "", MAX_RESULTS, Collections.emptyList(), true);
    }

    @AuditedCall({"msgType", "runs-get", "projectKey", "${projectKey}", "runId", "${runId}"})
    @RequestMapping("/runs/get")
    @ResponseBody
    public Run getRun(HttpServletRequest req,
                      @RequestParam String projectKey,
                      @RequestParam String runId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return experimentTrackingService.getRun(projectKey, runId, true);
    }

    @AuditedCall({"msgType", "delete-experiments", "projectKey", "${projectKey}", "experimentIds", "${experimentIds}"})
    @ResponseBody
    @RequestMapping(value = "/delete-experiments", method = RequestMethod.POST)
    public String[] deleteExperiments(HttpServletRequest req,
                                      @RequestParam String projectKey,
                                      @RequestParam String experimentIds)
        throws IOException, DKUSecurityException, SQLException {

        // Parsed before the permission check, so malformed JSON is rejected before privileges are
        // looked at; for example experimentIds = ["e1","e2"] yields a two-element array.
        String[] experimentIdsArray = JSON.parse(experimentIds, String[].class);

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Each id is deleted by its own service call in array order; if one call throws, the ids
        // before it stay deleted and no response array is returned.
        for (String experimentId : experimentIdsArray) {
            logger.debugV("Logically deleting experiment %s of project %s", experimentId, projectKey);
            experimentTrackingService.deleteExperiment(projectKey, experimentId);
        }

        // The response echoes the parsed ids as sent, not a list confirmed by the service; an
        // empty JSON array deletes nothing and returns an empty array.
        return experimentIdsArray;
    }

    @AuditedCall({"msgType", "restore-experiments", "projectKey", "${projectKey}", "experimentIds", "${experimentIds}"})
    @ResponseBody
    @RequestMapping(value = "/restore-experiments", method = RequestMethod.POST)
    public String[] restoreExperiments(HttpServletRequest req,
                                       @RequestParam String projectKey,
                                       @RequestParam String experimentIds)
        throws IOException, DKUSecurityException, SQLException {

        String[] experimentIdsArray = JSON.parse(experimentIds, String[].class);

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Mirrors deleteExperiments: one restoreExperiment call per id, in array order, with no
        // rollback of earlier ids if a later one fails.
        for (String experimentId : experimentIdsArray) {
            logger.debugV("Restoring experiment %s of project %s", experimentId, projectKey);
            experimentTrackingService.restoreExperiment(projectKey, experimentId);
        }

        return experimentIdsArray;
    }

    @AuditedCall({"msgType", "delete-runs", "projectKey", "${projectKey}", "runIds", "${runIds}"})
    @ResponseBody
    @RequestMapping(value = "/delete-runs", method = RequestMethod.POST)
    public String[] deleteRuns(HttpServletRequest req,
                               @RequestParam String projectKey,
                               @RequestParam String runIds)
        throws IOException, DKUSecurityException, SQLException {

        // Same JSON array format and parse-before-check order as the experiment batch endpoints.
        String[] runIdsArray = JSON.parse(runIds, String[].class);

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Runs are deleted one at a time in array order, so a failure part way leaves the earlier
        // runs deleted.
        for (String runId : runIdsArray) {
            logger.debugV("Logically deleting run %s of project %s", runId, projectKey);
            experimentTrackingService.deleteRun(projectKey, runId);
        }

        return runIdsArray;
    }

    @AuditedCall({"msgType", "restore-runs", "projectKey", "${projectKey}", "runIds", "${runIds}"})
    @ResponseBody
    @RequestMapping(value = "/restore-runs", method = RequestMethod.POST)
    public String[] restoreRuns(HttpServletRequest req,
                                @RequestParam String projectKey,
                                @RequestParam String runIds)
        throws IOException, DKUSecurityException, SQLException {

        String[] runIdsArray = JSON.parse(runIds, String[].class);

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // One restoreRun call per id, in order; the input array is returned unchanged.
        for (String runId : runIdsArray) {
            logger.debugV("Restoring run %s of project %s", runId, projectKey);
            experimentTrackingService.restoreRun(projectKey, runId);
        }

        return runIdsArray;
    }
    @AuditedCall({"msgType", "compare-with-experiment-tracking", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/compare-with-experiment-tracking")
    public void createRunsForAnalysisModels(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String projectKey,
                                            @RequestParam String modelIds,
                                            @RequestParam String experimentId
    ) throws Exception {
        // modelIds is logged exactly as received, before any permission check runs.
        logger.debug("Comparing with experiment tracking model_ids : " + modelIds);
        AuthCtx u;
        // The caller's AuthCtx is read inside the same transaction as the WRITE_CONF check and
        // used after it closes, when the runs are created.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
        }
        // modelIds is a JSON array of strings, each turned into a FullModelId by
        // FullModelId.parse; two strings give two ids, passed together and in order to
        // createRunsFromAnalyses.
        List<String> fmis = JSON.parse(modelIds, JSON.StringList.class);
        List<FullModelId> fullModelIds = fmis.stream().map(FullModelId::parse).collect(Collectors.toList());

        // No body is written to resp; success is signalled only by the call returning without an
        // exception.
        experimentTrackingService.createRunsFromAnalyses(u, projectKey, fullModelIds, experimentId);
    }

    @AuditedCall({"msgType", "compare-with-experiment-tracking", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/create-experiment-tracking-for-analysis-models", method = RequestMethod.POST)
    public void createEmptyExperimentForLabModels(HttpServletRequest req, HttpServletResponse resp,
                                                  @RequestParam String projectKey,
                                                  @RequestParam String experimentName
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The experiment is created with the requested name, the fixed strings "/dummy" and "/"
        // and an empty list; the new id is written back as JSON.
        String experimentId = experimentTrackingService.createExperiment("/dummy", projectKey, experimentName, "/", Collections.emptyList());
        writeJSON(resp, experimentId);
    }

    /**
     * Static and shared by every instance; the batch endpoints and createRunsForAnalysisModels log
     * through it.
     */
    static DKULogger logger = DKULogger.getLogger("dku.experimenttracking.controller");
}
