/*
 * Defines a block that adds an extra entrypoint script and an optional exposed port to a Code
 * Studio. Validation checks the port range and that each script source is readable. The image
 * build apply stages each script in a randomly named subfolder of the build dir and, as root,
 * appends COPY, chown and chmod steps. The launch apply registers the entrypoint and port only for
 * launches from the Code Studio itself or when useInWebapps is set. Export records script sources
 * outside the template resources dir, and import rewrites those sources to the exported local
 * paths.
 */
package com.daltetra.dip.codestudio.blocks;

import static com.daltetra.dip.codestudio.template.CodeStudioTemplatesService.isInTemplateResourcesDir;
import static com.daltetra.dip.utils.JSON.deepCopy;
import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.defaultIfBlank;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchedFrom;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.ExposedCodeStudioPort;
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
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EntrypointCodeStudioBlockMeta implements CodeStudioBlockMeta {

    public static final String TYPE = "entrypoint";

    /**
     * In each scripts entry, key is the source path on the DSS host, expanded with template
     * variables, and value is the destination in the image; entrypoint is the command added at
     * launch and exposedPort the port forwarded with it.
     */
    public static class EntrypointCodeStudioBlockParams implements CodeStudioBlockParams {
        public String label;
        public String entrypoint;
        public List<SimpleKeyValue> scripts = Lists.newArrayList();

        public ExposedCodeStudioPort exposedPort;

        public boolean useInWebapps;

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // A null exposedPort means no port is exposed, and both port checks are skipped.
            if (this.exposedPort != null) {
                // Ports below 1 and anything above 65535 are rejected.
                if (exposedPort.port < 1 || exposedPort.port > 65535) throw ErrorContext.ice("Entrypoint port must be between 1 and 65535.");
                if (isBlank(exposedPort.label)) throw ErrorContext.ice("Exposed port label must not be empty.");
            }

            // Only the destination is checked for blankness; the source must resolve, through the
            // template variables, to a readable file.
            for (SimpleKeyValue file: scripts) {
                if (isBlank(file.value)) throw ErrorContext.ice("Entrypoint target script cannot be empty");
                CodeStudioTemplatesService.getReadableFileOrThrow(file.key, templateVariablesContext, "Entrypoint script");
            }
        }
    }


    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return EntrypointCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlockType getBlockType() {
        CodeStudioBlockType ret = new CodeStudioBlockType();
        ret.type = getType();
        ret.label = "Add an Entrypoint";
        ret.description = "Add an Entrypoint to the Code Studio, and an associated port forward exposition";
        ret.icon = "icon-signin";
        ret.isAdvanced = true;
        ret.uiDisplayPriority = 1030;
        return ret;
    }

    @Override
    public ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, ImageBuildSpec buildSpec, ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        EntrypointCodeStudioBlockParams params = block.getParamsAs(EntrypointCodeStudioBlockParams.class);

        // Appends to whatever earlier blocks wrote, and a null or blank Dockerfile starts from
        // empty; the label only names the section and may be empty.
        StringBuilder dockerfileBuilder = new StringBuilder(defaultIfBlank(buildSpec.dockerfile, ""));
        dockerfileBuilder.append("\n\n##### ENTRYPOINT BLOCK " + defaultIfBlank(params.label, "") + " #####");
        // Root is needed for the chown steps; the user and folder are restored after the loop.
        dockerfileBuilder.append("\nUSER root\nWORKDIR /opt/daltetra\n");

        // Randomly named subfolder of the build dir holding this block's scripts
        String entrypointsDir = "entrypoints_" + SecretKeyGenerator.generateSmall();

        // Expands template variables in each script's source path.
        VariablesContext vc = CodeStudioTemplatesService.getTemplateVariablesContext(template.id);

        for (SimpleKeyValue copy : params.scripts) {

            String fromPath = vc.expand(copy.key);
            File from = new File(fromPath);

            String toPath = copy.value;
            // A destination ending in "/" names a folder, so the source's own name is kept: source
            // "/data/start.sh" with destination "bin/" gives "start.sh", while destination
            // "bin/run.sh" gives "run.sh".
            String fileName = toPath.endsWith("/") ? from.getName() : PathUtils.getLastPathSegment(toPath);
            // Staged under the entrypoints folder named for this call, so separate entrypoint
            // blocks in one build do not share a staging folder.
            File to = new File(buildEnv.buildDir + "/" + entrypointsDir, fileName);

            // Each of the three checks throws before this script is copied, naming the expanded
            // path, and stops the whole build apply.
            if (!from.exists()) throw new FileNotFoundException("Copy script " + fromPath + " doesn't exist");
            if (from.isDirectory()) throw new FileNotFoundException("Copy script " + fromPath + " must be a file");
            if (!from.canRead()) throw new FileNotFoundException("Can't read source " + fromPath);

            logger.info("Copying " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
            // The commons-io copyFile creates the entrypoints folder if it does not exist yet.
            FileUtils.copyFile(from, to);

            // Relative destinations are resolved under /home/daltetra. For example, "bin/run.sh"
            // becomes "/home/daltetra/bin/run.sh".
            String toCopy = toPath.startsWith("/") ? toPath : "/home/daltetra/" + toPath;

            // The COPY source is the staging path relative to the build dir, matching where the
            // file was copied above.
            dockerfileBuilder.append("\nCOPY " + entrypointsDir + "/" + fileName + " " + toCopy );
            // "daltetra:" with a trailing colon sets the group to that user's login group. chmod
            // makes the script executable for its owner.
            dockerfileBuilder.append("\nRUN chown daltetra: " + toCopy + " \\\n  && chmod u+x " + toCopy);
        }
        // Restores the container user and home folder so Dockerfile steps after this block do not
        // run as root or in /opt/daltetra.
        dockerfileBuilder.append("\n\nUSER " + DKUApp.getContainerUIDGID() + "\nWORKDIR /home/daltetra\n");

        buildSpec.dockerfile = dockerfileBuilder.toString();
        return buildSpec;
    }

    @Override
    public CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioLaunchSpec launchSpec, CodeStudioLaunchEnv launchEnv) {
        EntrypointCodeStudioBlockParams params = block.getParamsAs(EntrypointCodeStudioBlockParams.class);

        // Launches from anywhere other than the Code Studio get this entrypoint only when
        // useInWebapps is set. A blank entrypoint or a null port is skipped, so a block may add
        // just one of them.
        if (launchEnv.launchedFrom == CodeStudioLaunchedFrom.CODE_STUDIO || params.useInWebapps) {
            if (isNotBlank(params.entrypoint)) launchSpec.entrypoints.add(params.entrypoint);
            if (params.exposedPort != null) launchSpec.exposedPorts.add(params.exposedPort);
        }


        return launchSpec;
    }

    @Override
    public TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, TemplateExportSpec exportSpec) {
        EntrypointCodeStudioBlockParams params = block.getParamsAs(EntrypointCodeStudioBlockParams.class);

        // Sources already inside the template resources dir are skipped. Each other source is
        // registered with its own path as both key and local path, so importBlock can find it by
        // the same key.
        for (SimpleKeyValue script : params.scripts) {
            if (isInTemplateResourcesDir(script.key)) continue;
            TemplateExportResource exportResource = new TemplateExportResource();
            exportResource.localPath = script.key;
            exportSpec.resourcesMap.put(script.key, exportResource);
        }
        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, TemplateExportSpec exportSpec, TemplateImportSpec importSpec) {
        // Works on a deep copy so the source block is left unchanged.
        CodeStudioBlock block = deepCopy(srcBlock);
        EntrypointCodeStudioBlockParams params = block.getParamsAs(EntrypointCodeStudioBlockParams.class);
        // Each script outside the template resources dir must have an entry in the export, and its
        // source path is replaced by that entry's localPath.
        for (SimpleKeyValue script : params.scripts) {
            if (isInTemplateResourcesDir(script.key)) continue;
            TemplateExportResource exportScript = exportSpec.resourcesMap.get(script.key);
            if (exportScript == null) throw new IllegalArgumentException("Resource missing from export " + script.key);
            script.key = exportScript.localPath;
        }
        return block;
    }

    @Override
    public CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CreationSpec creationSpec, CreationEnv creationEnv) throws IOException, DKUSecurityException {
        // Creation needs nothing from this block.
        return creationSpec;
    }

    @Override
    public List<CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        // This block uses no code environments.
        return newArrayList();
    }

    /**
     * Used for the log line written for each copied script.
     */
    private static Logger logger = Logger.getLogger("dip.codestudio.entrypoint");
}
