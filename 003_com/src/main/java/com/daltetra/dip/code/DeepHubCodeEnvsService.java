/*
 * Maps each supported image prediction type to a bundled Python code-env spec (name prefix,
 * default version, resource folder), then uses that spec to look up or create the matching code
 * env. Both paths pick the design-node or automation-node env service from the node type; any
 * other node type raises an Error. A null version means the spec's latest one. Creation copies the
 * bundled spec to a temp import folder, rewrites its desc.json with the chosen interpreter, then
 * starts an asynchronous import from that copy.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeepHubCodeEnvsService {

    @Autowired
    private DesignNodeCodeEnvsService designNodeEnvsService;

    @Autowired
    private AutomationNodeCodeEnvsService automationNodeEnvsService;

    private static final String OBJECT_DETECTION_CODE_ENV_LATEST_VERSION = "1";
    private static final String IMAGE_CLASSIFICATION_CODE_ENV_LATEST_VERSION = "1";

    /**
     * Only the two image prediction types have specs; any other type throws
     * IllegalArgumentException, which propagates out of every public method here that resolves a
     * name, version or folder.
     */
    private DeepHubCodeEnvSpecs getDeepHubCodeEnvSpec(PredictionType networkType) {
        switch (networkType) {
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                return new DeepHubCodeEnvSpecs("INTERNAL_image_classification", IMAGE_CLASSIFICATION_CODE_ENV_LATEST_VERSION, "image-classification");
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                return new DeepHubCodeEnvSpecs("INTERNAL_object_detection", OBJECT_DETECTION_CODE_ENV_LATEST_VERSION, "object-detection");
            default:
                throw new IllegalArgumentException("Unsupported prediction type for DeepHub: " + networkType);
        }
    }

    /**
     * Immutable triple for one bundled env: the name prefix, the version used when callers pass
     * none, and the resource subfolder holding its versioned specs.
     */
    private static class DeepHubCodeEnvSpecs {
        public final String prefix;
        public final String latestVersion;
        public final String specFolderName;

        public DeepHubCodeEnvSpecs(String prefix, String latestVersion, String specFolderName) {
            this.prefix = prefix;
            this.latestVersion = latestVersion;
            this.specFolderName = specFolderName;
        }
    }

    /**
     * Example: version "1" with image classification gives INTERNAL_image_classification_v1.
     */
    public String getCodeEnvName(String codeEnvVersion, PredictionType network_type) {
        return getDeepHubCodeEnvSpec(network_type).prefix + "_v" + codeEnvVersion;
    }

    public String getLatestVersion(PredictionType networkType) {
        return getDeepHubCodeEnvSpec(networkType).latestVersion;
    }

    /**
     * Example: version "1" with object detection resolves code-envs/python/object-detection/v1
     * among the application resources.
     */
    private File getCodeEnvSpecFolder(String codeEnvVersion, PredictionType networkType) {
        final String specFolderName = getDeepHubCodeEnvSpec(networkType).specFolderName;
        return DKUApp.getResourceFile("code-envs", "python", specFolderName, "v" + codeEnvVersion);
    }

    /**
     * An IOException while reading the descriptor is logged and reported as an empty result, the
     * same as a null descriptor, so callers see an unreadable env as absent.
     */
    public Optional<CodeEnvListItem> getCodeEnv_NT(@Nullable String codeEnvVersion, PredictionType networkType) throws IOException {
        if (codeEnvVersion == null) {
            codeEnvVersion = getLatestVersion(networkType);
        }

        final String codeEnvName = getCodeEnvName(codeEnvVersion, networkType);
        PythonEnvDesc desc;

        try {
            // Design nodes ask the service instance, while automation nodes read the descriptor
            // from the env's root directory.
            switch (ApplicationConfigurator.getNodeType()) {
                case DESIGN:
                    desc = (PythonEnvDesc) designNodeEnvsService.getEnvDesc(EnvLang.PYTHON, codeEnvName);
                    break;
                case AUTOMATION:
                    desc = (AutomationNodeManagedEnvUtils.getEnvDesc(AutomationNodeCodeEnvsService.getEnvRootDir(EnvLang.PYTHON, codeEnvName), PythonEnvDesc.class));
                    break;
                default:
                    throw new Error("unsupported node type: " + ApplicationConfigurator.getNodeType());
            }
        } catch (IOException e) {
            logger.error(e);
            desc = null;
        }

        if (desc == null) {
            return Optional.empty();
        } else {
            return Optional.of(CodeEnvUtilsBase.getListItemFromDesc(desc, codeEnvName));
        }
    }

    public FutureResponse<EnvCreationResult> createCodeEnv(DSSAuthCtx authCtx, @Nullable String codeEnvVersion, String pythonInterpreter, final PredictionType networkType) throws Exception {
        if (codeEnvVersion == null) {
            codeEnvVersion = getLatestVersion(networkType);
        }

        final EnvLang envLang = EnvLang.PYTHON;
        final String envName = getCodeEnvName(codeEnvVersion, networkType);
        final File envFolder = getCodeEnvSpecFolder(codeEnvVersion, networkType);

        // The bundled spec is copied so desc.json can be rewritten without touching the shipped
        // resource; the copy serves as both folder arguments of the import below.
        final File tempFolder = CodeEnvImportUtils.getTempImportFolder("import-deephub-" + envFolder.getName());
        DKUFileUtils.copyDirectory(envFolder, tempFolder);

        File descFile = new File(tempFolder, "desc.json");
        PythonEnvDesc envDesc = JSON.parse(DKUFileUtils.readFileToStringUTF8OrEmpty(descFile), PythonEnvDesc.class);
        // Enum valueOf throws IllegalArgumentException for a name that is not a
        // StandardPythonInterpreter constant, before anything is written back.
        envDesc.pythonInterpreter = StandardPythonInterpreter.valueOf(pythonInterpreter);
        // Python 2.7, 3.4 and 3.5 are rejected with a coded creation-failed error.
        if (envDesc.pythonInterpreter == StandardPythonInterpreter.PYTHON27 ||
                envDesc.pythonInterpreter == StandardPythonInterpreter.PYTHON34 ||
                envDesc.pythonInterpreter == StandardPythonInterpreter.PYTHON35) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, String.format("Computer vision code environments are not available for python version %s", envDesc.pythonInterpreter));
        }
        // Written back only after validation, so the import reads the chosen interpreter.
        JSON.prettyToFile(envDesc, descFile);

        // No package upgrades and no forced rebuild; only resources are updated.
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.upgradeAllPackages = false;
        updateSettings.forceRebuildEnv = false;
        updateSettings.updateResources = true;

        // The deployment mode comes from the bundled desc.json, and the caller's identifier is
        // passed along with the auth context.
        switch (ApplicationConfigurator.getNodeType()) {
            case DESIGN:
                return designNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, envName, envLang, tempFolder, tempFolder, updateSettings);
            case AUTOMATION:
                return automationNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, envName, envLang, tempFolder, tempFolder, updateSettings);
            default:
                throw new Error("unsupported node type: " + ApplicationConfigurator.getNodeType());
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.code.envs.deephub");
}
