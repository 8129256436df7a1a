/*
 * Reports how much storage the datasets and managed folders bound to one connection use, and
 * triggers refreshes of their metrics. The listing methods scan projects inside read transactions
 * and keep items whose params name the connection. computeDataPoints turns each item into a
 * DataPoint from cached size and item-count metrics, and aggregateByProject and aggregateGlobally
 * roll those points into StorageUsageOverview totals. The update methods collect the same kind of
 * items and hand them to the metrics status service, returning its future.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.metrics.Model;
import com.daltetra.dip.metrics.probes.BasicProbeType;
import com.daltetra.dip.metrics.probes.RecordsProbeType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.metrics.DataStoreMetricsStatusService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.LazyHashMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionDataReportingService {

    private final TransactionService transactionService;
    private final ProjectsService projectsService;
    private final DatasetsDAO datasetsDAO;
    private final ManagedFolderDAO managedFolderDAO;
    private final DatasetAccessService datasetAccessService;
    private final DatasetMetricsStatusService datasetMetricsStatusService;
    private final DataStoreMetricsStatusService dataStoreMetricsStatusService;
    /**
     * Result of getConnectionData_NT: one overview for the whole connection plus one per project
     * that has at least one matching dataset or folder.
     */
    public static class ConnectionData {
        /**
         * aggregateGlobally fills only the dataset and folder fields of this overview and leaves
         * its key and totalSize at their defaults.
         */
        StorageUsageOverview global;
        public List<StorageUsageOverview> byProject = new ArrayList<>();
    }

    /**
     * Per-project detail returned by getConnectionProjectData_NT, with one point per dataset and
     * per managed folder rather than totals.
     */
    public static class ProjectData {
        public String projectKey;
        public List<DataPoint> datasetDataPoints = new ArrayList<>();
        public List<DataPoint> managedFolderDataPoints = new ArrayList<>();
    }

    /**
     * Totals for one scope, a project or the whole connection; key holds the project key and stays
     * null for the global overview. totalSize adds dataset and folder sizes together.
     */
    public static class StorageUsageOverview {
        public String key;

        public Model.AggregatedDatasetsMetricValue totalSize = new Model.AggregatedDatasetsMetricValue();

        public int nbDatasets;
        public Model.AggregatedDatasetsMetricValue datasetsSize = new Model.AggregatedDatasetsMetricValue();
        /**
         * records is filled from the record-count metric of datasets.
         */
        public Model.AggregatedDatasetsMetricValue records = new Model.AggregatedDatasetsMetricValue();

        public int nbManagedFolders;
        public Model.AggregatedDatasetsMetricValue managedFoldersSize = new Model.AggregatedDatasetsMetricValue();
        /**
         * fileCount is filled from the file-count metric of managed folders.
         */
        public Model.AggregatedDatasetsMetricValue fileCount = new Model.AggregatedDatasetsMetricValue();
    }

    /**
     * One dataset or managed folder: dataStoreId is its name, dataStoreName is its display name
     * when it has one, and itemCount holds records for datasets or files for folders.
     */
    public static class DataPoint {
        public String projectKey;
        public String dataStoreName;
        public String dataStoreId;
        public Model.AggregatedDatasetsMetricValue size;
        public Model.AggregatedDatasetsMetricValue itemCount;
    }

    /**
     * Metric ids are derived once from the probe types and used both to request cached values and
     * to look them up in the returned map.
     */
    private static final String SIZE_METRIC_ID = new BasicProbeType.BasicMetric(BasicProbeType.BasicMetrics.SIZE).getId();

    private static final String FILE_COUNT_METRIC_ID = new BasicProbeType.BasicMetric(BasicProbeType.BasicMetrics.COUNT_FILES).getId();

    private static final String RECORD_COUNT_METRIC_ID = new RecordsProbeType.RecordsMetric(RecordsProbeType.RecordsMetrics.COUNT_RECORDS).getId();

    @Autowired
    public ConnectionDataReportingService(TransactionService transactionService, ProjectsService projectsService,
                                          DatasetsDAO datasetsDAO, ManagedFolderDAO managedFolderDAO,
                                          DatasetAccessService datasetAccessService, DatasetMetricsStatusService datasetMetricsStatusService,
                                          DataStoreMetricsStatusService dataStoreMetricsStatusService) {
        this.transactionService = transactionService;
        this.projectsService = projectsService;
        this.datasetsDAO = datasetsDAO;
        this.managedFolderDAO = managedFolderDAO;
        this.datasetAccessService = datasetAccessService;
        this.datasetMetricsStatusService = datasetMetricsStatusService;
        this.dataStoreMetricsStatusService = dataStoreMetricsStatusService;
    }

    /**
     * Lists every dataset and managed folder of the connection across all projects, builds their
     * data points, then aggregates them per project and for the connection as a whole. Ratios
     * inside the points are relative to their own list, so datasets and folders are measured
     * separately.
     */
    public ConnectionData getConnectionData_NT(String connectionId) throws Exception {
        ConnectionData cd = new ConnectionData();
        List<Dataset> datasets = listDatasetOfConnection_NT(connectionId);
        logger.infoV("Connection %s is used by %d datasets", connectionId, datasets.size());
        List<ManagedFolder> managedFolders = listManagedFoldersOfConnection_NT(connectionId);
        logger.infoV("Connection %s is used by %d manage folders", connectionId, managedFolders.size());
        List<DataPoint> dataSetDataPoints = computeDataPoints(datasets, SIZE_METRIC_ID, RECORD_COUNT_METRIC_ID);
        List<DataPoint> managedFolderDataPoints = computeDataPoints(managedFolders, SIZE_METRIC_ID, FILE_COUNT_METRIC_ID);
        cd.byProject = aggregateByProject(dataSetDataPoints, managedFolderDataPoints);
        cd.global = aggregateGlobally(dataSetDataPoints, managedFolderDataPoints);

        return cd;
    }

    /**
     * Same listing restricted to one project, returning the raw data points without aggregation;
     * ratios are relative within the project's datasets and within its folders.
     */
    public ProjectData getConnectionProjectData_NT(String connectionId, String projectKey) throws Exception {
        ProjectData pd = new ProjectData();
        pd.projectKey = projectKey;
        List<Dataset> datasets = listDatasetOfConnectionAndProject_NT(connectionId, projectKey);
        List<ManagedFolder> managedFolders = listManagedFoldersOfConnectionAndProject_NT(connectionId, projectKey);
        logger.infoV("Connection %s is used by %d datasets in %s", connectionId, datasets.size(), projectKey);
        pd.datasetDataPoints = computeDataPoints(datasets, SIZE_METRIC_ID, RECORD_COUNT_METRIC_ID);
        pd.managedFolderDataPoints = computeDataPoints(managedFolders, SIZE_METRIC_ID, FILE_COUNT_METRIC_ID);
        return pd;
    }

    /**
     * Joins the project's datasets and folders on the connection so that a single call to the
     * status service refreshes both kinds.
     */
    public FutureResponse<?> updateForProject(AuthCtx user, String connectionId, final String projectKey, boolean computeRecords, boolean forceRecompute) throws Exception {
        List<? extends Partitionable> dataStores = Stream.concat(listDatasetOfConnectionAndProject_NT(connectionId, projectKey).stream(),
            listManagedFoldersOfConnectionAndProject_NT(connectionId, projectKey).stream()).toList();
        return updateStatusForDataStores(user, dataStores, computeRecords, forceRecompute);
    }

    public FutureResponse<?> updateForDataset(AuthCtx user, final String projectKey, final String datasetName, boolean computeRecords, boolean forceRecompute) throws Exception {
        List<? extends Partitionable> datasets;
        // The read transaction covers only the lookup; the refresh runs after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            datasets = List.of(datasetAccessService.getMandatoryUnsafe(projectKey, datasetName));
        }
        return updateStatusForDataStores(user, datasets, computeRecords, forceRecompute);
    }

    public FutureResponse<?> updateForManagedFolder(AuthCtx user, final String projectKey, final String managedFolderName, boolean forceRecompute) throws Exception {
        List<? extends Partitionable> managedFolders;
        try (Transaction t = transactionService.beginRead()) {
            managedFolders = List.of(managedFolderDAO.getMandatoryUnsafe(projectKey, managedFolderName));
        }
        // Record counting does not apply to folders, so computeRecords is always passed as false
        // here.
        return updateStatusForDataStores(user, managedFolders, false, forceRecompute);
    }

    /**
     * Sets ratioOfTotal on each overview to its share of the sum over all overviews, separately
     * for each metric. Non-positive values are neither summed nor given a ratio, so their
     * ratioOfTotal keeps whatever it held. For records of 300 and 100 in two projects, the total
     * is 400 and the ratios are 0.75 and 0.25.
     */
    private void computeRatios(List<StorageUsageOverview> ret) {
        long totalRecordCount = 0;
        long totalDatasetsSize = 0;
        long totalFileCount = 0;
        long totalManagedFoldersSize = 0;
        long totalSize = 0;

        for (StorageUsageOverview adp : ret) {
            if (adp.records.totalValue > 0) {
                totalRecordCount += adp.records.totalValue;
            }
            if (adp.datasetsSize.totalValue > 0) {
                totalDatasetsSize += adp.datasetsSize.totalValue;
            }
            if (adp.fileCount.totalValue > 0) {
                totalFileCount += adp.fileCount.totalValue;
            }
            if (adp.managedFoldersSize.totalValue > 0) {
                totalManagedFoldersSize += adp.managedFoldersSize.totalValue;
            }
            if (adp.totalSize.totalValue > 0) {
                totalSize += adp.totalSize.totalValue;
            }
        }

        // The second pass divides only once the totals are known, and the zero guard keeps an
        // empty total from producing NaN or infinity.
        for (StorageUsageOverview adp : ret) {
            if (totalRecordCount > 0 && adp.records.totalValue > 0) {
                adp.records.ratioOfTotal = 1.0 * adp.records.totalValue / totalRecordCount;
            }
            if (totalDatasetsSize > 0 && adp.datasetsSize.totalValue > 0) {
                adp.datasetsSize.ratioOfTotal = 1.0 * adp.datasetsSize.totalValue / totalDatasetsSize;
            }
            if (totalFileCount > 0 && adp.fileCount.totalValue > 0) {
                adp.fileCount.ratioOfTotal = 1.0 * adp.fileCount.totalValue / totalFileCount;
            }
            if (totalManagedFoldersSize > 0 && adp.managedFoldersSize.totalValue > 0) {
                adp.managedFoldersSize.ratioOfTotal = 1.0 * adp.managedFoldersSize.totalValue / totalManagedFoldersSize;
            }
            if (totalSize > 0 && adp.totalSize.totalValue > 0) {
                adp.totalSize.ratioOfTotal = 1.0 * adp.totalSize.totalValue / totalSize;
            }
        }
    }

    private List<StorageUsageOverview> aggregateByProject(List<DataPoint> datasetDataPoints, List<DataPoint> managedFolderDataPoints) {
        // Creates an overview on the first use of a project key, so only projects with at least
        // one point appear in the result.
        LazyHashMap<String, StorageUsageOverview> lm = new LazyHashMap<>(StorageUsageOverview.class);
        for (DataPoint dp : datasetDataPoints) {
            StorageUsageOverview adp = lm.getOrCreate(dp.projectKey);
            adp.nbDatasets++;
            adp.key = dp.projectKey;
            adp.datasetsSize.merge(dp.size);
            // Both datasets and folders feed totalSize, so it holds the project's whole footprint
            // on the connection.
            adp.totalSize.merge(dp.size);
            adp.records.merge(dp.itemCount);
        }
        for (DataPoint dp : managedFolderDataPoints) {
            StorageUsageOverview adp = lm.getOrCreate(dp.projectKey);
            adp.nbManagedFolders++;
            adp.key = dp.projectKey;
            adp.managedFoldersSize.merge(dp.size);
            adp.totalSize.merge(dp.size);
            adp.fileCount.merge(dp.itemCount);
        }
        // Ratios are computed across the per-project overviews only; the global overview gets
        // none.
        List<StorageUsageOverview> ret = Lists.newArrayList(lm.values());
        computeRatios(ret);
        return ret;
    }

    /**
     * Sums all points into one overview that has no key; the item counts are kept apart, with
     * dataset records in records and folder files in fileCount.
     */
    private StorageUsageOverview aggregateGlobally(List<DataPoint> datasetDataPoints, List<DataPoint> managedFolderDataPoints) {
        StorageUsageOverview adp = new StorageUsageOverview();
        for (DataPoint dp : datasetDataPoints) {
            adp.nbDatasets++;
            adp.datasetsSize.merge(dp.size);
            adp.records.merge(dp.itemCount);
        }
        for (DataPoint dp : managedFolderDataPoints) {
            adp.nbManagedFolders++;
            adp.managedFoldersSize.merge(dp.size);
            adp.fileCount.merge(dp.itemCount);
        }
        return adp;
    }

    /**
     * Builds one DataPoint per item from cached metric values, without running a metric
     * computation. Only the two given metric ids are requested and read back.
     */
    private List<DataPoint> computeDataPoints(List<? extends Partitionable> dataStores, String sizeMetricId, String itemCountMetricId) throws Exception {
        List<DataPoint> dataPoints = new ArrayList<>();
        for (Partitionable dataStore : dataStores) {
            DataPoint dataPoint = new DataPoint();
            dataPoint.projectKey = dataStore.getProjectKey();
            dataPoint.dataStoreId = dataStore.getName();
            dataPoint.dataStoreName = getDataStoreName(dataStore);

            DataStoreMetricsStatusService.DataStoreSummaryStatus summaryStatus = dataStoreMetricsStatusService.getCachedSummaryStatus(dataStore, Set.of(sizeMetricId, itemCountMetricId));

            dataPoint.itemCount = new Model.AggregatedDatasetsMetricValue();
            // The map value is cast to SummedDatasetMetricValue and merged into a fresh aggregate,
            // so each point starts from empty totals.
            dataPoint.itemCount.merge((Model.SummedDatasetMetricValue) summaryStatus.metricIdToValueMap().get(itemCountMetricId));
            dataPoint.size = new Model.AggregatedDatasetsMetricValue();
            dataPoint.size.merge((Model.SummedDatasetMetricValue) summaryStatus.metricIdToValueMap().get(sizeMetricId));

            dataPoints.add(dataPoint);
            // Ratios are recomputed over all points gathered so far after each addition. The last
            // pass sees the full list and overwrites every positive value, so its shares are the
            // ones returned. For sizes 10 and 30, the shares end as 0.25 and 0.75.
            long totalRecords = 0;
            long totalSize = 0;
            for (DataPoint dp : dataPoints) {
                if (dp.itemCount.totalValue > 0) {
                    totalRecords += dp.itemCount.totalValue;
                }
                if (dp.size.totalValue > 0) {
                    totalSize += dp.size.totalValue;
                }
            }
            for (DataPoint dp : dataPoints) {
                if (totalRecords > 0 && dp.itemCount.totalValue > 0) {
                    dp.itemCount.ratioOfTotal = 1.0 * dp.itemCount.totalValue / totalRecords;
                }
                if (totalSize > 0 && dp.size.totalValue > 0) {
                    dp.size.ratioOfTotal = 1.0 * dp.size.totalValue / totalSize;
                }
            }
        }
        return dataPoints;
    }

    private String getDataStoreName(Partitionable dataStore) {
        // Taggable objects supply a display name; any other item falls back to its name, which is
        // also used as its id.
        if (dataStore instanceof TaggableObjectsService.TaggableObject taggableObject) {
            return taggableObject.getDisplayName();
        }
        return dataStore.getName();
    }

    private List<Dataset> listDatasetOfConnection_NT(String connectionId) throws IOException {
        return listDatasetOfConnection_NT(connectionId, List.of());
    }

    private List<Dataset> listDatasetOfConnectionAndProject_NT(String connectionId, String projectKey) throws IOException {
        return listDatasetOfConnection_NT(connectionId, List.of(projectKey));
    }

    /**
     * An empty project list means every project key from projectsService; otherwise only the given
     * keys are scanned. Items without params are skipped, and StringUtils.equals compares the
     * connection in a null-safe way.
     */
    private List<Dataset> listDatasetOfConnection_NT(String connectionId, List<String> optionalProjectKeyList) throws IOException {
        List<Dataset> datasets = new ArrayList<>();
        logger.infoV("Getting connection usage for %s", connectionId);
        try (Transaction t = transactionService.beginRead()) {
            List<String> effectiveProjectList;
            if (!optionalProjectKeyList.isEmpty()) {
                effectiveProjectList = optionalProjectKeyList;
            } else {
                effectiveProjectList = projectsService.listKeys();
            }
            for (String spProjectKey : effectiveProjectList) {
                for (SerializedDataset sd : datasetsDAO.listUnsafe(spProjectKey)) {
                    if (sd.getParams() != null && StringUtils.equals(connectionId, sd.getParams().getConnection())) {
                        // Serialized definitions are turned into Dataset objects so they can be
                        // passed on as Partitionable items.
                        datasets.add(Dataset.fromSerializedUnsafe(sd));
                    }
                }
            }
        }
        return datasets;
    }

    private List<ManagedFolder> listManagedFoldersOfConnection_NT(String connectionId) throws IOException {
        return listManagedFoldersOfConnection_NT(connectionId, List.of());
    }

    private List<ManagedFolder> listManagedFoldersOfConnectionAndProject_NT(String connectionId, String projectKey) throws IOException {
        return listManagedFoldersOfConnection_NT(connectionId, List.of(projectKey));
    }

    /**
     * Same scan as for datasets, but over managed folders, which are kept as listed without any
     * conversion.
     */
    private List<ManagedFolder> listManagedFoldersOfConnection_NT(String connectionId, List<String> optionalProjectKeyList) throws IOException {
        List<ManagedFolder> managedFolderList = new ArrayList<>();
        logger.infoV("Getting connection usage for %s", connectionId);
        try (Transaction t = transactionService.beginRead()) {
            List<String> effectiveProjectList;
            if (!optionalProjectKeyList.isEmpty()) {
                effectiveProjectList = optionalProjectKeyList;
            } else {
                effectiveProjectList = projectsService.listKeys();
            }
            for (String spProjectKey : effectiveProjectList) {
                for (ManagedFolder managedFolder : managedFolderDAO.listUnsafe(spProjectKey)) {
                    if (managedFolder.getParams() != null && StringUtils.equals(connectionId, managedFolder.getParams().getConnection())) {
                        managedFolderList.add(managedFolder);
                    }
                }
            }
        }
        return managedFolderList;
    }

    /**
     * All update paths go through here; computeRecords and forceRecompute are passed unchanged to
     * the status service, and its future is returned.
     */
    private FutureResponse<?> updateStatusForDataStores(AuthCtx user, List<? extends Partitionable> dataStores, boolean computeRecords, boolean forceRecompute) throws Exception {
        return datasetMetricsStatusService.refreshMultiSummaries_F(user, dataStores, computeRecords, forceRecompute);
    }

    /**
     * Shared by the listing and reporting methods for their progress messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku");
}
