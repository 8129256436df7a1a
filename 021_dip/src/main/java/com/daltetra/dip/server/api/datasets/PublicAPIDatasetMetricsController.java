/*
 * Serves two read-only GET endpoints on a dataset's metrics: the latest computed values, and the
 * value history of one metric. Each handler resolves the caller, checks the READ_METADATA
 * privilege on the dataset and loads it inside a read transaction. It then queries the metrics
 * service after that transaction has closed. The partition id from the path is turned into a
 * Partition through the dataset's partitioning schema. The history endpoint also resolves the
 * metricLookup parameter against the last known metrics to find the metric id, and answers
 * not-found when nothing matches.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets/{datasetName}")
public class PublicAPIDatasetMetricsController extends PublicAPIControllerBase {
    /**
     * The `.+` pattern on the partition variable keeps dots in the id, which Spring would
     * otherwise treat as a file extension and strip.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/metrics/last/{partition:.+}", method = RequestMethod.GET)
    public void getLastValuesOnDataset(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                       @PathVariable String datasetName,
                                       @PathVariable String partition) throws Exception {

        Dataset dataset;
        // The read transaction spans the permission check and the dataset's load; the metrics are
        // read after it.
        try(Transaction transaction = transactionService.beginRead();) {
            // The location identifies the dataset for the privilege check; a caller lacking
            // READ_METADATA is stopped before the dataset is loaded.
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkDatasetPrivileges(authCtx,
                loc,
                Privileges.DatasetLevelPrivilegeType.READ_METADATA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        // A blank partition lists dataset-level metrics without a partition argument; the
        // dataset's displayedState is passed when it has metrics settings and null otherwise.
        if (StringUtils.isBlank(partition)) {
            //no partition specified: only get non-partition base metrics
            writeJSON(resp,
                metricsService.listComputedMetrics_NT(dataset, MetricTargetType.DATASET,
                    dataset.getModel().getMetrics() != null ? dataset.getModel().getMetrics().displayedState : null,
                    true)
            );
        } else {
            // The partition id is interpreted through the dataset's partitioning schema, so the
            // same id string can map to different partitions on differently partitioned datasets.
            Partition partitionSpec = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);

            writeJSON(resp,
                metricsService.listComputedMetrics_NT(dataset,
                    MetricTargetType.DATASET, partitionSpec,
                    dataset.getModel().getMetrics() != null ? dataset.getModel().getMetrics().displayedState : null,
                    true)
            );
        }
    }

    /**
     * Same authorization and loading flow as the last-values endpoint; metricLookup is a required
     * query parameter, so requests without it are rejected by Spring before this method runs.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/metrics/history/{partition:.+}", method = RequestMethod.GET)
    public void getHistoryValuesOnDataset(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                          @PathVariable String datasetName,
                                          @PathVariable String partition,
                                          @RequestParam String metricLookup ) throws Exception {
        // Built outside the transaction because it is used both for the privilege check and for
        // the full dataset name in the not-found message.
        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
        Dataset dataset;
        try(Transaction transaction = transactionService.beginRead();) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkDatasetPrivileges(authCtx,
                loc,
                Privileges.DatasetLevelPrivilegeType.READ_METADATA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        Partition partitionSpec = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);

        // The last known metrics are the catalogue metricLookup is resolved against, so a metric
        // that has never been computed on the dataset cannot be found here.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(dataset, MetricTargetType.DATASET);

        Metric lookedUpMetric = metricsService.lookupMetric(metricLookup, lastMetrics);

        // An unknown lookup raises NotFoundException naming both the lookup string and the
        // dataset's full name.
        if (lookedUpMetric == null) {
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on dataset " + loc.getFullName() + ".");
        }
        // History is fetched by the resolved metric's id rather than by the raw lookup string,
        // restricted to the parsed partition.
        writeJSON(resp,
            metricsService.getMetricData_NT(dataset, MetricTargetType.DATASET, partitionSpec, lookedUpMetric.getId(),
                true)
        );
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private MetricsService metricsService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    static DKULogger logger = DKULogger.getLogger("dku.datasets.metrics.api");

}
