/*
 * Adds an init-scripts section to a code studio image build. The params hold a list of source and
 * target pairs and an optional timeout. checkValid requires each source to be non-blank and
 * readable through the template's variables, and the timeout to be non-negative. At image build,
 * apply copies each source into the build directory and appends Dockerfile steps that place, own
 * and chmod each script, plus an optional JSON config carrying the timeout. Export and import map
 * script source paths through the export spec's resources map, and the launch, creation and usage
 * hooks leave their inputs unchanged.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class InitScriptsCodeStudioBlockMeta implements CodeStudioBlockMeta {
    /**
     * Each scripts entry has a key, the source path resolved through the template service, and a
     * value, the in-image target path, where blank means the default location.
     */
    public static class InitScriptsCodeStudioBlockParams implements CodeStudioBlockParams {
        public List<SimpleKeyValue> scripts = Lists.newArrayList();
        /**
         * A null or zero timeout writes no config file; a negative one is rejected by checkValid.
         */
        public Integer timeout;

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Validation stops at the first bad entry, and an empty list passes.
            for (SimpleKeyValue file : scripts) {
                if (StringUtils.isBlank(file.key)) {
                    throw ErrorContext.ice("Init script source file cannot be empty");
                }

                // Called only for its check: it throws if the key cannot be resolved to a readable
                // file, and the returned file is discarded.
                CodeStudioTemplatesService.getReadableFileOrThrow(file.key, templateVariablesContext, "Init script");
            }

            // Zero passes here, but apply writes the config only when the timeout is above zero.
            if (timeout != null && timeout < 0) {
                throw ErrorContext.ice("timeout cannot be negative");
            }
        }
    }

    @Override
    public String getType() {
        return "init_scripts";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return InitScriptsCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlock.CodeStudioBlockType getBlockType() {
        CodeStudioBlock.CodeStudioBlockType ret = new CodeStudioBlock.CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Init scripts";
        ret.description = "Setup scripts automatically executed before entrypoints. They are executed sequentially, in alphabetic order";
        ret.icon = "icon-terminal";
        ret.isUnique = true;
        ret.isLocked = false;
        ret.isAdvanced = true;
        ret.uiDisplayPriority = 1050;
        return ret;
    }

    @Override
    public CodeStudioMeta.ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.ImageBuildSpec buildSpec, CodeStudioMeta.ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        InitScriptsCodeStudioBlockParams params = block.getParamsAs(InitScriptsCodeStudioBlockParams.class);

        // Appends to the Dockerfile text the incoming spec already carries, or to an empty string
        // if that is blank, so this block only adds its own section.
        StringBuilder dockerfile = new StringBuilder(StringUtils.defaultIfBlank(buildSpec.dockerfile,""));
        // The section header is written even when there are no scripts; the USER and WORKDIR
        // switches below are not.
        dockerfile.append("\n\n##### INIT SCRIPTS #####");
        if (!params.scripts.isEmpty()) {
            // Switches to root so the mkdir, COPY and chmod steps can write under /opt/daltetra.
            // The user and workdir are restored at the end of the section.
            dockerfile.append("\n\nUSER root\nWORKDIR /opt/daltetra\n");

            // The template's variables are used both to resolve source paths and to expand target
            // paths.
            VariablesContext templateVariablesContext = CodeStudioTemplatesService.getTemplateVariablesContext(template.id);
            // Sources are staged flat under buildDir/init.d by file name, which is why the COPY
            // lines refer to them as init.d/<name>, relative to the build directory.
            File initDFolder = new File(buildEnv.buildDir, "init.d");
            DKUFileUtils.mkdirs(initDFolder);
            for (SimpleKeyValue copy : params.scripts) {
                // The source is resolved and checked again here, so an unreadable file aborts the
                // build with the service's exception.
                File from = CodeStudioTemplatesService.getReadableFileOrThrow(copy.key, templateVariablesContext, "Init script");
                File to = new File(initDFolder, from.getName());
                logger.info("Copying " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
                FileUtils.copyFile(from, to);

                String podPath = copy.value;
                // A blank target defaults to /opt/daltetra/init.d/<name>. A given target is
                // expanded with template variables and joined under init.d unless it already
                // starts with that prefix, e.g. "a/b.sh" becomes /opt/daltetra/init.d/a/b.sh.
                if (StringUtils.isBlank(podPath)) {
                    podPath = PathUtils.concatLNT("/opt/daltetra/init.d", from.getName());
                } else {
                    podPath = templateVariablesContext.expand(podPath);
                    if (!podPath.startsWith("/opt/daltetra/init.d")) {
                        podPath = PathUtils.concatLNT("/opt/daltetra/init.d", podPath);
                    }
                }

                // mkdir -p creates nested target folders such as init.d/a before COPY. --chown
                // gives the file to the container user, and 0550 leaves it readable and executable
                // by owner and group but not writable.
                dockerfile.append("RUN mkdir -p ").append(PathUtils.getParent(podPath)).append("\n");
                dockerfile.append("COPY --chown=").append(DKUApp.getContainerUIDGID()).append(" init.d/").append(from.getName()).append(" ").append(podPath).append("\n");
                dockerfile.append("RUN chmod 0550 ").append(podPath).append("\n");
            }

            if (params.timeout != null && params.timeout > 0) {
                JSONObject config = new JSONObject();
                config.put("timeout", params.timeout);
                // Written beside init.d in the build directory as JSON indented by two spaces, for
                // example {"timeout": 30}, then copied into /opt/daltetra in the image.
                File file = new File(buildEnv.buildDir, "init.d.config");
                Files.writeString(file.toPath(), config.toString(2));
                dockerfile.append("COPY --chown=").append(DKUApp.getContainerUIDGID()).append(" init.d.config /opt/daltetra\n");
            }

            // Runs only when there were scripts, matching the earlier switch to root, so later
            // Dockerfile sections run as the container user from its home directory again.
            dockerfile.append("\nUSER ").append(DKUApp.getContainerUIDGID()).append("\n");
            dockerfile.append("WORKDIR /home/daltetra\n");
        }
        dockerfile.append("\n");
        // The incoming spec is changed in place and returned.
        buildSpec.dockerfile = dockerfile.toString();

        return buildSpec;
    }

    @Override
    public CodeStudioMeta.CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) {
        // Nothing changes at launch, since the scripts are already in the image.
        return launchSpec;
    }

    @Override
    public CodeStudioMeta.TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.TemplateExportSpec exportSpec) {
        InitScriptsCodeStudioBlockParams params = block.getParamsAs(InitScriptsCodeStudioBlockParams.class);

        // Sources already inside the template resources directory are left out. Every other source
        // is listed in the resources map under its current path, with localPath starting as that
        // same path, so importBlock can look it up.
        for (SimpleKeyValue resource : params.scripts) {
            if (CodeStudioTemplatesService.isInTemplateResourcesDir(resource.key)) {
                continue; // Already in template format
            }

            CodeStudioMeta.TemplateExportResource exportResource = new CodeStudioMeta.TemplateExportResource();
            exportResource.localPath = resource.key;
            exportSpec.resourcesMap.put(resource.key, exportResource);
        }

        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, CodeStudioMeta.TemplateExportSpec exportSpec, CodeStudioMeta.TemplateImportSpec importSpec) {
        // Works on a deep copy so that rewriting keys does not change srcBlock.
        CodeStudioBlock block = JSON.deepCopy(srcBlock);
        InitScriptsCodeStudioBlockParams params = block.getParamsAs(InitScriptsCodeStudioBlockParams.class);

        for (SimpleKeyValue resource : params.scripts) {
            if (CodeStudioTemplatesService.isInTemplateResourcesDir(resource.key)) {
                continue; // Already in template format
            }

            // The lookup uses the script's key as stored in the block; the key is then replaced
            // with whatever localPath the export spec holds for it.
            CodeStudioMeta.TemplateExportResource exportResource = exportSpec.resourcesMap.get(resource.key);
            if (exportResource == null) {
                // Import fails on the first script that has no entry in the map.
                throw new IllegalArgumentException("Resource missing from export " + resource.key);
            }
            resource.key = exportResource.localPath;
        }
        return block;
    }

    @Override
    public CodeStudioMeta.CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioMeta.CreationSpec creationSpec, CodeStudioMeta.CreationEnv creationEnv) throws IOException, DKUSecurityException {
        return creationSpec;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        // This block contributes no code environment usages.
        return Lists.newArrayList();
    }

    private static Logger logger = Logger.getLogger("dip.codestudio.block.initd");
}
