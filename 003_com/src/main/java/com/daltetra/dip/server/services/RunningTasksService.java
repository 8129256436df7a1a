/*
 * Gathers a snapshot of running work: active Jupyter notebooks, background futures, running jobs,
 * and kernel items from hProxyKernelsManager and scalaKernelsManager. A ConnectException while
 * listing notebooks leaves an empty notebook list instead of failing. Other exceptions propagate.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.cluster.ClusterDependentKernelItem;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.dataflow.kernel.master.JobSession.JobLightSummary;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.hive.HProxyKernelsManager;
import com.daltetra.dip.recipes.code.scala.ScalaKernelsManager;
import com.daltetra.dip.resourceusage.JupyterLocalKernelsMonitoringService;
import com.daltetra.dip.server.services.JupyterService.KernelSpec;
import com.daltetra.dip.server.services.JupyterUtils.ActiveSession;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunningTasksService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IJupyterService jupyterService;
    @Autowired
    private BuildService buildService;
    @Autowired
    private JupyterLocalKernelsMonitoringService jupyterLocalKernelsMonitoringService;
    @Autowired
    private HProxyKernelsManager hProxyKernelsManager;
    @Autowired
    private ScalaKernelsManager scalaKernelsManager;

    /**
     * Response holding the four lists filled by listAllRunningTasks.
     */
    public static class AllRunningTasks {
        public List<FutureResponse<?>> futures;
        public List<JobLightSummary> jobs;
        public List<JupyterNotebookListEntry> notebooks;
        public List<ClusterDependentKernelItem> clusterKernels;
    }

    /**
     * Monitoring info is added to each session before the sessions feed the notebook list, which
     * is built inside a read transaction. A ConnectException from any call in the try, including
     * listing kernel specs, yields an empty notebook list. Futures, jobs and kernels are still
     * collected.
     */
    public AllRunningTasks listAllRunningTasks() throws Exception {
        AllRunningTasks ret = new AllRunningTasks();
        try {
            List<ActiveSession> sessions = jupyterService.listActiveSessions();
            sessions.stream().forEach(session -> jupyterLocalKernelsMonitoringService.addMonitoringInfo(session));
            List<KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();

            try (Transaction t = transactionService.beginRead()) {
                ret.notebooks = buildGlobalNotebooksList(sessions, kernelSpecs);
            }
        } catch (ConnectException e) {
            // Jupyter might be down
            logger.error("Unable to list all running tasks", e);
            ret.notebooks = new ArrayList<>();
        }
        ret.futures = futureService.buildActiveFuturesList(futureService.getAllThreads());
        ret.jobs = buildService.listAllRunningJobs(true);

        ret.clusterKernels = Lists.newArrayList();
        ret.clusterKernels.addAll(hProxyKernelsManager.getKernelItems());
        ret.clusterKernels.addAll(scalaKernelsManager.getKernelItems());
        // Ascending lastTouched, comparing by the sign of the difference: an item touched at 100
        // sorts before one at 250.
        ret.clusterKernels.sort((a, b) -> {
            long diff = a.lastTouched - b.lastTouched;
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        });

        return ret;
    }

    /**
     * Sorts the list in place, newest first, by negating an ascending comparison: lastModifiedOn
     * 300 comes before 200, and ties keep 0.
     */
    private List<JupyterNotebookListEntry> buildGlobalNotebooksList(List<ActiveSession> sessions, List<KernelSpec> kernelSpecs) throws Exception {
        List<JupyterNotebookListEntry> notebooks = jupyterService.listActiveNotebooksUnsafe(sessions, kernelSpecs);
        notebooks.sort((a, b) -> {
            int diff = a.lastModifiedOn < b.lastModifiedOn ? -1 : (a.lastModifiedOn > b.lastModifiedOn ? 1 : 0);
            return -diff;
        });
        return notebooks;
    }

    /**
     * Logger for failures while listing running tasks.
     */
    private static final Logger logger = Logger.getLogger("dip.running.tasks");

}
