/*
 * Supplies stored metric values and history for checks on a managed folder, optionally restricted
 * to one partition. Unlike the dataset context, it has no freshly computed values to merge. Every
 * lookup goes to the jobs database with a location built from the folder's own project key and id,
 * not from the context's project key.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.collect.Maps;

import java.util.List;

public class ManagedFolderCheckContext extends AbstractCheckContext {
    public final ManagedFolder managedFolder;
    public final Partition partition;

    /**
     * The savedModel argument is stored as managedFolder.
     */
    public ManagedFolderCheckContext(ManagedFolder savedModel, Partition partition, long timeCheck,
                                     ReadWriteJobsInternalDB jobsDatabaseService, APITicketService.Ticket ticket, String projectKey) {
        super(timeCheck, jobsDatabaseService, ticket, projectKey);
        this.managedFolder = savedModel;
        this.partition = partition;
    }

    public Partition getPartition() {
        return partition;
    }

    /**
     * Fills lastValues once, keyed by metric id. Later calls change nothing while the map is
     * non-null.
     */
    @Override
    public void ensureLastValues() throws Exception {
        if (lastValues == null) {
            lastValues = Maps.newHashMap();
            AnyLoc loc = new AnyLoc(this.managedFolder.projectKey, this.managedFolder.id);

            for (ReadOnlyJobsInternalDB.MetricDataPoint computed : jobsDatabaseService.getLastMetrics(loc, partition == null ? null : partition.id())) {
                lastValues.put(computed.metric.getId(), computed);
            }
        }
    }

    @Override
    public List<ReadOnlyJobsInternalDB.MetricDataPoint> getHistory(String metricId) throws Exception {
        AnyLoc loc = new AnyLoc(this.managedFolder.projectKey, this.managedFolder.id);

        return jobsDatabaseService.getMetrics(loc, partition == null ? null : partition.id(), metricId);
    }

    /**
     * The target is sent as "projectKey.folderId". A folder without a partition uses the partition
     * string "NP".
     */
    @Override
    public CheckParameters setParamsForPythonChecks() throws Exception {
        return new CheckParameters(
                MetricTargetType.MANAGED_FOLDER,
                getPartition() != null ? getPartition().id() : "NP",
                managedFolder.projectKey + "." + managedFolder.id);
    }
}
