/*
 * Lists work that is currently running, as JSON, through two endpoints. The personal endpoint
 * returns the caller's own Jupyter notebook sessions, background futures and build jobs. The
 * all-users endpoint is for admins and delegates to RunningTasksService. The personal path
 * resolves the user in one short read transaction. It then queries Jupyter sessions and kernel
 * specs outside any transaction, and opens a second read transaction only to filter notebooks by
 * project permission and session ownership. A ConnectException during the notebook step gives an
 * empty notebook list, so futures and jobs are still reported.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.dataflow.kernel.master.JobSession;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.resourceusage.JupyterLocalKernelsMonitoringService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.RunningTasksService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class RunningTasksController extends DIPInternalControllerBase {

    private static final Logger logger = Logger.getLogger("dip.running.tasks");
    
    @Autowired private FutureService futureService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private JupyterLocalKernelsMonitoringService jupyterLocalKernelsMonitoringService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private BuildService buildService;
    @Autowired private RunningTasksService runningTasksService;
    
    @AuditedCall({
            "msgType", "running-list-personal"
    })
    @RequestMapping(value = "/api/running/list-personal")
    public void listPersonalRunning(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        RunningTasksService.AllRunningTasks ret = new RunningTasksService.AllRunningTasks();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The user is resolved here so that authCtx stays usable after this transaction
            // closes, both for the Jupyter filtering and for the futures and jobs lookups.
            authCtx = authService.getMandatoryUser(req);
        }
        try {
            // Active sessions are listed outside the read transaction
            List<JupyterUtils.ActiveSession> sessions = jupyterService.listActiveSessions();
            // Each session is passed to the local kernel monitoring service before the same
            // session objects are used to build the notebook list.
            sessions.stream().forEach(session -> jupyterLocalKernelsMonitoringService.addMonitoringInfo(session));
            List<JupyterService.KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();
            // The second read transaction only covers the permission checks made while filtering
            // notebooks.
            try (Transaction t = transactionService.beginRead()) {
                ret.notebooks = buildPersonalNotebooksList(authCtx, sessions, kernelSpecs);
            }
        } catch(ConnectException e) {
            // Only a connection failure is absorbed here; any other exception from Jupyter or the
            // permission checks still fails the request.
            logger.error(e);
            ret.notebooks = new ArrayList<>();
        }
        // Futures are selected by the caller's identifier, so only their own threads are reported.
        ret.futures = futureService.buildActiveFuturesList(futureService.getThreads(authCtx.getIdentifier()));
        ret.jobs = buildJobsList(authCtx);
        writeJSON(resp, ret);
    }

    @AuditedCall({
            "msgType", "running-list-all"
    })
    @RequestMapping(value = "/api/running/list-all")
    public void listAllRunning(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The admin check runs inside the read transaction, but the full listing is computed
            // and written after the transaction has closed.
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, runningTasksService.listAllRunningTasks());
    }

    /**
     * Keeps only the notebooks in projects where the user has READ_CONF and where at least one of
     * the user's own sessions is active. The result is sorted by most recently modified first.
     */
    private List<JupyterUtils.JupyterNotebookListEntry> buildPersonalNotebooksList(AuthCtx authCtx, List<JupyterUtils.ActiveSession> sessions, List<JupyterService.KernelSpec> kernelSpecs) throws Exception {
        List<JupyterUtils.JupyterNotebookListEntry> allNotebooks = jupyterService.listActiveNotebooksUnsafe(sessions, kernelSpecs);
        List<JupyterUtils.JupyterNotebookListEntry> notebooks = new ArrayList<>(allNotebooks.size());
        // Caches the privilege answer per project key. For example, five notebooks spread over two
        // projects cost two hasProjectPrivilege calls, not five.
        Map<String, Boolean> projectsAccessibility = new HashMap<>();
        for (JupyterUtils.JupyterNotebookListEntry nbk : allNotebooks) {
            Boolean access = projectsAccessibility.get(nbk.projectKey);
            if (access == null) {
                access = permissionsService.hasProjectPrivilege(authCtx, nbk.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                projectsAccessibility.put(nbk.projectKey, access);
            }
            if (!access) continue;
            // remove the sessions that are not yours
            ListIterator<JupyterUtils.ActiveSession> iterator = nbk.activeSessions.listIterator();
            while (iterator.hasNext()) {
                JupyterUtils.ActiveSession activeSession = iterator.next();
                // Sessions whose creator differs from the caller are removed from the entry's own
                // activeSessions list, so the returned entries hold only the caller's sessions. A
                // null creator never matches.
                if (!authCtx.getIdentifier().equals(activeSession.sessionCreator)) {
                    iterator.remove();
                }
            }
            // A notebook left with no sessions after filtering is dropped entirely.
            if (nbk.activeSessions.size() > 0) notebooks.add(nbk);
        }
        Collections.sort(notebooks, new Comparator<JupyterUtils.JupyterNotebookListEntry>() {
            @Override
            public int compare(JupyterUtils.JupyterNotebookListEntry first, JupyterUtils.JupyterNotebookListEntry second) {
                // Compares the longs explicitly and negates the result for descending order. For
                // example, 200 against 100 gives diff 1, which is returned as -1, so 200 sorts
                // first.
                int diff = first.lastModifiedOn < second.lastModifiedOn ? -1 : (first.lastModifiedOn > second.lastModifiedOn ? 1 : 0);
                return -diff;
            }
        });

        return notebooks;
    }

    private List<JobSession.JobLightSummary> buildJobsList(AuthCtx authCtx) {
        List<JobSession.JobLightSummary> allJobs = buildService.listAllRunningJobs(true);
        List<JobSession.JobLightSummary> jobs = new ArrayList<>(allJobs.size());
        for (JobSession.JobLightSummary job : allJobs) {
            // A job is kept only when its definition's initiator equals the caller's identifier; a
            // null initiator is excluded.
            if (authCtx.getIdentifier().equals(job.def.initiator)) {
                jobs.add(job);
            }
        }
        return jobs;
    }
}
