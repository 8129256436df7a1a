/*
 * Connects one plugin-described custom SQL probe to the metrics system: it creates the metrics,
 * hands engines the plugin's SQL code with the user's settings substituted, and turns metrics into
 * ids and back. getMetricsToCompute creates CustomSQLMetric objects, and getComputers returns
 * engine computers whose handles() choose a route. When the descriptor sets singleAggregate, the
 * aggregate computers take the metric and add one substituted expression to a shared select.
 * Otherwise the query computers take it and pass the plugin code through getQuery. For aggregates,
 * addAggregations must run before getAggregate on the same computation, because it stores the
 * session and select offset that getAggregate reads back.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.HiveMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveProbeEngine;
import com.daltetra.dip.metrics.engines.ImpalaMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaProbeEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.MetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.SQLMetricsEngine;
import com.daltetra.dip.metrics.engines.SQLProbeEngine;
import com.daltetra.dip.metrics.engines.SparkMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkProbeEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;

/**
 * Each instance is bound to one loaded plugin descriptor, and its inherited type is copied from
 * that descriptor in the constructor, so getType() names the plugin's probe type rather than TYPE.
 */
public class CustomSQLProbeType extends ProbeType implements MetricBuilder, IPluginifiedMeta {
    /**
     * First part of every serialized metric id and the probe type reported by the four aggregate
     * computers; deserializeMetric rejects any id whose first part differs.
     */
    public static final String TYPE = "sql_plugin";

    /**
     * Descriptor whose desc flags drive routing and metric creation: singleAggregate, perColumn,
     * canHive, canImpala, canSpark, restrictToDatasetType, aggregateName and the meta label.
     */
    private final LoadedSQLProbe loadedDesc;
    /**
     * Supplies the plugin's code text by probe type and expands the user's settings into resolved
     * config objects.
     */
    private final CustomSQLProbesService customSQLProbesService;

    /**
     * User settings for one probe; config is expanded in getVariables, and columns matters when
     * the descriptor is both singleAggregate and perColumn.
     */
    public static class CustomSQLProbeConfiguration implements ProbeConfiguration {
        public JsonObject config = new JsonObject();

        public List<String> columns = Lists.newArrayList();

        public JsonObject getConfig() {
            return config;
        }

        public List<String> getColumns() {
            return columns;
        }

    }

    /**
     * UI hint for one selectable metric on a column; listSelectableMetrics sets active when the
     * column is configured and never sets disabled.
     */
    public static class CustomSQLProbeMetricHint {
        public String name;
        public boolean disabled;
        public boolean active;
        CustomSQLProbeMetricHint(String name, boolean active, boolean disabled) {
            this.name = name;
            this.active = active;
            this.disabled = disabled;
        }
    }

    /**
     * Groups the metric hints offered for one dataset column.
     */
    public static class CustomSQLProbeColumnHint {
        public String column;
        public List<CustomSQLProbeMetricHint> metrics = Lists.newArrayList();
        CustomSQLProbeColumnHint(String column) {
            this.column = column;
        }
    }

    /**
     * Top-level hint returned by listSelectableMetrics, with one entry per schema column.
     */
    public static class CustomSQLProbeHint {
        public List<CustomSQLProbeColumnHint> columns = Lists.newArrayList();
    }

    /**
     * Builds eight computers: four aggregate computers whose handles() require singleAggregate,
     * and four query computers whose handles() require it to be false, so for a given descriptor
     * each half declines every metric.
     */
    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        ArrayList<MetricComputer> computers = Lists.<MetricComputer>newArrayList();

        // SQL
        computers.add(new CustomSQLAggregateEngineComputer() {
            @Override
            public String getCode() throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public CustomSQLProbeDesc getDesc() {
                return loadedDesc.desc;
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }
        });

        computers.add(new CustomImpalaAggregateEngineComputer() {
            @Override
            public String getCode() throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public CustomSQLProbeDesc getDesc() {
                return loadedDesc.desc;
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }
        });

        computers.add(new CustomHiveAggregateEngineComputer() {
            @Override
            public String getCode() throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public CustomSQLProbeDesc getDesc() {
                return loadedDesc.desc;
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey)
                    throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }

        });

        computers.add(new CustomSparkAggregateEngineComputer() {
            @Override
            public String getCode() throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public CustomSQLProbeDesc getDesc() {
                return loadedDesc.desc;
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey)
                    throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }

        });


        // The query computers take a metric when the descriptor is not singleAggregate and the
        // dataset kind fits; their getQuery returns the plugin code unchanged.
        computers.add(new MetricComputer.SQLQueryEngineComputer() {
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object,
                                            MetricTargetType objectType, Partition partition) {
                // The cast to Dataset is reached after objectType was checked to be DATASET.
                if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && !loadedDesc.desc.singleAggregate) {
                    Dataset dataset =  (Dataset) object;
                    if (DatasetInspector.isSQLAble(authCtx, dataset)) {
                        // A blank restrictToDatasetType accepts any SQL-able dataset; otherwise
                        // the dataset type must match exactly, case-sensitively. Of the eight
                        // computers, this is the only check of that field.
                        if (StringUtils.isBlank(loadedDesc.desc.restrictToDatasetType) || loadedDesc.desc.restrictToDatasetType.equals(dataset.getType())) {
                            return new SQLProbeEngine.SQLProbeEngineRun()
                                    .with(new MetricComputation(probe, this, metric, 1.0));
                        }
                    }
                }
                // Returning null declines the metric for this engine.
                return null;
            }

            @Override
            public String getProbeType() {
                return CustomSQLProbeType.this.getType();
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey)
                    throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }
        });

        // Hive query route: it requires an HDFS or Hive-table dataset and canHive, and does not
        // look at restrictToDatasetType.
        computers.add(new MetricComputer.HiveQueryEngineComputer() {
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object,
                                            MetricTargetType objectType, Partition partition) {
                if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && !loadedDesc.desc.singleAggregate) {
                    Dataset dataset =  (Dataset) object;
                    if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset) && loadedDesc.desc.canHive) {
                        return new HiveProbeEngine.HiveProbeEngineRun()
                                .with(new MetricComputation(probe, this, metric, 2.0));
                    }
                }
                return null;
            }

            @Override
            public String getProbeType() {
                return CustomSQLProbeType.this.getType();
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey)
                    throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }
        });

        // Spark query route: it checks canSpark and no dataset property, so it never casts the
        // target.
        computers.add(new MetricComputer.SparkQueryEngineComputer() {
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object,
                                            MetricTargetType objectType, Partition partition) {
                if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && !loadedDesc.desc.singleAggregate) {
                    if (loadedDesc.desc.canSpark) {
                        return new SparkProbeEngine.SparkProbeEngineRun()
                                .with(new MetricComputation(probe, this, metric, 3.0));
                    }
                }
                return null;
            }

            @Override
            public String getProbeType() {
                return CustomSQLProbeType.this.getType();
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey)
                    throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }
        });

        // Impala query route: it requires an HDFS or Hive-table dataset that SchemaUtils accepts
        // for Impala, plus canImpala.
        computers.add(new MetricComputer.ImpalaQueryEngineComputer() {
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object,
                                            MetricTargetType objectType, Partition partition) {
                if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && !loadedDesc.desc.singleAggregate) {
                    Dataset dataset =  (Dataset) object;
                    if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset) && SchemaUtils.isSafeForImpala(dataset) && loadedDesc.desc.canImpala) {
                        return new ImpalaProbeEngine.ImpalaProbeEngineRun()
                                .with(new MetricComputation(probe, this, metric, 1.0));
                    }
                }
                return null;
            }

            @Override
            public String getProbeType() {
                return CustomSQLProbeType.this.getType();
            }

            @Override
            public String getQuery(Probe probe) throws IOException {
                return CustomSQLProbeType.this.customSQLProbesService.getCode(CustomSQLProbeType.this.getType());
            }

            @Override
            public Map<String, Object> getAdditionalVariables(Probe probe, AuthCtx authCtx, String projectKey)
                    throws IOException, DKUSecurityException {
                return CustomSQLProbeType.this.getVariables(probe, authCtx, projectKey);
            }
        });

        return computers;
    }

    /**
     * Reads the probe's configuration, asks the service to expand it for this type, auth context
     * and project, and then flattens two resolved objects into one map. config is flattened first
     * and pluginConfig second, so a key in both keeps the pluginConfig value: config {"limit":10}
     * and pluginConfig {"limit":5} give limit=5. When both are null, the map is empty.
     */
    private Map<String, Object> getVariables(Probe probe, AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        Map<String, Object> variables = Maps.newHashMap();
        CustomSQLProbeConfiguration configuration = probe.getConfigurationAs(CustomSQLProbeConfiguration.class);
        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customSQLProbesService.getExpandedPluginSettings(getType(), authCtx, projectKey, configuration.config);
        JsonObject config = expandedPluginSettings.config;
        if (config != null) {
            convertToVariables(variables, config);
        }
        JsonObject pluginConfig = expandedPluginSettings.pluginConfig;
        if (pluginConfig != null) {
            convertToVariables(variables, pluginConfig);
        }
        return variables;
    }

    /**
     * Flattens each top-level JSON entry into a Java value. Strings, numbers and booleans become
     * String, Number and Boolean. Arrays become lists, where primitive elements are converted and
     * nested objects or arrays are kept as JSON text. Objects and JSON null become their JSON
     * text. Example: {"cols":["a",1,{"x":2}],"on":true} gives cols=[a, 1, "{\"x\":2}"] and
     * on=true. A key already in the map is overwritten.
     */
    private void convertToVariables(Map<String, Object> variables, JsonObject pluginConfig) {
        for (java.util.Map.Entry<String,JsonElement> elt : pluginConfig.entrySet()) {
            Object v = null;
            if (elt.getValue().isJsonPrimitive()) {
                if (elt.getValue().getAsJsonPrimitive().isString()) {
                    v = elt.getValue().getAsJsonPrimitive().getAsString();
                } else if (elt.getValue().getAsJsonPrimitive().isNumber()) {
                    v = elt.getValue().getAsJsonPrimitive().getAsNumber();
                } else if (elt.getValue().getAsJsonPrimitive().isBoolean()) {
                    v = elt.getValue().getAsJsonPrimitive().getAsBoolean();
                } else {
                    v = elt.getValue().toString();
                }
            } else if (elt.getValue().isJsonArray()) {
                JsonArray array = elt.getValue().getAsJsonArray();
                List<Object> l = Lists.newArrayList();
                for (JsonElement arrayElt : array) {
                    if (arrayElt.isJsonPrimitive()) {
                        if (arrayElt.getAsJsonPrimitive().isString()) {
                            l.add(arrayElt.getAsJsonPrimitive().getAsString());
                        } else if (arrayElt.getAsJsonPrimitive().isNumber()) {
                            l.add(arrayElt.getAsJsonPrimitive().getAsNumber());
                        } else if (arrayElt.getAsJsonPrimitive().isBoolean()) {
                            l.add(arrayElt.getAsJsonPrimitive().getAsBoolean());
                        } else {
                            l.add(arrayElt.toString());
                        }
                    } else {
                        l.add(arrayElt.toString());
                    }
                }
                v = l;
            } else {
                v = elt.getValue().toString();
            }
            // No entry stores a null value, because every branch assigns v.
            variables.put(elt.getKey(), v);
        }
    }

    /**
     * Metric produced by this probe type. Its id is built from the probe type, name, probeName,
     * probeTypeName and, when non-blank, column, so the id gets five or six parts.
     */
    public static class CustomSQLMetric extends Metric {
        public String name;
        public String probeName;
        public String probeTypeName;

        /**
         * The owning probe is found by the display name recorded at creation, not by the probe's
         * type.
         */
        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            return getProbeFromName(probes, probeName);
        }
        /**
         * Null for metrics not tied to a column, which removes the column part from the id.
         */
        public String column;

        public CustomSQLMetric(String probeType, String name, String column, Type resultDataType, String probeName, String probeTypeName) {
            super(probeType, resultDataType);
            this.name = name;
            this.column = column;
            this.probeName = probeName;
            this.probeTypeName = probeTypeName;

            // The id is computed last because the serializer reads the fields assigned above.
            this.id = Metric.serializeMetric(this);
        }

        @Override
        public String getIdType() {
            return TYPE;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public String getColumn() {
            return this.column;
        }

        /**
         * Rebuilds this metric with the placeholder as its column, so metrics that differ only by
         * column share one id. A blank placeholder yields the five-part, column-less id.
         */
        @Override
        public String getColumnInvariantId(String placeholder) {
            return new CustomSQLMetric(this.type, this.name, placeholder, this.dataType, probeName, probeTypeName).getId();
        }

        public String getProbeName() {
            return probeName;
        }

        public String getProbeTypeName() {
            return probeTypeName;
        }

        /**
         * Example: name "agg", column "price", probeTypeName "Nulls" and probeName "p1" give "agg
         * on price (Nulls : p1)"; with a blank column the label is "agg (Nulls : p1)".
         */
        @Override
        public MetricMetadata getMeta() {
            if (StringUtils.isNotBlank(this.column)) {
                return new MetricMetadata()
                        .withName(name + " on " + column + " (" + probeTypeName + " : " + probeName + ")");
            } else {
                return new MetricMetadata().withName(name + " (" + probeTypeName + " : " + probeName + ")");
            }
        }

        /**
         * getAggregate calls this with the result column's type after a query. The id is then
         * recomputed so it reflects the column passed in.
         */
        public void updateWithQueryMetadata(String column, Type type) {
            this.column = column;
            this.dataType = type;
            this.id = Metric.serializeMetric(this);
        }
    }

    /**
     * The inherited type must be set here because getType(), used by every computer and metric
     * factory below, reads it.
     */
    public CustomSQLProbeType(LoadedSQLProbe loadedDesc, CustomSQLProbesService customSQLProbesService) {
        this.loadedDesc =  loadedDesc;
        this.customSQLProbesService = customSQLProbesService;
        type = this.loadedDesc.probeType;
    }

    /**
     * Uses the probe's display name when it is non-blank, and falls back to its type.
     */
    private String getProbeName(Probe probe) {
        return StringUtils.isNotBlank(probe.getMeta().getName()) ? probe.getMeta().getName() : probe.getType();
    }

    /**
     * Uses the descriptor label when it is non-blank, and otherwise the descriptor's desc id.
     */
    private String getProbeTypeName(CustomSQLProbeType probeType) {
        return StringUtils.isNotBlank(probeType.loadedDesc.desc.meta.label) ? probeType.loadedDesc.desc.meta.label : probeType.loadedDesc.desc.id;
    }

    /**
     * For a dataset, offers one "agg" hint per schema column, marked active when that column is
     * among the configured columns; duplicate configured names collapse in the set. Any other
     * target gets null.
     */
    @Override
    public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType objectType) {
        if (objectType == MetricTargetType.DATASET) {
            CustomSQLProbeHint probeHint = new CustomSQLProbeHint();
            Dataset dataset = (Dataset) object;
            CustomSQLProbeConfiguration configuration = probe.getConfigurationAs(CustomSQLProbeConfiguration.class);
            Set<String> aggregatedColumns = Sets.newHashSet(configuration.getColumns());
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                CustomSQLProbeColumnHint columnHint = new CustomSQLProbeColumnHint(column.getName());
                columnHint.metrics.add(new CustomSQLProbeMetricHint("agg", aggregatedColumns.contains(column.getName()), false));
                probeHint.columns.add(columnHint);
            }
            return probeHint;
        }
        return null;
    }

    /**
     * The metric name is the probe name, unless singleAggregate sets a non-blank aggregateName.
     * With singleAggregate and perColumn, one metric is created per configured column: columns
     * [a,b] with aggregateName "max" give "max" on a and "max" on b, and an empty list gives none.
     * In every other case a single column-less metric is created, and it is left out when
     * forDisplay is set. The STRING type is provisional until getAggregate reads the real one.
     */
    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
        List<Metric> metrics = Lists.newArrayList();
        CustomSQLProbeConfiguration configuration = probe.getConfigurationAs(CustomSQLProbeConfiguration.class);

        String primerMetricName = getProbeName(probe);
        if (loadedDesc.desc.singleAggregate && StringUtils.isNotBlank(loadedDesc.desc.aggregateName)) {
            primerMetricName = loadedDesc.desc.aggregateName;
        }

        if (loadedDesc.desc.singleAggregate && loadedDesc.desc.perColumn) {
            for (String configured : configuration.columns) {
                metrics.add(new CustomSQLMetric(getType(), primerMetricName, configured, Type.STRING, getProbeName(probe), getProbeTypeName(this)));
            }
        } else {
            if (!forDisplay) {
                metrics.add(new CustomSQLMetric(getType(), primerMetricName, null, Type.STRING, getProbeName(probe), getProbeTypeName(this)));
            }
        }

        return metrics;
    }

    /**
     * For a perColumn single aggregate, returns a new configuration listing every given column and
     * sharing the same config JsonObject reference with the probe. For any other descriptor it
     * returns null.
     */
    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
        CustomSQLProbeConfiguration probeConfiguration = probe.getConfigurationAs(CustomSQLProbeConfiguration.class);
        if (loadedDesc.desc.singleAggregate && loadedDesc.desc.perColumn) {
            CustomSQLProbeConfiguration configuration = new CustomSQLProbeConfiguration();
            configuration.config = probeConfiguration.config;
            for (SchemaColumn column : columns) {
                configuration.columns.add(column.getName());
            }
            return configuration;
        } else {
            return null;
        }
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        return this;
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return CustomSQLProbeConfiguration.class;
    }

    /**
     * The display name falls back to loadedDesc.id, not the desc id that getProbeTypeName uses.
     */
    @Override
    public ProbeMetadata getMeta() {
        String name = loadedDesc.desc.meta.label;
        return new ProbeMetadata()
                .withLevel(10)
                .withName(StringUtils.isNotBlank(name) ? name : loadedDesc.id
                );
    }

    @Override
    public boolean isUserSelectedProbe() {
        return true;
    }

    /**
     * Builds a column-less metric with the caller's data type, named after this probe and its type
     * label.
     */
    @Override
    public Metric build(String name, Type dataType, Probe probe) {
        return new CustomSQLMetric(getType(), name, null, dataType, getProbeName(probe), getProbeTypeName(this));
    }

    /**
     * The id parts are ordered TYPE, probe type, name, probeName, probeTypeName and then column,
     * which is appended when non-blank. deserializeMetric relies on this exact order and count.
     */
    public static class CustomSQLMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Any other Metric subclass is rejected with a coded error instead of being serialized
            // with wrong parts.
            if (!(metric instanceof CustomSQLMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                        "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }

            CustomSQLMetric sqlMetric = (CustomSQLMetric) metric;

            if (StringUtils.isNotBlank(sqlMetric.getColumn())) {
                return Metric.buildMetricIdFromParts(TYPE, sqlMetric.getType(), sqlMetric.getName(),
                        sqlMetric.getProbeName(), sqlMetric.getProbeTypeName(), sqlMetric.getColumn());
            } else {
                return Metric.buildMetricIdFromParts(TYPE, sqlMetric.getType(), sqlMetric.getName(),
                        sqlMetric.getProbeName(), sqlMetric.getProbeTypeName());
            }
        }

        @Override
        public Metric deserializeMetric(String metricId) {

            // The data type is not part of the id, so every deserialized metric starts as STRING
            // until a query updates it.
            List<String> parts = Metric.buildPartsFromMetricId(metricId);

            // Example: parts ["sql_plugin","myType","agg","p1","Nulls"] rebuild a metric named agg
            // of probe type myType with no column. Any count other than five or six throws below.
            if (parts.size() == 5 && parts.get(0).equals(TYPE)) {
                // No dedicated column for this metric
                return new CustomSQLMetric(parts.get(1), parts.get(2), null, Type.STRING, parts.get(3), parts.get(4));
            } else if (parts.size() == 6 && parts.get(0).equals(TYPE)) {
                // Metric computed on a dedicated column
                return new CustomSQLMetric(parts.get(1), parts.get(2), parts.get(5), Type.STRING, parts.get(3), parts.get(4));
            }

            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                    "Probe type " + getClass().getSimpleName() + " does not handle " + metricId);
        }

    }


    /**
     * Shared logic for the four aggregate computers. It keeps no state of its own; the
     * per-computation state lives in the session stored on the MetricComputation.
     */
    public static class CustomSQLProbeMetricsEngineComputer {

        /**
         * dialect is stored for the computation, and offset is the select index; getAggregate
         * reads column offset - 1, so the index is treated as one-based.
         */
        public static class CustomSQLProbeMetricsComputerSession {
            public SQLDialect dialect;
            public int offset;
        }

        /**
         * Turns the variables into strings and substitutes them into the code as ${name}
         * references. Lists become one string joined with ", ", with each String element quoted by
         * the dialect and other elements rendered by toString. Example: code "COUNT(${column}) >
         * ${min}" with column price and min 5 becomes "COUNT(price) > 5". StrSubstitutor leaves
         * unknown references unchanged.
         */
        public ExpressionBuilder getAggregations(String code, SQLDialect dialect, ExpressionBuilder.ExpressionBuilderFactory ef, CustomSQLMetric metric, Map<String, Object> probeVariables) {
            Map<String,String> variables = Maps.newHashMap();
            if (probeVariables != null) {
                for (Map.Entry<String,Object> probeVariable : probeVariables.entrySet()) {
                    Object v = probeVariable.getValue();
                    if (v instanceof List) {
                        List<String> list = Lists.newArrayList();
                        for (Object o : (List)v) {
                            if (o instanceof String) {
                                list.add(dialect.quoteString((String)o));
                            } else {
                                list.add(o.toString());
                            }
                        }
                        variables.put(probeVariable.getKey(), Joiner.on(", ").join(list));
                    } else {
                        // Scalar strings are inserted unquoted, unlike String elements inside
                        // lists.
                        variables.put(probeVariable.getKey(), v.toString());
                    }
                }
            }
            // Set after the probe variables, so a configuration key named column is replaced by
            // the metric's own column when that column is non-blank.
            if (StringUtils.isNotBlank(metric.getColumn())) {
                variables.put("column", metric.getColumn());
            }

            StrSubstitutor substitutor = new StrSubstitutor(variables);

            code = substitutor.replace(code);

            return ef.expr(code);
        }

        /**
         * Stores a new session on the computation before selecting the expression, then records
         * where the select builder placed it so the value can be found in the result.
         */
        public void addAggregations(String code, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, Object> variables) throws Exception {

            CustomSQLMetric metric = (CustomSQLMetric) computation.metric;
            CustomSQLProbeMetricsEngineComputer.CustomSQLProbeMetricsComputerSession session = new CustomSQLProbeMetricsEngineComputer.CustomSQLProbeMetricsComputerSession();
            computation.session = session;
            session.dialect = dialect;

            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

            ExpressionBuilder expr = getAggregations(code, dialect, ef, metric, variables);

            SelectQueryBuilder.SelectRefBuilder ref = queryBuilder.select(expr);
            session.offset = ref.getIndex();
        }

        /**
         * Takes the result type from the metric's column, updates the metric's type and id, and
         * reads the value from the first row. Other rows are ignored.
         */
        public String getAggregate(CustomSQLProbeMetricsEngineComputer.CustomSQLProbeMetricsComputerSession session, QueryRunResult rs, int offset, CustomSQLMetric metric) throws SQLException {
            Type dssType = rs.columns.get(offset - 1).dssType;
            metric.updateWithQueryMetadata(metric.getColumn(), dssType);
            String v = rs.rows.get(0)[offset - 1];

            // Harmonize to ISO, if it's a date
            try {
                // DATE values are parsed with the Hive date parser and rewritten in ISO form. If
                // parsing fails, the error is logged and the raw string is returned unchanged.
                if (dssType == Type.DATE) {
                    v = DKUtils.isoFormatReadableByDateFormat(
                            CSVDeserializer.hiveDateParser.parseDateTime(v).getMillis());
                }
            } catch (Exception e) {
                logger.error("Failure while trying to harmonize hive date to ISO format");
            }
            return v;
        }

        /**
         * The session read here is the one set by addAggregations on the same computation, so that
         * call must come first.
         */
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            CustomSQLProbeMetricsEngineComputer.CustomSQLProbeMetricsComputerSession session = (CustomSQLProbeMetricsEngineComputer.CustomSQLProbeMetricsComputerSession) computation.session;
            return getAggregate(session, rs, session.offset, (CustomSQLMetric) computation.metric);
        }
    }

    /**
     * SQL aggregate route: it takes singleAggregate metrics on SQL-able datasets and does not
     * check restrictToDatasetType. Subclasses supply the descriptor and code.
     */
    public static abstract class CustomSQLAggregateEngineComputer extends MetricComputer.SQLMetricsEngineComputer {
        /**
         * One sub-computer per engine computer; it can be reused across computations because its
         * state lives in each computation's session.
         */
        private final CustomSQLProbeMetricsEngineComputer subComputer = new CustomSQLProbeMetricsEngineComputer();

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && getDesc().singleAggregate) {
                Dataset dataset =  (Dataset) object;
                if (DatasetInspector.isSQLAble(authCtx, dataset)) {
                    return new SQLMetricsEngine.SQLMetricsEngineRun()
                            .with(new MetricComputation(probe, this, metric, 1.0));
                }
            }
            return null;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        public abstract CustomSQLProbeDesc getDesc();

        public abstract String getCode() throws IOException;

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            // The variables are resolved with the project key of the dataset being computed, and
            // getCode fetches the code on each call.
            subComputer.addAggregations(getCode(), computation, dialect, queryBuilder, this.getVariables(computation.probe, authCtx, engine.getDataset().getProjectKey()));
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Impala aggregate route: it requires canImpala plus an HDFS or Hive-table dataset that
     * SchemaUtils accepts for Impala.
     */
    public static abstract class CustomImpalaAggregateEngineComputer extends MetricComputer.ImpalaMetricsEngineComputer {
        private final CustomSQLProbeMetricsEngineComputer subComputer = new CustomSQLProbeMetricsEngineComputer();

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && getDesc().singleAggregate) {
                Dataset dataset =  (Dataset) object;
                if (getDesc().canImpala && DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset) && SchemaUtils.isSafeForImpala(dataset)) {
                    return new ImpalaMetricsEngine.ImpalaMetricsEngineRun("fakeColumnInCaseThereIsACountDistinct")
                            .with(new MetricComputation(probe, this, metric, 1.0));
                }
            }
            return null;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        public abstract CustomSQLProbeDesc getDesc();


        public abstract String getCode() throws IOException;

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(getCode(), computation, dialect, queryBuilder, this.getVariables(computation.probe, authCtx, engine.getDataset().getProjectKey()));
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Hive aggregate route: it requires canHive and an HDFS or Hive-table dataset.
     */
    public static abstract class CustomHiveAggregateEngineComputer extends MetricComputer.HiveMetricsEngineComputer {
        private final CustomSQLProbeMetricsEngineComputer subComputer = new CustomSQLProbeMetricsEngineComputer();

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && getDesc().singleAggregate) {
                Dataset dataset =  (Dataset) object;
                if (getDesc().canHive && DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
                    return new HiveMetricsEngine.HiveMetricsEngineRun()
                            .with(new MetricComputation(probe, this, metric, 2.0));
                }
            }
            return null;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        public abstract CustomSQLProbeDesc getDesc();

        public abstract String getCode() throws IOException;

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(getCode(), computation, dialect, queryBuilder, this.getVariables(computation.probe, authCtx, engine.getDataset().getProjectKey()));
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Spark aggregate route: it checks canSpark and no dataset property.
     */
    public static abstract class CustomSparkAggregateEngineComputer extends MetricComputer.SparkMetricsEngineComputer {
        private final CustomSQLProbeMetricsEngineComputer subComputer = new CustomSQLProbeMetricsEngineComputer();

        @Override
        public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            if (metric instanceof CustomSQLMetric && objectType == MetricTargetType.DATASET && getDesc().singleAggregate) {
                if (getDesc().canSpark) {
                    return new SparkMetricsEngine.SparkMetricsEngineRun()
                            .with(new MetricComputation(probe, this, metric, 3.0));
                }
            }
            return null;
        }

        @Override
        public String getProbeType() {
            return TYPE;
        }

        public abstract CustomSQLProbeDesc getDesc();

        public abstract String getCode() throws IOException;

        @Override
        public void addAggregations(AuthCtx authCtx, MetricsQueryBuilder.MetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed) throws Exception {
            subComputer.addAggregations(getCode(), computation, dialect, queryBuilder, this.getVariables(computation.probe, authCtx, engine.getDataset().getProjectKey()));
        }

        @Override
        public String getAggregate(QueryRunResult rs, MetricComputation computation) throws Exception {
            return subComputer.getAggregate(rs, computation);
        }
    }

    /**
     * Within this class, the logger is used to report date values that fail to parse in
     * getAggregate.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.sql_custom");
}
