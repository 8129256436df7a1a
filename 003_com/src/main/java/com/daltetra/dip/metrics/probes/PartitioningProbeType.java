/*
 * Defines a probe that reports how many partitions a partitioned dataset or managed folder has and
 * which partition ids it holds. The probe type offers two metrics, a count and a list, and it
 * contributes four computers, one for each pair of target kind and metric kind. A metric's id is
 * built from the probe type and the enum name, and the nested serializer turns such an id back
 * into a PartitioningMetric. At run time each computer claims only its own pair in handles, and
 * getAggregate returns a decimal count or a JSON list, narrowed to the current partition when the
 * run does not cover the whole target. Metric metadata lives in a static map that the probe type's
 * constructor fills.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.engines.BasicMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PartitioningProbeType extends ProbeType {
    public static final String TYPE = "partitioning";

    /**
     * Has no fields, so every instance is equivalent; this is why buildFullConfiguration has
     * nothing to build and getMatchingProbe can create a new probe instead of searching the given
     * list.
     */
    public static class PartitioningProbeConfiguration implements ProbeConfiguration {
    }

    /**
     * Returned by listSelectableMetrics for partitioned targets. Both flags are set together
     * there, since the probe never offers just one of the two metrics.
     */
    public static class PartitioningProbeHint {
        boolean hasCountPartitions;
        boolean hasPartitionsList;
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        // Each computer accepts exactly one combination of target type (dataset or managed folder)
        // and metric type, so for a given metric and target at most one of them returns a run from
        // handles.
        List<MetricComputer> computers = Lists.newArrayList();
        computers.add(new DatasetPartitionCountComputer());
        computers.add(new DatasetPartitionListComputer());
        computers.add(new ManagedFolderPartitionCountComputer());
        computers.add(new ManagedFolderPartitionListComputer());
        return computers;
    }

    public static enum PartitioningMetrics {
        COUNT_PARTITIONS,
        PARTITIONS_LIST;
    }

    public static class PartitioningMetric extends Metric {
        /**
         * metricType is assigned before the id is derived, so the id computation can read it.
         */
        public PartitioningMetric(PartitioningMetrics metricType) {
            super(TYPE, getDataTypeFromMetricType(metricType));
            this.metricType = metricType;
            this.id = serializeMetric(this);
        }

        private static Type getDataTypeFromMetricType(PartitioningMetrics metricType) {
            // Any value other than COUNT_PARTITIONS maps to ARRAY, so PARTITIONS_LIST is typed as
            // an array.
            return metricType == PartitioningMetrics.COUNT_PARTITIONS ? Type.BIGINT : Type.ARRAY;
        }

        public PartitioningMetrics metricType;

        public PartitioningMetrics getMetricType() {
            return metricType;
        }

        /**
         * Returns null because these metrics describe the target as a whole and are not tied to a
         * column.
         */
        public String getColumn() {
            return null;
        }

        // Not tied to any column, so the id itself is used
        public String getColumnInvariantId(String datasetId) {
            return getId();
        }

        public MetricMetadata getMeta() {
            // Reads the static map, which is filled only by the PartitioningProbeType constructor.
            // Until an instance has been constructed, this returns null.
            return metadataPerType.get(metricType);
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // The probe takes no configuration, so a fresh probe of this type always matches.
            return new Probe(getType())
                    .withConfiguration(new PartitioningProbeConfiguration())
                    .withMeta(ProbeType.getProbeType(TYPE).getMeta());
        }
    }

    /**
     * Shared by all instances and by every PartitioningMetric. Each construction puts the same two
     * entries again, which replaces the previous ones with equal values.
     */
    private static Map<PartitioningMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();

    public PartitioningProbeType() {
        metadataPerType.put(PartitioningMetrics.COUNT_PARTITIONS, new MetricMetadata().withName("Partition count").withFullName("Partition count"));
        metadataPerType.put(PartitioningMetrics.PARTITIONS_LIST, new MetricMetadata().withName("Partition list").withFullName("Partition list"));
        // The type string is shared with the metrics and the serializer, so ids and matching
        // probes all refer to "partitioning".
        this.type = TYPE;
    }



    @Override
    public List<Metric> listBuildableMetrics(Object target, MetricTargetType targetType) {
        List<Metric> metrics = Lists.newArrayList();
        if (targetType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) target;
            // The double negation is true only when the schema exists and reports itself
            // partitioned. For example, a dataset with a null schema gets an empty list.
            if (!(dataset.getPartitioningSchema() == null || !dataset.getPartitioningSchema().isPartitioned())) {
                metrics.add(new PartitioningMetric(PartitioningMetrics.COUNT_PARTITIONS));
                metrics.add(new PartitioningMetric(PartitioningMetrics.PARTITIONS_LIST));
            }
        }
        // Target types other than DATASET and MANAGED_FOLDER fall through both checks and yield an
        // empty list.
        if (targetType == MetricTargetType.MANAGED_FOLDER) {
            ManagedFolder folder = (ManagedFolder) target;
            if (!(folder.getPartitioningSchema() == null || !folder.getPartitioningSchema().isPartitioned())) {
                metrics.add(new PartitioningMetric(PartitioningMetrics.COUNT_PARTITIONS));
                metrics.add(new PartitioningMetric(PartitioningMetrics.PARTITIONS_LIST));
            }
        }
        return metrics;
    }



    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object target, MetricTargetType targetType, boolean isPartial) {
        // Always returns both metrics. It ignores the probe, the target and isPartial, and it does
        // not check partitioning as listBuildableMetrics does.
        List<Metric> metrics = Lists.newArrayList();
        metrics.add(new PartitioningMetric(PartitioningMetrics.COUNT_PARTITIONS));
        metrics.add(new PartitioningMetric(PartitioningMetrics.PARTITIONS_LIST));
        return metrics;
    }

    @Override
    public Object listSelectableMetrics(Probe probe, Object target, MetricTargetType targetType) {
        // Uses the same partitioned-schema test as listBuildableMetrics but returns a hint object.
        // Null means there is nothing to select: the target is unpartitioned, or its type is
        // neither supported kind.
        if (targetType == MetricTargetType.DATASET) {
            Dataset dataset = (Dataset) target;
            if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
                PartitioningProbeHint hint = new PartitioningProbeHint();
                hint.hasCountPartitions = true;
                hint.hasPartitionsList = true;
                return hint;
            }
        } else if (targetType == MetricTargetType.MANAGED_FOLDER) {
            ManagedFolder folder = (ManagedFolder) target;
            if (folder.getPartitioningSchema() != null && folder.getPartitioningSchema().isPartitioned()) {
                PartitioningProbeHint hint = new PartitioningProbeHint();
                hint.hasCountPartitions = true;
                hint.hasPartitionsList = true;
                return hint;
            }
        }
        return null;
    }


    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        return null; //nothing to do
    }


    @Override
    public ProbeType trimForSave() {
        // A new instance carries no state beyond the type string, and constructing it also refills
        // the shared metadata map.
        return new PartitioningProbeType();
    }


    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return PartitioningProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(1).withName("Partitioning statistics");
    }

    @Override
    public boolean isUserSelectedProbe() {
        // False, so this probe is not one that users pick themselves.
        return false;
    }


    /**
     * An id has exactly two parts: TYPE, then the enum constant name, for example TYPE plus
     * "COUNT_PARTITIONS". Part splitting and joining are delegated to Metric's helpers.
     */
    public static class PartitioningMetricSerializer implements Metric.MetricIdSerializer {
        // 2 mandatory parts (probe type and metric type enum)
        public String serializeMetric(Metric metric) {
            // Metrics from other probe types are rejected with the coded invalid-identifier error
            // instead of failing on the cast.
            if (!(metric instanceof PartitioningMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            PartitioningMetric partitioningMetric = (PartitioningMetric) metric;
            return Metric.buildMetricIdFromParts(TYPE, partitioningMetric.getMetricType().name());
        }

        public Metric deserializeMetric(String id) {
            List<String> parts = Metric.buildPartsFromMetricId(id);
            // Ids with more or fewer than two parts, or whose first part is not TYPE, raise the
            // coded error.
            if (parts.size() != 2 || !parts.get(0).equals(TYPE))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + id);
            // An unknown second part makes Enum.valueOf throw IllegalArgumentException, not the
            // coded error.
            return new PartitioningMetric(PartitioningMetrics.valueOf(parts.get(1)));
        }
    }

    public static class DatasetPartitionCountComputer extends BasicMetricsEngine.BasicMetricsEngineComputer {
        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target,
                                        MetricTargetType targetType, Partition partition) {
            // Returns null for every other metric or target type, leaving it to the sibling
            // computers.
            if (metric instanceof PartitioningMetric && ((PartitioningMetric) metric).getMetricType() == PartitioningMetrics.COUNT_PARTITIONS &&
                    targetType == MetricTargetType.DATASET) {
                return new BasicMetricsEngine.BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngine.BasicMetricsEngineCallbacks runner, MetricComputation computation) throws Exception {
            // When the run covers one partition instead of the full dataset, the count is "1"
            // without listing anything. Otherwise it is the number of partitions the runner
            // reports, for example 12 partitions giving "12".
            if (!MetricsComputationService.isFullDataset(runner.getDataset(), runner.getPartition())) {
                logger.info("Partition count of single partition " + runner.getPartition().id());
                return Long.toString(1L);
            } else {
                logger.info("Enumerating FS to get partition count");
                return Long.toString(runner.getPartitions().size());
            }
        }
    }

    public static class DatasetPartitionListComputer extends BasicMetricsEngine.BasicMetricsEngineComputer {
        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target,
                                        MetricTargetType targetType, Partition partition) {
            // Same claim test as the count computer, but for PARTITIONS_LIST on datasets.
            if (metric instanceof PartitioningMetric && ((PartitioningMetric) metric).getMetricType() == PartitioningMetrics.PARTITIONS_LIST &&
                    targetType == MetricTargetType.DATASET) {
                return new BasicMetricsEngine.BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngine.BasicMetricsEngineCallbacks runner, MetricComputation computation) throws Exception {
            List<String> partitions = Lists.newArrayList();
            // For a single-partition run, the list holds just that partition's id. For a full run,
            // ids are added in the order the runner returns partitions, for example partitions a
            // and b give a JSON array of "a" and "b".
            if (!MetricsComputationService.isFullDataset(runner.getDataset(), runner.getPartition())) {
                logger.info("Partition list of single partition " + runner.getPartition().id());
                partitions.add(runner.getPartition().id());
            } else {
                logger.info("Enumerating FS to get partition list");
                for (Partition partition : runner.getPartitions()) {
                    partitions.add(partition.id());
                }
            }
            // The list is serialized even when it is empty, so a full run with no partitions
            // yields an empty JSON array rather than null.
            return JSON.json(partitions);
        }
    }

    public static class ManagedFolderPartitionCountComputer extends BasicMetricsEngine.BasicMetricsEngineComputer {
        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target,
                                        MetricTargetType targetType, Partition partition) {
            // Mirrors the dataset count computer, but for managed folders. It checks the target
            // type first and the metric type second.
            if (targetType == MetricTargetType.MANAGED_FOLDER &&
                    metric instanceof PartitioningMetric && ((PartitioningMetric) metric).getMetricType() == PartitioningMetrics.COUNT_PARTITIONS) {
                return new BasicMetricsEngine.BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngine.BasicMetricsEngineCallbacks runner, MetricComputation computation) throws Exception {
            // The full-target test is given the folder from the runner instead of a dataset.
            // Otherwise the logic matches the dataset count: "1" for a single partition, or the
            // size of getPartitions.
            if (!MetricsComputationService.isFullDataset(runner.getFolder(), runner.getPartition())) {
                logger.info("Partition count of single partition " + runner.getPartition().id());
                return Long.toString(1L);
            } else {
                logger.info("Enumerating FS to get partition count");
                return Long.toString(runner.getPartitions().size());
            }
        }
    }

    public static class ManagedFolderPartitionListComputer extends BasicMetricsEngine.BasicMetricsEngineComputer {
        @Override
        public String getProbeType() {
            return TYPE;
        }

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target,
                                        MetricTargetType targetType, Partition partition) {
            // Claims only PARTITIONS_LIST on managed folders. Any other pair returns null.
            if (targetType == MetricTargetType.MANAGED_FOLDER &&
                    metric instanceof PartitioningMetric && ((PartitioningMetric) metric).getMetricType() == PartitioningMetrics.PARTITIONS_LIST) {
                return new BasicMetricsEngine.BasicMetricsEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
            }
            return null;
        }

        @Override
        public String getAggregate(BasicMetricsEngine.BasicMetricsEngineCallbacks runner, MetricComputation computation) throws Exception {
            List<String> partitions = Lists.newArrayList();
            // Builds the id list like the dataset list computer does, using the runner's folder
            // for the full-target test.
            if (!MetricsComputationService.isFullDataset(runner.getFolder(), runner.getPartition())) {
                logger.info("Partition list of single partition " + runner.getPartition().id());
                partitions.add(runner.getPartition().id());
            } else {
                logger.info("Enumerating FS to get partition list");
                for (Partition partition : runner.getPartitions()) {
                    partitions.add(partition.id());
                }
            }
            return JSON.json(partitions);
        }
    }


    /**
     * Static so the static nested computer classes can log through it. Declaring it after them
     * works because static fields are initialized before any computer method can run.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.partition");

}
