/*
 * Defines the file-synchronization block that sets the base of a Code Studio image and the zones
 * synced into the container. Validation rejects two zones that claim the same non-blank container
 * path, and a new template is seeded with one default zone per known sync zone under the
 * workspace. The image build apply writes the Dockerfile's FROM line and, when any zone lands
 * under the workspace, creates that folder as root and stages a README into it. The launch apply
 * hands the zones, exclusions and adjustment script to the launch spec, while export, import and
 * creation return their inputs unchanged.
 */
package com.daltetra.dip.codestudio.blocks;

import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CodeStudioLaunchSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.CreationSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildEnv;
import com.daltetra.dip.codestudio.CodeStudioMeta.ImageBuildSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.SyncZoneInstance;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateExportSpec;
import com.daltetra.dip.codestudio.CodeStudioMeta.TemplateImportSpec;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock.CodeStudioBlockType;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones.SyncZone;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; all settings come from the params object fetched from each block on
 * every call.
 */
public class DSSBaseImageCodeStudioBlockMeta implements  CodeStudioBlockMeta {
/**
 * Container path that decides whether the workspace setup runs in the build apply, and the folder
 * that addCopyToDockerFile copies into.
 */
public static final String WORKSPACE_PATH = "/home/daltetra/workspace";

    /**
     * Persisted block settings: syncedZones places each sync zone at a container path, while
     * excludedFromSync and fileAdjustmentScript are passed on unchanged to the launch spec.
     */
    public static class DSSBaseImageCodeStudioBlockParams implements CodeStudioBlockParams {
        public List<SyncZoneInstance> syncedZones = newArrayList();
        public List<String> excludedFromSync = newArrayList();
        public String fileAdjustmentScript;

        @Override
        public void checkValid(VariablesContext templateVariablesContext) throws Exception {
            // Maps each container path seen so far to the zone that claimed it, so a later zone on
            // the same path can be rejected.
            Map<String, String> folderKindPerPath = new HashMap<>();

            for (SyncZoneInstance synced : syncedZones) {
                checkDupe(synced.pathInContainer, synced.zone, folderKindPerPath);
            }
        }

        /**
         * Blank paths are ignored, so several zones may be left without a path. For example, zones
         * "a" and "b" both at "/x" fail with "a and b must use different paths in container."
         */
        private void checkDupe(String path, String folderKind, Map<String, String> folderKindPerPath) {
            if (isBlank(path))
                return;

            String existingKind = folderKindPerPath.getOrDefault(path, "");
            if (isNotBlank(existingKind))
                throw ErrorContext.ice(existingKind + " and " + folderKind + " must use different paths in container.");

            folderKindPerPath.put(path, folderKind);
        }

    }

    @Override
    public String getType() {
        return "dss_base_image";
    }

    @Override
    public void newTemplateInitialization(CodeStudioBlock block) {
        DSSBaseImageCodeStudioBlockParams params = block.getParamsAs(DSSBaseImageCodeStudioBlockParams.class);
        // Adds the default instance of each known sync zone, placed under the workspace prefix;
        // the list is appended to, not replaced.
        for (SyncZone zone: CodeStudioSyncZones.all()) {
            params.syncedZones.add(zone.defaultWithPrefix("/home/daltetra/workspace/"));
        }
    }

    @Override
    public Class<? extends CodeStudioBlockParams> blockParamsClass() {
        return DSSBaseImageCodeStudioBlockParams.class;
    }

    @Override
    public CodeStudioBlockType getBlockType() {
        CodeStudioBlockType ret = new CodeStudioBlockType();
        ret.type = getType();
        ret.label = "File synchronization";
        ret.description = "Files synchronized from the DSS instance to the Code Studio. Default layout inside the Code Studio is from the DSS base image (centos-based, with 'daltetra' user)";
        ret.isUnique = true;
        ret.isLocked = true;
        ret.isAdvanced = false;
        ret.uiDisplayPriority = 0;
        return ret;
    }

    @Override
    public ImageBuildSpec apply(AuthCtx authCtx, CodeStudioBlock block, ImageBuildSpec buildSpec, ImageBuildEnv buildEnv, CodeStudioTemplate template) throws IOException {
        DSSBaseImageCodeStudioBlockParams params = block.getParamsAs(DSSBaseImageCodeStudioBlockParams.class);

        List<String> lines = Lists.newArrayList();
        lines.add( "##### BASE IMAGE BLOCK #####\n");

        lines.add("FROM __CONTAINER_CONFIG_BASE_IMAGE__");
        // Overwrites any Dockerfile text already in buildSpec, so text from blocks that append,
        // such as the entrypoint block, is kept only if they apply after this one.
        buildSpec.dockerfile = Joiner.on("\n").join(lines);
        // A new list is made, but the zone objects themselves are shared with the params.
        buildSpec.syncedZones = newArrayList(params.syncedZones);

        // The workspace folder and its README are only set up when some zone is synced into it
        if (buildSpec.syncedZones.stream().anyMatch(z -> z.pathInContainer.startsWith(WORKSPACE_PATH))) {
            // Root is needed to create and chown the folder under /home/daltetra. The user is
            // switched back below.
            buildSpec.dockerfile += "\n\nUSER root";
            buildSpec.dockerfile += "\n\nRUN mkdir -p /home/daltetra/workspace";
            buildSpec.dockerfile += "\nRUN chown daltetra:daltetra /home/daltetra/workspace";

            // Staged in the build dir so the COPY added next can refer to it by its bare file
            // name.
            copyResourceToWorkspaceRoot(buildEnv, "workspace_sync_folders_README.md");
            addCopyToDockerFile(buildSpec, "workspace_sync_folders_README.md", "CodeStudio_README.md");

            copyResourceToWorkspaceRoot(buildEnv, "vscode_webapps_README.md");

            // Returns to the container user's UID and GID once the root-only steps are done.
            buildSpec.dockerfile += "\n\nUSER " + DKUApp.getContainerUIDGID();
            buildSpec.dockerfile += "\nWORKDIR /home/daltetra";

            buildSpec.dockerfile += "\nENV LC_ALL=en_US.UTF-8";
        }

        return buildSpec;
    }

    /**
     * Copies a bundled file from the code-studios resources into the root of the build dir under
     * the same name. If a file of that name is already there it is left as is and only a warning
     * is logged.
     */
    private static void copyResourceToWorkspaceRoot(ImageBuildEnv buildEnv, String sourceFileName) throws IOException {
        File dssResource = DKUApp.getResourceFile(new String[]{"code-studios", sourceFileName});
        File dockerBuildResource = new File(buildEnv.buildDir, sourceFileName);

        if (!dockerBuildResource.exists()) {
            FileUtils.copyFile(dssResource, dockerBuildResource);
        } else {
            logger.warn(sourceFileName + " already exist in build dir " + buildEnv.buildDir);
        }
    }

    /**
     * Always targets the workspace, owned by daltetra. For example ("a.md", "B.md") gives "COPY
     * --chown=daltetra:daltetra a.md /home/daltetra/workspace/B.md".
     */
    private static void addCopyToDockerFile(ImageBuildSpec buildSpec, String sourceFileName, String destFileName) {
        buildSpec.dockerfile += "\nCOPY --chown=daltetra:daltetra " + sourceFileName + " "
                + WORKSPACE_PATH + "/" + destFileName;
    }

    @Override
    public CodeStudioLaunchSpec apply(AuthCtx authCtx, CodeStudioBlock block, CodeStudioLaunchSpec launchSpec, CodeStudioLaunchEnv launchEnv) {
        DSSBaseImageCodeStudioBlockParams params = block.getParamsAs(DSSBaseImageCodeStudioBlockParams.class);
        // Zones go into a fresh list, while excludedFromSync is the params list itself, so changes
        // to the launch spec's exclusions also reach the params.
        launchSpec.syncedZones = newArrayList(params.syncedZones);
        launchSpec.excludedFromSync = params.excludedFromSync;
        launchSpec.fileAdjustmentScript = params.fileAdjustmentScript;
        return launchSpec;
    }

    @Override
    public TemplateExportSpec exportBlock(AuthCtx authCtx, CodeStudioBlock block, TemplateExportSpec exportSpec) {
        // The params hold only container paths and text, so there are no resources to add to the
        // export.
        return exportSpec;
    }

    @Override
    public CodeStudioBlock importBlock(AuthCtx authCtx, CodeStudioBlock srcBlock, TemplateExportSpec exportSpec, TemplateImportSpec importSpec) {
        // Nothing refers to exported resources, so the source block is returned without copying.
        return srcBlock;
    }

    @Override
    public CreationSpec apply(AuthCtx authCtx, CodeStudioBlock block, CreationSpec creationSpec, CreationEnv creationEnv) throws IOException, DKUSecurityException{
        return creationSpec;
    }

    @Override
    public List<CodeEnvUsage> collectUsages(CodeStudioBlock block, CodeStudioTemplate template) {
        // This block uses no code environments.
        return newArrayList();
    }

    /**
     * Used only for the warning about a resource that is already staged.
     */
    private static Logger logger = Logger.getLogger("dip.codestudio.block.base");
}
