/*
 * Adapts one plugin-provided Python probe to the ProbeType contract. Each instance wraps a loaded
 * descriptor and the probes service, and takes its type string from the descriptor. It exposes a
 * single Python engine computer that fetches the code, the resource and lib folders and the
 * expanded plugin settings from the service, keyed by that type. getMetricsToCompute requests one
 * "__primer__" metric outside display passes, and build creates further named metrics; both label
 * them with the probe's display name and the probe type's display name.
 * CustomPythonMetricSerializer round-trips their ids from five parts.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.PythonProbeEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomPythonProbeType extends ProbeType implements MetricBuilder, IPluginifiedMeta {

    /**
     * Holds the user's raw settings for the probe as JSON; it starts as an empty object rather
     * than null, and getPluginConfig hands it to the service for expansion.
     */
    public static class CustomPythonProbeConfiguration implements ProbeConfiguration {
        public JsonObject getConfig() {
            return config;
        }

        public JsonObject config = new JsonObject();
    }

    public static final String TYPE = "py_plugin";

    /**
     * Both fields are set once in the constructor and read later by the anonymous computer, which
     * captures this instance.
     */
    private final LoadedPythonProbe loadedDesc;
    private final CustomPythonProbesService customPythonProbesService;

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService meaningsService) {
        // The list always holds exactly one computer, shared by every probe of this type.
        ArrayList<MetricComputer> out = Lists.newArrayList();

        MetricComputer.PythonEngineComputer metricComputer = new MetricComputer.PythonEngineComputer() {
            // Because && binds tighter than ||, a dataset target is accepted whatever the
            // descriptor says, while a managed folder is accepted only when handlesManagedFolder
            // is true.
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object targetObject, MetricTargetType targetType, Partition partition) {
                // Dataset targets are handled, and managed folders when the plugin declares them
                if (metric instanceof CustomPythonMetric && (targetType == MetricTargetType.DATASET
                        || targetType == MetricTargetType.MANAGED_FOLDER && loadedDesc.desc.handlesManagedFolder)) {
                    // Only CustomPythonMetric on such a target gets a run; any other combination
                    // returns null and is left to other computers.
                    return new PythonProbeEngine.PythonProbeEngineRun().with(new MetricComputation(probe, this, metric, 1.0));
                } else {
                    return null;
                }
            }

            @Override
            public String getProbeType() {
                return CustomPythonProbeType.this.getType();
            }

            @Override
            public String getCode(Probe probe) throws IOException {
                // Code is looked up by the probe type, not by the probe, so every probe of this
                // type runs the same code.
                return customPythonProbesService.getCode(CustomPythonProbeType.this.getType());
            }

            @Override
            public String getResourceFolder() {
                return customPythonProbesService.getResourceFolder(CustomPythonProbeType.this.getType());
            }

            @Override
            public String getLibFolder() {
                return customPythonProbesService.getLibFolder(CustomPythonProbeType.this.getType());
            }

            @Override
            public PluginSettingsResolver.ResolvedSettings getPluginConfig(Probe pythonProbe, AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
                JsonObject config = pythonProbe.getConfigurationAs(CustomPythonProbeConfiguration.class).config;
                // Reads the probe's stored config and returns the service's expanded settings for
                // this type, project and auth context.
                return customPythonProbesService.getExpandedPluginSettings(CustomPythonProbeType.this.getType(), authCtx, projectKey, config);
            }

            @Override
            public String getEnvName(Probe pythonProbe, String projectKey) throws IOException {
                // The code environment depends only on the plugin that owns this probe; the probe
                // and the project key are not used.
                final CodeEnvSelector ces = new CodeEnvSelector();
                return ces.selectForCustomPythonRecipe(loadedDesc.ownerPluginId);
            }
        };
        out.add(metricComputer);
        return out;
    }

    public CustomPythonProbeType(LoadedPythonProbe loadedCustomPythonDesc, CustomPythonProbesService customPythonProbesService) {
        this.loadedDesc = loadedCustomPythonDesc;
        this.customPythonProbesService = customPythonProbesService;
        // The type comes from the loaded descriptor, so each loaded probe has its own type string,
        // while its metrics still report TYPE through getIdType.
        this.type = loadedCustomPythonDesc.probeType;
    }

    public static class CustomPythonMetric extends Metric {

        public CustomPythonMetric(String probeType, String name, Type resultDataType, String probeName, String probeTypeName) {
            super(probeType, resultDataType);
            this.name = name;
            this.probeName = probeName;
            this.probeTypeName = probeTypeName;
            // The id is built from the fields set just above, so they must be assigned before
            // serializeMetric is called.
            this.id = serializeMetric(this);
        }

        @Override
        public String getIdType() { // getType() will be the probe Type
            return TYPE;
        }

        public String name;
        public String probeName;
        public String probeTypeName;

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // Matching is by probe display name, the same name that getProbeName stored when the
            // metric was created.
            return getProbeFromName(probes, probeName);
        }

        @Override
        public String getColumn() {
            return null;
        }

        @Override
        public String getColumnInvariantId(String sp) {
            return getId();
        }

        public String getName() {
            return name;
        }

        public String getProbeName() {
            return probeName;
        }

        public String getProbeTypeName() {
            return probeTypeName;
        }

        @Override
        public MetricMetadata getMeta() {
            // For example, name "score", type label "Quality" and probe "main" give "score
            // (Quality : main)".
            return new MetricMetadata().withName(name + " (" + probeTypeName + " : " + probeName + ")");
        }
    }

    private String getProbeName(Probe probe) {
        // Falls back to the probe's type when its own name is blank, so an unnamed probe of type
        // "py_plugin_p1_dq" is named "py_plugin_p1_dq".
        return StringUtils.isNotBlank(probe.getMeta().getName()) ? probe.getMeta().getName() : probe.getType();
    }

    private String getProbeTypeName(CustomPythonProbeType probeType) {
        // Uses the descriptor's label when it is not blank, otherwise the descriptor's id.
        return StringUtils.isNotBlank(probeType.loadedDesc.desc.meta.label) ? probeType.loadedDesc.desc.meta.label : probeType.loadedDesc.desc.id;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object targetObject, MetricTargetType targetType, boolean isDisplayPass) {
        List<Metric> out = Lists.newArrayList();
        // The primer metric is requested only on compute passes; a display pass gets an empty
        // list.
        if (!isDisplayPass) {
            out.add(new CustomPythonMetric(getType(), "__primer__", Type.STRING, getProbeName(probe), getProbeTypeName(this)));
        }
        return out;
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> schema, Probe p) {
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        // Returns this unchanged, so the saved type keeps its loaded descriptor and service.
        return this;
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return CustomPythonProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        final String name = loadedDesc.desc.meta.label;
        // Level 10, named by the descriptor label or, when that is blank, by the loaded
        // descriptor's id.
        return new ProbeMetadata().withLevel(10).withName(StringUtils.isNotBlank(name) ? name : loadedDesc.id);
    }

    @Override
    public boolean isUserSelectedProbe() {
        return true;
    }

    @Override
    public Metric build(String metricName, Type dataType, Probe probe) {
        // Uses the same naming as the primer, so metrics built here find their probe again through
        // getMatchingProbe.
        return new CustomPythonMetric(getType(), metricName, dataType, getProbeName(probe), getProbeTypeName(this));
    }

    public static class CustomPythonMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            if (!(metric instanceof CustomPythonMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            CustomPythonMetric cm = (CustomPythonMetric) metric;
            // The parts, in order, are "py_plugin", the per-plugin probe type, the metric name,
            // the probe name and the probe type name; the result data type is not stored.
            return Metric.buildMetricIdFromParts(TYPE, cm.getType(), cm.getName(), cm.getProbeName(), cm.getProbeTypeName());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // Exactly five parts are required, and since the id carries no data type, the rebuilt
            // metric always gets Type.STRING.
            if (parts.size() == 5 && parts.get(0).equals(TYPE)) {
                return new CustomPythonMetric(parts.get(1), parts.get(2), Type.STRING, parts.get(3), parts.get(4));
            }
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
        }
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loadedDesc;
    }
}
