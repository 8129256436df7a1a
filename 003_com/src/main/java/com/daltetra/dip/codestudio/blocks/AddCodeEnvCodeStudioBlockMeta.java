/*
 * Adds a chosen Python or R code environment to a Code Studio image by appending install steps to
 * the Dockerfile at build time. The build-time apply validates that earlier blocks already
 * produced a Dockerfile, works out the env folder path inside the image, and picks a preparer for
 * the node type. On an automation node the preparer is built from the env's deployment mode and
 * version; on a design node it is built from the env description. The preparer's fragment is
 * wrapped in root-only steps, and the user is restored afterwards. Export records the env as a
 * dependency, import can rename it, and usage collection reports it against the template.
 */
package com.daltetra.dip.codestudio.blocks;

import static com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService.getEnvRootDir;
import static com.daltetra.dip.code.AutomationNodeManagedEnvUtils.getEnvDesc;
import static com.daltetra.dip.code.AutomationNodeManagedEnvUtils.getEnvVersionDir;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.EnvUsage;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvPackageSystems;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateImportSpec;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock.CodeStudioBlockType;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.containers.images.ContainerExecDockerFilePreparer;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class AddCodeEnvCodeStudioBlockMeta implements CodeStudioBlockMeta {
    private static Logger logger = Logger.getLogger("dip.codestudio.addcodeenv");

    /**
     * Block settings: envLang and envName identify the env, envDir optionally overrides the folder
     * name in the image, and versionId is only read on automation nodes, where "Latest" means the
     * last listed version.
     */
    public static class AddCodeEnvCodeStudioBlockParams implements CodeStudioBlockParams {
        public String envName;
        public EnvLang envLang;
        public @Nullable String envDir;
        public String versionId = "Latest";

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Both the language and a non-blank name are required because every later step looks
            // the env up by this pair.
            if (envLang == null || StringUtils.isBlank(envName)) {
                throw ErrorContext.ice("A code env must be selected");
            }
        }
    }

    @Override
    public String getType() {
        return "add_codeenv";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
        // no initialization needed
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return AddCodeEnvCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlockType getBlockType() {
        CodeStudioBlockType ret = new CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Add Code Environment";
        ret.description = "Add a Code environment to the Code Studio at build time";
        ret.icon = "icon-dku-code";
        ret.isAdvanced = false;
        ret.uiDisplayPriority = 500;
        return ret;
    }

    @Override
    public ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, ImageBuildSpec buildSpec, ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        // Build-time hook: the Dockerfile text passed in is extended and stored back on the same
        // buildSpec, which is also returned.
        AddCodeEnvCodeStudioBlockParams params = block.getParamsAs(AddCodeEnvCodeStudioBlockParams.class);
        String dockerfile = buildSpec.dockerfile;
        // A blank Dockerfile means no earlier block has set a base image, so there is nothing to
        // append to.
        if (StringUtils.isBlank(dockerfile)) {
            throw ErrorContext.ice("Code environment block " + params.envName + " must come after Base DSS image.");
        }
        File buildDir = new File(buildEnv.buildDir);
        if (!buildDir.exists()) {
            DKUFileUtils.mkdirs(buildDir);
        }
        String envDirName = params.envDir;
        // With no explicit folder, the name is derived from envName by turning every character
        // outside the class into an underscore, e.g. "My Env.v2" becomes "My_Env_v2".
        if (StringUtils.isBlank(envDirName)) {
            envDirName = params.envName.replaceAll("[^a-zA-Z0-9-_]", "_");
            logger.info("Using default location for code env : " + envDirName);
        }
        // The name is split on "/" so that a nested folder such as "team/env" is passed to
        // getWithin as separate segments, and the result's string form is used from here on.
        String[] envPath = envDirName.split("/");
        File envDir = DKUFileUtils.getWithin(new File("."), envPath);
        envDirName = envDir.toString();
        // The language prefix makes the path relative to the WORKDIR /opt/daltetra set below. The
        // same string goes to the preparer and to the chown and find commands.
        switch (params.envLang) {
            case PYTHON:
                envDirName = "python-code-envs/" + envDirName;
                break;
            case R:
                envDirName = "r-code-envs/" + envDirName;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported lang " + params.envLang);
        }

        // The preparer depends on where the env lives, which differs between automation and design
        // nodes.
        ContainerExecDockerFilePreparer preparer;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                preparer = getAutomationDockerFilePreparer(params, buildDir, envDirName);
                break;
            case DESIGN:
                preparer = getDesignDockerFilePreparer(params, buildDir, envDirName);
                break;
            default:
                throw new Error("unreachable");
        }

        // The fragment is generated into buildDir, so buildDir must exist first; that is why it is
        // created above when missing.
        String dockerFileFragment;
        switch (params.envLang) {
            case PYTHON:
                dockerFileFragment = preparer.preparePythonDockerFileFragment(buildDir);
                break;
            case R:
                dockerFileFragment = preparer.prepareRDockerFileFragment(buildDir);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported lang " + params.envLang);
        }

        // Switch to root in /opt/daltetra so the install fragment and the chown can write there.
        dockerfile += "\n\n" + "##### ADD CODE ENV " + params.envName + " #####";
        dockerfile += "\n" + "USER root" + "\n" + "WORKDIR " + "/opt/daltetra" + "\n";
        dockerfile += "\n\n" + dockerFileFragment;
        // The fragment runs as root, so ownership of the env folder goes back to the daltetra user.
        dockerfile += "\n\n" + "RUN chown -R daltetra:root " + envDirName;

        // Delete JupyterLab staging yarn.lock files from the env
        dockerfile += "\n\n" + "RUN find " + envDirName + " -type f -path \"*/jupyterlab/staging/yarn.lock\" -delete" + "\n";

        // Restoring the container UID/GID and home directory means that blocks appended later do
        // not run as root.
        dockerfile += "\n\n" + "USER " + DKUApp.getContainerUIDGID();
        dockerfile += "\n" + "WORKDIR " + "/home/daltetra" + "\n";
        buildSpec.dockerfile = dockerfile;
        return buildSpec;
    }

    /**
     * Resolves the env's deployment mode and on-disk folder on an automation node, then builds a
     * preparer for that folder and version. Lookup failures are rethrown as an Error carrying the
     * env name, the language and the cause messages.
     */
    private ContainerExecDockerFilePreparer getAutomationDockerFilePreparer(AddCodeEnvCodeStudioBlockParams params, File buildDir, String envDirName) throws IOException {
        AutomationNodeCodeEnvsService automationNodeCodeEnvsService = SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
        AutomationEnvRootDef envRootDef;
        AutomationUIEnv<?> uiEnv;
        CodeEnvDeploymentMode mode;
        try {
            envRootDef = automationNodeCodeEnvsService.getEnvRootDef(params.envLang, params.envName);
            mode = envRootDef.deploymentMode;
        } catch (Exception ex) {
            throw new Error(String.format("Failed to get code env details for '%s' (%s): %s", params.envName, params.envLang, getMessageWithCauses(ex)));
        }
        String envVersion = params.versionId;
        File codeEnvFolder;
        switch (mode){
            // A versioned env keeps each version in its own folder, so the version id has to be
            // resolved before the folder is known.
            case AUTOMATION_VERSIONED: {
                if ("Latest".equals(envVersion)) {
                    try {
                        uiEnv = automationNodeCodeEnvsService.getEnvForUI(params.envLang, params.envName, false);
                        // With "Latest", the version id is replaced by the newest one from the UI
                        // view, so that the same id is used for the folder, the preparer and the
                        // resource copy below.
                        envVersion = getLatestVersionedEnvId(uiEnv);
                    } catch (Exception ex) {
                        throw new Error(String.format("Failed to get code env details for '%s' (%s): %s", params.envName, params.envLang, getMessageWithCauses(ex)));
                    }
                }
                codeEnvFolder= getEnvVersionDir(params.envLang, params.envName, envVersion);
                break;
            }
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            // These modes keep a single install under the env root, so envVersion keeps whatever
            // value was configured and is not used to pick the folder.
            case AUTOMATION_SINGLE: {
                codeEnvFolder = getEnvRootDir(params.envLang, params.envName);
                break;
            }
            case EXTERNAL_CONDA_NAMED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case AUTOMATION_NON_MANAGED_PATH:
            case DSS_INTERNAL:{
                throw new UnsupportedOperationException("Unsupported Deployment mode " + mode);
            }
            default:
                throw new Error("unreachable");
        }
        // The env description is read from the chosen folder, and the package spec comes from its
        // "desc" subfolder.
        AbstractEnvDesc envDesc = getEnvDesc(codeEnvFolder, params.envLang.getDescClazz());
        File codeEnvDescFolder = new File(codeEnvFolder, "desc");
        EnvSpecData<AbstractEnvDesc> envSpecData  = automationNodeCodeEnvsService.getEnvSpecData(codeEnvDescFolder, envDesc, params.envLang);

        ContainerExecDockerFilePreparer preparer = new ContainerExecDockerFilePreparer(envDesc, CodeEnvPackageSystems.getCodeEnvSettings(envDesc), envSpecData, params.envName, envVersion, envDirName);
        // Only Python envs have extra resources, which are copied into buildDir through the
        // preparer.
        if (params.envLang == EnvLang.PYTHON) {
            automationNodeCodeEnvsService.copyPythonResources((PythonEnvDesc)envDesc, params.envLang,params.envName, envVersion, preparer, buildDir);
        }
        return preparer;
    }

    /**
     * Design-node counterpart: the env is looked up by language and name only. Managed modes get a
     * preparer with a null version, since a design-node env has no version here. Non-managed and
     * internal modes are rejected.
     */
    private ContainerExecDockerFilePreparer getDesignDockerFilePreparer(AddCodeEnvCodeStudioBlockParams params, File buildDir, String envDirName) throws IOException {
        DesignNodeCodeEnvsService designNodeEnvsService = SpringUtils.getBean(DesignNodeCodeEnvsService.class);
        AbstractEnvDesc envDesc = designNodeEnvsService.getEnvDesc(params.envLang, params.envName);
        switch (envDesc.deploymentMode){
            case EXTERNAL_CONDA_NAMED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case DESIGN_NON_MANAGED:
            case DSS_INTERNAL:{
                throw new UnsupportedOperationException("Unsupported Deployment mode " + envDesc.deploymentMode);
            }
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case DESIGN_MANAGED: {
                EnvSpecData<AbstractEnvDesc> envSpecData  = designNodeEnvsService.getEnvSpecData(params.envLang, params.envName);
                ContainerExecDockerFilePreparer preparer = new ContainerExecDockerFilePreparer(envDesc, CodeEnvPackageSystems.getCodeEnvSettings(envDesc), envSpecData, params.envName, null, envDirName);
                if (params.envLang == EnvLang.PYTHON) {
                    designNodeEnvsService.copyPythonResources((PythonEnvDesc)envDesc, params.envLang, params.envName, preparer, buildDir);
                }
                return preparer;
            }
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Takes the last entry of the versions list, e.g. versions [v1, v2, v3] give "v3". An empty
     * list is an error because there would be no folder to read.
     */
    private String getLatestVersionedEnvId(AutomationUIEnv<?> uiEnv) {
        if (uiEnv.versions.isEmpty()) {
            throw new IllegalArgumentException("No version defined in code env " + uiEnv.envName);
        }
        return uiEnv.versions.get(uiEnv.versions.size() - 1).versionId;
    }

    @Override
    public CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioLaunchSpec launchSpec, CodeStudioLaunchEnv launchEnv) {
        // no launch time change
        return launchSpec;
    }

    /**
     * Registers the env as a dependency of the exported template. The contains check keeps
     * repeated blocks for the same env from adding duplicate entries.
     */
    @Override
    public TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, TemplateExportSpec exportSpec) {
        AddCodeEnvCodeStudioBlockParams params = block.getParamsAs(AddCodeEnvCodeStudioBlockParams.class);

        UsedCodeEnvRef codeEnv = new UsedCodeEnvRef(params.envLang, params.envName);
        if (!exportSpec.usedCodeEnvRefs.contains(codeEnv)) {
            exportSpec.usedCodeEnvRefs.add(codeEnv);
        }

        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, TemplateExportSpec exportSpec, TemplateImportSpec importSpec) {
        // The block is deep-copied so that remapping the name does not change the source
        // template's block.
        CodeStudioBlock block = JSON.deepCopy(srcBlock);
        AddCodeEnvCodeStudioBlockParams params = block.getParamsAs(AddCodeEnvCodeStudioBlockParams.class);

        // Only the first remapping whose source matches envName is applied; the language is kept
        // unchanged.
        com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings.CodeEnvRemapping remapping = importSpec.codeEnvs.stream().filter(e -> StringUtils.equals(e.source, params.envName)).findFirst().orElse(null);
        if (remapping != null) {
            params.envName = remapping.target;
        }
        return block;
    }

    @Override
    public CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CreationSpec creationSpec, CreationEnv creationEnv) throws IOException, DKUSecurityException {
        return creationSpec;
    }

    @Override
    public List<CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        ArrayList<CodeEnvUsage> usages = Lists.newArrayList();
        AddCodeEnvCodeStudioBlockParams params = block.getParamsAs(AddCodeEnvCodeStudioBlockParams.class);
        // A block with no env name reports no usage. Otherwise the usage is tied to this template
        // and marked with the any-project placeholder rather than a specific project.
        if (StringUtils.isNotBlank(params.envName)) {
            usages.add(new CodeEnvUsage(params.envLang, params.envName, EnvUsage.CODE_STUDIO_TEMPLATE, "__DKU_ANY_PROJECT__", template.id));
        }
        return usages;
    }
}
