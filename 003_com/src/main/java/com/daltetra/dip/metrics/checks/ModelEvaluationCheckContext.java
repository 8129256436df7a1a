/*
 * Supplies stored metric values and history for checks on one evaluation in a model evaluation
 * store. The evaluation id takes the place a partition id has in the other contexts: it is used to
 * read the last metrics, to read a metric's history, and as the partition value in the Python
 * check parameters. No freshly computed values are merged in.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.google.common.collect.Maps;

import java.util.List;

public class ModelEvaluationCheckContext extends AbstractCheckContext {
    public final ModelEvaluationStore mes;
    public final String evaluationId;

    public ModelEvaluationCheckContext(ModelEvaluationStore mes, String evaluationId, long timeCheck,
                                     ReadWriteJobsInternalDB jobsDatabaseService, APITicketService.Ticket ticket, String projectKey) {
        super(timeCheck, jobsDatabaseService, ticket, projectKey);
        this.mes = mes;
        this.evaluationId = evaluationId;
    }

    /**
     * Fills lastValues once from the store's location and the evaluation id, keyed by metric id.
     */
    @Override
    public void ensureLastValues() throws Exception {
        if (lastValues == null) {
            lastValues = Maps.newHashMap();
            for (ReadOnlyJobsInternalDB.MetricDataPoint computed : jobsDatabaseService.getLastMetrics(mes.getLoc(), evaluationId)) {
                lastValues.put(computed.metric.getId(), computed);
            }
        }
    }

    @Override
    public List<ReadOnlyJobsInternalDB.MetricDataPoint> getHistory(String metricId) throws Exception {
        return jobsDatabaseService.getMetrics(mes.getLoc(), evaluationId, metricId);
    }

    @Override
    public CheckParameters setParamsForPythonChecks() throws Exception {
        return new CheckParameters(
                MetricTargetType.MODEL_EVALUATION_STORE,
                evaluationId,
                mes.getFullName());
    }
}
