/*
 * Defines the "basic" probe, which reports three whole-number metrics for a dataset or managed
 * folder: total size, file count and column count. The probe type decides which of these apply to
 * an object from whether a dataset is filesystem-like or editable, and it hands out one computer
 * per metric. Each computer first answers handles() with a run for its own metric and target. Its
 * getAggregate() then reads the engine callbacks (dataset handler, folder handler, current
 * partition or all partitions) and returns the value as a decimal string, or null when none can be
 * produced. Metric ids round-trip through BasicMetricSerializer as the type plus the enum constant
 * name.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.EditableDatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.HTTPDatasetHandler;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListing;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListingItem;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.BasicMetricsEngineCallbacks;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.BasicMetricsEngineComputer;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine.BasicMetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Probe type that needs no configuration and is not chosen by the user; the set of metrics it
 * offers depends only on the target object.
 */
public class BasicProbeType extends ProbeType {
    /**
     * Has no fields because the probe has nothing to configure; getParamsClazz reports this class.
     */
    public static class BasicProbeConfiguration implements ProbeConfiguration {
    }

    @SuppressWarnings("unused")
    public static class BasicProbeHint {
        /**
         * Flags telling a caller of listSelectableMetrics which of the three metrics can be
         * selected for the object.
         */
        boolean hasSize, hasCountFiles, hasCountColumns;
    }

    /**
     * The meanings service is unused. Each computer accepts only its own metric in handles(), so
     * at most one of the three claims any metric, and list order does not affect dispatch.
     */
    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        List<MetricComputer> list = Lists.newArrayList();
        list.add(new SizeComputer());
        list.add(new FileCountComputer());
        list.add(new ColumnCountComputer());
        return list;
    }

    /**
     * The constant names are written into metric ids and read back with valueOf, so renaming a
     * constant makes stored ids unreadable.
     */
    public static enum BasicMetrics {
        SIZE, COUNT_FILES, COUNT_COLUMNS
    }

    /**
     * A metric of the "basic" family with a BIGINT value, tied to the whole object rather than to
     * a column.
     */
    public static class BasicMetric extends Metric {
        public BasicMetrics metricType;

        public BasicMetric(BasicMetrics metricType) {
            super("basic", Type.BIGINT);
            this.metricType = metricType;
            // metricType is assigned before the id is serialized, because the id is derived from
            // this object.
            this.id = Metric.serializeMetric(this);
        }

        public BasicMetrics getMetricType() {
            return metricType;
        }

        @Override

        public Probe getMatchingProbe(List<Probe> probes) {

            // The probe takes no configuration, so a fresh probe of this type always matches.

            return new Probe(getType())

                    .withConfiguration(new BasicProbeConfiguration())

                    .withMeta(ProbeType.getProbeType(TYPE).getMeta());

        }


        /**
         * Reads the shared static map, which holds entries only after a BasicProbeType has been
         * constructed.
         */
        @Override
        public MetricMetadata getMeta() {
            return metadataPerType.get(metricType);
        }

        @Override
        public String getColumn() {
            // Null because none of the basic metrics belongs to a column.
            return null;
        }

        @Override
        public String getColumnInvariantId(String columnInvariantEncoding) {
            // The column encoding is ignored; with no column involved, the plain metric id is
            // already invariant.
            return getId();
        }
    }

    /**
     * Shared by all instances and filled by the constructor; each construction rewrites the same
     * three entries with equal values.
     */
    private static Map<BasicMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    public BasicProbeType() {
        metadataPerType.put(BasicMetrics.SIZE, new MetricMetadata().withName("Size").withFullName("Size").withFormat("filesize"));
        metadataPerType.put(BasicMetrics.COUNT_FILES, new MetricMetadata().withName("File count").withFullName("File count"));
        metadataPerType.put(BasicMetrics.COUNT_COLUMNS, new MetricMetadata().withName("Column count").withFullName("Column count"));

        // Ties this instance to the "basic" type string, which is also the prefix of metric ids
        // and the probe type of each computer.
        this.type = TYPE;
    }

    public final static String TYPE = "basic";

    @Override
    public List<Metric> listBuildableMetrics(Object object, MetricTargetType targetType) {
        List<Metric> list = Lists.newArrayList();

        // Datasets: a filesystem-like one yields SIZE, COUNT_FILES and COUNT_COLUMNS; an editable,
        // non-filesystem one yields SIZE and COUNT_COLUMNS; any other yields COUNT_COLUMNS alone.
        if (targetType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            // The editable check applies only when the dataset is not filesystem-like, so size is added once.
            if (DatasetInspector.isFSLike(dataset)) {
                list.add(new BasicMetric(BasicMetrics.SIZE));
                list.add(new BasicMetric(BasicMetrics.COUNT_FILES));
            } else if (DatasetInspector.isEditable(dataset)) {
                list.add(new BasicMetric(BasicMetrics.SIZE));
            }
            list.add(new BasicMetric(BasicMetrics.COUNT_COLUMNS));
        } else if (targetType == MetricTargetType.MANAGED_FOLDER){
            list.add(new BasicMetric(BasicMetrics.SIZE));
            list.add(new BasicMetric(BasicMetrics.COUNT_FILES));
        }
        return list;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> metrics = Lists.newArrayList();

        if (objectType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            if (DatasetInspector.isFSLike(dataset)) {
                metrics.add(new BasicMetric(BasicMetrics.SIZE));
                metrics.add(new BasicMetric(BasicMetrics.COUNT_FILES));
            } else if (DatasetInspector.isEditable(dataset)) {
                metrics.add(new BasicMetric(BasicMetrics.SIZE));
            }
            metrics.add(new BasicMetric(BasicMetrics.COUNT_COLUMNS));
        } else if (objectType == MetricTargetType.MANAGED_FOLDER){
            metrics.add(new BasicMetric(BasicMetrics.SIZE));
            metrics.add(new BasicMetric(BasicMetrics.COUNT_FILES));
        } else {
            metrics.add(new BasicMetric(BasicMetrics.SIZE));
            metrics.add(new BasicMetric(BasicMetrics.COUNT_FILES));
            metrics.add(new BasicMetric(BasicMetrics.COUNT_COLUMNS));
        }

        return metrics;
    }

    @Override
    public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType targetType) {
        if (targetType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) object;
            BasicProbeHint hint = new BasicProbeHint();
            // Column count is offered for every dataset, whatever its storage.
            hint.hasCountColumns = true;

            if (DatasetInspector.isFSLike(dataset)) {
                hint.hasSize = true;
                hint.hasCountFiles = true;
            }
            // An independent check rather than else-if; for a dataset that is both filesystem-like
            // and editable it sets hasSize a second time, so the outcome matches the rule in
            // listBuildableMetrics.
            if (DatasetInspector.isEditable(dataset)) {
                hint.hasSize = true;
            }

            return hint;
        } else if (targetType == MetricTargetType.MANAGED_FOLDER){
            BasicProbeHint hint = new BasicProbeHint();
            hint.hasSize = true;
            hint.hasCountFiles = true;
            return hint;
        } else {
            // Targets other than datasets and managed folders get no hint.
            return null;
        }
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        // No configuration can be derived from columns for this probe, so null is returned.
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        // A fresh instance carries nothing beyond the type; constructing it also refills the
        // shared metadata map.
        return new BasicProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return BasicProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        // Level 0 with a fixed display name; the values do not vary with the target.
        return new ProbeMetadata()
                .withLevel(0)
                .withName("Basic data");
    }

    @Override
    public boolean isUserSelectedProbe() {
        // The probe is not one the user selects.
        return false;
    }

    public static class BasicMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Any metric that is not a BasicMetric is rejected with a coded error instead of
            // producing an id.
            if (!(metric instanceof BasicMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            } else {
                BasicMetric basicMetric = (BasicMetric) metric;
                // For example, a SIZE metric becomes the id built from the parts "basic" and
                // "SIZE".
                return Metric.buildMetricIdFromParts(TYPE, basicMetric.getMetricType().name());
            }
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // The id must split into exactly two parts, the first being "basic". An unknown second
            // part makes valueOf throw IllegalArgumentException rather than the coded error.
            if (parts.size() != 2 || !parts.get(0).equals(TYPE)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + getClass().getSimpleName() + " does not handle " + metricId);
            } else {
                return new BasicMetric(BasicMetrics.valueOf(parts.get(1)));
            }
        }
    }

    /**
     * Computes SIZE in bytes, as a string, for datasets and managed folders.
     */
    public static class SizeComputer extends BasicMetricsEngineComputer {
        public SizeComputer() {}

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Accepts SIZE only for filesystem-like or editable datasets, or for any managed
            // folder, which matches where SIZE is offered; otherwise null means this computer does
            // not handle the request.
            if (metric instanceof BasicMetric && ((BasicMetric)metric).getMetricType() == BasicMetrics.SIZE) {
                if (objectType == MetricTargetType.DATASET) {
                    Dataset dataset = (Dataset) object;
                    if (DatasetInspector.isFSLike(dataset) || DatasetInspector.isEditable(dataset)) {
                        return new BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                    }
                } else if (objectType == MetricTargetType.MANAGED_FOLDER) {
                    return new BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                }
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngineCallbacks engine,
                MetricComputation metricComputation) throws Exception {
            if (engine.getDataset() != null) {
                // Editable handlers are checked first, so a handler that is also filesystem-based
                // reports the data file size and not the sum over partitions.
                if (engine.getDatasetHandler() instanceof EditableDatasetHandler) {
                    EditableDatasetHandler handler = (EditableDatasetHandler) engine.getDatasetHandler();
                    return Long.toString(handler.getDataFileSize());
                } else if (engine.getDatasetHandler() instanceof AbstractFSDatasetHandler) {
                    AbstractFSDatasetHandler handler = (AbstractFSDatasetHandler) engine.getDatasetHandler();
                    // A single partition is being computed. A FilePartition is used directly;
                    // otherwise the handler is asked to split on a filter that selects only that
                    // partition.
                    if (!MetricsComputationService.isFullDataset(engine.getDataset(), engine.getPartition())) {
                        FilePartition filePartition = null;
                        if (engine.getPartition() instanceof FilePartition) {
                            filePartition = (FilePartition) engine.getPartition();
                        } else {
                            logger.info("Enumerating FS to get size of partition " + engine.getPartition().id());
                            InputFilter filter = new InputFilter().withSelectedPartition(engine.getPartition());
                            List<Partition> fpl = handler.getFilterSplits(filter).getMatchingPartitions();
                            // The result is used only when exactly one partition matches; zero or
                            // several matches leave it null, and the method returns null.
                            if (fpl.size() == 1) {
                                filePartition = (FilePartition) fpl.get(0);
                            }
                        }
                        if (filePartition != null) {
                            return Long.toString(filePartition.getTotalSize());
                        } else {
                            return null;
                        }
                    } else {
                        logger.info("Enumerating FS to get size of all partitions " + engine.getPartition().id());
                        long totalSize = 0;
                        // Whole dataset: sums the total size over all partitions and skips any
                        // that is not a FilePartition, so partitions of 100 and 250 bytes give
                        // "350".
                        for (Partition partition : engine.getPartitions()) {
                            if (partition instanceof FilePartition) {
                                totalSize += ((FilePartition) partition).getTotalSize();
                            }
                        }
                        return Long.toString(totalSize);
                    }
                } else if (engine.getDatasetHandler() instanceof HTTPDatasetHandler) {
                    HTTPDatasetHandler handler = (HTTPDatasetHandler) engine.getDatasetHandler();
                    if (!MetricsComputationService.isFullDataset(engine.getDataset(), engine.getPartition())) {
                        FilePartition filePartition = null;
                        if (engine.getPartition() instanceof FilePartition) {
                            filePartition = (FilePartition) engine.getPartition();
                        } else {
                            logger.info("Enumerating FS to get size of partition " + engine.getPartition().id());
                            InputFilter filter = new InputFilter().withSelectedPartition(engine.getPartition());
                            List<Partition> fpl = handler.getFilterSplits(filter).getMatchingPartitions();
                            if (fpl.size() == 1) {
                                filePartition = (FilePartition) fpl.get(0);
                            }
                        }
                        if (filePartition != null) {
                            return Long.toString(filePartition.getTotalSize());
                        } else {
                            return null;
                        }
                    } else {
                        logger.info("Enumerating FS to get size of all partitions " + engine.getPartition().id());
                        long totalSize = 0;
                        for (Partition partition : engine.getPartitions()) {
                            if (partition instanceof FilePartition) {
                                totalSize += ((FilePartition) partition).getTotalSize();
                            }
                        }
                        return Long.toString(totalSize);
                    }
                }

                // A dataset whose handler is none of the three kinds gets no size.
                return null;
            } else if (engine.getFolder() != null){
                // The folder listing for the current partition is summed item by item; an empty
                // listing gives "0".
                ManagedFolderListing files = engine.getManagedFolderHandler().listFS(engine.getPartition(), true, false);
                long totalSize = 0;
                for (ManagedFolderListingItem file : files.items) {
                    totalSize += file.size;
                }
                return Long.toString(totalSize);
            } else {
                // Neither a dataset nor a folder is attached to the engine, so nothing is
                // computed.
                return null;
            }
        }
    }

    /**
     * Computes COUNT_FILES for filesystem-like datasets and for managed folders.
     */
    public static class FileCountComputer extends BasicMetricsEngineComputer {
        public FileCountComputer() {}

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof BasicMetric && ((BasicMetric)metric).getMetricType() == BasicMetrics.COUNT_FILES) {
                // Only filesystem-like datasets qualify, and the object is cast to Dataset only
                // after the target type has been checked.
                if (objectType == MetricTargetType.DATASET && DatasetInspector.isFSLike((Dataset)object)) {
                    return new BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                } else if (objectType == MetricTargetType.MANAGED_FOLDER) {
                    return new BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                }
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngineCallbacks engine,
                MetricComputation metricComputation) throws Exception {
            if (engine.getDataset() != null) {
                DatasetHandler handler = engine.getDatasetHandler();
                // Dispatches on the handler kind; any other handler gives null.
                if (handler instanceof AbstractFSDatasetHandler) {
                    return getAggregateFSDataset(engine, (AbstractFSDatasetHandler) handler);
                } else if (handler instanceof HTTPDatasetHandler) {
                    return getAggregateHTTPDataset(engine, (HTTPDatasetHandler) handler);
                } else {
                    return null;
                }
            } else if (engine.getFolder() != null){
                ManagedFolderListing files = engine.getManagedFolderHandler().listFS(engine.getPartition(), true, false);
                // The count is the number of items that listFS returns for the current partition.
                return Long.toString(files.items.size());
            } else {
                return null;
            }
        }

        /**
         * File count for a filesystem-based dataset, resolved the same way as size: one partition
         * or all of them.
         */
        private String getAggregateFSDataset(BasicMetricsEngineCallbacks engine, AbstractFSDatasetHandler handler) throws Exception {
            if (!MetricsComputationService.isFullDataset(engine.getDataset(), engine.getPartition())) {
                FilePartition filePartition = null;
                if (engine.getPartition() instanceof FilePartition) {
                    filePartition = (FilePartition) engine.getPartition();
                } else {
                    logger.info("Enumerating FS to get partition files of " + engine.getPartition().id());
                    InputFilter filter = new InputFilter().withSelectedPartition(engine.getPartition());
                    List<Partition> fpl = handler.getFilterSplits(filter).getMatchingPartitions();
                    // As with size, the count comes only from a single unambiguous match;
                    // otherwise the method returns null.
                    if (fpl.size() == 1) {
                        filePartition = (FilePartition) fpl.get(0);
                    }
                }
                if (filePartition != null) {
                    return Long.toString(filePartition.getNbFiles());
                } else {
                    return null;
                }
            } else {
                logger.info("Enumerating FS to get all partition files");
                int fileCount = 0;
                // Every partition returned for the whole dataset is cast to FilePartition, unlike
                // the size sum, so this path expects nothing else; two partitions of 3 and 4 files
                // give "7".
                for (Partition partition : engine.getPartitions()) {
                    fileCount += ((FilePartition)partition).getNbFiles();
                }
                return Integer.toString(fileCount);
            }
        }

        /**
         * File count for an HTTP dataset, taken as the number of paths in each partition's split.
         */
        private String getAggregateHTTPDataset(BasicMetricsEngineCallbacks engine, HTTPDatasetHandler handler) throws Exception {
            if (!MetricsComputationService.isFullDataset(engine.getDataset(), engine.getPartition())) {
                Partition partition = engine.getPartition();
                // Without a current partition in the single-partition case, no count is returned.
                if (partition != null) {
                    return Long.toString(handler.getPartitionSplit(partition).getPaths().size());
                } else {
                    return null;
                }
            } else {
                logger.info("Enumerating FS to get all partition files");
                int fileCount = 0;
                for (Partition partition : engine.getPartitions()) {
                    // Sums the path counts of every partition's split; with no partitions the
                    // result is "0".
                    fileCount += handler.getPartitionSplit(partition).getPaths().size();
                }
                return Integer.toString(fileCount);
            }
        }
    }

    /**
     * Computes COUNT_COLUMNS, for datasets only.
     */
    public static class ColumnCountComputer extends BasicMetricsEngineComputer {
        public ColumnCountComputer() {}

        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Managed folders and other targets are declined by returning null.
            if (metric instanceof BasicMetric && ((BasicMetric)metric).getMetricType() == BasicMetrics.COUNT_COLUMNS) {
                if (objectType == MetricTargetType.DATASET) {
                    return new BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1));
                }
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngineCallbacks engine,
                MetricComputation metricComputation) throws Exception {
            if (engine.getDataset() != null) {
                // Counts the columns of the dataset's schema; the current partition plays no part,
                // so every partition reports the same value.
                Schema schema = engine.getDataset().getSchema();
                return Integer.toString(schema.getColumns().size());
            } else {
                return null;
            }
        }
    }

    /**
     * Shared logger for the enumeration messages written by the size and file-count computers.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.basic");
}
