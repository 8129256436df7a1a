/*
 * Resolves on-disk locations for ML task sessions, saved models, agent configurations and agent
 * tools, and creates or restricts folders. Each path is built with
 * DKUFileUtils.getWithinFollowLink from a base folder plus name segments. Session paths nest under
 * the task's sessions folder, saved-model paths under the saved_models root, and agent configs and
 * code under config/projects/<projectKey>. The permission helpers create a missing folder and
 * restrict its rwx rights when impersonation is enabled.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

public class MLPaths {

    /**
     * A null argument fails fast with an exception before any path is built; the result is
     * <sessions>/<sessionId>.
     */
    public static File sessionFolder(MLTaskLoc taskLoc, String sessionId) {
        Preconditions.checkNotNull(taskLoc);
        Preconditions.checkNotNull(sessionId);

        return DKUFileUtils.getWithinFollowLink(taskLoc.getSessionsFolder(), sessionId);
    }

    /**
     * Yields <sessions>/<sessionId>/<preprocessingId>, one level below the session folder.
     */
    public static File preprocessingFolder(MLTaskLoc taskLoc, String sessionId, String preprocessingId) {
        Preconditions.checkNotNull(taskLoc);
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkNotNull(preprocessingId);

        return DKUFileUtils.getWithinFollowLink(taskLoc.getSessionsFolder(), sessionId, preprocessingId);
    }

    /**
     * Yields <sessions>/<sessionId>/<preprocessingId>/<modelId>, with every segment checked for
     * null first.
     */
    public static File modelFolder(MLTaskLoc taskLoc, String sessionId, String preprocessingId, String modelId) {
        Preconditions.checkNotNull(taskLoc);
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkNotNull(preprocessingId);
        Preconditions.checkNotNull(modelId);

        return DKUFileUtils.getWithinFollowLink(taskLoc.getSessionsFolder(), sessionId, preprocessingId, modelId);
    }

    /**
     * For projectKey P and id m1 this gives saved_models/P/m1.
     */
    public static File savedModelBaseFolder(SavedModel sm) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), sm.projectKey, sm.id);
    }

    public static File savedModelBaseFolder(String smProjectKey, String smId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), smProjectKey, smId);
    }

    /**
     * Gives the core subfolder, e.g. saved_models/P/m1/core.
     */
    public static File savedModelCoreFolder(SavedModel sm) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), sm.projectKey, sm.id, "core");
    }

    public static File savedModelCoreFolder(String smProjectKey, String smId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), smProjectKey, smId, "core");
    }

    public static File savedModelVersionsFolder(SavedModel sm) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), sm.projectKey, sm.id, "versions");
    }

    /**
     * Gives saved_models/<projectKey>/<id>/versions/<versionId>.
     */
    public static File savedModelVersionFolder(SavedModel sm, String versionId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), sm.projectKey, sm.id, "versions", versionId);
    }

    public static File savedModelVersionFolder(String smProjectKey, String smId, String versionId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), smProjectKey, smId, "versions", versionId);
    }

    /**
     * Partition versions live under pversions rather than versions:
     * saved_models/P/m1/pversions/<partitionId>/<partVersionId>.
     */
    public static File savedModelPartVersionFolder(SavedModel sm, String partitionId, String partVersionId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), sm.projectKey, sm.id, "pversions",
                partitionId, partVersionId);
    }

    /**
     * This overload stops one level higher, at the partition folder pversions/<partitionId>.
     */
    public static File savedModelPartVersionFolder(SavedModel sm, String partitionId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), sm.projectKey, sm.id, "pversions", partitionId);
    }

    public static File savedModelPartVersionFolder(String smProjectKey, String smId,
            String partitionId, String partVersionId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), smProjectKey, smId, "pversions",
                partitionId, partVersionId);
    }

    /**
     * Delegates to the string overload using the saved model's project key and id.
     */
    public static File savedModelPartVersionBaseFolder(SavedModel sm) {
        return savedModelPartVersionBaseFolder(sm.projectKey, sm.id);
    }

    public static File savedModelPartVersionBaseFolder(String smProjectKey, String smId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("saved_models"), smProjectKey, smId, "pversions");
    }

    /**
     * The file name is the saved model id plus .json, e.g. m1 gives
     * config/projects/P/saved_models/m1.json.
     */
    public static File agentConfigFile(String smProjectKey, String smId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("config"),
                "projects", smProjectKey, "saved_models", smId + ".json");
    }

    /**
     * The file name joins id and version with an underscore, e.g. m1 and v2 give m1_v2.py.
     */
    public static File agentSourceCodeFile(String smProjectKey, String smId, String versionId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("config"),
                "projects", smProjectKey, "saved_models", smId + "_" + versionId + ".py");
    }

    /**
     * Tool folders sit under the agent-tools root, apart from their config files under the config
     * root.
     */
    public static File agentToolFolder(String projectKey, String agentToolId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("agent-tools"),
                projectKey, agentToolId);
    }

    public static File agentToolConfigFile(String projectKey, String agentToolId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("config"),
                "projects", projectKey, "agent-tools", agentToolId + ".json");
    }

    /**
     * Same folder as the tool's JSON config, with a .py extension.
     */
    public static File agentToolSourceCodeFile(String projectKey, String agentToolId) {
        return DKUFileUtils.getWithinFollowLink(ApplicationConfigurator.getFile("config"),
                "projects", projectKey, "agent-tools", agentToolId + ".py");
    }

    /**
     * Analysis-type IDs resolve to the task's data folder; every other type resolves to the saved
     * model base folder.
     */
    public static File getContextDir(FullModelId fmi) {
        if (FullModelId.Type.ANALYSIS == fmi.getType()) {
            return fmi.getTaskLoc().getDataFolder();
        } else {
            return savedModelBaseFolder(fmi.projectKey, fmi.getSavedModelID());
        }
    }

    public static void createIfNeededSavedModelFolderAndRestrictPermissions(SavedModel sm) throws IOException, InterruptedException {
        createIfNeededFolderAndRestrictPermissions(savedModelBaseFolder(sm.projectKey, sm.id));
    }

    public static void createIfNeededMLTaskFolderAndRestrictPermissions(MLTaskLoc loc) throws IOException, InterruptedException {
        createIfNeededFolderAndRestrictPermissions(loc.getDataFolder());
    }

    public static void createIfNeededFolderAndRestrictPermissions(File folder) throws IOException, InterruptedException {
        // An existing folder is returned from unchanged, so its permissions are never restricted
        // here.
        if (folder.exists())
            return;

        DKUFileUtils.mkdirs(folder);
        // Restriction happens only after the folder has been created.
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(folder);
    }

    /**
     * Only the direct subdirectories are restricted, not the analysis folder itself, plain files
     * or deeper levels; a null folder or a non-directory does nothing.
     */
    public static void restrictPermissionsAnalysisFolder(File analysisFolder) throws IOException, InterruptedException {
        if (analysisFolder != null && analysisFolder.isDirectory()) {
            for (File mlTaskFolder: analysisFolder.listFiles()) {
                if (mlTaskFolder.isDirectory()) {
                    FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(mlTaskFolder);
                }
            }
        }
    }
}
