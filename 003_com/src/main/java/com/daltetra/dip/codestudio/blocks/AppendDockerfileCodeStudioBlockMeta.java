/*
 * Appends free-form Dockerfile text, optionally run as root, to a Code Studio image build and
 * copies listed resource files or folders into the build directory. Each resource is a key/value
 * pair: the key is a source path resolved with the template's variables, and the value is a target
 * path relative to the build directory. Validation, build, export and import all walk the same
 * resources list. Export records resources outside the template resources directory, and import
 * maps them back to their local paths.
 */
package com.daltetra.dip.codestudio.blocks;

import static com.daltetra.dip.codestudio.template.CodeStudioTemplatesService.getReadableFileOrThrow;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportResource;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateImportSpec;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock.CodeStudioBlockType;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AppendDockerfileCodeStudioBlockMeta implements CodeStudioBlockMeta {
    private static Logger logger = Logger.getLogger("dip.codestudio.block.append");

    public static class AppendDockerfileCodeStudioBlockParams implements CodeStudioBlockParams {
        public String dockerfile;
        public String label;
        public boolean runAsRoot;
        /**
         * Each entry maps a source path (key) to a target path relative to the build directory
         * (value); a value ending in "/" names a folder.
         */
        public List<SimpleKeyValue> resources = Lists.newArrayList();

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Every resource needs both paths, and the source must already be readable once
            // template variables are applied, so a bad entry is rejected before any build.
            for (SimpleKeyValue file : resources) {
                if (StringUtils.isBlank(file.key)) {
                    throw ErrorContext.ice("Resource source file cannot be empty");
                }
                if (StringUtils.isBlank((file.value))) {
                    throw ErrorContext.ice("Resource target file cannot be empty");
                }
                getReadableFileOrThrow(file.key, templateVariablesContext, "Append to Dockerfile resource");
            }
        }
    }

    @Override
    public String getType() {
        return "append_dockerfile";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
        // no initialization needed
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return AppendDockerfileCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlockType getBlockType() {
        CodeStudioBlockType ret = new CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Append to Dockerfile";
        ret.description = "Append commands to the Dockerfile";
        ret.icon = "icon-terminal";
        ret.isUnique = false;
        ret.isLocked = false;
        ret.isAdvanced = true;
        ret.uiDisplayPriority = 1020;
        return ret;
    }

    @Override
    public ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, ImageBuildSpec buildSpec, ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        AppendDockerfileCodeStudioBlockParams params = block.getParamsAs(AppendDockerfileCodeStudioBlockParams.class);
        // Unlike blocks that require a base image first, a blank Dockerfile here just starts from
        // empty text, so this block can run at any position.
        String dockerfile = StringUtils.defaultIfBlank(buildSpec.dockerfile, "");
        dockerfile += "\n\n" + "##### APPEND TO DOCKERFILE " + StringUtils.defaultIfBlank(params.label, "") + " #####";
        // The root switch and the later return to the container user and home directory are added
        // only as a pair, so the user's commands are wrapped and later blocks are not left running
        // as root.
        if (params.runAsRoot) {
            dockerfile += "\n\n" + "USER root" + "\n" + "WORKDIR " + "/opt/daltetra" + "\n";
        }
        dockerfile += "\n\n" + StringUtils.defaultIfBlank(params.dockerfile, "");
        if (params.runAsRoot) {
            dockerfile += "\n\n" + "USER " + DKUApp.getContainerUIDGID();
            dockerfile += "\n" + "WORKDIR " + "/home/daltetra" + "\n";
        }

        buildSpec.dockerfile = dockerfile;

        // Source paths may contain template variables, so they are resolved through the template's
        // own variables context.
        VariablesContext templateVariablesContext = CodeStudioTemplatesService.getTemplateVariablesContext(template.id);

        for (SimpleKeyValue copy : params.resources) {
            File from = getReadableFileOrThrow(copy.key, templateVariablesContext, "Append to Dockerfile resource");
            String toPath = copy.value;
            File to = new File(buildEnv.buildDir, toPath);
            // Paths are compared in canonical form, so "../" segments and symlinks are resolved
            // before the check.
            checkWithinBuildDir(buildEnv.buildDir, to, toPath);
            // A trailing "/" keeps the source file name, e.g. source "/data/run.sh" with target
            // "scripts/" is copied to buildDir/scripts/run.sh.
            if (toPath.endsWith("/")) {
                // We're copying to a dir, keep source filename
                to = new File(to, from.getName());
            }
            logger.info("Copying " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
            if (from.isDirectory()) {
                DKUFileUtils.copyDirectory(from, to);
            } else {
                FileUtils.copyFile(from, to);
            }
            // The target takes the source's execute bit, so copied scripts stay runnable; a
            // failure here is only logged and does not stop the build.
            if (!to.setExecutable(from.canExecute())) {
                logger.warn("Cannot set execute permission on" + to.getName());
            }
        }

        return buildSpec;
    }

    /**
     * Path.startsWith compares whole name elements, so "/b/build2/x" is not treated as being
     * inside "/b/build". A target outside the build directory throws IllegalArgumentException.
     */
    private static void checkWithinBuildDir(String buildDir, File to, String toPath) throws IOException {
        File base = new File(buildDir).getCanonicalFile();
        File target = to.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IllegalArgumentException("Resource target file must be inside the build directory: " + toPath);
        }
    }

    @Override
    public CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioLaunchSpec launchSpec, CodeStudioLaunchEnv launchEnv) {
        // no launch time change
        return launchSpec;
    }

    @Override
    public TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, TemplateExportSpec exportSpec) {
        // Resources already in the template resources directory are skipped. Each other source is
        // keyed by its own path, with its local path initially set to that same path.
        AppendDockerfileCodeStudioBlockParams params = block.getParamsAs(AppendDockerfileCodeStudioBlockParams.class);
        for (SimpleKeyValue resource : params.resources) {
            if (CodeStudioTemplatesService.isInTemplateResourcesDir(resource.key)) {
                continue;
            }
            com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportResource exportResource = new com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportResource();
            exportResource.localPath = resource.key;
            exportSpec.resourcesMap.put(resource.key, exportResource);
        }
        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, TemplateExportSpec exportSpec, TemplateImportSpec importSpec) {
        // The source block is deep-copied, so the imported block is the only one whose resource
        // keys are rewritten.
        CodeStudioBlock block = JSON.deepCopy(srcBlock);
        AppendDockerfileCodeStudioBlockParams params = block.getParamsAs(AppendDockerfileCodeStudioBlockParams.class);
        for (SimpleKeyValue resource : params.resources) {
            if (CodeStudioTemplatesService.isInTemplateResourcesDir(resource.key)) {
                continue;
            }
            // Every resource that export recorded must be present in the map, otherwise import
            // fails instead of keeping a path that may not exist on this instance.
            TemplateExportResource exportResource = exportSpec.resourcesMap.get(resource.key);
            if (exportResource == null) {
                throw new IllegalArgumentException("Resource missing from export " + resource.key);
            }
            resource.key = exportResource.localPath;
        }
        return block;
    }

    @Override
    public CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CreationSpec creationSpec, CreationEnv creationEnv) throws IOException, DKUSecurityException {
        return creationSpec;
    }

    @Override
    public List<CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {

        // This block references no code env, so it reports no usages.
        return Lists.newArrayList();
    }
}
