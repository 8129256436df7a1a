/*
 * Tracks resource usage of local Jupyter kernel processes. A daemon thread started after
 * construction calls update at a fixed interval. Each update compares the pids of the active
 * Jupyter sessions with the monitoredSessions map, starts a process monitor for each new pid, and
 * finishes and reports usage for pids that have disappeared. addMonitoringInfo reads the same map
 * from other threads to copy the latest CPU and memory figures onto a session.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to report resource usage from running Jupyter Kernels
 */
@Service
public class JupyterLocalKernelsMonitoringService {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private AuthCtxCreationService authCtxCreationService;
    
    /**
     * Runs once the bean's dependencies are injected; the watcher sleeps before its first update,
     * so nothing is monitored until one interval after startup.
     */
    @PostConstruct
    public void init() {
        Thread t = new Thread() {
            @Override
            public void run() {
                setName("jupyter-kernels-monitors-watcher-" + getId());
                // Interval in milliseconds, read once when the thread starts, so later changes to
                // the parameter are not picked up by this thread; the default of 60000 gives one
                // update per minute.
                int pidsWatchingInterval = ApplicationConfigurator.getParams().getIntParam("dku.resourceusage.jupyter.localKernelsWatchInterval", 60000);
                while (true) {
                    try {
                        Thread.sleep(pidsWatchingInterval);
                        
                        logger.debug("Updating monitoring of the local Jupyter Kernels");
                        update();
                    } catch (InterruptedException e) {
                        logger.warn("Jupyter Kernel watcher was interrupted", e);
                        break;
                    } catch (RuntimeException e) {
                        logger.warn("Failed to update monitoring of the local Jupyter Kernels", e);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Keyed by kernel pid; concurrent because update writes it on the watcher thread while
     * addMonitoringInfo reads it from callers' threads.
     */
    Map<Integer, MonitoredSession> monitoredSessions = new ConcurrentHashMap<>();
    
    static class MonitoredSession {
        ComputeResourceUsage cru;
        JupyterUtils.ActiveSession session;
        ProcessResourceUsageMonitor monitor;
        int pid;
    }
    
    /**
     * Works in three passes: find monitored pids no longer reported by an active session, start
     * monitoring newly seen pids, then finish and report the stale ones.
     */
    private void update() throws InterruptedException {
        Map<Integer, JupyterUtils.ActiveSession> currentlyKnownPids = new HashMap<>(); 
        for(JupyterUtils.ActiveSession  activeSession: jupyterService.listActiveSessions()) {
            // Sessions without a kernel pid cannot be monitored and are skipped; if two sessions
            // report the same pid, the later one in the list wins.
            if (activeSession.kernelPid != null) {
                currentlyKnownPids.put(activeSession.kernelPid, activeSession);
            }
        }
        // Stale entries are only collected here; they are finished and removed in the last pass,
        // after new pids have been started.
        List<MonitoredSession> toDelete = new ArrayList<>();
        for (Map.Entry<Integer, MonitoredSession> cm : monitoredSessions.entrySet()) {
            if (currentlyKnownPids.containsKey(cm.getKey())) {
                logger.trace(() -> "Still monitoring pid: " + cm.getKey());
            } else {
                // no more known to be running, stop it
                logger.debug("pid " + cm.getKey() + " not found anymore, will stop monitoring it");
                toDelete.add(cm.getValue());
            }
        }
        for (Map.Entry<Integer, JupyterUtils.ActiveSession> active : currentlyKnownPids.entrySet()) {
            if (monitoredSessions.containsKey(active.getKey())) {
                logger.trace(() -> "Already monitoring pid: " + active.getKey());
            } else {
                // need to start it
                logger.debug("pid " + active.getKey() + " appeared, starting monitoring");
                try {
                    MonitoredSession ms = new MonitoredSession();
                    ms.session = active.getValue();
                    ms.pid = active.getKey();
                    AuthCtx authCtx = null;
                    // The AuthCtx for the session creator is built inside a read transaction,
                    // which is closed before the monitor starts.
                    try (Transaction t = transactionService.beginRead()) {
                        authCtx = authCtxCreationService.create(ms.session.sessionCreator);
                    }
                    ms.cru = new ComputeResourceUsage();
                    ms.cru.context = ComputeResourceUsageContext.forJupyterNotebookKernel(authCtx, ms.session.projectKey, ms.session.notebookName, ms.session.sessionId);
                    ms.cru.setupLocalProcess();
                    // The monitor always sees the pid captured when this entry was created.
                    ms.monitor = new ProcessResourceUsageMonitor(ms.cru, "kernel", new WithMaybePid() {
                        
                        @Override
                        public int getPidIfAvailable() {
                            return ms.pid;
                        }
                    });
                    ms.monitor.start();
                    logger.info("Local Jupyter kernel monitoring started for pid " + ms.pid);
                    // Added to the map only after the monitor has started; if any earlier step
                    // throws, the pid stays out of the map and is retried on the next update.
                    monitoredSessions.put(ms.pid, ms);
                } catch (Exception e) {
                    logger.warn("Failed to start monitoring for pid " + active.getKey(), e);
                }
            }
        }
        for (MonitoredSession td : toDelete) {
            logger.info("Finishing and reporting local Jupyter kernel monitoring for old pid " + td.pid);
            try {
                // The monitor is finished and the usage reported before the entry is removed; an
                // InterruptedException is rethrown, leaving this and any later stale entries in
                // the map, and ends the watcher loop.
                td.monitor.finish(true);
                td.cru.reportCompleteNoFail();
                monitoredSessions.remove(td.pid);
            } catch (InterruptedException e) {
                logger.warn("Failed to stop monitoring for pid " + td.pid, e);
                throw e;
            }
        }
        logger.info("List of monitored pids: " + monitoredSessions.values().stream().map(s -> "" + s.pid).collect(Collectors.joining(",")));
    }

    /**
     * Copies the latest local CPU and RSS memory figures of the session's kernel onto the session;
     * does nothing if the session has no pid, its pid is not monitored, or it has no local process
     * data yet.
     */
    public void addMonitoringInfo(JupyterUtils.ActiveSession session) {
        if (session.kernelPid == null) {
            return;
        }
        MonitoredSession monitored = monitoredSessions.get(session.kernelPid);
        if (monitored == null || monitored.cru == null || monitored.cru.localProcess == null) {
            return;
        }
        ComputeResourceUsage.LocalProcessResourceUsageData localProcess = monitored.cru.localProcess;
        session.localCPU = localProcess.cpuCurrent;
        Long vmRSSMB = localProcess.vmRSSMB;
        // Memory is copied only when known, so an earlier value on the session is kept when
        // vmRSSMB is null; CPU is copied as is.
        if (vmRSSMB != null) {
            session.localMemoryRSSMB = vmRSSMB;
        }
        
    }

    private static DKULogger logger = DKULogger.getLogger("dku.resourceusage.jupyter");        
}
