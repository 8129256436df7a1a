/*
 * Defines the custom Python probe: its configuration (user code plus a code environment choice),
 * the single hidden metric it asks to compute, the two engine computers that run that metric, and
 * the string id of that metric. For a real computation, getMetricsToCompute returns a PythonMetric
 * named by getProbeName. One of the two computers then claims it through handles, depending on
 * whether the target is a managed folder or a dataset, and hands the engine the probe's code and
 * resolved environment name. PythonMetricSerializer turns a PythonMetric into a three-part id and
 * back, and the PythonMetric constructor stores the serialized id in id.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.PythonProbeEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class PythonProbeType extends ProbeType implements MetricBuilder, MetaWithSelectableCodeEnv {
    public static final String TYPE = "python";

    /**
     * Per-probe settings, read back through Probe.getConfigurationAs. envSelection starts as a new
     * default selection, so it is non-null unless setCodeEnvSelection is given null.
     */
    public static class PythonProbeConfiguration implements ProbeConfiguration, ParamsWithSelectableCodeEnv {
        public String code;
        public CodeEnvSelection envSelection = new CodeEnvSelection();

        public String getCode() {
            return code;
        }

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection codeEnvSelection) {
            this.envSelection = codeEnvSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject taggable) {
            final List<CodeEnvModel.CodeEnvUsage> result = Lists.newArrayList();
            // A usage is reported only when a specific environment is named (EXPLICIT_ENV), so any
            // other mode gives an empty list and ties the probe to no named environment.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                result.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.DATASET_METRIC, taggable.getProjectKey(), taggable.getId()));
            }
            return result;
        }
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService meaningsService) {
        ArrayList<MetricComputer> computers = Lists.newArrayList();

        // Claims Python metrics aimed at managed folders and returns null for any other metric
        // class or target type. The computation cost is fixed at 1.0.
        computers.add(new MetricComputer.PythonEngineComputer() {
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
                return (metric instanceof PythonMetric && targetType == MetricTargetType.MANAGED_FOLDER) ? new PythonProbeEngine.PythonProbeEngineRun().with(new MetricComputation(probe, this, metric, 1.0)) : null;
            }

            @Override
            public String getProbeType() {
                return TYPE;
            }

            @Override
            public String getCode(Probe probe) {
                // The returned code is null when the configuration holds none.
                PythonProbeConfiguration config = probe.getConfigurationAs(PythonProbeConfiguration.class);
                return config.getCode();
            }

            @Override
            public String getResourceFolder() {
                // Inline probe code has no resource or library folder, so this and getLibFolder
                // both return null.
                return null;
            }

            @Override
            public String getLibFolder() {
                return null;
            }

            @Override
            public PluginSettingsResolver.ResolvedSettings getPluginConfig(Probe probe, AuthCtx authCtx, String targetProjectKey) {
                // Plugin settings are empty, with both parts null.
                return new PluginSettingsResolver.ResolvedSettings(null, null);
            }

            @Override
            public String getEnvName(Probe code, String targetProjectKey) throws IOException {
                // The environment is resolved on each call, for the target project, from the
                // probe's own envSelection, and the lookup may throw IOException.
                CodeEnvSelector codeEnvSelector = new CodeEnvSelector();
                return codeEnvSelector.selectForPythonRecipe(targetProjectKey, code.getConfigurationAs(PythonProbeConfiguration.class).envSelection);
            }
        });

        // Identical to the managed-folder computer except that it only claims DATASET targets. Any
        // change to code or environment lookup has to be made in both computers.
        computers.add(new MetricComputer.PythonEngineComputer() {
            @Override
            public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
                return (metric instanceof PythonMetric && targetType == MetricTargetType.DATASET) ? new PythonProbeEngine.PythonProbeEngineRun().with(new MetricComputation(probe, this, metric, 1.0)) : null;
            }

            @Override
            public String getProbeType() {
                return TYPE;
            }

            @Override
            public String getCode(Probe probe) {
                PythonProbeConfiguration config = probe.getConfigurationAs(PythonProbeConfiguration.class);
                return config.getCode();
            }

            @Override
            public String getResourceFolder() {
                return null;
            }

            @Override
            public String getLibFolder() {
                return null;
            }

            @Override
            public PluginSettingsResolver.ResolvedSettings getPluginConfig(Probe probe, AuthCtx authCtx, String targetProjectKey) {
                return new PluginSettingsResolver.ResolvedSettings(null, null);
            }

            @Override
            public String getEnvName(Probe code, String targetProjectKey) throws IOException {
                CodeEnvSelector codeEnvSelector = new CodeEnvSelector();
                return codeEnvSelector.selectForPythonRecipe(targetProjectKey, code.getConfigurationAs(PythonProbeConfiguration.class).envSelection);
            }
        });

        return computers;
    }


    /**
     * Metric produced by a Python probe. Its identity is name plus probeName, and both are encoded
     * into its id.
     */
    public static class PythonMetric extends Metric {
        public String name;
        public String probeName;

        public PythonMetric(String name, Type resultType, String probeName) {
            super(TYPE, resultType);
            this.name = name;
            this.probeName = probeName;
            // This must run after name and probeName are set, because the id is built from them.
            this.id = Metric.serializeMetric(this);
        }

        public String getName() {
            return name;
        }

        public String getProbeName() {
            return probeName;
        }

        @Override
        public String getColumn() {
            return null;
        }

        @Override
        public String getColumnInvariantId(String columnInvariant) {
            return getId();
        }

        @Override
        public MetricMetadata getMeta() {
            // For example, name "__primer__" and probe "Checks" give the display name "__primer__
            // (Checks)".
            return new MetricMetadata().withName(name + " (" + probeName + ")");
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // Matching is by probe name only. It works because build and getMetricsToCompute both
            // name the metric through getProbeName.
            return getProbeFromName(probes, getProbeName());
        }
    }

    public PythonProbeType() {
        this.type = TYPE;
    }

    private String getProbeName(Probe probe) {
        // isNotBlank treats a whitespace-only name as missing, so such a probe also falls through
        // to the hashed name.
        if (StringUtils.isNotBlank(probe.getMeta().getName()))
            return probe.getMeta().getName();
        // Without a name, derive one from a hash of the probe's code
        PythonProbeType.PythonProbeConfiguration configuration = probe.getConfigurationAs(PythonProbeType.PythonProbeConfiguration.class);
        // Null code is hashed as the empty string, so any two unnamed probes with the same code,
        // or with none, get the same name. The result is "h" followed by 32 hex digits.
        String codePageHash = DigestUtils.md5Hex(configuration.getCode() == null ? "" : configuration.getCode());
        return "h" + codePageHash;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType targetType, boolean forDisplay) {
        List<Metric> ret = Lists.newArrayList();
        // Display requests get an empty list, and only real computations ask for the primer
        // metric.
        if (!forDisplay) {
            ret.add(new PythonMetric("__primer__", Type.STRING, getProbeName(probe))); // we don't expose this to the UI
        }
        return ret;
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> currentSchema, Probe probe) {
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        return new PythonProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return PythonProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(8).withName("Custom python");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return true;
    }

    @Override
    public Metric build(String name, Type dataType, Probe probe) {
        return new PythonMetric(name, dataType, getProbeName(probe));
    }

    public static class PythonMetricSerializer implements Metric.MetricIdSerializer  {
        @Override
        public String serializeMetric(Metric metric) {
            // Any other metric class is rejected with a coded error.
            if (!(metric instanceof PythonMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            PythonMetric pythonMetric = (PythonMetric) metric;
            // For example, name "__primer__" and probe "Checks" give the parts "python",
            // "__primer__", "Checks".
            return Metric.buildMetricIdFromParts(TYPE, pythonMetric.getName(), pythonMetric.getProbeName());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // The id must have exactly three parts with "python" first, and anything else raises a
            // coded error.
            if (parts.size() != 3 || !parts.get(0).equals(TYPE)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            }
            // The result type is not part of the id, so deserialized metrics always carry
            // Type.STRING.
            return new PythonMetric(parts.get(1), Type.STRING, parts.get(2));
        }
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }
}
