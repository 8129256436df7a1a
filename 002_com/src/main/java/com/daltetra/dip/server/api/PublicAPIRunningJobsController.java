/*
 * Lists the jobs running across every project, keeping only those in projects the caller can read,
 * and, on request, only those the caller started. The caller is resolved in one short read
 * transaction. The running jobs are fetched outside any transaction. A second read transaction
 * then checks the permissions project by project, and the result is cached per project key so each
 * project is checked at most once per request. canReadProject turns a missing project, or a read
 * or security error, into a refusal.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller listing running jobs
 */
@Controller
@RequestMapping(value="/publicapi/jobs")
public class PublicAPIRunningJobsController extends PublicAPIControllerBase {

    @Autowired private TransactionService  transactionService;
    @Autowired private MetaAuthService     authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private FlowExecutionService2 flowExecutionService;
    @Autowired private ProjectsService       projectsService;

    /**
     * Used only to log failures while checking project privileges.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.api.jobs");

    /**
     * With allUsers left at its default of true, every job in a readable project is returned. With
     * false, only jobs whose initiator equals the caller's identifier are returned.
     */
    @AuditedCall({"msgType", "jobs-list-all-running"})
    @RequestMapping(value = "/running", method = RequestMethod.GET)
    @ResponseBody
    public List<FlowExecutionService2.JobSummary> listRunningJobs(HttpServletRequest req, @RequestParam(defaultValue="true") boolean allUsers) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // only needed to resolve the caller
            authCtx = authService.getTicketOrKey(req);
        }

        // The running jobs are fetched between the two transactions, so no transaction is open
        // during this call.
        List<FlowExecutionService2.JobSummary> allJobs = flowExecutionService.listAllRunningJobs();

        // Caches the read permission per project key. For example, five jobs spread over two
        // projects lead to just two canReadProject calls.
        Map<String, Boolean> authorizationsByProject = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {

            List<FlowExecutionService2.JobSummary> visibleJobs = new ArrayList<>();
            for (FlowExecutionService2.JobSummary job: allJobs) {
                JobDef jobDef = job.def;
                // A job without a definition has no project key to check, so it is left out.
                if (jobDef == null) {
                    continue;
                }

                // we need to check the authorization to get associated details
                if (authorizationsByProject.computeIfAbsent(jobDef.projectKey, k -> canReadProject(authCtx, k))) {
                    if (allUsers || authCtx.getIdentifier().equals(jobDef.initiator)) {
                        visibleJobs.add(job);
                    }
                }
            }

            return visibleJobs;
        }
    }

    /**
     * Returns true only when the project exists and the caller holds READ_CONF on it. An
     * IOException or DKUSecurityException is logged and treated as false, while any other
     * exception propagates out of the request.
     */
    private boolean canReadProject(AuthCtx authCtx, String projectKey) {
        try {
            SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
            return project != null && permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }catch(IOException | DKUSecurityException e) {
            logger.warn("Unable to read project privileges", e);
        }
        return false;
    }
}
