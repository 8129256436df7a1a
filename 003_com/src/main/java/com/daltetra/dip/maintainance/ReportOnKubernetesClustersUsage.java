/*
 * Reports Kubernetes cluster usage on a schedule, never concurrently with itself. In one read
 * transaction it loads general settings and collects the ids of clusters that use the Kubernetes
 * architecture and are running. Acting as internal admin, it then gathers and reports usage for
 * each of those clusters, and optionally for the inherited global cluster. A failure on one
 * cluster is logged as a warning and does not stop the others.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageGatherer;
import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class ReportOnKubernetesClustersUsage implements Job {
    @Autowired TransactionService transactionService;
    @Autowired ComputeResourceUsageReportingService reportingService;
    @Autowired ClustersDAO clustersDAO;
    @Autowired GeneralSettingsDAO generalSettingsDAO;


    /**
     * Autowires the fields through SpringUtils, because the scheduler, not Spring, creates the
     * instance.
     */
    public ReportOnKubernetesClustersUsage() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            List<String> clusters = new ArrayList<>();
            AuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            GeneralSettingsDAO.GeneralSettings gs = null;
            // If this read throws IOException, it is logged and the run continues with the cluster
            // ids collected before the failure, possibly none.
            try (Transaction t = transactionService.beginRead()) {
                gs = generalSettingsDAO.getUnsafe();
                for (Cluster c : clustersDAO.listUnsafe()) {
                    if (c.architecture == Cluster.ClusterArchitecture.KUBERNETES &&
                            c.state == Cluster.ClusterState.RUNNING)
                        clusters.add(c.id);
                }
            } catch (IOException e) {
                logger.warn("Failed to list clusters", e);
            }

            for (String cluster : clusters) {
                // An explicit selection pins the gatherer to this cluster id rather than to
                // inherited settings.
                ClusterSelection cs = new ClusterSelection();
                cs.clusterId = cluster;
                cs.clusterMode = ClusterSelection.ClusterMode.EXPLICIT_CLUSTER;
                try {
                    KubernetesClusterUsageStatus status = new KubernetesClusterUsageGatherer(authCtx, cs, gs.computeResourceUsageReportingSettings).getUsageStatus();
                    reportingService.reportK8SClusterStatus(status);
                } catch (Exception e) {
                    logger.warn("Failed to report on Kubernetes cluster "+ cluster +" usage", e);
                }
            }

            // "inherit"/global cluster
            if (gs != null && gs.computeResourceUsageReportingSettings.includeBuiltinCluster) {
                // INHERIT mode with no cluster id targets the global built-in cluster; it is
                // reported only when the settings include it.
                ClusterSelection cs = new ClusterSelection();
                cs.clusterMode = ClusterSelection.ClusterMode.INHERIT;
                try {
                    KubernetesClusterUsageStatus status = new KubernetesClusterUsageGatherer(authCtx, cs, gs.computeResourceUsageReportingSettings).getUsageStatus();
                    reportingService.reportK8SClusterStatus(status);
                } catch (Exception e) {
                    logger.warn("Failed to report on global Kubernetes cluster usage", e);
                }
            }
        } finally {
            DKULogger.endCurrentCall();
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.maint.tmp");
}
