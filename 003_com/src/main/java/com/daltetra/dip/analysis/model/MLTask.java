/*
 * Abstract base for the settings of a machine-learning task, which concrete task classes extend by
 * supplying preprocessing parameters and resolved core parameters. Loading the class registers
 * MLTaskAdapter with the shared JSON utility, so serialized tasks are read back as the matching
 * concrete subclass. The backend type decides which extra capabilities apply: code-env usage is
 * reported only for Python-based backends, and Spark settings sit alongside for Spark-based ones.
 * Connection and LLM lookups, and connection replacement, all delegate to the per-feature
 * preprocessing entries returned by the subclass.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.SparkConstants;
import com.daltetra.dip.analysis.model.core.GpuConfig;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base class for the parameters of a Machine Learning task.
 */
public abstract class MLTask implements ParamsWithSelectableCodeEnv, ParamsWithContainerizable {

    public String id;

    public String initiator;

    /**
     * Starts with every diagnostic type enabled, because the DiagnosticsSettings constructor fills
     * one enabled entry per known type.
     */
    public DiagnosticsSettings diagnosticsSettings = new DiagnosticsSettings();

    public MLTaskType taskType;

    public String name;

    public abstract PreprocessingParams getPreprocessingParams();

    public enum MLTaskType {
        PREDICTION,
        CLUSTERING,
        LLM_GENERIC_RAW,
        @Deprecated LLM_GENERIC_PROMPTABLE_COMPLETION,
        @Deprecated LLM_CLASSIFICATION
    }

    /**
     * PY_MEMORY is the only backend whose flags enable explanations, so a new task supports
     * diagnostics and explanations until another backend is chosen.
     */
    public BackendType backendType = BackendType.PY_MEMORY;
    public int maxConcurrentModelTraining = 2;
    public GpuConfig gpuConfig = new GpuConfig();
    /**
     * Each constant carries four flags in constructor order: Spark-based, Python-based,
     * diagnostics, explanations. MLLIB and H2O are only Spark-based, VERTICA has every flag off,
     * and KERAS and DEEP_HUB are Python-based with diagnostics but no explanations.
     */
    public enum BackendType {
        PY_MEMORY(false, true, true, true),
        MLLIB(true, false, false, false),
        VERTICA(false, false, false, false),
        H2O(true, false, false, false),
        KERAS(false, true, true, false),
        DEEP_HUB(false, true, true, false);

        private final boolean sparkBased;
        private final boolean pythonBased;
        private final boolean supportsDiagnostics;
        private final boolean supportsExplanations;

        public boolean isSparkBased() {
            return sparkBased;
        }

        public boolean isPythonBased() {
            return pythonBased;
        }

        public boolean supportsDiagnostics() {
            return supportsDiagnostics;
        }

        public boolean supportsExplanations() {
            return supportsExplanations;
        }

        BackendType(boolean sparkBased, boolean pythonBased, boolean supportsDiagnostics, boolean supportsExplanation) {
            this.sparkBased = sparkBased;
            this.pythonBased = pythonBased;
            this.supportsDiagnostics = supportsDiagnostics;
            this.supportsExplanations = supportsExplanation;
        }
    }

    static {
        // Runs once when MLTask is initialized, so JSON handling through this utility dispatches
        // MLTask types through MLTaskAdapter from then on.
        JSON.registerFactory(new MLTaskAdapter());
    }

    /**
     * New tasks use the built-in environment; collectCodeEnvUsage reports nothing until the mode
     * is switched to an explicit environment.
     */
    public CodeEnvSelection envSelection = CodeEnvSelection.builtInEnvSelection();

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection sel) {
        envSelection = sel;
    }

    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    @Override
    public ContainerExecSelection getContainerSelection() {
        return containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection sel) {
        containerSelection = sel;
    }

    public MLSparkParams sparkParams = new MLSparkParams();
    public SparkConstants.Checkpoint sparkCheckpoint = SparkConstants.Checkpoint.NONE;
    public String sparkCheckpointDir;

    public abstract ResolvedCoreParams buildResolvedCoreParams(String sessionId) throws IOException;

    public static class PredictedDataChart {
        public ChartDef def;
        @UINullable
        public DSSVisualizationTheme theme;
    }

    public SerializedShakerScript predictionDisplayScript = new SerializedShakerScript();
    public List<PredictedDataChart> predictionDisplayCharts = new ArrayList<>();

    public List<CustomMeasure> customMeasures = new ArrayList<>();
    public List<DimensionDef> reusableDimensions = new ArrayList<>();
    public List<HierarchyDef> hierarchies = new ArrayList<>();
    public List<SimpleKeyValue> labels = new ArrayList<>();

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        // Both conditions are needed: a KERAS task with an explicit env yields one PYTHON/MODEL
        // usage, while an MLLIB task or a built-in env yields an empty list.
        if (backendType.isPythonBased()
                && envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            // The usage is tied to the project key and id of the object passed in, not to this
            // task's own id.
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.MODEL,
                    object.getProjectKey(), object.getId()));
        }
        return usages;
    }

    public static class DiagnosticsSettings {
        public boolean enabled = true;
        public List<DiagnosticSetting> settings = new ArrayList<>();

        /**
         * Builds one enabled setting for each MLDiagnostics.DiagnosticsTypes value, in enum order,
         * using that type's warning type; adding a diagnostic type therefore adds a
         * default-enabled entry here.
         */
        public DiagnosticsSettings() {
            for (MLDiagnostics.DiagnosticsTypes diagType : MLDiagnostics.DiagnosticsTypes.values()) {
                WarningsContext.WarningType wT = diagType.warningType;
                this.settings.add(new DiagnosticSetting(wT, true));
            }
        }
    }

    public static class DiagnosticSetting {
        public WarningsContext.WarningType type;
        public boolean enabled;
        /**
         * Leaves type null and enabled false until the parser fills the fields.
         */
        public DiagnosticSetting() {
            //Default constructor for JSON parsing
        }
        public DiagnosticSetting(WarningsContext.WarningType type, boolean enabled) {
            this.type = type;
            this.enabled = enabled;
        }
    }

    /**
     * Collect the list of connections used by the MLTask.
     */
    public Set<String> getUsedConnections() {
        PreprocessingParams preprocessingParams = this.getPreprocessingParams();
        // A subclass without preprocessing parameters reports no connections rather than failing.
        if (preprocessingParams == null) {
            return new HashSet<>();
        }
        // Each feature may name at most one connection; empty Optionals are dropped and repeated
        // names collapse, so two features on the same connection give a one-element set.
        return preprocessingParams.per_feature.values().stream()
            .map(fpp -> fpp.getUsedConnection())
            .flatMap(Optional::stream)
            .collect(Collectors.toSet());
    }

    /**
     * Collect the list of LLM id used by the MLTask.
     */
    public Set<String> getUsedLLMIds() {
        // Same null handling as getUsedConnections: no preprocessing parameters means an empty
        // set.
        PreprocessingParams preprocessingParams = this.getPreprocessingParams();
        if (preprocessingParams == null) {
            return new HashSet<>();
        }
        // Works like getUsedConnections but collects each feature's LLM id instead of its
        // connection.
        return preprocessingParams.per_feature.values().stream()
            .map(fpp -> fpp.getUsedLLMId())
            .flatMap(Optional::stream)
            .collect(Collectors.toSet());
    }

    /**
     * Returns true when at least one feature's preprocessing reported a replacement; the map
     * passed in is forwarded unchanged to every feature.
     */
    public boolean replaceConnections(Map<String, String> replacements) {
        boolean replaced = false;
        // The loop does not stop at the first replacement, so every feature is given the chance to
        // update its own connections.
        for (FeaturePreprocessingParams fpp : this.getPreprocessingParams().per_feature.values()) {
            boolean replacedFpp = fpp.replaceConnections(replacements);
            if (replacedFpp) {
                replaced = true;
            }
        }
        return replaced;
    }
}
