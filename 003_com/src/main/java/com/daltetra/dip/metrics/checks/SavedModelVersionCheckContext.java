/*
 * Supplies check inputs for one version of a saved model: the latest metric values, the history of
 * one metric, and the parameters passed to Python checks. Every lookup in the jobs database is
 * keyed by a location built from the model's project key and id, plus the version string.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.collect.Maps;

import java.util.List;

public class SavedModelVersionCheckContext extends AbstractCheckContext {

    public final SavedModel savedModel;
    public final String version;

    public SavedModelVersionCheckContext(SavedModel savedModel, String version, long timeCheck, ReadWriteJobsInternalDB jobsDatabaseService, APITicketService.Ticket ticket, String projectKey) {
        super(timeCheck, jobsDatabaseService, ticket, projectKey);
        this.savedModel = savedModel;
        this.version = version;
    }

    @Override
    public void ensureLastValues() throws Exception {
        // Loads lazily on the first call only; later calls reuse the map even if it came back
        // empty. If two data points share a metric id, the later one in the list overwrites the
        // earlier.
        if (lastValues == null) {
            lastValues = Maps.newHashMap();

            AnyLoc loc = new AnyLoc(savedModel.projectKey, savedModel.id);
            for (ReadOnlyJobsInternalDB.MetricDataPoint computed : jobsDatabaseService.getLastMetrics(loc, version)) {
                lastValues.put(computed.metric.getId(), computed);
            }
        }
    }

    @Override
    public List<ReadOnlyJobsInternalDB.MetricDataPoint> getHistory(String metricId) throws Exception {
        // Not cached: each call queries the jobs database again.
        AnyLoc loc = new AnyLoc(savedModel.projectKey, savedModel.id);
        return jobsDatabaseService.getMetrics(loc, version, metricId);
    }

    @Override
    public AbstractCheckContext.CheckParameters setParamsForPythonChecks() throws Exception {
        // The model version takes the place of a partition id; for a model "m1" in project "PROJ"
        // the full name is "PROJ.m1".
        String partitionId = version;
        String fullName = savedModel.projectKey + "." + savedModel.id;
        MetricTargetType objectType = MetricTargetType.SAVED_MODEL;
        return new AbstractCheckContext.CheckParameters(objectType, partitionId, fullName);
    }
}
