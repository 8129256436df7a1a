/*
 * Builds the Python package presets offered for a code environment, each with an id, a version, a
 * description and a list of pip requirement lines. forPython decides which presets to return from
 * the interpreter version, the OS, the conda flag, the core package set and the license. Most
 * preset lists are built from requirement strings the interpreter supplies. The Hugging Face and
 * RAG presets are instead read from the spec requirements file of an internal code env. Ids and
 * version numbers come from the CodeEnvPreset enum, and getRequirementsString turns a preset into
 * newline-separated text.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DesignNodeCodeEnvPackagePresets {

    /**
     * Each entry is passed through the interpreter's updateRequirement and the results are joined
     * with newlines, with no trailing newline; for example {"a", "b"} gives "a\nb", and an empty
     * array gives an empty string.
     */
    public static String updatePackagesRequirements(String[] packages, StandardPythonInterpreter interpreter) {
        return Arrays.stream(packages).map(interpreter::updateRequirement).collect(Collectors.joining("\n"));
    }

    /**
     * Only PYTHON27 gets the CPU label; every other interpreter gets the GPU label.
     */
    private static String tensorflowPresetDesc(StandardPythonInterpreter interpreter) {
        if (interpreter == StandardPythonInterpreter.PYTHON27) {
            return "Visual Deep Learning: Tensorflow (CPU)";
        } else {
            return "Visual Deep Learning: Tensorflow (GPU)";
        }
    }

    /**
     * Python 2.7, 3.4 and 3.5 share the plain label, and 3.6 adds timeseries. Every other
     * interpreter falls to the default, which also names causal ML.
     */
    private static String doctorPresetDesc(StandardPythonInterpreter interpreter) {
        switch (interpreter) {
            case PYTHON27:
            case PYTHON35:
            case PYTHON34:
                return "Visual ML";
            case PYTHON36:
                return "Visual ML and Timeseries Forecasting (CPU)";
            default:
                return "Visual ML, Causal ML, and Timeseries Forecasting (CPU)";
        }
    }

    /**
     * Package-private so tests can call it. It can throw a RuntimeException when the spec file
     * cannot be read; forPython catches this and logs it.
     */
    @VisibleForTesting
    static CodeEnvPackagePreset getLocalHFPreset() {
        return getPresetFromInternalCodeEnvResources(CodeEnvPreset.LOCAL_HF, "Local Hugging Face models for LLM Mesh (GPU)", DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CODE_ENV);
    }

    @VisibleForTesting
    static CodeEnvPackagePreset getLocalHFCpuPreset() {
        return getPresetFromInternalCodeEnvResources(CodeEnvPreset.LOCAL_HF_CPU, "Local Hugging Face models for LLM Mesh (CPU)", DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CPU_CODE_ENV);
    }

    @VisibleForTesting
    static CodeEnvPackagePreset getTextEmbeddingExtractionPreset() {
        return getPresetFromInternalCodeEnvResources(CodeEnvPreset.TEXT_EMBEDDING_EXTRACTION, "RAG and Agents", DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV);
    }
    
    /**
     * Starts from an empty preset and appends every non-blank line of the internal env's pip
     * requirements file, keeping file order. The RAG and Hugging Face presets therefore always
     * match what the internal env itself installs.
     */
    private static CodeEnvPackagePreset getPresetFromInternalCodeEnvResources(CodeEnvPreset presetType, String description, DSSInternalCodeEnvsService.DSSInternalCodeEnvType internalCodeEnvType) {
        CodeEnvPackagePreset preset = new CodeEnvPackagePreset(presetType, description);
        DSSInternalCodeEnvsService.DSSInternalCodeEnv internalCodeEnv = new DSSInternalCodeEnvsService.DSSInternalCodeEnv(internalCodeEnvType);
        // The requirements file uses pip format
        File requirements = DKUFileUtils.getWithin(internalCodeEnv.getResourceSpecFolder(), "spec", CodeEnvModel.EnvLang.PYTHON.getPackageFileName());
        try (BufferedReader reader = new BufferedReader(new FileReader(requirements))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Pip requirements files can have trailing comments
                line = line.replaceFirst("(^|\\s)#.*$", "").trim();
                // After the regex above, a '#' counts only at line start or after whitespace, so
                // "torch>=2  # gpu" becomes "torch>=2". A line that held only a comment or spaces
                // is now blank and is skipped.
                if (!line.isBlank()) {
                    preset.packages.add(line);
                }
            }
        } catch (IOException e) {
            // Every IOException becomes unchecked. Each caller in forPython catches Exception, so
            // a missing or unreadable file drops only that one preset.
            throw new RuntimeException(String.format("Failed to read requirements for preset %s from resources of internal code env %s", presetType.name(), internalCodeEnv.getCodeEnvName()), e);
        }
        return preset;
    }

    /**
     * Every preset is built first, and the ones that are returned are then picked by version and
     * OS checks from the basePresets block on. The returned list is a new mutable ArrayList.
     */
    public static List<CodeEnvPackagePreset> forPython(StandardPythonInterpreter interpreter, boolean useConda, String corePackageSet) {
        // Python 3.14 gets only the local Hugging Face preset. If reading it fails, the warning is
        // logged and the next check returns an empty list instead.
        if (interpreter == StandardPythonInterpreter.PYTHON314) {
            try {
                return new ArrayList<>(Collections.singletonList(getLocalHFPreset()));
            } catch (Exception e) {
                logger.warn("Failed to get local HF preset", e);
            }
        }

        // Any interpreter at 3.14 or above that reaches here gets no presets. This includes 3.14
        // after a failed Hugging Face read.
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON314)) {
            return new ArrayList<>();
        }

        // These core requirements are shared by the doctor-based lists and the deep learning list
        // below.
        List<String> corePackages = new ArrayList<>();
        Collections.addAll(corePackages,
                interpreter.markupSafeRequirement(),
                interpreter.jinja2Requirement(),
                interpreter.cloudpickleRequirement(),
                interpreter.flaskRequirement(),
                interpreter.itsdangerousRequirement(),
                interpreter.lightGbmRequirement(),
                interpreter.scikitLearnRequirement(),
                interpreter.scikitOptRequirement(),
                interpreter.scipyRequirement(),
                interpreter.statsmodelsRequirement(),
                interpreter.werkzeugRequirement(),
                interpreter.xgboostRequirement()
        );

        // Optional requirements are added only when the interpreter returns a value for them.
        interpreter.catboostRequirement().ifPresent(corePackages::add);

        // The forecasting packages are skipped for the legacy pandas sets; a null or empty set
        // name counts as not legacy.
        if (!isLegacyPandas(corePackageSet)) {
            interpreter.neuralForecastRequirement().ifPresent(corePackages::add);
            interpreter.statsforecastRequirement().ifPresent(corePackages::add);
        }

        interpreter.pyamlPackage().ifPresent(corePackages::add);

        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON37)) {
            corePackages.add(interpreter.tdigestRequirement());
            corePackages.add(interpreter.econmlRequirement());
        }

        // The copy keeps tabicl, gluonts, pmdarima and prophet out of corePackages, so the deep
        // learning list built later does not get them.
        List<String> doctorBasePackages = new ArrayList<>(corePackages);
        interpreter.tabiclRequirement().ifPresent(doctorBasePackages::add);

        List<String> mxNetBasePackages = new ArrayList<>();
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON36)) {
            // This compares the raw set name. LEGACY_PANDAS023 skips gluonts, numpy1 and pmdarima,
            // while PANDAS30 skips only gluonts.
            if (!"LEGACY_PANDAS023".equals(corePackageSet)) {
                if (!"PANDAS30".equals(corePackageSet)) {
                    doctorBasePackages.add(interpreter.gluontsRequirement());
                }
                // Within this block numpy1 is pinned for 3.6 through 3.9 only.
                if (interpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON39)) {
                    doctorBasePackages.add(interpreter.numpy1Requirement());
                }
                doctorBasePackages.add(interpreter.pmdarimaRequirement());
            }

            // Prophet uses a fixed range and is left out on Windows and below 3.7.
            if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON37) && !DKUtils.isOsWindows()) {
                doctorBasePackages.add("prophet>=1.2.1,<1.4");
            }

            // The mxnet list is filled only for 3.6 through 3.12 and is used only by the CUDA 11
            // preset.
            if (!interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON313)) {
                mxNetBasePackages.add(interpreter.numpy1Requirement());
                mxNetBasePackages.add(interpreter.mxnetRequirement());
            }
        }

        CodeEnvPackagePreset doctor = new CodeEnvPackagePreset(CodeEnvPreset.DOCTOR, doctorPresetDesc(interpreter));
        doctor.packages.addAll(doctorBasePackages);
        // The CPU doctor preset adds the interpreter's CPU torch lines, which may include a link
        // line, rather than the plain torch range used by the GPU variants.
        doctor.packages.addAll(interpreter.cpuTorchWithLinkRequirement());


        // Same base as the doctor preset, but with a plain torch range so a GPU build can be
        // resolved.
        CodeEnvPackagePreset doctorTimeseriesGPU = new CodeEnvPackagePreset(CodeEnvPreset.DOCTOR_TIMESERIES_GPU_CUDA_LATEST, "Visual Machine Learning and Timeseries Forecasting (GPU)");
        doctorTimeseriesGPU.packages.addAll(doctorBasePackages);
        doctorTimeseriesGPU.packages.add("torch>=2,<2.13");

        // The deep learning list starts from corePackages, not from doctorBasePackages, so it
        // carries none of the forecasting additions.
        List<String> doctorDeepLearningBasePackages = new ArrayList<>();
        doctorDeepLearningBasePackages.addAll(corePackages);
        Collections.addAll(doctorDeepLearningBasePackages,
                interpreter.h5pyRequirement(),
                interpreter.pillowRequirement()
        );

        CodeEnvPackagePreset doctorDeepLearning = new CodeEnvPackagePreset(CodeEnvPreset.DOCTOR_DL, tensorflowPresetDesc(interpreter));
        doctorDeepLearning.packages.addAll(doctorDeepLearningBasePackages);
        doctorDeepLearning.packages.addAll(interpreter.tensorflowSupportRequirements());


        CodeEnvPackagePreset doctorSentenceEmbedding = new CodeEnvPackagePreset(
            CodeEnvPreset.DOCTOR_SENTENCE_EMBEDDING,
            "[Deprecated] Visual Machine Learning with Sentence Embedding (GPU)"
        );
        doctorSentenceEmbedding.packages.addAll(doctorBasePackages);
        doctorSentenceEmbedding.packages.add(interpreter.sentenceTransformersRequirement());
        doctorSentenceEmbedding.packages.add(interpreter.tokenizersRequirement());
        if (interpreter == StandardPythonInterpreter.PYTHON37) {
            doctorSentenceEmbedding.packages.add("safetensors<0.5");
        }

        CodeEnvPackagePreset doctorTimeseriesGPUCuda112 = new CodeEnvPackagePreset(
            CodeEnvPreset.DOCTOR_TIMESERIES_GPU_CUDA112,
            "[Deprecated] Visual Machine Learning and Timeseries Forecasting (GPU - CUDA 11)"
        );
        doctorTimeseriesGPUCuda112.packages.addAll(doctorBasePackages);
        // Each mxnet line is renamed for CUDA 11.2; for example "mxnet<2" becomes "mxnet-cu112<2".
        // The numpy1 line does not start with "mxnet" and passes through unchanged. For 3.13 the
        // list is empty and nothing is added.
        doctorTimeseriesGPUCuda112.packages.addAll(
            mxNetBasePackages.stream()
                .map(pkg -> pkg.startsWith("mxnet") ? pkg.replace("mxnet", "mxnet-cu112") : pkg)
                .toList()
        );
        doctorTimeseriesGPUCuda112.packages.add("torch<2.13");

        CodeEnvPackagePreset doctorCausalPredictions = new CodeEnvPackagePreset(CodeEnvPreset.DOCTOR_CAUSAL, "Visual Causal Machine Learning");
        doctorCausalPredictions.packages.addAll(doctorBasePackages);
        if (interpreter == StandardPythonInterpreter.PYTHON36) {
            // the base list only contains these from Python 3.7 on
            doctorCausalPredictions.packages.addAll(Arrays.asList(
                    interpreter.tdigestRequirement(),
                    interpreter.econmlRequirement()
            ));
        }
        // The causal preset is returned only for Python 3.6; from 3.7 on, tdigest and econml are
        // already in the doctor base list.
        doctorCausalPredictions.packages.addAll(interpreter.cpuTorchWithLinkRequirement());

        CodeEnvPackagePreset streaming = new CodeEnvPackagePreset(CodeEnvPreset.STREAMING, "Native Streaming Access (Kafka & HTTP SSE)");
        // Conda gets version ranges while pip gets exact pins of the same lower versions.
        if (useConda) {
            streaming.packages.add("pykafka>=2.8.0,<2.9");
            streaming.packages.add("sseclient>=0.0.26,<0.1");
        } else {
            streaming.packages.add("pykafka==2.8.0");
            streaming.packages.add("sseclient==0.0.26");
        }

        CodeEnvPackagePreset deepNeuralNetwork = new CodeEnvPackagePreset(CodeEnvPreset.DOCTOR_DEEP_NEURAL_NETWORK, "Visual Machine Learning with Deep Neural Network (GPU)");
        deepNeuralNetwork.packages.addAll(doctorBasePackages);
        deepNeuralNetwork.packages.add(interpreter.skorchRequirement());
        deepNeuralNetwork.packages.add(interpreter.skorchTorchRequirement());

        // List order is the order presets are offered: doctor first, streaming always included,
        // then the version- and OS-dependent ones.
        List<CodeEnvPackagePreset> basePresets = new ArrayList<>();
        Collections.addAll(basePresets, doctor);

        // The latest-CUDA timeseries preset is offered from 3.6 on, and only on Linux (not macOS
        // and not Windows).
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON36) && !DKUtils.isOsMacOS() && !DKUtils.isOsWindows() ) {
            Collections.addAll(basePresets, doctorTimeseriesGPU);
        }

        // Each internal-env preset is offered only when that env supports this interpreter. A
        // failed read is logged and skipped, so the rest of the list is still returned.
        var supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CODE_ENV);

        if (supportedInterpreters.contains(interpreter)) {
            try {
                basePresets.add(getLocalHFPreset());
            } catch (Exception e) {
                logger.warn("Failed to get local HF preset", e);
            }
        }

        supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CPU_CODE_ENV);

        if (supportedInterpreters.contains(interpreter)) {
            try {
                basePresets.add(getLocalHFCpuPreset());
            } catch (Exception e) {
                logger.warn("Failed to get local HF preset for cpu", e);
            }
        }

        supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV);
        if (supportedInterpreters.contains(interpreter)) {
            try {
                basePresets.add(getTextEmbeddingExtractionPreset());
            } catch (Exception e) {
                logger.warn("Failed to get text embedding extraction preset", e);
            }
        }

        // This preset is always built but returned only if the check further down passes.
        CodeEnvPackagePreset llmEvaluation = new CodeEnvPackagePreset(CodeEnvPreset.AGENT_AND_LLM_EVALUATION, "Agent and LLM Evaluation");
        if (interpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON38)) {
            llmEvaluation.packages.add("ragas==0.1.10");
        }
        llmEvaluation.packages.add(interpreter.langchainRequirement());
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON39)) {
            llmEvaluation.packages.add("langchain-core==0.3.81");
        }
        if (!interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON313)) {
            llmEvaluation.packages.add(interpreter.numpy1Requirement());
        }
        llmEvaluation.packages.add("bert-score");
        // The torch pin depends on OS and version. For example, Linux with 3.11 gets
        // "torch==2.9.1+cpu", Linux with 3.9 gets "torch==2.6.0+cpu", and macOS with 3.8 gets
        // "torch==2.2.2".
        if (DKUtils.isOsMacOS()) {
            if (interpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON38)) {
                llmEvaluation.packages.add("torch==2.2.2");
            } else {
                llmEvaluation.packages.add("torch==2.6.0");
            }
        } else {
            if (interpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON38)) {
                llmEvaluation.packages.add("torch==2.3.1+cpu");
            } else if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON310)) {
                llmEvaluation.packages.add("torch==2.9.1+cpu");
            } else {
                llmEvaluation.packages.add("torch==2.6.0+cpu");
            }
        }
        // This is a pip option line, not a package. It adds the PyTorch CPU wheel index so the
        // "+cpu" versions above can be found, and it is added on macOS too.
        llmEvaluation.packages.add("--extra-index-url https://download.pytorch.org/whl/cpu");
        llmEvaluation.packages.add("sacrebleu");
        llmEvaluation.packages.add("rouge-score");
        llmEvaluation.packages.add(interpreter.pydanticRequirement());
        llmEvaluation.packages.add(interpreter.scipyRequirement());
        llmEvaluation.packages.add(interpreter.scikitLearnRequirement());

        // LLM evaluation is offered for 3.8 through 3.13 inclusive, and only when
        // licenseAllowsLLMEvaluation returns true.
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON38) && interpreter.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON313) && licenseAllowsLLMEvaluation()) {
            basePresets.add(llmEvaluation);
        }

        if (interpreter == StandardPythonInterpreter.PYTHON36) {
            basePresets.add(doctorCausalPredictions);
        }
        // The deep neural network and tensorflow deep learning presets both need 3.8 or later;
        // below that, tensorflowPresetDesc's CPU label for 2.7 is never returned through
        // DOCTOR_DL.
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON38)) {
            basePresets.add(deepNeuralNetwork);
        }
        basePresets.add(streaming);
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON38)) {
            Collections.addAll(basePresets, doctorDeepLearning);
        }
        // "tensorflow-gpu" preset is only offered for python 2.7, and neither on MacOS nor on Windows
        if (interpreter == StandardPythonInterpreter.PYTHON27 && !DKUtils.isOsMacOS() && !DKUtils.isOsWindows()) {
            CodeEnvPackagePreset doctorDeepLearningGPU = new CodeEnvPackagePreset(CodeEnvPreset.DOCTOR_DL_GPU, "Visual Deep Learning: Tensorflow (GPU - CUDA 10.0 / cuDNN 7.0)");
            doctorDeepLearningGPU.packages.addAll(doctorDeepLearningBasePackages);
            doctorDeepLearningGPU.packages.addAll(interpreter.tensorflowSupportRequirements());
            // Every line beginning with "tensorflow" has that word replaced, for example
            // "tensorflow==1.15" becomes "tensorflow-gpu==1.15". The list is reassigned because
            // the stream produces a new one.
            doctorDeepLearningGPU.packages = doctorDeepLearningGPU.packages.stream()
                    .map(pkg -> pkg.startsWith("tensorflow") ? pkg.replace("tensorflow", "tensorflow-gpu") : pkg)
                    .collect(Collectors.toList());
            basePresets.add(doctorDeepLearningGPU);
        }
        if (interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON36)) {
            // The sentence embedding preset is limited to 3.8 through 3.12.
            if (!interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON313) && interpreter.isVersionGreaterOrEqual(StandardPythonInterpreter.PYTHON38)) {
                Collections.addAll(basePresets, doctorSentenceEmbedding);
            }

            // The CUDA 11 timeseries preset is offered on Linux from 3.6 on, including 3.13, where
            // it carries no mxnet lines.
            if (!DKUtils.isOsMacOS() && !DKUtils.isOsWindows()) {
                Collections.addAll(basePresets, doctorTimeseriesGPUCuda112);
            }
        }

        return basePresets;
    }

    /**
     * A set name that is not a CorePythonPackagesSet constant makes valueOf throw
     * IllegalArgumentException, and that exception propagates out of forPython.
     */
    private static boolean isLegacyPandas(String corePackageSet) {
        if (corePackageSet == null || corePackageSet.isEmpty()) {
            return false;
        }

        var pandasSet = CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.valueOf(corePackageSet);
        return pandasSet == CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023
            || pandasSet == CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.PANDAS10
            || pandasSet == CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.PANDAS11
            || pandasSet == CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.PANDAS12;
    }

    /**
     * Each constant's major and minor form the preset version reported by getVersion; for example,
     * LOCAL_HF reports "1.22".
     */
    public enum CodeEnvPreset {
        DOCTOR(2, 0),
        DOCTOR_DL(2, 0),
        DOCTOR_SENTENCE_EMBEDDING(2, 1),
        DOCTOR_TIMESERIES_GPU_CUDA112(2, 1),
        DOCTOR_TIMESERIES_GPU_CUDA_LATEST(1, 1),
        DOCTOR_CAUSAL(2, 0),
        STREAMING(1, 0),
        DOCTOR_DEEP_NEURAL_NETWORK(2, 0),
        DOCTOR_DL_GPU(2, 0),
        LOCAL_HF(1, 22),
        LOCAL_HF_CPU(1, 5),
        TEXT_EMBEDDING_EXTRACTION(1, 19),
        AGENT_AND_LLM_EVALUATION(1,2);

        public final int major;
        public final int minor;

        CodeEnvPreset(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }
    }

    /**
     * Holds one preset. The package-private fields, above all the mutable packages list, are
     * filled and rewritten directly by forPython.
     */
    public static class CodeEnvPackagePreset {
        String id;
        String description;
        int major;
        int minor;
        List<String> packages;

        /**
         * The given list is stored as-is, so later changes to it by the caller show up in the
         * preset.
         */
        public CodeEnvPackagePreset(CodeEnvPreset preset, String description, List<String> packages) {
            id = preset.name();
            this.description = description;
            this.major = preset.major;
            this.minor = preset.minor;
            this.packages = packages;
        }

        public CodeEnvPackagePreset(CodeEnvPreset preset, String description) {
            this(preset, description, new ArrayList<>());
        }

        public String getId() {
            return id;
        }

        /**
         * Dotted major.minor, e.g. "2.0" for DOCTOR or "1.19" for TEXT_EMBEDDING_EXTRACTION.
         */
        public String getVersion() {
            return String.format("%s.%s", major, minor);
        }

        /**
         * One requirement per line in list order, with option lines such as --extra-index-url kept
         * in place; an empty list gives "".
         */
        public String getRequirementsString() {
            return String.join("\n", packages);
        }
    }

    /**
     * When CODEENV_REQUIREMENTS_GENERATION is exactly "1", the Spring bean is never looked up.
     * Otherwise the answer is the license's advancedLLMMeshAllowed flag.
     */
    protected static boolean licenseAllowsLLMEvaluation() {
        String requirementsGeneration = System.getenv("CODEENV_REQUIREMENTS_GENERATION");
        // Always true when we are generating requirements files
        if (requirementsGeneration != null && requirementsGeneration.equals("1")) {
            return true;
        }
        LicenseEnforcementService licenseEnforcementService = SpringUtils.getBean(LicenseEnforcementService.class);
        return licenseEnforcementService.getFeaturesStatus().advancedLLMMeshAllowed;
    }

    /**
     * Receives the warnings for presets whose requirements could not be read.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.codeenvs.presets");
}
