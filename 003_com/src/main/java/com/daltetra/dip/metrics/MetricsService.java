/*
 * Reads, reshapes and saves the metrics and check results stored for datasets, managed folders,
 * saved models, model evaluation stores, projects and recipes. Read methods turn an object into a
 * storage location through getObjectLoc, fetch raw data points from the jobs database, parse their
 * string values into typed points and wrap them in the nested holder classes returned to callers.
 * Listing methods merge the stored last values with the probes configured on the object and with
 * JobsDB datasets of the same project that expose them. Save methods deep-copy the stored object,
 * bump its version tag, save it and publish a change event after the transaction. Public methods
 * whose names end in _NT start by asserting that no transaction is attached.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.checks.CheckMetadata;
import com.daltetra.dip.metrics.checks.ExternalCheck;
import com.daltetra.dip.metrics.probes.AdvancedStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.CheckProbeType;
import com.daltetra.dip.metrics.probes.ExternalProbeType;
import com.daltetra.dip.metrics.probes.PartitioningProbeType;
import com.daltetra.dip.metrics.probes.PercentileStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.ProbeConfiguration;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.metrics.probes.ReportingProbeType;
import com.daltetra.dip.metrics.probes.VerifyDatasetColumnProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Public API for accessing and storing metrics and checks.
 */
@Service
public class MetricsService {
    /**
     * Used both to subscribe to recipe deletions at startup and to publish a change event after
     * each save method writes its copy.
     */
    @Autowired
    private PubSubService pubSub;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    /**
     * Source of every metric and check point read by this service and the target of every clear
     * call; reads return MetricDataPoint and CheckDataPoint lists whose value fields are raw
     * strings.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    /**
     * Only used to acquire a connection while computing the current content hash that marks
     * statistics as current or stale.
     */
    @Autowired
    private FlowStateInternalDB flowStateInternalDB;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    /**
     * Opens the read transactions that wrap datasetsDAO.listUnsafe while JobsDB datasets are
     * scanned for views.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Runs once after injection, so pubSub is already set when the listener is registered; the
     * listener stays subscribed for the life of the service.
     */
    @PostConstruct
    public void subscribeToTaggableObjectEvents() {
        pubSub.subscribe("object-change", new DSSEventListener<TaggableObjectChangedEvent>() {
            @Override
            public void on(TaggableObjectChangedEvent event) {
                // Only a RECIPE object with the RECIPE_DELETE action is handled; the event carries
                // just the project key and object id, so the key-and-name overload of the clear
                // call is used.
                if (event.objectType == ITaggingService.TaggableType.RECIPE && event.action == TaggableObjectChangedEvent.ActionType.RECIPE_DELETE) {
                    try {
                        clearRecipeMetrics(event.projectKey, event.objectId);
                    } catch (SQLException e) {
                        // The SQLException is logged and swallowed, so a failed cleanup never
                        // propagates back into the event delivery.
                        logger.error("Failed to clear metrics after recipe deletion for " + event.projectKey + "." + event.objectId, e);
                    }
                }
            };
        });
    }

    /**
     * One typed value for one partition at one computation time. partition and time are fixed at
     * construction, while partitionTime stays mutable because it is filled in afterwards, and only
     * for single time-dimension partitioning; it stays 0 otherwise.
     */
    public static class MetricPartitionPoint<T> {
        public final String partition;
        public final long time;
        public long partitionTime;
        public final T value;

        MetricPartitionPoint(String partition, long time, T value) {
            this.partition = partition;
            this.time = time;
            this.value = value;
        }

        MetricPartitionPoint(long time, T value) {
            this.value = value;
            this.partition = null;
            this.time = time;
        }
    }

    /**
     * Last value of one metric for one column. valueType is per point because getColumnMetricData
     * keeps each stored point's own type, and switches it to STRING when the stored value failed
     * to parse.
     */
    public static class MetricColumnPoint<T> {
        public final String column;
        public final long time;
        public long partitionTime;
        public final Type valueType;
        public final T value;

        MetricColumnPoint(String column, long time, Type valueType, T value) {
            this.column = column;
            this.time = time;
            this.valueType = valueType;
            this.value = value;
        }
    }

    /**
     * Time series of one metric for one object, as returned by getMetricData_NT. schemaColumn is
     * looked up only when the metric names a column and the object is a Dataset with a schema;
     * otherwise it stays null.
     */
    public static class MetricHistoryData {
        public Metric metric;
        public String metricId;
        public Type dataType;
        public long from;
        public long to;
        public Type valueType;
        public MetricPartitionPoint[] values;
        public MetricPartitionPoint lastValue;
        public SchemaColumn schemaColumn;

        MetricHistoryData(Metric metric, Object object) {
            this.metric = metric;
            this.dataType = metric.getDataType();
            this.metricId = metric.getId();
            if (StringUtils.isNotBlank(metric.getColumn()) && object instanceof Dataset && ((Dataset)object).getSchema() != null) {
                Dataset dataset = (Dataset)object;
                this.schemaColumn = dataset.getSchema().getColumn(metric.getColumn());
            }
        }

        /**
         * from and to are the smallest and largest point times, while lastValue is simply the
         * final array element. Example: times [5, 9, 3] give from 3, to 9 and a lastValue whose
         * time is 3. An empty array leaves lastValue null and sets both bounds to -1.
         */
        public void set(Type valueType, MetricPartitionPoint[] points) {
            this.valueType = valueType;
            this.values = points;
            if (points.length > 0) {
                this.lastValue = points[points.length - 1];
            }
            if (points.length == 0) {
                this.from = -1;
                this.to = -1;
            } else {
                this.from = points[0].time;
                this.to = points[0].time;
                for (MetricPartitionPoint point: points) {
                    this.from = Math.min(this.from, point.time);
                    this.to = Math.max(this.to, point.time);
                }
            }

        }
    }

    /**
     * Parses every stored point into one of six typed buckets and keeps only the biggest bucket,
     * appending its points to output and returning the matching type. Points of other types are
     * dropped, so a metric whose history mixes types is shown with a single type. Example: 4
     * points stored as DOUBLE and 1 stored as STRING give 4 Double points in output and DOUBLE as
     * the result.
     */
    @SuppressWarnings({ "rawtypes", "serial" })
    private com.daltetra.dip.datasets.Type getTypeWithMostValues(List<ReadOnlyJobsInternalDB.MetricDataPoint> points, List<MetricPartitionPoint> output) {
        com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
        AnyTemporal anyTemporalMeaning = new AnyTemporal();
        DoubleMeaning doubleMeaning = new DoubleMeaning();
        LongMeaning longMeaning = new LongMeaning();
        JSONArrayMeaning arrayMeaning = new JSONArrayMeaning();
        List<MetricPartitionPoint<Boolean>> booleans = Lists.newArrayList();
        List<MetricPartitionPoint<Long>> longs = Lists.newArrayList();
        List<MetricPartitionPoint<Double>> doubles = Lists.newArrayList();
        List<MetricPartitionPoint<String[]>> arrays = Lists.newArrayList();
        List<MetricPartitionPoint<String>> strings = Lists.newArrayList();
        List<MetricPartitionPoint<Long>> dates = Lists.newArrayList();
        
        for (ReadOnlyJobsInternalDB.MetricDataPoint point : points) {
            try {
                // The stored type chooses the bucket; any parse failure jumps to the catch below,
                // which files the point under strings with its raw value, so no point is lost to a
                // parse error.
                switch (point.type) {
                case BOOLEAN:
                    booleans.add(new MetricPartitionPoint<Boolean>(point.partition, point.time, point.value == null ? null : booleanMeaning.parse(point.value)));
                    break;
                case INT:
                case BIGINT:
                case SMALLINT:
                case TINYINT:
                    // All four integer storage types are read through the permissive parser into
                    // the same longs bucket, so they are reported together as BIGINT.
                    longs.add(new MetricPartitionPoint<Long>(point.partition, point.time, point.value == null ? null : longMeaning.permissiveLongValue(point.value)));
                    break;
                case FLOAT:
                case DOUBLE:
                    if (point.value == null) {
                        doubles.add(new MetricPartitionPoint<Double>(point.partition, point.time, null));
                    } else {
                        double doubleValue = doubleMeaning.doubleValue(point.value);
                        // NaN and infinite values are thrown into the catch on purpose, so they
                        // end up as raw strings rather than as doubles that could not be charted.
                        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
                            throw new Exception();
                        }
                        doubles.add(new MetricPartitionPoint<Double>(point.partition, point.time, doubleValue));
                    }
                    break;
                case DATE:
                    dates.add(new MetricPartitionPoint<Long>(point.partition, point.time, point.value == null ? null : anyTemporalMeaning.longValue(point.value)));
                    break;
                case ARRAY:
                    // Elements become strings one by one: null stays null, strings are kept,
                    // numbers and booleans use toString and nested values are re-serialised as
                    // JSON. A value the array meaning does not detect is added to no bucket at
                    // all, so it does not count toward any type.
                    if (arrayMeaning.detects(point.value) > 0.) { // detects values that don't parse through JSON.parse()
                        List l = JSON.parse(point.value, List.class);
                        List<String> sl = Lists.newArrayList(Iterables.transform(l, new Function<Object, String>() {
                            @Override
                            public String apply(Object o) {
                                if (o == null) {
                                    return null;
                                } else if (o instanceof String) {
                                    return (String) o;
                                } else if (o instanceof Number || o instanceof Boolean) {
                                    return o.toString();
                                } else {
                                    return JSON.json(o);
                                }
                            }
                        }));
                        String[] vals = sl.toArray(new String[0]);
                        arrays.add(new MetricPartitionPoint<String[]>(point.partition, point.time, vals));
                    }
                    break;
                default:
                    strings.add(new MetricPartitionPoint<String>(point.partition, point.time, point.value));
                    break;
                }
            } catch (Exception ex) {
                // Catch-all for parse failures in every branch, including the forced NaN or
                // infinity exception above; the raw text is kept as a string point.
                strings.add(new MetricPartitionPoint<String>(point.partition, point.time, point.value));
            }
        }

        // The insertion order here decides ties, because Collections.sort is stable and keeps
        // equal-sized lists in this order.
        List<List> lists = Lists.newArrayList();
        lists.add(booleans);
        lists.add(dates);
        lists.add(longs);
        lists.add(doubles);
        lists.add(strings);
        lists.add(arrays);

        // Sorted by descending size, so the type with most values comes first
        Collections.sort(lists, new Comparator<List>() {
            @Override
            public int compare(List o1, List o2) {
                // Negated size difference sorts biggest first. Example: 3 booleans and 3 longs
                // tie, so booleans stays first and BOOLEAN wins; with no points at all every list
                // is empty and booleans is still first, giving BOOLEAN and an empty output.
                return -(o1.size() - o2.size());
            }
        });

        List result = lists.get(0);
        output.addAll(result);

        // Buckets are compared by reference, so the winning list is mapped back to its type
        // through object identity rather than through its contents.
        if (result == booleans) {
            return com.daltetra.dip.datasets.Type.BOOLEAN;
        } else if (result == longs) {
            return com.daltetra.dip.datasets.Type.BIGINT;
        } else if (result == doubles) {
            return com.daltetra.dip.datasets.Type.DOUBLE;
        } else if (result == dates) {
            return com.daltetra.dip.datasets.Type.DATE;
        } else if (result == arrays) {
            return com.daltetra.dip.datasets.Type.ARRAY;
        } else if (result == strings) {
            return com.daltetra.dip.datasets.Type.STRING;
        } else {
            return null;
        }
    }
    
    /**
     * Combined time range of several metric histories, built by getMetricData_NT for a list of
     * metric ids. An empty list gives from and to of -1.
     */
    public static class MetricHistoriesData {
        public List<MetricHistoryData> histories = Lists.newArrayList();
        public long from;
        public long to;

        public MetricHistoriesData(List<MetricHistoryData> histories) {
            this.histories = histories;
            if (histories.size() == 0) {
                this.from = -1;
                this.to = -1;
            } else {
                this.from = histories.get(0).from;
                this.to = histories.get(0).to;
                for (MetricHistoryData history : histories) {
                    // Histories without data have negative times and are ignored
                    if (history.from >= 0 && history.to >= 0) {
                        this.from = Math.min(this.from, history.from);
                        this.to = Math.max(this.to, history.to);
                    }
                }
            }
        }
    }

    /**
     * Last value per partition of one metric, as returned by the getPartitionMetricData overloads.
     * partitionAll holds the point stored under the "ALL" partition, values holds the other
     * partitions, and the time partition fields let the UI place each point on a calendar.
     */
    public static class MetricPartitionData {
        public Metric metric;
        public String metricId;
        public MetricMetadata meta;
        public Type dataType;
        public boolean isTimePartition;
        public Type valueType;
        public MetricPartitionPoint partitionAll;
        public MetricPartitionPoint[] values;
        public TimeDimension.Period partitionTimePeriod;
        public SchemaColumn schemaColumn;

        MetricPartitionData(Metric metric) {
            this(metric, null);
        }

        MetricPartitionData(Metric metric, @Nullable Dataset dataset) {
            this.metric = metric;
            this.dataType = metric.getDataType();
            this.metricId = metric.getId();
            if (StringUtils.isNotBlank(metric.getColumn()) && dataset != null && dataset.getSchema() != null) {
                this.schemaColumn = dataset.getSchema().getColumn(metric.getColumn());
            }
        }

        /**
         * Splits the "ALL" point from the per-partition points. Example: points P1, ALL, P2 give
         * partitionAll = ALL and values = [P1, P2]; without an ALL point values gets every point
         * and partitionAll stays null. The array size is the list size minus one when an ALL point
         * was found.
         */
        public void setValues(List<MetricPartitionPoint> values) {
            for (MetricPartitionPoint value : values) {
                if ("ALL".equals(value.partition)) {
                    partitionAll = value;
                }
            }
            this.values = new MetricPartitionPoint[partitionAll != null ? values.size() - 1 : values.size()];
            int i = 0;
            for (MetricPartitionPoint value : values) {
                if (!"ALL".equals(value.partition)) {
                    this.values[i++] = value;
                }
            }
        }

        /**
         * Keeps every point, including any "ALL" one, in values and leaves partitionAll untouched.
         */
        public void setValuesEvenForAll(List<MetricPartitionPoint> values) {
            this.values = values.toArray(new MetricPartitionPoint[values.size()]);
        }
    }

    /**
     * Wrapper for the per-metric partition data of one object, in request order minus metrics that
     * had no stored points.
     */
    public static class MetricPartitionsData {
        public List<MetricPartitionData> metrics = Lists.newArrayList();

        public MetricPartitionsData(List<MetricPartitionData> metrics) {
            this.metrics = metrics;
        }
    }

    /**
     * Last values of one column-invariant metric across the requested columns; each
     * MetricColumnPoint names its column.
     */
    public static class MetricColumnData {
        public Metric metric;
        public String metricId;
        public MetricMetadata meta;
        public MetricColumnPoint[] values;
        public SchemaColumn schemaColumn;

        MetricColumnData(Metric metric, Object object) {
            this.metric = metric;
            this.metricId = metric.getId();
            if (StringUtils.isNotBlank(metric.getColumn()) && object instanceof Dataset && ((Dataset)object).getSchema() != null) {
                Dataset dataset = (Dataset)object;
                this.schemaColumn = dataset.getSchema().getColumn(metric.getColumn());
            }
        }

        /**
         * Copies the converted points into an array in the order the jobs database returned them.
         */
        public void setValues(List<MetricColumnPoint> values) {
            this.values = values.toArray(new MetricColumnPoint[values.size()]);
        }
    }

    /**
     * Column metrics for one partition of a dataset; partitionTime is filled only for single
     * time-dimension partitioning and only when the partition id parses.
     */
    public static class MetricColumnsData {
        public boolean isTimePartition;
        public TimeDimension.Period partitionTimePeriod;
        public String partition;
        public long partitionTime;
        public List<MetricColumnData> metrics = Lists.newArrayList();

        public MetricColumnsData(List<MetricColumnData> metrics) {
            this.metrics = metrics;
        }
    }

    /**
     * Outcome series of one named check, built like MetricHistoryData but without value
     * conversion, since check points are stored already typed.
     */
    public static class CheckHistoryData {
        public DataQualityRule check;
        public String name;
        public long from;
        public long to;
        public ReadOnlyJobsInternalDB.CheckDataPoint[] values;
        public ReadOnlyJobsInternalDB.CheckDataPoint lastValue;

        CheckHistoryData(DataQualityRule check, String name) {
            this.check = check;
            this.name = name;
        }

        /**
         * Same range rule as MetricHistoryData.set: from and to are min and max times, lastValue
         * is the final element, and an empty array gives -1 bounds and a null lastValue.
         */
        public void set(ReadOnlyJobsInternalDB.CheckDataPoint[] points) {
            this.values = points;
            if (points.length > 0) {
                this.lastValue = points[points.length - 1];
            }
            if (points.length == 0) {
                this.from = -1;
                this.to = -1;
            } else {
                this.from = points[0].time;
                this.to = points[0].time;
                for (ReadOnlyJobsInternalDB.CheckDataPoint point : points) {
                    this.from = Math.min(this.from, point.time);
                    this.to = Math.max(this.to, point.time);
                }
            }

        }
    }

    public static class CheckHistoriesData {
        public List<CheckHistoryData> histories = Lists.newArrayList();
        public long from;
        public long to;

        /**
         * Takes the min and max over every history's from and to; histories come only from
         * getCheckData_NT with alwaysReturnPoints false, which drops checks with no points.
         */
        public CheckHistoriesData(List<CheckHistoryData> histories) {
            this.histories = histories;
            if (histories.size() == 0) {
                this.from = -1;
                this.to = -1;
            } else {
                this.from = histories.get(0).from;
                this.to = histories.get(0).to;
                for (CheckHistoryData history : histories) {
                    this.from = Math.min(this.from, history.from);
                    this.to = Math.max(this.to, history.to);
                }
            }
        }
    }

    /**
     * Returns the probes configured on a dataset or managed folder, or an empty list for any other
     * target type. Each probe whose type is known and not user-selected gets its type's meta
     * attached, which getAvailableMetricsSet later reads for sorting.
     */
    private List<Probe> getProbesOfObject(Object object, MetricTargetType objectType) {
        List<Probe> probes = new ArrayList<Probe>();
        if (objectType == MetricTargetType.DATASET) {
            probes = ((Dataset)object).getModel().getMetrics().probes;
        } else if (objectType == MetricTargetType.MANAGED_FOLDER) {
            probes = ((ManagedFolder)object).metrics.probes;   
        }

        for (Probe probe : probes) {
            ProbeType pt = ProbeType.getProbeType(probe.getType());
            if (pt != null && !pt.isUserSelectedProbe()) {
                probe.withMeta(pt.getMeta());
            }
        }

        return probes;
    }

    /**
     * Maps each target type to the location its metrics are stored under. Managed folders, saved
     * models and evaluation stores use project key plus id, a project uses a null id, recipes go
     * through MetricsStorageKeys, and an unknown type throws IllegalArgumentException.
     */
    private static AnyLoc getObjectLoc(Object object, MetricTargetType objectType) {
        switch(objectType) {
            case DATASET:
                return ((Dataset)object).getDatasetLoc();
            case MANAGED_FOLDER:
                return new AnyLoc(((ManagedFolder)object).projectKey, ((ManagedFolder)object).id);
            case SAVED_MODEL:
                return new AnyLoc(((SavedModel)object).projectKey, ((SavedModel)object).id);
            case MODEL_EVALUATION_STORE:
                return new AnyLoc(((ModelEvaluationStore)object).projectKey, ((ModelEvaluationStore)object).id);
            case PROJECT:
                return new AnyLoc(((SerializedProject)object).projectKey, null);
            case RECIPE:
                return MetricsStorageKeys.getRecipeLoc((SerializedRecipe) object);
            default:
                throw new IllegalArgumentException("Unknown object type " + objectType);
        }
    }

    /**
     * Builds one history per requested id through the single-metric overload with
     * alwaysReturnPoints false, so ids with no stored points are left out of the result and of its
     * time range.
     */
    public MetricHistoriesData getMetricData_NT(Object object, MetricTargetType objectType, Partition partition, List<String> metricIds) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<MetricHistoryData> histories = Lists.newArrayList();
        for (String metricId : metricIds) {
            MetricHistoryData history = getMetricData_NT(object, objectType, partition, metricId, false);
            if (history != null) {
                histories.add(history);
            }
        }
        return new MetricHistoriesData(histories);
    }

    /**
     * Looks up the one column in the dataset schema and delegates to subsetProbesForColumns with
     * the dataset's own probe set.
     */
    public ProbesSet subsetProbesForColumn(Dataset dataset, String columnName) {
        return subsetProbesForColumns(dataset.getModel().getMetrics(), Lists.newArrayList(dataset.getSchema().getColumn(columnName)));
    }

    public ProbesSet subsetProbesForColumn(Dataset dataset, String columnName, SerializedShakerScript.FullSampleStatisticsConfig statisticsConfig) {
        return subsetProbesForColumns(dataset.getModel().getMetrics(), Lists.newArrayList(dataset.getSchema().getColumn(columnName)), statisticsConfig);
    }

    public ProbesSet subsetProbesForAllColumns(Dataset dataset, SerializedShakerScript.FullSampleStatisticsConfig statisticsConfig) {
        return subsetProbesForColumns(dataset.getModel().getMetrics(), dataset.getSchema().getColumns(), statisticsConfig);
    }

    /**
     * Keeps only the probes whose type can build a configuration restricted to the given columns.
     * Each kept probe is deep-copied before being enabled and reconfigured, so the probe set
     * stored on the dataset is left unchanged; a null configuration means the probe type does not
     * apply to these columns.
     */
    public ProbesSet subsetProbesForColumns(ProbesSet metrics, List<SchemaColumn> columns) {
        ProbesSet ret = new ProbesSet();
        ret.engineConfig = metrics.engineConfig;
        ret.displayedState = metrics.displayedState;
        for (Probe probe : metrics.probes) {
            ProbeType probeType = ProbeType.getProbeType(probe.getType());
            ProbeConfiguration configuration = probeType.buildFullConfiguration(columns, probe);
            if (configuration != null) {
                probe = JSON.deepCopy(probe);
                probe.enabled = true;
                probe.configuration = configuration;
                ret.probes.add(probe);
            }
        }
        return ret;
    }

    /**
     * Builds fresh probes from the statistics flags instead of the dataset's own probes: col_stats
     * when basic or countDistinct is set, adv_col_stats when advanced, percentile_stats when
     * percentile and verify_col when validity, each covering every given column and enabled. With
     * no flag set the result has no probes.
     */
    public ProbesSet subsetProbesForColumns(ProbesSet metrics, List<SchemaColumn> columns, SerializedShakerScript.FullSampleStatisticsConfig statisticsConfig) {
        ProbesSet ret = new ProbesSet();
        ret.engineConfig = statisticsConfig.engineConfig;
        // engineConfig is the same object held by statisticsConfig, so setting padRunsWithMetrics
        // here also changes the caller's configuration.
        ret.engineConfig.padRunsWithMetrics = statisticsConfig.computeCostFreeMetrics;
        ret.displayedState = metrics.displayedState;
        if (statisticsConfig.basic || statisticsConfig.countDistinct) {
            ProbeType probeType = ProbeType.getProbeType("col_stats");
            Probe probe = new Probe(probeType.getType());
            probe.configuration = probeType.buildFullConfiguration(columns, probe);
            // Prunes the basic statistics configuration according to the countDistinct flag, so
            // the costly aggregation runs only when that flag asks for it.
            probe.getConfigurationAs(BasicStatsDatasetProbeType.BasicStatsDatasetProbeConfiguration.class).filterOutExpensiveAggregations(statisticsConfig.countDistinct, false);
            probe.enabled = true;
            ret.probes.add(probe);
        }
        if (statisticsConfig.advanced) {
            ProbeType probeType = ProbeType.getProbeType("adv_col_stats");
            Probe probe = new Probe(probeType.getType());
            probe.configuration = probeType.buildFullConfiguration(columns, probe);
            // The number of top values comes from the statistics config rather than the probe
            // type's default.
            probe.getConfigurationAs(AdvancedStatsDatasetProbeType.AdvancedStatsDatasetProbeConfiguration.class).numberTopValues = statisticsConfig.numberTopValues;
            probe.enabled = true;
            ret.probes.add(probe);
        }
        if (statisticsConfig.percentile) {
            ProbeType probeType = ProbeType.getProbeType("percentile_stats");
            Probe probe = new Probe(probeType.getType());
            probe.configuration = probeType.buildFullConfiguration(columns, probe);
            probe.enabled = true;
            ret.probes.add(probe);
        }
        if (statisticsConfig.validity) {
            ProbeType probeType = ProbeType.getProbeType("verify_col");
            Probe probe = new Probe(probeType.getType());
            probe.configuration = probeType.buildFullConfiguration(columns, probe);
            probe.enabled = true;
            ret.probes.add(probe);
        }

        return ret;
    }

    /**
     * Groups the requested metrics by their column-invariant id, then fetches each group for every
     * requested column. Example: two requested ids that differ only by column collapse into one
     * type id, and with columns x, y and z that type expands back into three concrete ids fetched
     * in a single query. Ids of metrics without a column are ignored.
     */
    public MetricColumnsData getColumnMetricData(Dataset dataset, Partition partition, List<String> metricIds, List<String> columnNames) throws Exception {
        logger.info("Preparing metrics column data for " + Joiner.on(", ").join(metricIds));

        Set<String> metricTypeIds = Sets.newHashSet();
        String columnPlaceholder = "${column}";
        for (String metricId : metricIds) {
            Metric metric = Metric.deserializeMetric(metricId);
            String columnName = metric.getColumn();
            if (StringUtils.isNotBlank(columnName)) {
                // The column name is replaced by the placeholder so that ids differing only by
                // column produce the same string and deduplicate in the set.
                String metricTypeId = metric.getColumnInvariantId(columnPlaceholder);
                metricTypeIds.add(metricTypeId);
            }
        }
        logger.info("Retrieving metrics "  + Joiner.on(",").join(metricTypeIds) + " for columns " + Joiner.on(",").join(columnNames));


        Map<String, List<String>> metricIdsPerMetricType = Maps.newHashMap();
        for (String metricTypeId : metricTypeIds) {
            List<String> metricIdsForMetricType = Lists.newArrayList();
            for (String columnName : columnNames) {
                // Swaps the placeholder back for each requested column, giving one concrete metric
                // id per column for this metric type.
                metricIdsForMetricType.add(metricTypeId.replace(columnPlaceholder, columnName));

            }
            metricIdsPerMetricType.put(metricTypeId, metricIdsForMetricType);
        }

        List<MetricColumnData> columns = Lists.newArrayList();
        for (Map.Entry<String,List<String>> metricIdsForMetricType : metricIdsPerMetricType.entrySet()) {
            MetricColumnData history = getColumnMetricData(dataset, metricIdsForMetricType.getKey(), partition, metricIdsForMetricType.getValue());
            if (history != null) {
                columns.add(history);
            }
        }
        MetricColumnsData columnsData = new MetricColumnsData(columns);

        // Partition context is added once for the whole response; isTimePartition needs a
        // partitioned scheme with a single time dimension.
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        columnsData.partition = partition == null ? null : partition.id();
        columnsData.isTimePartition = scheme.isPartitioned() && scheme.isSingleDimension() && scheme.getSingleDimension() instanceof TimeDimension;
        columnsData.partitionTimePeriod = columnsData.isTimePartition ? ((TimeDimension)scheme.getSingleDimension()).mappedPeriod : null;
        if (columnsData.isTimePartition) {
            TimeDimension dimension = ((TimeDimension)scheme.getSingleDimension());
            // When the partition id is null or does not parse as a time value the exception is
            // ignored and partitionTime stays 0.
            try {
                TimeDimensionValue partitionValue = (TimeDimensionValue) dimension.getValueFromId(columnsData.partition);
                columnsData.partitionTime = partitionValue.getCalendar().getTimeInMillis();
            } catch (Exception e) {
                // Do nothing
            }
        }

        return columnsData;
    }

    /**
     * Fetches the last value of each requested id for one partition, or with a null partition id
     * when none is given, and converts each point into a MetricColumnPoint. Unlike
     * getTypeWithMostValues, no majority type is chosen: each point keeps its stored type.
     */
    public MetricColumnData getColumnMetricData(Dataset dataset, String metricTypeId, Partition partition, List<String> requestedMetricIds) throws Exception {
        logger.info("Preparing " + requestedMetricIds.size() + " metrics column data for " + metricTypeId + " on " + dataset.getLoc());
        List<ReadOnlyJobsInternalDB.MetricDataPoint> points = jobsDatabaseService.getLastMetricValues(getObjectLoc(dataset, MetricTargetType.DATASET), partition == null ? null : partition.id(), requestedMetricIds);

        Metric metric = Metric.deserializeMetric(metricTypeId);
        MetricColumnData columns = new MetricColumnData(metric, dataset);
        columns.meta = metric.getMeta();

        List<MetricColumnPoint> converted = Lists.newArrayList();
        com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
        AnyTemporal anyTemporalMeaning = new AnyTemporal();
        DoubleMeaning doubleMeaning = new DoubleMeaning();
        LongMeaning longMeaning = new LongMeaning();
        JSONArrayMeaning arrayMeaning = new JSONArrayMeaning();
        
        for (ReadOnlyJobsInternalDB.MetricDataPoint point : points) {
            try {
                // Same parsing rules as getTypeWithMostValues, except integer types use the strict
                // longValue parser and an undetected array value adds no point.
                switch (point.type) {
                case BOOLEAN:
                    converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, point.value == null ? null : booleanMeaning.parse(point.value)));
                    break;
                case INT:
                case BIGINT:
                case SMALLINT:
                case TINYINT:
                    converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, point.value == null ? null : longMeaning.longValue(point.value)));
                    break;
                case FLOAT:
                case DOUBLE:
                    if (point.value == null) {
                        converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, null));
                    } else {
                        double doubleValue = doubleMeaning.doubleValue(point.value);
                        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
                            throw new Exception();
                        }
                        converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, doubleValue));
                    }
                    break;
                case DATE:
                    converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, point.value == null ? null : anyTemporalMeaning.longValue(point.value)));
                    break;
                case ARRAY:
                    if (arrayMeaning.detects(point.value) > 0.) { // detects values that don't parse through JSON.parse()
                        List l = JSON.parse(point.value, List.class);
                        List<String> sl = Lists.newArrayList(Iterables.transform(l, new Function<Object, String>() {
                            @Override
                            public String apply(Object o) {
                                if (o == null) {
                                    return null;
                                } else if (o instanceof String) {
                                    return (String) o;
                                } else if (o instanceof Number || o instanceof Boolean) {
                                    return o.toString();
                                } else {
                                    return JSON.json(o);
                                }
                            }
                        }));
                        String[] vals = sl.toArray(new String[0]);
                        converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, vals));
                    }
                    break;
                default:
                    converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, point.type, point.value));
                    break;
                }
            } catch (Exception ex) {
                // Any parse failure, including NaN or infinity, keeps the raw text and relabels
                // the point as STRING so the UI does not try to read it as its stored type.
                converted.add(new MetricColumnPoint(point.metric.getColumn(), point.time, com.daltetra.dip.datasets.Type.STRING, point.value));
            }
        }

        columns.setValues(converted);

        return columns;
    }

    /**
     * One MetricPartitionData per requested id for a dataset, passing the dataset so column
     * metrics can resolve their schema column; ids with no stored points are skipped.
     */
    public MetricPartitionsData getPartitionMetricData(Dataset dataset, List<String> metricIds) throws Exception {
        logger.info("Preparing metrics partition data for " + Joiner.on(", ").join(metricIds));

        List<MetricPartitionData> partitions = Lists.newArrayList();
        for (String metricId : metricIds) {
            MetricPartitionData history = getPartitionMetricData(dataset.getDatasetLoc(), dataset.getPartitioningSchema(), metricId, false, dataset);
            if (history != null) {
                partitions.add(history);
            }
        }
        return new MetricPartitionsData(partitions);
    }

    /**
     * Same as the dataset overload, located by the folder's project key and id and without a
     * dataset, so schemaColumn stays null.
     */
    public MetricPartitionsData getPartitionMetricData(ManagedFolder folder, List<String> metricIds) throws Exception {
        logger.info("Preparing metrics partition data for " + Joiner.on(", ").join(metricIds));

        List<MetricPartitionData> partitions = Lists.newArrayList();
        for (String metricId : metricIds) {
            MetricPartitionData history = getPartitionMetricData(new AnyLoc(folder.projectKey, folder.id), folder.getPartitioningSchema(), metricId, false, null);
            if (history != null) {
                partitions.add(history);
            }
        }
        return new MetricPartitionsData(partitions);
    }

    /**
     * Recipe metrics are read from the recipe's storage location; the partitioning scheme is
     * supplied by the caller, for example from getRecipeMetricsPartitioningScheme.
     */
    public MetricPartitionsData getPartitionMetricData(SerializedRecipe recipe, PartitioningScheme partitioningScheme, List<String> metricIds) throws Exception {
        logger.info("Preparing metrics partition data for " + Joiner.on(", ").join(metricIds));

        List<MetricPartitionData> partitions = Lists.newArrayList();
        for (String metricId : metricIds) {
            MetricPartitionData history = getPartitionMetricData(MetricsStorageKeys.getRecipeLoc(recipe), partitioningScheme, metricId, false, null);
            if (history != null) {
                partitions.add(history);
            }
        }
        return new MetricPartitionsData(partitions);
    }

    /*
     * Builds the partition under which recipe metrics are stored;
     * "NP" maps to the non-partitioned partition.
     */
    public Partition makeRecipeMetricsPartitionFromId(PartitioningScheme scheme, String partitionId) {
        if ("NP".equals(partitionId)) {
            return Partition.newNP();
        } else {
            return MetricsComputationService.makePartitionFromId(scheme, partitionId);
        }
    }

    /**
     * Derives the scheme for recipe metrics from the recipe outputs. Outputs that resolve to no
     * dataset or folder are skipped; if the partitioned outputs all share an equal scheme it wins,
     * otherwise the first unpartitioned scheme is used, and with neither a fresh
     * PartitioningScheme is returned. Example: outputs A unpartitioned, B and C both by day give
     * B's scheme.
     */
    public PartitioningScheme getRecipeMetricsPartitioningScheme(SerializedRecipe recipe) throws Exception {
        PartitioningScheme commonPartitionedScheme = null;
        PartitioningScheme unpartitionedScheme = null;

        for (SerializedRecipe.RecipeOutput output : recipe.getFlatOutputs()) {
            PartitioningScheme outputScheme = getRecipeOutputPartitioningScheme(output.getLoc(recipe.projectKey));
            if(outputScheme == null) {
                continue;
            }
            if (!outputScheme.isPartitioned()) {
                if (unpartitionedScheme == null) {
                    unpartitionedScheme = outputScheme;
                }
                continue;
            }
            if (commonPartitionedScheme == null) {
                commonPartitionedScheme = outputScheme;
            } else {
                // Two partitioned outputs with unequal schemes stop the scan at once and return a
                // fresh PartitioningScheme, whatever the later outputs are.
                if(!commonPartitionedScheme.isEqual(outputScheme)) {
                    return new PartitioningScheme();
                }
            }
        }
        if (commonPartitionedScheme != null) {
            return commonPartitionedScheme;
        }
        return unpartitionedScheme != null ? unpartitionedScheme : new PartitioningScheme();
    }

    /**
     * Resolves an output location first as a dataset, then as a managed folder; null means neither
     * exists, and the caller then ignores that output.
     */
    private @Nullable PartitioningScheme getRecipeOutputPartitioningScheme(AnyLoc outputLoc) throws Exception {
        SerializedDataset dataset = datasetsDAO.getOrNull(outputLoc.getProjectKey(), outputLoc.getId());
        if (dataset != null) {
            // A null scheme means an unpartitioned dataset here, so we return an
            // empty scheme instead.
            return dataset.partitioning != null ? dataset.partitioning : new PartitioningScheme();
        }
        ManagedFolder folder = managedFolderDAO.getOrNull(outputLoc.getProjectKey(), outputLoc.getId());
        if(folder != null) {
            return folder.getPartitioningSchema();
        }
        return null;
    }

    /**
     * Delegates to the saved model overload, which filters points down to usable versions for
     * partitioned models.
     */
    public MetricPartitionsData getPartitionMetricData(SavedModel savedModel, List<String> metricIds) throws Exception {
        logger.info("Preparing metrics partition data for " + Joiner.on(", ").join(metricIds));

        List<MetricPartitionData> partitions = Lists.newArrayList();
        for (String metricId : metricIds) {
            MetricPartitionData history = getPartitionMetricData(savedModel, metricId, false);
            if (history != null) {
                partitions.add(history);
            }
        }
        return new MetricPartitionsData(partitions);
    }

    /**
     * Evaluation store metrics are located by project key and id and use the store's own
     * partitioning scheme.
     */
    public MetricPartitionsData getPartitionMetricData(ModelEvaluationStore mes, List<String> metricIds) throws Exception {
        logger.info("Preparing metrics partition data for " + Joiner.on(", ").join(metricIds));

        List<MetricPartitionData> partitions = Lists.newArrayList();
        for (String metricId : metricIds) {
            MetricPartitionData history = getPartitionMetricData(new AnyLoc(mes.projectKey, mes.id), mes.getPartitioningSchema(), metricId, false, null);
            if (history != null) {
                partitions.add(history);
            }
        }
        return new MetricPartitionsData(partitions);
    }

    /**
     * Shared path for datasets, folders, recipes and evaluation stores. The metric definition
     * comes from the last returned point; with no points the result is null, unless
     * alwaysReturnPoints asks for an empty result built on a STRING external metric.
     */
    private MetricPartitionData getPartitionMetricData(AnyLoc objectLoc, PartitioningScheme partitioningScheme, String requestedMetricId, boolean alwaysReturnPoints, @Nullable Dataset dataset) throws Exception {
        logger.info("Preparing metrics partition data for " + requestedMetricId + " on " + objectLoc.getFullName());
        List<ReadOnlyJobsInternalDB.MetricDataPoint> points = jobsDatabaseService.getLastMetricValues(objectLoc, requestedMetricId);

        Metric metric;
        if (!points.isEmpty()) {
            metric = points.get(points.size() - 1).metric;
        } else if (!alwaysReturnPoints){
            return null;
        } else {
            metric = new ExternalProbeType.ExternalMetric(requestedMetricId, com.daltetra.dip.datasets.Type.STRING);
        }

        MetricPartitionData partitions = new MetricPartitionData(metric, dataset);
        List<MetricPartitionPoint> converted = Lists.newArrayList();
        // Type selection must run before setValues, because converted is only filled by
        // getTypeWithMostValues.
        partitions.valueType = getTypeWithMostValues(points, converted);
        partitions.setValues(converted);

        // A null scheme, an unpartitioned one or one with several dimensions all give false, and
        // the period and partition times are then left unset.
        partitions.isTimePartition = partitioningScheme != null && partitioningScheme.isPartitioned() && 
                partitioningScheme.isSingleDimension() && partitioningScheme.getSingleDimension() instanceof TimeDimension;
        if (partitions.isTimePartition) {
            TimeDimension dimension = ((TimeDimension)partitioningScheme.getSingleDimension());
            partitions.partitionTimePeriod = dimension.mappedPeriod;
            for (MetricPartitionPoint point : partitions.values) {
                try {
                    // Each partition id is parsed as a time value; ids that fail, such as non-time
                    // ids, leave partitionTime at 0.
                    TimeDimensionValue partitionValue = (TimeDimensionValue) dimension.getValueFromId(point.partition);
                    point.partitionTime = partitionValue.getCalendar().getTimeInMillis();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return partitions;
    }

    private static class SavedModelVersionFilteringInfo {
        SavedModelVersionFilteringInfo(String versionId) {
            this.versionId = versionId;
        }

        String versionId;
        PartitionedModelExtract partitions;
    }

    /**
     * Like the shared path but for saved models, where partitions are model versions. The metric
     * definition is taken before keepOnlyPointsOfFinalVersions runs, so it may come from a point
     * that the filter then drops.
     */
    public MetricPartitionData getPartitionMetricData(SavedModel savedModel, String requestedMetricId, boolean alwaysReturnPoints) throws Exception {
        logger.info("Preparing metrics partition data for " + requestedMetricId + " on " + savedModel.id);

        List<ReadOnlyJobsInternalDB.MetricDataPoint> points = jobsDatabaseService.getLastMetricValues(getObjectLoc(savedModel, MetricTargetType.SAVED_MODEL), requestedMetricId);

        Metric metric;
        if (!points.isEmpty()) {
            metric = points.get(points.size() - 1).metric;
        } else if (!alwaysReturnPoints){
            return null;
        } else {
            metric = new ExternalProbeType.ExternalMetric(requestedMetricId, com.daltetra.dip.datasets.Type.STRING);
        }

        points = keepOnlyPointsOfFinalVersions(savedModel, points);

        MetricPartitionData partitions = new MetricPartitionData(metric);
        List<MetricPartitionPoint> converted = Lists.newArrayList();
        partitions.valueType = getTypeWithMostValues(points, converted);
        partitions.setValues(converted);

        // Saved model partitions are versions, never time values, so no calendar position is
        // computed.
        partitions.isTimePartition = false;

        return partitions;
    }


    /**
     * For partitioned saved models, keeps only points whose partition is blank or is the version
     * id of a usable version listed by predictionSMMgmtService. Example: usable versions v1 and v3
     * keep points for v1, v3 and blank partitions but drop v2. Unpartitioned models get the list
     * back as is.
     */
    private List<ReadOnlyJobsInternalDB.MetricDataPoint> keepOnlyPointsOfFinalVersions(SavedModel savedModel, List<ReadOnlyJobsInternalDB.MetricDataPoint> points) {

        if (savedModel.isPartitioned()) {
            Set<String> versionIds = Sets.newHashSet();
            List<FullModelId> finalVersions = predictionSMMgmtService.listUsableVersions(savedModel);
            for (FullModelId fmi: finalVersions) {
                versionIds.add(fmi.getSavedModelVersionID());
            }
            List<ReadOnlyJobsInternalDB.MetricDataPoint> filteredPoints = Lists.newArrayList();
            for (ReadOnlyJobsInternalDB.MetricDataPoint point: points) {
                if (StringUtils.isBlank(point.partition) || versionIds.contains(point.partition)) {
                    filteredPoints.add(point);
                }
            }
            points = filteredPoints;
        }
        return points;
    }

    /**
     * One check history per requested name, skipping names with no stored outcomes.
     */
    public CheckHistoriesData getCheckData_NT(Object object, MetricTargetType objectType, Partition partition, List<String> checkNames) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<CheckHistoryData> histories = Lists.newArrayList();
        for (String checkName : checkNames) {
            CheckHistoryData history = getCheckData_NT(object, objectType, partition, checkName, false);
            if (history != null) {
                histories.add(history);
            }
        }
        return new CheckHistoriesData(histories);
    }

    /**
     * With a null partition all stored outcomes of the check are read, otherwise only those of
     * that partition id. The check definition comes from the last point; with no points the result
     * is null unless alwaysReturnPoints requests an ExternalCheck placeholder with an empty
     * series.
     */
    public CheckHistoryData getCheckData_NT(Object object, MetricTargetType objectType, Partition partition, String requestedCheckName, boolean alwaysReturnPoints) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<ReadOnlyJobsInternalDB.CheckDataPoint> points;
        if (partition == null) {
            points = jobsDatabaseService.getChecks(getObjectLoc(object, objectType), requestedCheckName);
        } else {
            points = jobsDatabaseService.getChecks(getObjectLoc(object, objectType), partition.id(), requestedCheckName);
        }

        DataQualityRule check;
        if (!points.isEmpty()) {
            check = points.get(points.size() - 1).check;
        } else if (!alwaysReturnPoints){
            return null;
        } else {
            check = new ExternalCheck(requestedCheckName);
        }

        CheckHistoryData history = new CheckHistoryData(check, requestedCheckName);
        history.set(points.toArray(new ReadOnlyJobsInternalDB.CheckDataPoint[0]));

        return history;
    }


    /**
     * Same shape as getCheckData_NT for metrics, with value conversion through
     * getTypeWithMostValues; points of types other than the majority one are left out of the
     * history.
     */
    public MetricHistoryData getMetricData_NT(Object object, MetricTargetType objectType, Partition partition, String requestedMetricId, boolean alwaysReturnPoints) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<ReadOnlyJobsInternalDB.MetricDataPoint> points;
        if (partition == null) {
            points = jobsDatabaseService.getMetrics(getObjectLoc(object, objectType), requestedMetricId);
        } else {
            points = jobsDatabaseService.getMetrics(getObjectLoc(object, objectType), partition.id(), requestedMetricId);
        }

        Metric metric;
        if (!points.isEmpty()) {
            metric = points.get(points.size() - 1).metric;
        } else if (!alwaysReturnPoints){
            return null;
        } else {
            metric = getPlaceholderMetric(requestedMetricId);
        }

        MetricHistoryData history = new MetricHistoryData(metric, object);
        List<MetricPartitionPoint> converted = Lists.newArrayList();

        // Use the type shared by most points
        com.daltetra.dip.datasets.Type valueType = getTypeWithMostValues(points, converted);
        history.set(valueType, converted.toArray(new MetricPartitionPoint[0]));

        return history;
    }

    /**
     * First tries to rebuild the metric definition from its id so the placeholder keeps its real
     * type and meta; an id that fails to deserialize falls back to a STRING external metric.
     */
    private Metric getPlaceholderMetric(String requestedMetricId) {
        try {
            return Metric.deserializeMetric(requestedMetricId);
        } catch (Exception ex) {
            return new ExternalProbeType.ExternalMetric(requestedMetricId, com.daltetra.dip.datasets.Type.STRING);
        }

    }

    /**
     * One stored last value of a metric in one partition, with its raw string value and its stored
     * type.
     */
    public static class ComputedMetricPartition {
        public long computed;
        public String partition;
        public Type dataType;
        public String value;

        public ComputedMetricPartition(long computed, String partition, Type dataType, String value) {
            this.computed = computed;
            this.dataType = dataType;
            this.value = value;
            this.partition = partition;
        }
    }

    /**
     * Summary row of one metric for listing: its partitions with a value, optionally their last
     * values, the JobsDB views not yet exposed for it, whether it is displayed and the type of the
     * probe that computes it.
     */
    public static class ComputedMetric {
        public Metric metric;
        public MetricMetadata meta;
        public List<String> partitionsWithValue = Lists.newArrayList();
        public List<ComputedMetricPartition> lastValues = Lists.newArrayList();
        public List<JobsdbDatasetParams.View> notExistingViews = Lists.newArrayList();
        public boolean displayedAsMetric;
        public String computingProbe;


        ComputedMetric(Metric metric, boolean displayedAsMetric) {
            this.metric = metric;
            this.displayedAsMetric = displayedAsMetric;
            meta = metric.getMeta();
        }

        /**
         * Builds an empty summary with the metric's meta, just as the constructor does.
         */
        public static ComputedMetric placeholder(Metric metric, boolean displayedAsMetric) {
            return new ComputedMetric(metric, displayedAsMetric);
        }
    }

    /**
     * Result of listComputedMetrics_NT; notExistingViews here concerns the whole object, while
     * each ComputedMetric has its own list.
     */
    @UIModel
    public static class ComputedMetrics {
        public List<ComputedMetric> metrics = Lists.newArrayList();
        public List<JobsdbDatasetParams.View> notExistingViews = Lists.newArrayList();
        public boolean supportsLLMMetrics;
        public boolean recordLLMMetrics;
    }

    /**
     * One stored outcome of a check in one partition, with its message.
     */
    public static class ComputedCheckPartition {
        public long computed;
        public String partition;
        public AbstractCheckContext.CheckOutcome outcome;
        public String message;

        public ComputedCheckPartition(long computed, String partition, AbstractCheckContext.CheckOutcome outcome, String message) {
            this.computed = computed;
            this.outcome = outcome;
            this.message = message;
            this.partition = partition;
        }
    }

    public static class ComputedCheck {
        public DataQualityRule check;
        public @Nullable CheckMetadata meta;
        public String name;
        public List<String> partitionsWithValue = Lists.newArrayList();
        public List<ComputedCheckPartition> lastValues = Lists.newArrayList();
        public List<JobsdbDatasetParams.View> notExistingViews = Lists.newArrayList();
        public boolean displayedAsCheck;


        ComputedCheck(DataQualityRule check, String name, boolean displayedAsCheck) {
            this.check = check;
            this.name = name;
            this.displayedAsCheck = displayedAsCheck;
            // meta is only available when the rule is a Check; any other DataQualityRule gets
            // null.
            this.meta = (check instanceof Check) ? (CheckMetadata) ((Check) check).getMeta() : null;
        }
    }

    /**
     * Result of listComputedChecks_NT, with object-level missing views as for ComputedMetrics.
     */
    public static class ComputedChecks {
        public List<ComputedCheck> checks = Lists.newArrayList();
        public List<JobsdbDatasetParams.View> notExistingViews = Lists.newArrayList();
    }

    /**
     * One known partition id with its calendar time in milliseconds, 0 when the id is not a time
     * value.
     */
    public static class MetricPartition {
        public final String partition;
        public long partitionTime;

        MetricPartition(String partition, long partitionTime) {
            this.partition = partition;
            this.partitionTime = partitionTime;
        }
    }
    @UIModel
    public static class MetricPartitionsList {
        public List<MetricPartition> partitions;
        public boolean isTimePartition;
        public TimeDimension.Period partitionTimePeriod;

        MetricPartitionsList(boolean isTimePartition, TimeDimension.Period partitionTimePeriod, List<MetricPartition> partitions) {
            this.isTimePartition = isTimePartition;
            this.partitionTimePeriod = partitionTimePeriod;
            this.partitions = partitions;
        }

        /**
         * Builds the list from stored partition ids. A single time dimension gives isTimePartition
         * and its mapped period; each id except "NP" is parsed into a calendar time, and an id
         * that fails is logged and kept with time 0 rather than dropped.
         */
        MetricPartitionsList(PartitioningScheme scheme, List<String> partitionIds) {

            TimeDimension timeDimension = (scheme.isSingleDimension() && scheme.getSingleDimension() instanceof TimeDimension) ? ((TimeDimension) scheme.getSingleDimension()) : null;
            this.isTimePartition = timeDimension != null;
            this.partitionTimePeriod = timeDimension != null ? timeDimension.mappedPeriod : null;
            List<MetricPartition> partitionsFromList = Lists.newArrayList();

            for (String partitionId : partitionIds) {
                long partitionTime = 0;
                if (timeDimension != null && !"NP".equals(partitionId)) {
                    try {
                        TimeDimensionValue partitionValue = (TimeDimensionValue) timeDimension.getValueFromId(partitionId);
                        partitionTime = partitionValue.getCalendar().getTimeInMillis();
                    } catch (Exception e) {
                        logger.warn("Partition identifier '" + partitionId + "' from partition list is incorrect for the partitioning scheme. Ignoring.");
                    }
                }
                partitionsFromList.add(new MetricPartition(partitionId, partitionTime));
            }
            this.partitions = partitionsFromList;
        }
    }

    /**
     * Saved models get a list with null partitions. Partitionable objects with a partitioned
     * scheme read the stored partitions-list metric; an unpartitioned scheme yields a single "NP"
     * entry, and any other object gets null partitions.
     */
    public MetricsService.MetricPartitionsList getLastKnownListOfPartitions(Object object, MetricTargetType objectType) throws Exception {
        if (object instanceof SavedModel) {
            return new MetricPartitionsList(false, null, null);
        } else if (object instanceof com.daltetra.dip.coremodel.Partitionable) {

            // Let's retrieve the partitioning schema
            Partitionable dataset = (Partitionable) object;
            PartitioningScheme scheme = dataset.getPartitioningSchema();

            if (scheme != null && scheme.isPartitioned()) {
                TimeDimension timeDimension = (scheme.isSingleDimension() && scheme.getSingleDimension() instanceof TimeDimension) ? ((TimeDimension) scheme.getSingleDimension()) : null;

                AnyLoc loc = getObjectLoc(object, objectType);
                // The partitions list is itself stored as a metric whose value is a JSON array of
                // partition ids.
                List<ReadOnlyJobsInternalDB.MetricDataPoint> partitionList = jobsDatabaseService.getLastMetricValues(loc, new PartitioningProbeType.PartitioningMetric(PartitioningProbeType.PartitioningMetrics.PARTITIONS_LIST).getId());

                if (!partitionList.isEmpty()) {
                    for (ReadOnlyJobsInternalDB.MetricDataPoint point : partitionList) {
                        // The first ALL or NP point whose value parses as a list of strings
                        // decides the result; points that fail to parse fall through to the next.
                        if (point.partition.equals("ALL") || point.partition.equals("NP")) { // the list can be stored under either partition
                            try {
                                List<String> partitionIds = JSON.parse(point.value, new TypeToken<List<String>>() {
                                });
                                return new MetricPartitionsList(scheme, partitionIds);
                            } catch (Exception e) {
                                // Unparsable value: try the next point
                            }

                        }
                    }

                }
                // Partitioned, but no list of partitions is known yet
                return new MetricPartitionsList(timeDimension != null, timeDimension != null ? timeDimension.mappedPeriod : null, new ArrayList<MetricPartition>());
            } else {
                // If the dataset is not partitioned, we only ever have the NP partition so this is basically an "ALL"
                return new MetricPartitionsList(false, null, Lists.newArrayList(new MetricPartition(
                                                                                                 "NP", 0)));
            }
        } else {
            // Not a partitionable object
            return new MetricPartitionsList(false, null, null);
        }
    }

    /**
     * Recipes have no stored partitions list, so ids are collected from the partitions of all last
     * recipe metrics, ignoring blank ids and "ALL". The ids go through a set, so duplicates vanish
     * and their order is not kept.
     */
    public MetricsService.MetricPartitionsList getLastKnownListOfPartitions(SerializedRecipe recipe, PartitioningScheme scheme) throws Exception {

        if (scheme != null && scheme.isPartitioned()) {
            List<ReadOnlyJobsInternalDB.MetricDataPoint> lastComputes = jobsDatabaseService.getLastMetrics(getObjectLoc(recipe, MetricTargetType.RECIPE));

            Set<String> partitionIds = Sets.newHashSet();
            for (ReadOnlyJobsInternalDB.MetricDataPoint point : lastComputes) {
                if (!StringUtils.isBlank(point.partition) && !"ALL".equals(point.partition)) {
                    partitionIds.add(point.partition);
                }
            }
            return new MetricPartitionsList(scheme, Lists.newArrayList(partitionIds));
        }
        // If the recipe is not partitioned, we only ever have the NP partition so this is basically an "ALL"
        return new MetricPartitionsList(false, null, Lists.newArrayList(new MetricPartition(
                "NP", 0)));
    }

    /**
     * Maps each metric id to its definition from the last computed values; an id stored for
     * several partitions is simply written again with the same key.
     */
    public Map<String, Metric> getLastKnownMetrics_NT(Object object, MetricTargetType objectType) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        Map<String, Metric> metrics = Maps.newHashMap();
        AnyLoc loc = getObjectLoc(object, objectType);
        List<ReadOnlyJobsInternalDB.MetricDataPoint> lastComputes = jobsDatabaseService.getLastMetrics(loc);

        for (ReadOnlyJobsInternalDB.MetricDataPoint lastCompute : lastComputes) {
            metrics.put(lastCompute.metric.getId(), lastCompute.metric);
        }
        return metrics;
    }

    /**
     * Reads the project's last check outcomes and keeps only rules that are Check instances, keyed
     * by their id.
     */
    public Map<String, Check> getLastKnownProjectChecks_NT(Object object) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        Map<String, Check> metrics = Maps.newHashMap();
        AnyLoc loc = getObjectLoc(object, MetricTargetType.PROJECT);
        List<ReadOnlyJobsInternalDB.CheckDataPoint> lastComputes = jobsDatabaseService.getLastChecks(loc);

        for (ReadOnlyJobsInternalDB.CheckDataPoint lastCompute : lastComputes) {
            if (lastCompute.check instanceof Check) {
                metrics.put(lastCompute.check.getId(), (Check) lastCompute.check);
            }
        }
        return metrics;
    }

    /**
     * Lists the partitions holding a last value for one metric at a dataset location, plus the
     * values themselves when withLastValues is set; displayedAsMetric is always false here.
     */
    public ComputedMetric getComputedMetric_NT(DatasetLocUtils.DatasetLoc loc, Metric metric, boolean withLastValues) throws Exception  {
        TransactionContext.assertNoAttachedTransaction();

        List<ReadOnlyJobsInternalDB.MetricDataPoint> lastComputes = jobsDatabaseService.getLastMetricValues(loc, metric.getId());

        ComputedMetric ret = new ComputedMetric(metric, false);
        for (ReadOnlyJobsInternalDB.MetricDataPoint point : lastComputes) {
            if (withLastValues) {
                ret.lastValues.add(new ComputedMetricPartition(point.time, point.partition, point.type, point.value));
            }
            ret.partitionsWithValue.add(point.partition);
        }

        return ret;
    }

    /**
     * Builds the metric listing for an object: groups last values by metric id, pads in displayed
     * and probe-computed metrics, works out which JobsDB views are missing, sorts by name and
     * finally applies rule display names.
     */
    public ComputedMetrics listComputedMetrics_NT(Object object, MetricTargetType objectType, DisplayedMetricsSet displayed, boolean withLastValues) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        Set<String> displayedAsMetric = Sets.newHashSet();
        if (displayed != null) {
            displayedAsMetric.addAll(displayed.metrics);
        }

        AnyLoc loc = getObjectLoc(object, objectType);
        List<ReadOnlyJobsInternalDB.MetricDataPoint> lastComputes = jobsDatabaseService.getLastMetrics(loc);

        ComputedMetrics computed = new ComputedMetrics();

        try (Transaction t = transactionService.beginRead()) {

            if (objectType == MetricTargetType.SAVED_MODEL) {
                // For saved models, points of versions that are no longer usable are dropped
                // before grouping, so they appear neither in partitionsWithValue nor in
                // lastValues.
                lastComputes = keepOnlyPointsOfFinalVersions((SavedModel)object, lastComputes);
            }

            Map<String, ComputedMetric> metrics = Maps.newHashMap();
            for (ReadOnlyJobsInternalDB.MetricDataPoint point : lastComputes) {
                String metricId = point.metric.getId();
                Metric metric = point.metric;
                if (!metrics.containsKey(metricId)) {
                    metrics.put(metricId, new ComputedMetric(metric, displayedAsMetric.contains(metricId)));
                }

                if (withLastValues) {
                    metrics.get(metricId).lastValues.add(new ComputedMetricPartition(point.time, point.partition, point.type, point.value));
                }
                metrics.get(metricId).partitionsWithValue.add(point.partition);
            }

            // Must run before metrics.values() is copied, because it adds entries to the map.
            padWithNonExistingMetricAndFlagComputed(metrics, displayedAsMetric, object, objectType);


            computed.metrics.addAll(metrics.values());

            // Every view starts as missing for the object and for each metric; the scan below
            // removes those that some JobsDB dataset already exposes.
            computed.notExistingViews = Lists.newArrayList(JobsdbDatasetParams.View.values());
            for (ComputedMetric computedMetric : computed.metrics) {
                computedMetric.notExistingViews = Lists.newArrayList(JobsdbDatasetParams.View.values());
            }

            // Remove the views for which a JobsDB dataset targets this object or one of its metrics
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(loc.getProjectKey())) {
                if ("JobsDB".equals(dataset.type)) {
                    JobsdbDatasetParams params = (JobsdbDatasetParams) dataset.getParams();
                    try {
                        if (params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT) {
                            // A JobsDB dataset counts only when its scope is a single object and
                            // its smart name resolves to this same location.
                            AnyLoc target = DatasetLocUtils.DatasetLoc.resolveSmart(dataset.projectKey, params.smartName);
                            if (target.equals(loc)) {
                                // A blank filter exposes the view for the whole object; otherwise
                                // the filter is compared with each metric id and clears the view
                                // only for the matching metric.
                                if (StringUtils.isBlank(params.filter)) {
                                    computed.notExistingViews.remove(params.view);
                                } else {
                                    for (ComputedMetric computedMetric : computed.metrics) {
                                        if (params.filter.equals(computedMetric.metric.getId())) {
                                            computedMetric.notExistingViews.remove(params.view);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A dataset whose parameters fail to resolve is logged and skipped, so one
                        // broken JobsDB dataset does not stop the listing.
                        logger.info("Error while searching for metrics dataset on " + loc.getFullName(), ex);
                    }
                }
            }
        }

        // Sorting happens before enrichment, so the order follows the names metrics had before
        // rule display names were applied.
        sortComputedMetricsByName(computed);
        enrichComputedMetricsWithName_NT(computed, object);

        return computed;
    }

    /**
     * Only for datasets with at least one check metric: builds a map from rule id to display name,
     * starting from every rule ever stored for the dataset and overwritten by the current rule
     * set, then renames each matching check metric to "Rule " followed by that display name.
     */
    private void enrichComputedMetricsWithName_NT(ComputedMetrics computed, Object object) throws Exception {
        if (object instanceof Dataset && computed.metrics.stream().anyMatch((ComputedMetric m) -> m.metric instanceof CheckProbeType.CheckMetric)) {
            SerializedDataset dataset = ((Dataset) object).getModel();
            Map<String, String> allRules = jobsDatabaseService.getAllRulesThatEverExisted(dataset.projectKey, dataset.name, null);

            dataset.getDataQualityRuleSet().getRules().forEach(rule -> {
                allRules.put(rule.getId(), rule.getDisplayName());
            });

            computed.metrics.stream()
                    .filter((ComputedMetric m) -> m.metric instanceof CheckProbeType.CheckMetric && allRules.containsKey(((CheckProbeType.CheckMetric) m.metric).getCheckName()))
                    .forEach((ComputedMetric m) -> m.meta.name = "Rule " + allRules.get(((CheckProbeType.CheckMetric) m.metric).getCheckName()));
        }
    }

    /**
     * Adds placeholder rows for displayed metric ids that have no stored value, marked displayed,
     * and logs and skips ids that do not deserialize. Then, for datasets and folders, every
     * enabled probe of a known type contributes its metrics, added as non-displayed placeholders
     * when absent, and computingProbe is set on each of them.
     */
    private void padWithNonExistingMetricAndFlagComputed(Map<String, ComputedMetric> metrics, Set<String> displayedAsMetric, Object object, MetricTargetType objectType) {
        if (displayedAsMetric != null) {
            for (String metricId : displayedAsMetric) {
                if (!metrics.containsKey(metricId)) {
                    try {
                        Metric metric = Metric.deserializeMetric(metricId);
                        metrics.put(metricId, new ComputedMetric(metric, true));
                    } catch (Exception ex) {
                        logger.info("Unparsable metricId " + metricId, ex);
                    }
                }

            }
        }

        ProbesSet probes = null;
        if (objectType == MetricTargetType.DATASET) {
            probes = ((Dataset)object).getModel().getMetrics();
        } else if (objectType == MetricTargetType.MANAGED_FOLDER) {
            probes = ((ManagedFolder)object).metrics;
        }

        if (probes != null) {
            for (Probe probe : probes.probes) {
                ProbeType probeType = ProbeType.getProbeType(probe.getType());
                if(probeType == null) {
                    logger.warn("Unknown probe " + probe.getType() + ". Skipping the probe.");
                    continue;
                }
                if(!probe.isEnabled()) {
                    logger.info("Probe " + probe.getType() + " is not enabled.");
                    continue;
                }

                for (Metric metric : probeType.getMetricsToCompute(probe, object, objectType, true)) {
                    if (!metrics.containsKey(metric.getId())) {
                        metrics.put(metric.getId(), new ComputedMetric(metric, false));
                    }
                    // computingProbe is also set on metrics that already had stored values, which
                    // marks them as still produced by an active probe.
                    metrics.get(metric.getId()).computingProbe = metric.getType();
                }
            }
        }
    }
     

    /**
     * Check counterpart of listComputedMetrics_NT: groups last outcomes by check name and works
     * out missing JobsDB views, without padding from configuration and without renaming.
     */
    public ComputedChecks listComputedChecks_NT(Object object, MetricTargetType objectType, DisplayedChecksSet displayed, boolean withLastValues)  throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        Set<String> displayedAsCheck = Sets.newHashSet();
        if (displayed != null) {
            displayedAsCheck.addAll(displayed.checks);
        }

        AnyLoc loc = getObjectLoc(object, objectType);
        List<ReadOnlyJobsInternalDB.CheckDataPoint> lastComputes = jobsDatabaseService.getLastChecks(loc);

        Map<String, ComputedCheck> checks = Maps.newHashMap();
        for (ReadOnlyJobsInternalDB.CheckDataPoint point : lastComputes) {
            String checkName = point.name;
            DataQualityRule rule = point.check;
            if (!checks.containsKey(checkName)) {
                checks.put(checkName, new ComputedCheck(rule, checkName, displayedAsCheck.contains(checkName)));
            }
            if (withLastValues) {
                checks.get(checkName).lastValues.add(new ComputedCheckPartition(point.time, point.partition, point.outcome, point.message));
            }
            checks.get(checkName).partitionsWithValue.add(point.partition);
        }

        try (Transaction t = transactionService.beginRead()) {

            ComputedChecks computed = new ComputedChecks();
            computed.checks.addAll(checks.values());

            computed.notExistingViews = Lists.newArrayList(JobsdbDatasetParams.View.values());
            for (ComputedCheck computedMetric : computed.checks) {
                computedMetric.notExistingViews = Lists.newArrayList(JobsdbDatasetParams.View.values());
            }

            // Remove the views for which a JobsDB dataset targets this object or one of its checks
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(loc.getProjectKey())) {
                if ("JobsDB".equals(dataset.type)) {
                    JobsdbDatasetParams params = (JobsdbDatasetParams) dataset.getParams();
                    try {
                        if (params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT) {
                            AnyLoc target = AnyLoc.resolveSmart(dataset.projectKey, params.smartName);
                            if (target.equals(loc)) {
                                if (StringUtils.isBlank(params.filter)) {
                                    computed.notExistingViews.remove(params.view);
                                } else {
                                    for (ComputedCheck computedCheck : computed.checks) {
                                        // For checks the JobsDB filter is compared with the check
                                        // name, whereas metrics compare it with the metric id.
                                        if (params.filter.equals(computedCheck.name)) {
                                            computedCheck.notExistingViews.remove(params.view);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.info("Error while searching for checks dataset on " + loc.getFullName(), ex);
                    }
                }
            }
            sortComputedChecksByName(computed);

            return computed;
        }
    }

    /**
     * Partition-scoped check listing: only last outcomes for the given partition id, or with a
     * null id when none is given; no view scan, so notExistingViews stays empty.
     */
    public ComputedChecks listComputedChecks_NT(Object object, MetricTargetType objectType, Partition partition, DisplayedChecksSet displayed, boolean withLastValues)  throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        Set<String> displayedAsCheck = Sets.newHashSet();
        if (displayed != null) {
            displayedAsCheck.addAll(displayed.checks);
        }

        AnyLoc loc = getObjectLoc(object, objectType);
        List<ReadOnlyJobsInternalDB.CheckDataPoint> lastComputes = jobsDatabaseService.getLastChecks(loc, partition == null ? null : partition.id());

        Map<String, ComputedCheck> checks = Maps.newHashMap();
        for (ReadOnlyJobsInternalDB.CheckDataPoint point : lastComputes) {
            String checkName = point.name;
            DataQualityRule check = point.check;
            if (!checks.containsKey(checkName)) {
                checks.put(checkName, new ComputedCheck(check, checkName, displayedAsCheck.contains(checkName)));
            }
            if (withLastValues) {
                checks.get(checkName).lastValues.add(new ComputedCheckPartition(point.time, point.partition, point.outcome, point.message));
            }
            checks.get(checkName).partitionsWithValue.add(point.partition);
        }


        ComputedChecks computed = new ComputedChecks();
        computed.checks.addAll(checks.values());

        sortComputedChecksByName(computed);

        return computed;
    }

    /**
     * Partition-scoped metric listing; it still pads with displayed and probe-computed metrics but
     * skips the saved model version filter and the view scan.
     */
    public ComputedMetrics listComputedMetrics_NT(Object object, MetricTargetType objectType, Partition partition, DisplayedMetricsSet displayed, boolean withLastValues) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        Set<String> displayedAsMetric = Sets.newHashSet();
        if (displayed != null) {
            displayedAsMetric.addAll(displayed.metrics);
        }

        List<ReadOnlyJobsInternalDB.MetricDataPoint> lastComputes = jobsDatabaseService.getLastMetrics(getObjectLoc(object, objectType), partition == null ? null : partition.id()); 

        Map<String, ComputedMetric> metrics = Maps.newHashMap();
        for (ReadOnlyJobsInternalDB.MetricDataPoint point : lastComputes) {
            String metricId = point.metric.getId();
            Metric metric = point.metric;
            if (!metrics.containsKey(metricId)) {
                metrics.put(metricId, new ComputedMetric(metric, displayedAsMetric.contains(metricId)));
            }

            if (withLastValues) {
                metrics.get(metricId).lastValues.add(new ComputedMetricPartition(point.time, point.partition, point.type, point.value));
            }
            metrics.get(metricId).partitionsWithValue.add(point.partition);
        }

        padWithNonExistingMetricAndFlagComputed(metrics, displayedAsMetric, object, objectType);


        ComputedMetrics computed = new ComputedMetrics();
        computed.metrics.addAll(metrics.values());
        sortComputedMetricsByName(computed);

        return computed;

    }

    /**
     * Orders by the first non-blank of meta full name, meta short name and metric id, comparing
     * case-sensitively.
     */
    private void sortComputedMetricsByName(ComputedMetrics computed) {
        Collections.sort(computed.metrics, new Comparator<ComputedMetric>() {
            @Override
            public int compare(ComputedMetric a, ComputedMetric b) {
                String aName = a.meta == null ? null : a.meta.getFullName();
                if(StringUtils.isBlank(aName)) {
                    aName = a.meta == null ? null : a.meta.getName();
                }
                if(StringUtils.isBlank(aName)) {
                    aName = a.metric.getId();
                }
                assert(aName != null);
                String bName = b.meta == null ? null : b.meta.getFullName();
                if(StringUtils.isBlank(bName)) {
                    bName = b.meta == null ? null : b.meta.getName();
                }
                if(StringUtils.isBlank(bName)) {
                    bName = b.metric.getId();
                }                
                return aName.compareTo(bName);
            }

        });
    }

    /**
     * Despite the method name, checks are ordered by rule id, not by display name.
     */
    private void sortComputedChecksByName(ComputedChecks computed) {
        Collections.sort(computed.checks, new Comparator<ComputedCheck>() {
            @Override
            public int compare(ComputedCheck a, ComputedCheck b) {
                String aId = a.check.getId();
                String bId = b.check.getId();
                return aId.compareTo(bId);
            }

        });
    }

    /**
     * Probes a user can pick from for an object, with SQL and Hive capability flags that are only
     * ever true for datasets.
     */
    public static class AvailableMetrics {
        public List<AvailableProbe> probes = Lists.newArrayList();
        public boolean isHive;
        public boolean isSql;
    }

    /**
     * A probe paired with the hint its type returned from listSelectableMetrics.
     */
    public static class AvailableProbe {
        public Probe probe;
        public Object hint;

        AvailableProbe(Probe probe, Object hint) {
            this.probe = probe;
            this.hint = hint;
        }
    }


    /**
     * Replaces the probe set of a dataset. The connection permission check runs on the stored
     * dataset before anything is copied, and the change event is published only after the
     * transaction.
     */
    public SerializedDataset saveMetricsSetOnDataset(String projectKey, String name, ProbesSet metrics, AuthCtx liu) throws Exception {
        SerializedDataset existingDataset = datasetsDAO.getOrNullUnsafe(projectKey, name);
        DatasetInspector.checkDatasetConnectionPermission(existingDataset, liu, "modify a dataset on");
        SerializedDataset copy = JSON.deepCopy(existingDataset);
        copy.projectKey = projectKey;
        copy.name = name;
        copy.versionTag = VersionTag.increment(existingDataset.versionTag, liu.getIdentifier());
        copy.setMetrics(metrics);
        datasetSaveService.saveWithoutEvents(projectKey, name, copy, liu);
        // The dataset is saved without the usual events, so this metrics-specific event is the one
        // subscribers receive.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET,
                projectKey, name, liu, TaggableObjectChangedEvent.ActionType.DATASET_UPDATE_METRICS));
        return copy;
    }

    /**
     * Replaces both probes and checks of a managed folder in one save, then publishes the folder
     * metrics event.
     */
    public ManagedFolder saveMetricsSetOnManagedFolder(String projectKey, String id, ProbesSet metrics, ChecksSet checks, AuthCtx liu) throws IOException, SQLException {
        ManagedFolder existingFolder = managedFolderDAO.getOrNullUnsafe(projectKey, id);
        ManagedFolder copy = JSON.deepCopy(existingFolder);
        copy.versionTag = VersionTag.increment(existingFolder.versionTag, liu.getIdentifier());
        copy.metrics = metrics;
        copy.checks = checks;

        managedFolderDAO.save(copy);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.MANAGED_FOLDER,
                projectKey, id, liu, TaggableObjectChangedEvent.ActionType.MANAGED_FOLDER_UPDATE_METRICS));
        return copy;
    }


    /**
     * Replaces probes and checks of a project; the event uses the project key both as project and
     * as object id.
     */
    public SerializedProject saveMetricsSetOnProject(String projectKey, ProbesSet metrics, ChecksSet checks, AuthCtx liu) throws IOException, SQLException {
        SerializedProject existingProject = projectsDAO.getOrNullUnsafe(projectKey);
        SerializedProject copy = JSON.deepCopy(existingProject);
        copy.versionTag = VersionTag.increment(existingProject.versionTag, liu.getIdentifier());
        copy.metrics = metrics;
        copy.metricsChecks = checks;

        projectsDAO.save(copy);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT,
                projectKey, projectKey, liu, TaggableObjectChangedEvent.ActionType.PROJECT_EDIT));

        return copy;
    }

    /**
     * Saved models only carry checks here; their probes are left as stored.
     */
    public SavedModel saveMetricsSetOnSavedModel(String projectKey, String id, ChecksSet checks, AuthCtx liu) throws IOException, SQLException {
        SavedModel existingModel = savedModelsDAO.getOrNull(projectKey, id);
        SavedModel copy = JSON.deepCopy(existingModel);
        copy.versionTag = VersionTag.increment(existingModel.versionTag, liu.getIdentifier());
        copy.metricsChecks = checks;

        savedModelsDAO.save(copy);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SAVED_MODEL,
                projectKey, id, liu, TaggableObjectChangedEvent.ActionType.SAVED_MODEL_UPDATE_METRICS));

        return copy;
    }

    /**
     * Saves recipe metrics settings. The recipe payload is read first and written back as is, so
     * only the settings change; enabling LLM metrics on a recipe type without support throws
     * before any copy or save.
     */
    public SerializedRecipe saveMetricsSettingsOnRecipe(String projectKey, String name, RecipeMetricsSettings metricsSettings, AuthCtx liu) throws IOException {
        SerializedRecipe existingRecipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
        String payload = recipesDAO.getPayloadOrNull(projectKey, name);

        if (metricsSettings != null && metricsSettings.shouldRecordLLMMetrics(false)
                && !RecipeRunMetricsCatalog.getLLMMetricsSupport(existingRecipe).isSupported()) {
            throw new IllegalArgumentException("LLM metrics are not supported for recipe type " + existingRecipe.type);
        }

        SerializedRecipe copy = JSON.deepCopy(existingRecipe);
        copy.projectKey = projectKey;
        copy.name = name;
        copy.versionTag = VersionTag.increment(existingRecipe.versionTag, liu.getIdentifier());
        copy.metricsSettings = metricsSettings;

        recipesDAO.save(projectKey, name, copy , payload);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE,
                projectKey, name, liu, TaggableObjectChangedEvent.ActionType.RECIPE_EDIT));

        return copy;
    }

    /**
     * Lists probes already used on the object, kept when their type offers a hint or is
     * user-selected, then adds one default probe for each other known type that is not
     * user-selected and not used yet, when its type offers a hint. Used probes whose type is
     * unknown are logged and dropped.
     */
    public AvailableMetrics getAvailableMetricsSet(AuthCtx authCtx, Object object, MetricTargetType objectType) throws JSONException, InstantiationException, IllegalAccessException {
        List<Probe> usedProbes = getProbesOfObject(object, objectType);
        Set<String> usedProbeTypes = Sets.newHashSet();
        for (Probe probe : usedProbes) {
            usedProbeTypes.add(probe.getType());
        }

        AvailableMetrics availableMetrics = new AvailableMetrics();
        availableMetrics.isHive = objectType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset)object);
        availableMetrics.isSql = objectType == MetricTargetType.DATASET && DatasetInspector.isSQLAble(authCtx, (Dataset) object);

        for (Probe probe : usedProbes) {
            ProbeType probeType = ProbeType.getProbeType(probe.getType());
            if(probeType == null) {
                logger.warn("No probe type found for " + probe.getType() + ". Discarding the probe.");
                continue;
            }
            Object hint = probeType.listSelectableMetrics(probe, object, objectType);
            if (hint != null || probeType.isUserSelectedProbe()) {
                availableMetrics.probes.add(new AvailableProbe(probe, hint));
            }
        }

        for (ProbeType probeType : ProbeType.list().values()) {
            if (!usedProbeTypes.contains(probeType.getType()) && !probeType.isUserSelectedProbe()) {
                Probe probe = new Probe(probeType.getType()).withMeta(probeType.getMeta());
                // The default configuration is a fresh instance of the type's parameter class
                // built by reflection, so that class needs an accessible no-argument constructor.
                probe = probe.withConfiguration((ProbeConfiguration) probeType.getParamsClazz().newInstance());
                Object hint = probeType.listSelectableMetrics(probe, object, objectType);
                if (hint != null) {
                    availableMetrics.probes.add(new AvailableProbe(probe, hint));
                }
            }
        }

        // Orders by meta level ascending, then by meta name or probe type when the name is blank,
        // ignoring case.
        Collections.sort(availableMetrics.probes, new Comparator<AvailableProbe>() {
            @Override
            public int compare(AvailableProbe a, AvailableProbe b) {
                int levelDiff = a.probe.getMeta().getLevel() - b.probe.getMeta().getLevel();
                if (levelDiff != 0) {
                    return levelDiff;
                }
                String aName = StringUtils.isNotBlank(a.probe.getMeta().getName()) ? a.probe.getMeta().getName() : a.probe.getType();
                String bName = StringUtils.isNotBlank(b.probe.getMeta().getName()) ? b.probe.getMeta().getName() : b.probe.getType();
                return aName.compareToIgnoreCase(bName);
            }

        });
        return availableMetrics;
    }

    /**
     * Resolves a user-supplied lookup against known metrics in four tries: exact id, full name
     * ignoring case, short name ignoring case, then a comparison of normalized JSON with the data
     * type removed. Within a try, a later match replaces an earlier one, so with several matches
     * the last one in map order wins.
     */
    public static Metric lookupMetric(String metricLookup, Map<String, Metric> lastMetrics) {
        Metric lookedUpMetric = null;
        for (String metricId : lastMetrics.keySet()) {
            if (metricLookup.equals(metricId)) {
                lookedUpMetric = lastMetrics.get(metricId);
            }
        }
        if (lookedUpMetric == null) {
            for (Metric metric : lastMetrics.values()) {
                if (metricLookup.equalsIgnoreCase(metric.getMeta().getFullName())) {
                    lookedUpMetric = metric;
                }
            }
        }
        if (lookedUpMetric == null) {
            for (Metric metric : lastMetrics.values()) {
                if (metricLookup.equalsIgnoreCase(metric.getMeta().getName())) {
                    lookedUpMetric = metric;
                }
            }
        }

        if (lookedUpMetric == null) {
            try {
                // Try json deserializing and comparing parsed strings, to smooth out difference in key order
                Metric metric = (Metric)JSON.parse(metricLookup, Metric.class);
                String jsonLookup = JSON.json(metric.withDataType(null));

                for (Metric metric2 : lastMetrics.values()) {
                    metric2 = ((Metric)JSON.parse(JSON.json(metric2), Metric.class)).withDataType(null);
                    if (jsonLookup.equals(JSON.json(metric2))) {
                        lookedUpMetric = metric2;
                    }
                }

            } catch (Exception ex) {
                logger.info("Lookup is not json");
            }
        }
        return lookedUpMetric;
    }

    /**
     * Two tries only: exact id, then meta name ignoring case; the last match in map order wins and
     * null means no match.
     */
    public static Check lookupCheck(String checkLookup, Map<String, Check> lastChecks) {
        Check lookedUpCheck = null;
        for (Map.Entry<String, Check> checkEntry : lastChecks.entrySet()) {
            if (checkLookup.equals(checkEntry.getKey())) {
                lookedUpCheck = checkEntry.getValue();
            }
        }
        if (lookedUpCheck == null) {
            for (Check metric : lastChecks.values()) {
                if (checkLookup.equalsIgnoreCase(metric.getMeta().getName())) {
                    lookedUpCheck = metric;
                }
            }
        }

        return lookedUpCheck;
    }


    /**
     * Returns the hint of the probe type whose type string matches the probe, or an empty Object
     * when none matches or the type offers no hint, so callers never receive null.
     */
    public Object getHint(Object object, MetricTargetType objectType, Probe probe) {
        logger.info("Creating hint object for probe of type " + probe.getType());
        Object hint = null;
        for (ProbeType probeType : ProbeType.list().values()) {
            if (probeType.getType().equals(probe.getType())) {
                hint = probeType.listSelectableMetrics(probe, object, objectType);
                break;
            }
        }
        return hint == null ? new Object() : hint;

    }

    /**
     * Time of the last computation of a metric, or the default when the metric has no stored
     * value.
     */
    private Long getMetricTime(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, Long def) {
        if (metricsValuesById.containsKey(metricId)) {
            ReadOnlyJobsInternalDB.MetricDataPoint metricDataPoint = metricsValuesById.get(metricId);
            return metricDataPoint.time;
        } else {
            return def;
        }
    }

    /**
     * Wraps one stored value as a column statistic; the boolean argument is whether the stored
     * hash equals the current content hash. A stored value that fails to parse gives a null value
     * with an explanatory reason. A missing metric gives a null value and a flag that is true only
     * when a non-blank reason was supplied, so with a null reason it is false.
     */
    private <T> DataService.FullSampleColumnStatistic<T> getMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, Function<String, T> parse, String reason) {
        if (metricsValuesById.containsKey(metricId)) {
            ReadOnlyJobsInternalDB.MetricDataPoint metricDataPoint = metricsValuesById.get(metricId);
            T value = parse.apply(metricDataPoint.value);
            if (value != null) {
                return new DataService.FullSampleColumnStatistic<>(value, metricDataPoint.hash.equals(hash), null);
            } else {
                return new DataService.FullSampleColumnStatistic<>(null, metricDataPoint.hash.equals(hash), "column is empty or values are not of the expected storage type");
            }
        }  else {
            return new DataService.FullSampleColumnStatistic<>(null, StringUtils.isNotBlank(reason), reason);
        }
    }

    /**
     * Map-based twin of getMetricValue: writes name and name_current for a parsed value, or
     * name_reason when the value fails to parse or the metric is absent; never both the value and
     * a reason.
     */
    private<T>  void fillMetricValue(Map<String, Object> map, String name, Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, Function<String, T> parse, String reason) {
        if (metricsValuesById.containsKey(metricId)) {
            ReadOnlyJobsInternalDB.MetricDataPoint metricDataPoint = metricsValuesById.get(metricId);
            T value = parse.apply(metricDataPoint.value);
            if (value != null) {
                map.put(name, value);
                map.put(name + "_current", metricDataPoint.hash.equals(hash));
            } else {
                map.put(name + "_reason", "column is empty or values are not of the expected storage type");
            }
        }  else {
            map.put(name + "_reason",  reason);
        }
    }


    /**
     * Returns null instead of throwing on malformed input, which the callers turn into a reason.
     */
    private static Function<String, Long> parseLongMetricValue = new Function<String, Long>() {
        @Override
        public Long apply(String value) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                logger.info("Value " + value + " was not a long as expected");
                return null;
            }
        }
    };

    private DataService.FullSampleColumnStatistic<Long> getLongMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, parseLongMetricValue, reason);
    }

    private void fillLongMetricValue(Map<String, Object> map, String name, Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        fillMetricValue(map, name, metricsValuesById, metricId, hash, parseLongMetricValue, reason);
    }


    /**
     * NaN and infinity are forced into the catch, so they come back as null just like text that is
     * not a number.
     */
    private static Function<String, Double> parseDoubleMetricValue = new Function<String, Double>() {
        @Override
        public Double apply(String value) {
            try {
                double doubleValue = Double.parseDouble(value);
                if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
                    return doubleValue;
                }
                throw new Exception();
            } catch (Exception e) {
                logger.info("Value " + value + " was not a double as expected");
                return null;
            }
        }
    };

    /**
     * Shared by the static date parser below, which is why it is static too.
     */
    private static AnyTemporal anyTemporalMeaning = new AnyTemporal();

    /**
     * Reads a temporal value as a double through AnyTemporal and rejects NaN and infinity in the
     * same way as the plain double parser.
     */
    private static Function<String, Double> parseDateAsDoubleMetricValue = new Function<String, Double>() {
        @Override
        public Double apply(String value) {
            try {
                double doubleValue = anyTemporalMeaning.doubleValue(value);
                if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
                    return doubleValue;
                }
                throw new Exception();
            } catch (Exception e) {
                logger.info("Value " + value + " was not a date as expected");
                return null;
            }
        }
    };

    private DataService.FullSampleColumnStatistic<Double> getDoubleMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, parseDoubleMetricValue, reason);
    }

    private DataService.FullSampleColumnStatistic<Double> getDateAsDoubleMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, parseDateAsDoubleMetricValue, reason);
    }

    private void fillDoubleMetricValue(Map<String, Object> map, String name, Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        fillMetricValue(map, name, metricsValuesById, metricId, hash, parseDoubleMetricValue, reason);
    }

    private void fillDateAsDoubleMetricValue(Map<String, Object> map, String name, Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        fillMetricValue(map, name, metricsValuesById, metricId, hash, parseDateAsDoubleMetricValue, reason);
    }


    /**
     * Identity parser; its result is null only when the stored value is null, which then reports
     * the empty-column reason.
     */
    private static Function<String, String> parseStringMetricValue = new Function<String, String>() {
        @Override
        public String apply(String value) {
            return value;
        }
    };

    private DataService.FullSampleColumnStatistic<String> getStringMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, parseStringMetricValue, reason);
    }

    private void fillStringMetricValue(Map<String, Object> map, String name, Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        fillMetricValue(map, name, metricsValuesById, metricId, hash, parseStringMetricValue, reason);
    }


    /**
     * Parses a JSON array and turns each element into a string with the same rules as
     * getTypeWithMostValues; a value that does not parse yields null.
     */
    private DataService.FullSampleColumnStatistic<List<String>> getArrayMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, new Function<String, List<String>>() {
            @Override
            public List<String> apply(String value) {
                try {
                    List l = JSON.parse(value, List.class);
                    List<String> sl = Lists.newArrayList(Iterables.transform(l, new Function<Object, String>() {
                        @Override
                        public String apply(Object o) {
                            if (o == null) {
                                return null;
                            } else if (o instanceof String) {
                                return (String) o;
                            } else if (o instanceof Number || o instanceof Boolean) {
                                return o.toString();
                            } else {
                                return JSON.json(o);
                            }
                        }
                    }));
                    return sl;
                } catch (Exception e) {
                    logger.info("Value " + value + " was not an array as expected");
                    return null;
                }
            }
        }, reason);
    }

    /**
     * Stored histogram bins are single-entry maps from a bound to a count; n bins give n-1
     * intervals of [lower, upper, count of lower]. Example: [{"0":3},{"10":5},{"20":0}] gives
     * [[0.0, 10.0, 3], [10.0, 20.0, 5]], so the count on the last bound is dropped. Fewer than two
     * bins gives an empty list.
     */
    private DataService.FullSampleColumnStatistic<List<List<?>>> getHistogramMetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, new Function<String, List<List<?>>>() {
            @Override
            public List<List<?>> apply(String value) {
                try {
                    List<Map<String, Long>> bins = JSON.parse(value, new TypeToken<List<Map<String, Long>>>(){});
                    List<List<?>> chistogram = Lists.newArrayList();
                    for (int i = 1; i < bins.size(); i++) {
                        Map.Entry<String, Long> lower = bins.get(i - 1).entrySet().iterator().next();
                        Map.Entry<String, Long> upper = bins.get(i).entrySet().iterator().next();

                        double lowerBound = Double.parseDouble(lower.getKey());
                        double upperBound = Double.parseDouble(upper.getKey());
                        List<Object> bin = Lists.newArrayList();
                        bin.add(lowerBound);
                        bin.add(upperBound);
                        bin.add(lower.getValue());
                        chistogram.add(bin);
                    }
                    return chistogram;
                } catch (Exception e) {
                    logger.info("Value " + value + " was not an array as expected");
                    return null;
                }
            }
        }, reason);
    }

    /**
     * Each stored entry is a single-entry map from value to count and becomes a [value, count]
     * pair in the stored order.
     */
    private DataService.FullSampleColumnStatistic<List<List<?>>> getTop10MetricValue(Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById, String metricId, String hash, String reason) {
        return getMetricValue(metricsValuesById, metricId, hash, new Function<String, List<List<?>>>() {
            @Override
            public List<List<?>> apply(String value) {
                try {
                    List<Map<String, Long>> valueAndCounts = JSON.parse(value, new TypeToken<List<Map<String, Long>>>(){});
                    List<List<?>> top10 = Lists.newArrayList();
                    for (int i = 0; i < valueAndCounts.size(); i++) {
                        Map.Entry<String, Long> valueAndCount = valueAndCounts.get(i).entrySet().iterator().next();
                        List<Object> point = Lists.newArrayList();
                        point.add(valueAndCount.getKey());
                        point.add(valueAndCount.getValue());
                        top10.add(point);
                    }
                    return top10;
                } catch (Exception e) {
                    logger.info("Value " + value + " was not an array as expected");
                    return null;
                }
            }
        }, reason);
    }


    /**
     * Collects the last statistics of one column into categorical and, for numeric or temporal
     * columns, numeric sections. Each statistic is flagged current when its stored hash matches
     * the content hash computed now, so stale values are still shown but marked.
     */
    public DataService.FullSampleColumnDetailedAnalysis getDetailedColumnMetrics_NT(Dataset dataset, String columnName, Partition partition, AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        SchemaColumn schemaColumn = dataset.getSchema().getColumn(columnName);
        DataService.FullSampleColumnDetailedAnalysis ret = new DataService.FullSampleColumnDetailedAnalysis();

        List<ReadOnlyJobsInternalDB.MetricDataPoint> metricsValues;
        // Partitioned datasets read the given partition, or pass a null id when none is given;
        // unpartitioned datasets read all last values.
        if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
            metricsValues = jobsDatabaseService.getLastMetrics(dataset.getLoc(), partition != null ? partition.id() : null);
        } else {
            metricsValues = jobsDatabaseService.getLastMetrics(dataset.getLoc());
        }

        Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById = Maps.newHashMap();
        // Later points with the same metric id overwrite earlier ones, so one value per id
        // remains.
        for (ReadOnlyJobsInternalDB.MetricDataPoint metricValue : metricsValues) {
            metricsValuesById.put(metricValue.metric.getId(), metricValue);
        }

        String hash;
        ComputableHashComputer hashComputer = new ComputableHashComputer(authCtx);
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            SerializedDataset model = dataset.getModel();
            ProbesSet metrics = model.getMetrics();
            // Without a partition the hash is computed for the NP partition, matching the
            // unpartitioned case.
            hash = hashComputer.getCurrentContentHash(conn, dataset, partition != null ? partition : Partition.newNP()).hash;
        }

        // The build time comes from the build duration reporting metric, or 0 when it was never
        // stored.
        ret.lastBuild = getMetricTime(metricsValuesById, new ReportingProbeType.ReportingMetric(ReportingProbeType.ReportingMetrics.BUILD_DURATION).getId(), (long)0);
        
        // Ids are rebuilt with the same metric classes the probes use, so they match keys of
        // metricsValuesById; min and max are read both as strings and, below, as numbers.
        String minMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MIN, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String meanMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MEAN, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
        String sumMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.SUM, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
        String maxMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MAX, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String stddevMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.STDDEV, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
        String countMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String countDistinctMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_DISTINCT, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String histogramMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.HISTOGRAM, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String countNullMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String modeMetricId = new AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric(AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetrics.MODE, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String top10MetricId = new AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric(AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetrics.TOP10, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String top10WithCountsMetricId = new AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric(AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetrics.TOP10_WITH_COUNTS, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
        String meaningInvalidCountMetricId = new VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric(VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT, columnName).getId();
        String medianMetricId = new PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric(PercentileStatsDatasetProbeType.PercentileStatsDatasetMetrics.P50, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
        String iqrMetricId = new PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric(PercentileStatsDatasetProbeType.PercentileStatsDatasetMetrics.IQR, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
        String p25MetricId = new PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric(PercentileStatsDatasetProbeType.PercentileStatsDatasetMetrics.P25, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
        String p75MetricId = new PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric(PercentileStatsDatasetProbeType.PercentileStatsDatasetMetrics.P75, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();

        ret.categorical = new DataService.FullSampleColumnCategoricalAnalysis();

        ret.categorical.min = getStringMetricValue(metricsValuesById, minMetricId, hash, null);
        ret.categorical.mode = getStringMetricValue(metricsValuesById, modeMetricId, hash, null);
        ret.categorical.top10 = getArrayMetricValue(metricsValuesById, top10MetricId, hash, null);
        ret.categorical.top10WithCounts = getTop10MetricValue(metricsValuesById, top10WithCountsMetricId, hash, null);
        ret.categorical.max = getStringMetricValue(metricsValuesById, maxMetricId, hash, null);

        ret.categorical.count = getLongMetricValue(metricsValuesById, countMetricId, hash, null);
        ret.categorical.countMissing = getLongMetricValue(metricsValuesById, countNullMetricId, hash, null);
        ret.categorical.countDistinct = getLongMetricValue(metricsValuesById, countDistinctMetricId, hash, null);

        // Invalid counts only make sense when a meaning is forced on the column; otherwise a fixed
        // reason is returned instead of a lookup.
        if (schemaColumn != null && !StringUtils.isBlank(schemaColumn.getMeaning())) {
            ret.categorical.countInvalid = getLongMetricValue(metricsValuesById, meaningInvalidCountMetricId, hash, null);
        } else {
            ret.categorical.countInvalid = new DataService.FullSampleColumnStatistic<>(null, true, "cannot compute, no meaning forced on column");
        }

        // For numeric columns the same min and max ids are parsed again as doubles, alongside
        // mean, sum, spread, histogram and percentiles.
        if (schemaColumn != null && schemaColumn.getType().isNumeric()) {
            ret.numeric = new DataService.FullSampleColumnNumericAnalysis();
            ret.numeric.min = getDoubleMetricValue(metricsValuesById, minMetricId, hash, null);
            ret.numeric.mean = getDoubleMetricValue(metricsValuesById, meanMetricId, hash, null);
            ret.numeric.sum = getDoubleMetricValue(metricsValuesById, sumMetricId, hash, null);
            ret.numeric.stddev = getDoubleMetricValue(metricsValuesById, stddevMetricId, hash, null);
            ret.numeric.max = getDoubleMetricValue(metricsValuesById, maxMetricId, hash, null);
            ret.numeric.histogram = getHistogramMetricValue(metricsValuesById, histogramMetricId, hash, null);

            ret.numeric.median = getDoubleMetricValue(metricsValuesById, medianMetricId, hash, null);
            ret.numeric.iqr = getDoubleMetricValue(metricsValuesById, iqrMetricId, hash, null);
            ret.numeric.p25 = getDoubleMetricValue(metricsValuesById, p25MetricId, hash, null);
            ret.numeric.p75 = getDoubleMetricValue(metricsValuesById, p75MetricId, hash, null);
        }

        // Temporal columns parse min, max, mean, median and quartiles as dates, but stddev and IQR
        // as plain doubles since they are durations; sum is not filled.
        if (schemaColumn != null && schemaColumn.getType().isTemporal()) {
            ret.numeric = new DataService.FullSampleColumnNumericAnalysis();
            ret.numeric.min = getDateAsDoubleMetricValue(metricsValuesById, minMetricId, hash, null);
            ret.numeric.max = getDateAsDoubleMetricValue(metricsValuesById, maxMetricId, hash, null);
            ret.numeric.mean = getDateAsDoubleMetricValue(metricsValuesById, meanMetricId, hash, null);
            ret.numeric.stddev = getDoubleMetricValue(metricsValuesById, stddevMetricId, hash, null);
            ret.numeric.histogram = getHistogramMetricValue(metricsValuesById, histogramMetricId, hash, null);

            ret.numeric.median = getDateAsDoubleMetricValue(metricsValuesById, medianMetricId, hash, null);
            ret.numeric.iqr = getDoubleMetricValue(metricsValuesById, iqrMetricId, hash, null);
            ret.numeric.p25 = getDateAsDoubleMetricValue(metricsValuesById, p25MetricId, hash, null);
            ret.numeric.p75 = getDateAsDoubleMetricValue(metricsValuesById, p75MetricId, hash, null);
        }

        return ret;
    }

    /**
     * Returns a map from column name to a flat map of statistics in which each key has a _current
     * flag or a _reason companion. The last values are read and the current hash computed once,
     * then reused for every column.
     */
    public Map<String, Object> getMultiColumnMetrics_NT(Dataset dataset, String[] columnNames, Partition partition, AuthCtx authCtx) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<ReadOnlyJobsInternalDB.MetricDataPoint> metricsValues;
        if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
            metricsValues = jobsDatabaseService.getLastMetrics(dataset.getLoc(), partition != null ? partition.id() : null);
        } else {
            metricsValues = jobsDatabaseService.getLastMetrics(dataset.getLoc());
        }

        Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> metricsValuesById = Maps.newHashMap();
        for (ReadOnlyJobsInternalDB.MetricDataPoint metricValue : metricsValues) {
            metricsValuesById.put(metricValue.metric.getId(), metricValue);
        }

        String hash;
        ComputableHashComputer hashComputer = new ComputableHashComputer(authCtx);
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            SerializedDataset model = dataset.getModel();
            ProbesSet metrics = model.getMetrics();
            hash = hashComputer.getCurrentContentHash(conn, dataset, partition != null ? partition : Partition.newNP()).hash;
        }

        Map<String, Object> perColumn = Maps.newHashMap();

        for (String columnName : columnNames) {
            Map<String, Object> forColumn = Maps.newHashMap();

            String minMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MIN, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
            String meanMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MEAN, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
            String sumMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.SUM, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
            String maxMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MAX, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
            String stddevMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.STDDEV, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();
            String countDistinctMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_DISTINCT, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
            String modeMetricId = new AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric(AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetrics.MODE, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
            String medianMetricId = new PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric(PercentileStatsDatasetProbeType.PercentileStatsDatasetMetrics.P50, columnName, com.daltetra.dip.datasets.Type.DOUBLE).getId();

            String countMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
            String countNullMetricId = new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, columnName, com.daltetra.dip.datasets.Type.STRING).getId();
            String meaningInvalidCountMetricId = new VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric(VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT, columnName).getId();

            SchemaColumn schemaColumn = dataset.getSchema().getColumn(columnName);

            // Columns missing from the schema still get an entry, but with an empty map.
            if (schemaColumn != null) {
                if (schemaColumn.getType().isNumeric()) {
                    // Floating-point columns read min, max and mode as doubles; other numeric
                    // columns read them as longs.
                    if (schemaColumn.getType().isFloatingPoint()) {
                        fillDoubleMetricValue(forColumn, "min", metricsValuesById, minMetricId, hash, "not computed");
                        fillDoubleMetricValue(forColumn, "max", metricsValuesById, maxMetricId, hash, "not computed");
                        fillDoubleMetricValue(forColumn, "mode", metricsValuesById, modeMetricId, hash, "not computed");
                    } else {
                        fillLongMetricValue(forColumn, "min", metricsValuesById, minMetricId, hash, "not computed");
                        fillLongMetricValue(forColumn, "max", metricsValuesById, maxMetricId, hash, "not computed");
                        fillLongMetricValue(forColumn, "mode", metricsValuesById, modeMetricId, hash, "not computed");
                    }
                    fillDoubleMetricValue(forColumn, "median", metricsValuesById, medianMetricId, hash, "not computed");
                    fillDoubleMetricValue(forColumn, "mean", metricsValuesById, meanMetricId, hash, "not computed");
                    fillDoubleMetricValue(forColumn, "sum", metricsValuesById, sumMetricId, hash, "not computed");
                    fillDoubleMetricValue(forColumn, "stddev", metricsValuesById, stddevMetricId, hash, "not computed");
                } else if (schemaColumn.getType().isTemporal()) {
                    fillDateAsDoubleMetricValue(forColumn, "min", metricsValuesById, minMetricId, hash, "not computed");
                    fillDateAsDoubleMetricValue(forColumn, "max", metricsValuesById, maxMetricId, hash, "not computed");
                    fillDateAsDoubleMetricValue(forColumn, "mean", metricsValuesById, meanMetricId, hash, "not computed");
                    fillDateAsDoubleMetricValue(forColumn, "median", metricsValuesById, medianMetricId, hash, "not computed");

                    fillDoubleMetricValue(forColumn, "stddev", metricsValuesById, stddevMetricId, hash, "not computed");
                    fillStringMetricValue(forColumn, "mode", metricsValuesById, modeMetricId, hash, "not computed");
                } else {
                    fillStringMetricValue(forColumn, "mode", metricsValuesById, modeMetricId, hash, "not computed");
                }


                // Cardinality, present and missing counts are filled for every column type.
                fillLongMetricValue(forColumn, "cardinality", metricsValuesById, countDistinctMetricId, hash, "not computed");


                fillLongMetricValue(forColumn, "presentCount", metricsValuesById, countMetricId, hash, "not computed");
                fillLongMetricValue(forColumn, "missingCount", metricsValuesById, countNullMetricId, hash, "not computed");

                // The reason tells a column with no forced meaning apart from one whose invalid
                // count was simply not computed.
                fillLongMetricValue(forColumn, "invalidCount", metricsValuesById, meaningInvalidCountMetricId, hash,
                        StringUtils.isBlank(schemaColumn.getMeaning()) ? "cannot compute, no meaning forced on column" : "not computed");

                // Percentages need both counts, which are present only when both parsed. Example:
                // present 80 and missing 20 give empty 20.0 and non-empty 80.0; with invalid 5
                // they give ok 75.0 and nok 5.0. Their current flag is true only when every count
                // used is current.
                if (forColumn.containsKey("presentCount") && forColumn.containsKey("missingCount")) {
                    long presentCount = (Long)forColumn.get("presentCount");
                    long missingCount = (Long)forColumn.get("missingCount");
                    boolean current = (Boolean)forColumn.get("presentCount_current") && (Boolean)forColumn.get("missingCount_current");

                    // A zero total skips the percentages and avoids a division by zero.
                    if (presentCount + missingCount > 0) {
                        double emptyPercentage = 100. * missingCount / (presentCount + missingCount);
                        double nonemptyPercentage = 100. * presentCount / (presentCount + missingCount);

                        forColumn.put("emptyPercentage", emptyPercentage);
                        forColumn.put("nonemptyPercentage", nonemptyPercentage);
                        forColumn.put("emptyPercentage_current", current);
                        forColumn.put("nonemptyPercentage_current", current);
                        
                        if (forColumn.containsKey("invalidCount")) {
                            long invalidCount = (Long)forColumn.get("invalidCount");
                            current = current && (Boolean)forColumn.get("invalidCount_current");

                            double okPercentage = 100. * (presentCount - invalidCount) / (presentCount + missingCount);
                            double nokPercentage = 100. * invalidCount / (presentCount + missingCount);

                            forColumn.put("okPercentage", okPercentage);
                            forColumn.put("nokPercentage", nokPercentage);
                            forColumn.put("okPercentage_current", current);
                            forColumn.put("nokPercentage_current", current);
                        }
                    }
                }

                // Percentages inherit the reason of the count they depend on, so the UI can
                // explain why they are absent.
                if (forColumn.containsKey("missingCount_reason")) {
                    Object reason = forColumn.get("missingCount_reason");
                    forColumn.put("emptyPercentage_reason", reason);
                    forColumn.put("nonemptyPercentage_reason", reason);
                }
                if (forColumn.containsKey("invalidCount_reason")) {
                    Object reason = forColumn.get("invalidCount_reason");
                    forColumn.put("okPercentage_reason", reason);
                    forColumn.put("nokPercentage_reason", reason);
                }

            }
            perColumn.put(columnName, forColumn);
        }

        return perColumn;
    }

    /**
     * A blank partition clears all stored metrics of the data store, otherwise only those of that
     * partition.
     */
    public void clearMetrics(Partitionable dataStore, @Nullable String partition) throws SQLException {
        if (StringUtils.isBlank(partition)) {
            jobsDatabaseService.clearMetricsForDataStore(dataStore.getLoc());
        } else {
            jobsDatabaseService.clearMetricsForDataStore(dataStore.getLoc(), partition);
        }
    }

    /**
     * A project's own metrics are stored under its key with a null id, matching getObjectLoc.
     */
    public void clearMetrics(SerializedProject project) throws SQLException {
        jobsDatabaseService.clearMetricsForDataStore(new AnyLoc(project.getProjectKey(), null));
    }

    public void clearMetrics(SerializedRecipe recipe) throws SQLException {
        jobsDatabaseService.clearMetricsForDataStore(MetricsStorageKeys.getRecipeLoc(recipe));
    }

    /**
     * Same storage location as clearMetrics(SerializedRecipe), for callers that only have the
     * identifiers, such as the recipe deletion listener.
     */
    public void clearRecipeMetrics(String projectKey, String recipeName) throws SQLException {
        jobsDatabaseService.clearMetricsForDataStore(MetricsStorageKeys.getRecipeLoc(projectKey, recipeName));
    }

    /**
     * Saved models and evaluation stores are located from their full id; a blank partition clears
     * everything stored for them.
     */
    public void clearMetrics(SavedModel model, String partition) throws SQLException {
        if (StringUtils.isBlank(partition)) {
            jobsDatabaseService.clearMetricsForDataStore(AnyLoc.resolveFull(model.getFullId()));
        } else {
            jobsDatabaseService.clearMetricsForDataStore(AnyLoc.resolveFull(model.getFullId()), partition);
        }
    }

    public void clearMetrics(ModelEvaluationStore mes, String partition) throws SQLException {
        if (StringUtils.isBlank(partition)) {
            jobsDatabaseService.clearMetricsForDataStore(AnyLoc.resolveFull(mes.getFullId()));
        } else {
            jobsDatabaseService.clearMetricsForDataStore(AnyLoc.resolveFull(mes.getFullId()), partition);
        }
    }

    /**
     * Static because it is also used from static nested classes and static parser functions.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.metrics");

}
