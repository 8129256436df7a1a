/*
 * Defines the abstract base for a metric, which is identified by a probe type string, an optional
 * id and a data type, with one concrete subclass per probe type. A metric has two encodings. The
 * first is a colon-separated id string, produced and parsed by a per-type MetricIdSerializer that
 * is looked up in a static registry by the type prefix. The second is a JSON form, handled by a
 * Gson adapter that picks the subclass from the "type" field. The part helpers escape and split
 * the id strings. The registry is filled when the class loads, but the JSON adapter exists only
 * after registerJsonAdapters has run.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.probes.AdvancedStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.AgentEvaluationProbeType;
import com.daltetra.dip.metrics.probes.BasicProbeType;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.CellProbeType;
import com.daltetra.dip.metrics.probes.CheckProbeType;
import com.daltetra.dip.metrics.probes.CustomPythonProbeType;
import com.daltetra.dip.metrics.probes.CustomSQLProbeType;
import com.daltetra.dip.metrics.probes.ExternalProbeType;
import com.daltetra.dip.metrics.probes.LLMEvaluationProbeType;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType;
import com.daltetra.dip.metrics.probes.PartitioningProbeType;
import com.daltetra.dip.metrics.probes.PercentileStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.PythonProbeType;
import com.daltetra.dip.metrics.probes.RecipeProbeType;
import com.daltetra.dip.metrics.probes.RecordsProbeType;
import com.daltetra.dip.metrics.probes.ReportingProbeType;
import com.daltetra.dip.metrics.probes.SQLProbeType;
import com.daltetra.dip.metrics.probes.TemporaryMetric;
import com.daltetra.dip.metrics.probes.VerifyDatasetColumnProbeType;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public abstract class Metric
{
    /**
     * Probe type key; the same strings select the id serializer in idFactories and the concrete
     * subclass in the JSON adapter.
     */
    public String type;
    /**
     * The constructor does not set this, so it stays null until withId is called or the JSON form
     * supplies it.
     */
    public String id;
    public Type dataType;

    public Metric(String type, Type dataType)
    {
        this.type = type;
        this.dataType = dataType;
    }

    public String getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    public Type getDataType()
    {
        return dataType;
    }

    /**
     * The with* setters change this instance in place and return the same object for chaining, so
     * a caller holding the metric sees the change.
     */
    public Metric withType(String type)
    {
        this.type = type;
        return this;
    }

    public Metric withId(String id)
    {
        this.id = id;
        return this;
    }

    public Metric withDataType(Type dataType)
    {
        this.dataType = dataType;
        return this;
    }

    public abstract MetricMetadata getMeta();
    public abstract String getColumn();
    public abstract String getColumnInvariantId(String replacementIdColumn);
    /**
     * Key that serializeMetric uses to choose an id serializer. It defaults to the probe type, and
     * a subclass can override it to be serialized under a different registry entry.
     */
    public String getIdType()
    {
        return getType();
    }

    /**
     * Registry from id-type prefix to serializer, filled once by the static block below and only
     * read afterwards.
     */
    private static final Map<String,MetricIdSerializer> idFactories = Maps.newHashMap();
    /**
     * Separates the parts of a metric id; a literal colon inside a part is written as two colons.
     */
    public static final char METRIC_PART_SEPARATOR = ':';

    static
    {
        // Each key must equal the value getIdType() returns for that metric and the prefix before
        // the first colon of its ids, because serializeMetric and deserializeMetric look up by
        // those.
        idFactories.put("adv_col_stats", new AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetricSerializer());
        idFactories.put("basic", new BasicProbeType.BasicMetricSerializer());
        idFactories.put("col_stats", new BasicStatsDatasetProbeType.BasicStatsDatasetMetricSerializer());
        idFactories.put("percentile_stats", new PercentileStatsDatasetProbeType.PercentileStatsDatasetMetricSerializer());
        idFactories.put("check", new CheckProbeType.CheckMetricSerializer());
        idFactories.put("py_plugin", new CustomPythonProbeType.CustomPythonMetricSerializer());
        idFactories.put("sql_plugin", new CustomSQLProbeType.CustomSQLMetricSerializer());
        idFactories.put("external", new ExternalProbeType.ExternalMetricSerializer());
        idFactories.put("model_perf", new ModelPerformanceProbeType.ModelPerformanceMetricSerializer());
        idFactories.put("llm_evaluation", new LLMEvaluationProbeType.LLMEvaluationMetricSerializer());
        idFactories.put("agent_evaluation", new AgentEvaluationProbeType.AgentEvaluationMetricSerializer());
        idFactories.put("partitioning", new PartitioningProbeType.PartitioningMetricSerializer());
        idFactories.put("python", new PythonProbeType.PythonMetricSerializer());
        idFactories.put("records", new RecordsProbeType.RecordsMetricSerializer());
        idFactories.put("recipe", new RecipeProbeType.RecipeMetricSerializer());
        idFactories.put("reporting", new ReportingProbeType.ReportingMetricSerializer());
        idFactories.put("sql_query", new SQLProbeType.SQLMetricSerializer());
        idFactories.put("verify_col", new VerifyDatasetColumnProbeType.VerifyDatasetColumnMetricSerializer());
        idFactories.put("cell", new CellProbeType.CellMetricSerializer());
        idFactories.put("temporary_metrics_probe", new TemporaryMetric.TemporaryMetricIdSerializer());
    }


    /**
     * Converts one kind of metric to and from its id string; deserializeMetric receives the whole
     * id, prefix included.
     */
    public interface MetricIdSerializer
    {
        String serializeMetric(Metric metric);

        Metric deserializeMetric(String idString);
    }

    public static String serializeMetric(Metric metric)
    {
        // A type with no registry entry gets null from the map, and the call then fails with
        // NullPointerException.
        return idFactories.get(metric.getIdType()).serializeMetric(metric);
    }

    public static Metric deserializeMetric(String metricId)
    {
        // The text before the first colon picks the serializer, so "col_stats:MIN:price" gives
        // "col_stats". An id with no colon makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String idType = metricId.substring(0, metricId.indexOf(METRIC_PART_SEPARATOR));
        return idFactories.get(idType).deserializeMetric(metricId);
    }

    public static String buildMetricIdFromParts(String... parts)
    {
        List<String> escapedParts = Lists.newArrayList();
        for (String part : parts) {
            // The regex "\\:" matches a literal colon and each one is doubled, so "a:b" becomes
            // "a::b". The parts are then joined with single colons, so ("col_stats", "a:b") gives
            // "col_stats:a::b".
            escapedParts.add(part.replaceAll("\\" + METRIC_PART_SEPARATOR, METRIC_PART_SEPARATOR + "" + METRIC_PART_SEPARATOR));
        }
        return Joiner.on(METRIC_PART_SEPARATOR).join(escapedParts);
    }

    /**
     * Inverse of buildMetricIdFromParts: scans the id once and handles each run of consecutive
     * colons as a single unit.
     */
    public static List<String> buildPartsFromMetricId(String metricId) {
        List<String> parts = Lists.newArrayList();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while(i < metricId.length()) {
            // A run of n colons stands for n/2 escaped literal colons, plus one delimiter when n
            // is odd.
            if (metricId.startsWith(METRIC_PART_SEPARATOR + "", i)) {
                int separatorCounter = 1;
                int j = i + 1;
                // Counts the consecutive colons that start at i; j stops at the end of the string
                // or at the first character that is not a colon.
                while (j < metricId.length() && metricId.startsWith(METRIC_PART_SEPARATOR + "", j)) {
                    separatorCounter++;
                    j++;
                }
                // For an odd run the delimiter is taken first, so the current part is closed
                // before the literal colons are appended. As a result "a:::b" yields "a" and ":b".
                // Tracing "col_stats:a::b": the run of 1 closes "col_stats", and the run of 2 adds
                // one ":" to give "a:b".
                if (separatorCounter % 2 == 1) {
                    parts.add(sb.toString());
                    sb.setLength(0);
                }
                // Adds n/2 literal colons: a run of 2 adds one colon, and a run of 3 adds one
                // colon after closing the part.
                sb.append(("" + METRIC_PART_SEPARATOR).repeat(separatorCounter / 2));
                // Skips the whole run so that none of its colons is counted again.
                i += separatorCounter;
            } else {
                sb.append(metricId.charAt(i));
                i += 1;
            }
        }
        // Only a non-empty buffer is added at the end, so "a:" yields just "a". A leading
        // delimiter, as in ":x", still yields an empty first part followed by "x".
        if (sb.length() > 0) {
            parts.add(sb.toString());
        }
        return parts;
    }

    /**
     * Subclasses return the probe in the list that this metric belongs to, or null when there is
     * none.
     */
    public abstract @Nullable Probe getMatchingProbe(List<Probe> probes);

    /**
     * Every metric reports true unless a subclass overrides this method.
     */
    public boolean shouldBeSaved()
    {
        return true;
    }

    /**
     * Returns the first probe whose metadata is present and whose meta name equals probeName, or
     * null when none matches. StringUtils.equals treats two nulls as equal, so a null probeName
     * matches a probe whose meta name is null.
     */
    protected static Probe getProbeFromName(List<Probe> probes, String probeName)
    {
        return probes.stream()
                .filter(p -> p.getMeta() != null && StringUtils.equals(probeName, p.getMeta().name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Installs the Gson adapter for the abstract Metric type; it must run before Metric values are
     * read or written through JSON.
     */
    public static void registerJsonAdapters() {
        JSON.registerAdapter(Metric.class, new JSON.Adapter<Metric>() {
            @Override
            public Metric deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                // If the "type" field is missing, get returns null and this line throws
                // NullPointerException.
                String probeType = jsonObj.get("type").getAsString();
                // Exact names are tested first; the last five types are matched by prefix, so any
                // type starting with "records" becomes a RecordsMetric. Passing the concrete class
                // tells Gson which subclass to build.
                if (probeType.equals("basic")) {
                    return context.deserialize(json, BasicProbeType.BasicMetric.class);
                } else if (probeType.equals("reporting")) {
                    return context.deserialize(json, ReportingProbeType.ReportingMetric.class);
                } else if (probeType.equals("model_perf")) {
                    return context.deserialize(json, ModelPerformanceProbeType.ModelPerformanceMetric.class);
                } else if (probeType.equals("llm_evaluation")) {
                    return context.deserialize(json, LLMEvaluationProbeType.LLMEvaluationMetric.class);
                } else if (probeType.equals("agent_evaluation")) {
                    return context.deserialize(json, AgentEvaluationProbeType.AgentEvaluationMetric.class);
                } else if (probeType.equals("col_stats")) {
                    return context.deserialize(json, BasicStatsDatasetProbeType.BasicStatsDatasetMetric.class);
                } else if (probeType.equals("adv_col_stats")) {
                    return context.deserialize(json, AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric.class);
                } else if (probeType.equals("percentile_stats")) {
                    return context.deserialize(json, PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric.class);
                } else if (probeType.equals("python")) {
                    return context.deserialize(json, PythonProbeType.PythonMetric.class);
                } else if (probeType.equals("sql_query")) {
                    return context.deserialize(json, SQLProbeType.SQLMetric.class);
                } else if (probeType.equals("partitioning")) {
                    return context.deserialize(json, PartitioningProbeType.PartitioningMetric.class);
                } else if (probeType.equals("verify_col")) {
                    return context.deserialize(json, VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric.class);
                } else if (probeType.equals("check")) {
                    return context.deserialize(json, CheckProbeType.CheckMetric.class);
                } else if (probeType.equals("external")) {
                    return context.deserialize(json, ExternalProbeType.ExternalMetric.class);
                } else if (probeType.equals("recipe")) {
                    return context.deserialize(json, RecipeProbeType.RecipeMetric.class);
                } else if (probeType.startsWith("py_plugin")) {
                    return context.deserialize(json, CustomPythonProbeType.CustomPythonMetric.class);
                } else if (probeType.startsWith("sql_plugin")) {
                    return context.deserialize(json, CustomSQLProbeType.CustomSQLMetric.class);
                } else if (probeType.startsWith("records")) {
                    return context.deserialize(json, RecordsProbeType.RecordsMetric.class);
                } else if (probeType.startsWith("cell")) {
                    return context.deserialize(json, CellProbeType.CellMetric.class);
                } else if (probeType.startsWith("temporary_metrics_probe")) {
                    return context.deserialize(json, TemporaryMetric.class);
                } else {
                    // An unrecognised type fails here rather than yielding an object of some
                    // default class.
                    throw new IllegalArgumentException("Unknown probe type of metric : " + probeType);
                }
            }

            @Override
            public JsonElement serialize(Metric probe, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
                // Each instance is serialized as its concrete class, so that subclass's own fields
                // are written.
                if (probe instanceof BasicProbeType.BasicMetric) {
                    return context.serialize(probe, BasicProbeType.BasicMetric.class);
                } else if (probe instanceof ReportingProbeType.ReportingMetric) {
                    return context.serialize(probe, ReportingProbeType.ReportingMetric.class);
                } else if (probe instanceof ModelPerformanceProbeType.ModelPerformanceMetric) {
                    return context.serialize(probe, ModelPerformanceProbeType.ModelPerformanceMetric.class);
                } else if (probe instanceof LLMEvaluationProbeType.LLMEvaluationMetric) {
                    return context.serialize(probe, LLMEvaluationProbeType.LLMEvaluationMetric.class);
                } else if (probe instanceof AgentEvaluationProbeType.AgentEvaluationMetric) {
                    return context.serialize(probe, AgentEvaluationProbeType.AgentEvaluationMetric.class);
                } else if (probe instanceof BasicStatsDatasetProbeType.BasicStatsDatasetMetric) {
                    return context.serialize(probe, BasicStatsDatasetProbeType.BasicStatsDatasetMetric.class);
                } else if (probe instanceof AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric) {
                    return context.serialize(probe, AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetric.class);
                } else if (probe instanceof PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric) {
                    return context.serialize(probe, PercentileStatsDatasetProbeType.PercentileStatsDatasetMetric.class);
                } else if (probe instanceof PythonProbeType.PythonMetric) {
                    return context.serialize(probe, PythonProbeType.PythonMetric.class);
                } else if (probe instanceof SQLProbeType.SQLMetric) {
                    return context.serialize(probe, SQLProbeType.SQLMetric.class);
                } else if (probe instanceof PartitioningProbeType.PartitioningMetric) {
                    return context.serialize(probe, PartitioningProbeType.PartitioningMetric.class);
                } else if (probe instanceof VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric) {
                    return context.serialize(probe, VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric.class);
                } else if (probe instanceof CheckProbeType.CheckMetric) {
                    return context.serialize(probe, CheckProbeType.CheckMetric.class);
                } else if (probe instanceof ExternalProbeType.ExternalMetric) {
                    return context.serialize(probe, ExternalProbeType.ExternalMetric.class);
                } else if (probe instanceof RecipeProbeType.RecipeMetric) {
                    return context.serialize(probe, RecipeProbeType.RecipeMetric.class);
                } else if (probe instanceof RecordsProbeType.RecordsMetric) {
                    return context.serialize(probe, RecordsProbeType.RecordsMetric.class);
                } else if (probe instanceof CustomPythonProbeType.CustomPythonMetric) {
                    return context.serialize(probe, CustomPythonProbeType.CustomPythonMetric.class);
                } else if (probe instanceof CustomSQLProbeType.CustomSQLMetric) {
                    return context.serialize(probe, CustomSQLProbeType.CustomSQLMetric.class);
                } else if (probe instanceof CellProbeType.CellMetric) {
                    return context.serialize(probe, CellProbeType.CellMetric.class);
                } else if (probe instanceof TemporaryMetric) {
                    return context.serialize(probe, TemporaryMetric.class);
                }

                // Any subclass that is not listed above is serialized as null.
                return null;
            }

        });
    }
}
