/*
 * Manages a fixed set of internal Python code environments, each named from a shared prefix, a
 * per-type part and a version. The nested enum and value class turn a type plus an optional
 * version into an env name, a resource spec folder and a key into a static table of supported
 * interpreters, and a blank version falls back to the type's latest-version constant. The service
 * methods branch on the current node type, automation or design, and hand the work to the matching
 * injected node service. Through that service they look up an env, create one by importing a
 * copied and edited spec folder, update one from its spec, or add warnings to its list item.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DATABRICKS_UTILS_CODE_ENV;
import static com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DEEP_HUB_IMAGE_CLASSIFICATION_CODE_ENV;
import static com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DEEP_HUB_IMAGE_OBJECT_DETECTION_CODE_ENV;

/**
 * Spring service whose instance methods need the injected node services, while the naming and
 * interpreter helpers are static and need no instance.
 */
@Service
public class DSSInternalCodeEnvsService {

    /**
     * Handles env lookup, import, update and spec reading when the node type is DESIGN.
     */
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    /**
     * Handles env lookup, import, update and spec reading when the node type is AUTOMATION.
     */
    @Autowired private AutomationNodeCodeEnvsService automationNodeEnvsService;
    /**
     * Default version of each type, used when a blank version is given and as the version half of
     * each interpreter-table key. With "1", the proxy models env at default version is named
     * INTERNAL_proxy_models_v1.
     */
    private static final String OBJECT_DETECTION_CODE_ENV_LATEST_VERSION = "1";
    private static final String IMAGE_CLASSIFICATION_CODE_ENV_LATEST_VERSION = "1";
    private static final String PROXY_MODELS_CODE_ENV_LATEST_VERSION = "1";
    private static final String DATABRICKS_UTILS_CODE_ENV_LATEST_VERSION = "1";
    private static final String PII_DETECTION_CODE_ENV_LATEST_VERSION = "1";
    private static final String HUGGINGFACE_LOCAL_CODE_ENV_LATEST_VERSION = "1";
    private static final String HUGGINGFACE_LOCAL_CPU_CODE_ENV_LATEST_VERSION = "1";
    private static final String RAG_CODE_ENV_LATEST_VERSION = "1";
    private static final String DOCUMENT_EXTRACTION_CODE_ENV_LATEST_VERSION = "1";
    private static final String DOCUMENT_TEMPLATING_CODE_ENV_LATEST_VERSION = "1";

    /**
     * Closed set of internal env kinds. The string given to each constant is used in env names as
     * is, and with underscores turned into dashes in resource folder paths.
     */
    public enum DSSInternalCodeEnvType {
        DEEP_HUB_IMAGE_CLASSIFICATION_CODE_ENV("image_classification"),
        DEEP_HUB_IMAGE_OBJECT_DETECTION_CODE_ENV("object_detection"),
        PROXY_MODELS_CODE_ENV("proxy_models"),
        DATABRICKS_UTILS_CODE_ENV("databricks_utils"),
        PII_DETECTION_CODE_ENV("pii_detection"),
        HUGGINGFACE_LOCAL_CODE_ENV("huggingface_local"),
        HUGGINGFACE_LOCAL_CPU_CODE_ENV("huggingface_local_cpu"),
        RAG_CODE_ENV("retrieval_augmented_generation"),
        DOCUMENT_EXTRACTION_CODE_ENV("document_extraction"),
        DOCUMENT_TEMPLATING_CODE_ENV("document_templating");

        public final String name;

        private DSSInternalCodeEnvType(String name) {
            this.name = name;
        }

        /**
         * For example, RAG_CODE_ENV gives INTERNAL_retrieval_augmented_generation.
         */
        public String getPrefixedName() {
            return INTERNAL_CODE_ENV_PREFIX + name;
        }

        /**
         * Matches by prefix only, so any name that begins with a type's prefixed name counts, with
         * or without a version suffix. StringUtils.startsWith returns false for a null name, so
         * null gives false.
         */
        public static boolean isInternalCodeEnvName(String envName) {
            for (DSSInternalCodeEnvType curCET : DSSInternalCodeEnvType.values()) {
                if (StringUtils.startsWith(envName, curCET.getPrefixedName())) {
                    return true;
                }
            }
            return false;

        }
    }

    /**
     * Value pairing a type with a resolved, non-blank version, from which the env name, the spec
     * folder and the interpreter-table key are all derived.
     */
    public static class DSSInternalCodeEnv {
        public final DSSInternalCodeEnvType codeEnvType;
        public final String version;

        public DSSInternalCodeEnv(DSSInternalCodeEnvType codeEnvType, String version) {
            this.codeEnvType = codeEnvType;
            // Null, empty or whitespace-only versions are replaced by the type's latest constant.
            // Adding an enum constant without a case here makes this constructor throw for blank
            // versions of that type.
            if (StringUtils.isBlank(version)) {
                switch (codeEnvType) {
                    case PROXY_MODELS_CODE_ENV:
                        version = PROXY_MODELS_CODE_ENV_LATEST_VERSION;
                        break;
                    case DEEP_HUB_IMAGE_CLASSIFICATION_CODE_ENV:
                        version = IMAGE_CLASSIFICATION_CODE_ENV_LATEST_VERSION;
                        break;
                    case DEEP_HUB_IMAGE_OBJECT_DETECTION_CODE_ENV:
                        version = OBJECT_DETECTION_CODE_ENV_LATEST_VERSION;
                        break;
                    case DATABRICKS_UTILS_CODE_ENV:
                        version = DATABRICKS_UTILS_CODE_ENV_LATEST_VERSION;
                        break;
                    case PII_DETECTION_CODE_ENV:
                        version = PII_DETECTION_CODE_ENV_LATEST_VERSION;
                        break;
                    case HUGGINGFACE_LOCAL_CODE_ENV:
                        version = HUGGINGFACE_LOCAL_CODE_ENV_LATEST_VERSION;
                        break;
                    case HUGGINGFACE_LOCAL_CPU_CODE_ENV:
                        version = HUGGINGFACE_LOCAL_CPU_CODE_ENV_LATEST_VERSION;
                        break;
                    case RAG_CODE_ENV:
                        version = RAG_CODE_ENV_LATEST_VERSION;
                        break;
                    case DOCUMENT_EXTRACTION_CODE_ENV:
                        version = DOCUMENT_EXTRACTION_CODE_ENV_LATEST_VERSION;
                        break;
                    case DOCUMENT_TEMPLATING_CODE_ENV:
                        version = DOCUMENT_TEMPLATING_CODE_ENV_LATEST_VERSION;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported code env type: " + codeEnvType);
                }
            }
            // A non-blank version is kept as given and not checked against the table, so an
            // unknown version such as "2" builds fine but later yields no supported interpreters.
            this.version = version;
        }

        public DSSInternalCodeEnv(DSSInternalCodeEnvType dssInternalCodeEnvType) {
            this(dssInternalCodeEnvType, null);
        }

        /**
         * For example, DOCUMENT_EXTRACTION_CODE_ENV at version "1" gives
         * INTERNAL_document_extraction_v1. fromName parses exactly this format back.
         */
        public String getCodeEnvName() {
            return getNameWithoutVersionId(codeEnvType) + version;
        }

        public File getResourceSpecFolder() {
            // The path segments are code-envs, python, the type's string with dashes, and "v" plus
            // the version, so DOCUMENT_TEMPLATING_CODE_ENV at "1" gives
            // code-envs/python/document-templating/v1.
            return DKUApp.getResourceFile("code-envs", "python", codeEnvType.name.replace("_", "-"), "v" + version);
        }

        /**
         * The trailing "_v" keeps types whose strings share a start apart.
         * INTERNAL_huggingface_local_v is not a prefix of INTERNAL_huggingface_local_cpu_v1, so
         * the local type cannot claim the CPU type's names.
         */
        private static String getNameWithoutVersionId(DSSInternalCodeEnvType ceType) {
            return ceType.getPrefixedName() + "_v";
        }

        /**
         * Inverse of getCodeEnvName, tried in enum declaration order. INTERNAL_pii_detection_v1
         * parses to PII_DETECTION_CODE_ENV with version "1". A name ending right after "_v" has a
         * blank version and so resolves to the latest one. A null or non-matching name reaches the
         * exception.
         */
        public static DSSInternalCodeEnv fromName(String codeEnvName) {
            for (DSSInternalCodeEnvType curCET : DSSInternalCodeEnvType.values()) {
                String nameWithoutVersionId = getNameWithoutVersionId(curCET);
                if (StringUtils.startsWith(codeEnvName, nameWithoutVersionId)) {
                    DSSInternalCodeEnvType ceType = curCET;
                    String ceVersion = codeEnvName.substring(nameWithoutVersionId.length());
                    return new DSSInternalCodeEnv(ceType, ceVersion);
                }
            }
            throw new IllegalArgumentException("Code env name incompatible with DSS_INTERNAL deployment mode.");
        }

        /**
         * True only when the table has an entry for this exact type and version and that entry
         * lists the interpreter, so unknown versions are never compatible.
         */
        public boolean isCompatibleWithInterpreter(StandardPythonInterpreter pythonInterpreter) {
            return getSupportedInterpreters(this.codeEnvType, this.version).contains(pythonInterpreter);
        }

    }

    /* Constants */
    public static final String INTERNAL_CODE_ENV_PREFIX = "INTERNAL_";
    // List of code env and their supported interpreters
    // To be updated when adding a new internal code env type
    // Key is code env TYPE + code env VERSION, Value is list of supported interpreters
    private static final Map<Pair<DSSInternalCodeEnvType, String>, List<StandardPythonInterpreter>> supportedInterpreterMap;
    static {
        // Lookups build a fresh Pair and rely on Pair equality over both members. Each key uses
        // its type's latest-version constant, so only one version per type has an entry. A new
        // type or version needs an entry here, or getSupportedInterpreters returns an empty list
        // and createCodeEnv rejects it.
        supportedInterpreterMap = new HashMap<>();
        // Both image types support PYTHON39 through PYTHON312, and no later interpreter.
        supportedInterpreterMap.put(
                new Pair<>(DEEP_HUB_IMAGE_CLASSIFICATION_CODE_ENV, IMAGE_CLASSIFICATION_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON39,
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312
                ));
        supportedInterpreterMap.put(
                new Pair<>(DEEP_HUB_IMAGE_OBJECT_DETECTION_CODE_ENV, OBJECT_DETECTION_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON39,
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312
                ));
        // Proxy models and the next entry start at PYTHON310 rather than PYTHON39.
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.PROXY_MODELS_CODE_ENV, PROXY_MODELS_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312
                ));
        supportedInterpreterMap.put(
                new Pair<>(DATABRICKS_UTILS_CODE_ENV, DATABRICKS_UTILS_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312
                ));
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.PII_DETECTION_CODE_ENV, PII_DETECTION_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON39,
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312,
                        StandardPythonInterpreter.PYTHON313
                ));
        // HUGGINGFACE_LOCAL_CODE_ENV is the only entry that lists PYTHON314, and it starts at
        // PYTHON311, as does its CPU variant below.
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CODE_ENV, HUGGINGFACE_LOCAL_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312,
                        StandardPythonInterpreter.PYTHON313,
                        StandardPythonInterpreter.PYTHON314
                ));
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.HUGGINGFACE_LOCAL_CPU_CODE_ENV, HUGGINGFACE_LOCAL_CPU_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312,
                        StandardPythonInterpreter.PYTHON313
                ));
        // The RAG, document extraction and document templating entries all list the same range,
        // PYTHON39 through PYTHON313.
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.RAG_CODE_ENV, RAG_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON39,
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312,
                        StandardPythonInterpreter.PYTHON313
                ));
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.DOCUMENT_EXTRACTION_CODE_ENV, DOCUMENT_EXTRACTION_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON39,
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312,
                        StandardPythonInterpreter.PYTHON313
                ));
        supportedInterpreterMap.put(
                new Pair<>(DSSInternalCodeEnvType.DOCUMENT_TEMPLATING_CODE_ENV, DOCUMENT_TEMPLATING_CODE_ENV_LATEST_VERSION),
                Arrays.asList(
                        StandardPythonInterpreter.PYTHON39,
                        StandardPythonInterpreter.PYTHON310,
                        StandardPythonInterpreter.PYTHON311,
                        StandardPythonInterpreter.PYTHON312,
                        StandardPythonInterpreter.PYTHON313
                ));
    }

    /**
     * Shared by the static interpreter-selection helper and the instance methods.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.code.envs.dssinternal");

    /**
     * Name of the internal code env of the given type at its default version.
     */
    public static String getCodeEnvName(DSSInternalCodeEnvType dssInternalCodeEnvType) {
        // Goes through the value class so the blank-version default applies.
        // PII_DETECTION_CODE_ENV gives INTERNAL_pii_detection_v1.
        return new DSSInternalCodeEnv(dssInternalCodeEnvType).getCodeEnvName();
    }

    /**
     * Maps a DeepHub prediction type to its internal code env type.
     */
    public DSSInternalCodeEnvType getDSSInternalCodeEnvTypeForDeepHub(PredictionType predictionType) {
        // Only object detection and image classification map to an env type. Any other prediction
        // type, null included, reaches the exception.
        if (predictionType == PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION) {
            return DEEP_HUB_IMAGE_OBJECT_DETECTION_CODE_ENV;
        } else if (predictionType == PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION) {
            return DEEP_HUB_IMAGE_CLASSIFICATION_CODE_ENV;
        } else {
            throw new IllegalArgumentException("Unsupported prediction type for DeepHub: " + predictionType);
        }
    }

    /*
     * Internal code envs only support a limited number of (standard) interpreters.
     * Returns the interpreters supported by the given type and version, or an empty list if unknown.
     */
    public static List<StandardPythonInterpreter> getSupportedInterpreters(DSSInternalCodeEnvType dssInternalCodeEnvType, @Nullable String version) {
        // Building the value class first turns a null or blank version into the latest one, so the
        // key matches the table. For example, (RAG_CODE_ENV, null) becomes (RAG_CODE_ENV, "1") and
        // returns PYTHON39 to PYTHON313.
        DSSInternalCodeEnv dssInternalCodeEnv = new DSSInternalCodeEnv(dssInternalCodeEnvType, version);
        Pair<DSSInternalCodeEnvType, String> codeEnvTypeVersionPair = new Pair<>(dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version);
        // A key that is not in the table, such as version "2", gives an immutable empty list
        // rather than null.
        return supportedInterpreterMap.getOrDefault(codeEnvTypeVersionPair, Collections.emptyList());
    }

    /**
     * Gets internal code env supported interpreters, but defaults to latest version (which may not be the intent
     * of the caller). Be careful when using this method, as it may not be the version you expect.
     */
    public static List<StandardPythonInterpreter> getSupportedInterpreters(DSSInternalCodeEnvType dssInternalCodeEnvType) {
        // Passes null so the constructor picks the latest version.
        return getSupportedInterpreters(dssInternalCodeEnvType, null);
    }

    /*
     * Gets the preferred interpreter for an internal code env, from a list of installed interpreters.
     * Returns an empty optional if no interpreter is supported.
     */
    public static Optional<StandardPythonInterpreter> getPreferredInstalledInterpreterOrNull(DSSInternalCodeEnvType internalCodeEnvType,
                                                                                             @Nullable String version,
                                                                                             List<StandardPythonInterpreter> availablePythonInterpreters) {
        // Get all supported interpreters for this internal code env
        List<StandardPythonInterpreter> supportedPythonInterpreters = getSupportedInterpreters(internalCodeEnvType, version);

        // If no supported interpreters for this internal code env, log an error and return empty
        if (supportedPythonInterpreters == null || supportedPythonInterpreters.isEmpty()) {
            // Reached when the type and version have no table entry, since
            // getSupportedInterpreters returns an empty list in that case. The logged version is
            // the caller's raw argument, which may be null.
            logger.errorV("No supported interpreter installed for internal code env '%s' with version '%s'.", internalCodeEnvType, version);
            return Optional.empty();
        }

        // If no interpreters are available on the machine, log an error and return empty
        if (availablePythonInterpreters == null || availablePythonInterpreters.isEmpty()) {
            // Checked after the supported list, so an unknown version is logged as such even when
            // no interpreter is installed.
            logger.error("No interpreter was found on the machine.");
            return Optional.empty();
        }

        // Get the preferred available interpreter that is also supported by the internal code env, return empty if none
        StandardPythonInterpreter preferredInterpreter = StandardPythonInterpreter.getPreferredInIntersectionOrNull(supportedPythonInterpreters, availablePythonInterpreters);
        // Null means the supported and installed lists have no interpreter in common, and the
        // caller gets an empty Optional.
        if (preferredInterpreter == null) {
            logger.errorV("None of the installed interpreters are supported for internal code env '%s' with version '%s'.", internalCodeEnvType, version);
            return Optional.empty();
        }

        // Only this path returns a value, and its interpreter is in both the supported and the
        // installed list.
        logger.infoV("Preferred interpreter found for internal code env '%s' with version '%s': '%s'.", internalCodeEnvType, version, preferredInterpreter);
        return Optional.of(preferredInterpreter);
    }


    /**
     * @return the code env list item if the code env exists, else empty
     */
    public Optional<CodeEnvModel.CodeEnvListItem> getCodeEnv_NT(DSSInternalCodeEnvType dssInternalCodeEnvType) throws IOException {
        // Looks up the latest version of the type.
        return getCodeEnv_NT(dssInternalCodeEnvType, null);
    }

    /**
     * @return the code env list item if the code env exists, else empty
     */
    public Optional<CodeEnvModel.CodeEnvListItem> getCodeEnv_NT(DSSInternalCodeEnvType dssInternalCodeEnvType, @Nullable String codeEnvVersion) throws IOException {
        // The version is resolved before the name is built, so a null version looks up the
        // latest-version env.
        DSSInternalCodeEnv dssInternalCodeEnv = new DSSInternalCodeEnv(dssInternalCodeEnvType, codeEnvVersion);
        String codeEnvName = dssInternalCodeEnv.getCodeEnvName();
        PythonEnvDesc desc;
        try {
            // Each node type keeps env descriptors in its own way, so the lookup goes through the
            // matching node service.
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    // On automation the descriptor is read from the env's root directory, found
                    // from the language and the env name.
                    desc = AutomationNodeManagedEnvUtils.getEnvDesc(AutomationNodeCodeEnvsService.getEnvRootDir(EnvLang.PYTHON, codeEnvName), PythonEnvDesc.class);
                    break;
                case DESIGN:
                    // The design service returns a general descriptor, and this cast assumes a
                    // Python one because the language passed is PYTHON.
                    desc = (PythonEnvDesc) designNodeEnvsService.getEnvDesc(EnvLang.PYTHON, codeEnvName);
                    break;
                default:
                    // Any other node type throws an Error, which the IOException handler below
                    // does not catch.
                    throw new Error("unsupported node type: " + ApplicationConfigurator.getNodeType());
            }
        } catch (IOException e) {
            // A read failure is logged and handled like a missing env, so callers get an empty
            // Optional in both cases.
            logger.error(e);
            desc = null;
        }
        if (desc == null) {
            return Optional.empty();
        } else {
            // Builds the list item from the descriptor under the computed internal name.
            return Optional.of(CodeEnvUtilsBase.getListItemFromDesc(desc, codeEnvName));
        }
    }

    /**
     * pythonInterpreter must be the exact name of a StandardPythonInterpreter constant. The
     * returned future comes from the node service's import, so the env is created asynchronously.
     */
    public FutureResponse<EnvCreationResult> createCodeEnv(AuthCtx authCtx, DSSInternalCodeEnvType dssInternalCodeEnvType, @Nullable String codeEnvVersion, String pythonInterpreter) throws Exception {
        DSSInternalCodeEnv dssInternalCodeEnv = new DSSInternalCodeEnv(dssInternalCodeEnvType, codeEnvVersion);
        EnvLang envLang = EnvLang.PYTHON;
        String envName = dssInternalCodeEnv.getCodeEnvName();
        File envFolder = dssInternalCodeEnv.getResourceSpecFolder();
        // The temp folder name ends with the spec folder's name, for example
        // import-dss-internal-v1 for a version "1" spec.
        File tempFolder = CodeEnvImportUtils.getTempImportFolder("import-dss-internal-" + envFolder.getName());

        // Copy built in descriptor to temporary import folder
        DKUFileUtils.copyDirectory(envFolder, tempFolder);

        // Inject the interpreter in the desc file
        File descFile = new File(tempFolder, "desc.json");
        // Only the temp copy's desc.json is read and changed, so the built-in spec folder is left
        // as it is.
        PythonEnvDesc envDesc = JSON.parse(DKUFileUtils.readFileToStringUTF8OrEmpty(descFile), PythonEnvDesc.class);
        // valueOf throws IllegalArgumentException for a string that is not a constant name, before
        // any table check.
        envDesc.pythonInterpreter = StandardPythonInterpreter.valueOf(pythonInterpreter);
        Pair<DSSInternalCodeEnvType, String> codeEnvTypeVersionPair =
                new Pair<>(dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version);
        // Rejects a version that has no table entry, for example any explicit version other than
        // "1" under the current table.
        if(!supportedInterpreterMap.containsKey(codeEnvTypeVersionPair)) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, "Unknown version of DSS internal code env type for " + dssInternalCodeEnv.codeEnvType + " with version: " + dssInternalCodeEnv.version);
        }
        // Rejects an interpreter that is missing from the entry, and the error message lists the
        // allowed interpreters.
        if(!supportedInterpreterMap.get(codeEnvTypeVersionPair).contains(envDesc.pythonInterpreter)) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, String.format("DSS internal code env type '%s' is only available for python: '%s'", dssInternalCodeEnv.codeEnvType, supportedInterpreterMap.get(codeEnvTypeVersionPair)));
        }
        // The edited descriptor is written back before import, so the import sees the chosen
        // interpreter.
        JSON.prettyToFile(envDesc, descFile);

        // Both branches pass the same arguments, including the temp folder twice and the settings
        // for internal envs. They differ only in which node service runs the import.
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                return automationNodeEnvsService.startImportEnv(
                        authCtx,
                        authCtx.getIdentifier(),
                        envDesc.deploymentMode,
                        envName,
                        envLang,
                        tempFolder,
                        tempFolder,
                        CodeEnvModel.CodeEnvUpdateSettings.forInternalEnv());
            case DESIGN:
                return designNodeEnvsService.startImportEnv(
                        authCtx,
                        authCtx.getIdentifier(),
                        envDesc.deploymentMode,
                        envName,
                        envLang,
                        tempFolder,
                        tempFolder,
                        CodeEnvUpdateSettings.forInternalEnv());
            default:
                // Any node type other than AUTOMATION or DESIGN throws an Error here, as in the
                // other methods.
                throw new Error("unsupported node type: " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * The env name comes from the given value, so the caller picks the exact version to update.
     */
    public FutureResponse<EnvUpdateResult> updateCodeEnv(AuthCtx authCtx, DSSInternalCodeEnv dssInternalCodeEnv) throws Exception {
        // Holds whichever future the node service returned, for both branches.
        FutureResponse response;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                response = automationNodeEnvsService.startUpdateEnvAccordingToSpec(
                        authCtx,
                        EnvLang.PYTHON,
                        dssInternalCodeEnv.getCodeEnvName(),
                        CodeEnvUpdateSettings.forInternalEnv());
                // Automation updates the env in place from its stored spec, with the settings for
                // internal envs.
                break;

            case DESIGN:
                response = designNodeEnvsService.startUpdateEnvAccordingToSpec(
                        authCtx,
                        EnvLang.PYTHON,
                        dssInternalCodeEnv.getCodeEnvName(),
                        CodeEnvUpdateSettings.forInternalEnv());
                // Design runs the same spec-based update through its own service, with identical
                // arguments.
                break;

            default:
                throw new Error("unsupported node type: " + ApplicationConfigurator.getNodeType());
        }
        // Returned unchanged, so callers wait on the node service's future for the update result.
        return response;
    }

    /**
     * Returns null when given null. Otherwise it returns the item after both warning checks have
     * run on it.
     */
    public CodeEnvListItem enrichCodeEnvListItemWithWarning(CodeEnvListItem codeEnv, DSSInternalCodeEnvType dssInternalCodeEnvType, String internalCodeEnvVersion) throws IOException {
        // Enrich code env with a warning message if needed
        if (codeEnv == null) {
            return null;
        }
        // A blank version resolves to the latest, so the spec is read for that env name.
        DSSInternalCodeEnv dssInternalCodeEnv = new DSSInternalCodeEnv(dssInternalCodeEnvType, internalCodeEnvVersion);
        EnvSpecData<AbstractEnvDesc> specData;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                File envRootDir = AutomationNodeCodeEnvsService.getEnvRootDir(EnvLang.PYTHON, dssInternalCodeEnv.getCodeEnvName());
                // On automation the spec data is read from the desc subfolder of the env root,
                // alongside the descriptor loaded from the root.
                File descFolder = DKUFileUtils.getWithin(envRootDir, "desc");
                PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, PythonEnvDesc.class);
                // The automation service needs the folder and the loaded descriptor passed in,
                // while the design service below finds them from the language and name.
                specData = automationNodeEnvsService.getEnvSpecData(descFolder, desc, EnvLang.PYTHON);
                break;
            case DESIGN:
                specData = designNodeEnvsService.getEnvSpecData(EnvLang.PYTHON, dssInternalCodeEnv.getCodeEnvName());
                break;

            default:
                throw new Error("unsupported node type: " + ApplicationConfigurator.getNodeType());
        }
        // The outdated-requirements check compares the env against the spec data just read. The
        // result is reassigned so that the container-image check runs on the updated item.
        codeEnv = codeEnv.withOutdatedRequirementsWarning(dssInternalCodeEnv, specData);
        codeEnv = codeEnv.withOutdatedContainerImagesWarning();

        return codeEnv;
    }
}
