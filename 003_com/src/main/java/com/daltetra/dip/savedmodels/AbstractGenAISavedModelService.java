/*
 * Shared base for services that manage generative-AI saved models with inline versions. It
 * creates, duplicates, activates and deletes versions, sets up and persists new or copied models,
 * and serves per-version Python logs. Version edits change the given SavedModel in memory and save
 * it through savedModelsCRUDService. Only createVersion and persistNewModel_NT open and commit
 * their own write transaction, as the logged-in user. Subclasses build a model with
 * initialiseSavedModelNoVersion and addFirstVersion, then persist it with saveNewModel_NT. Log
 * methods build a path under saved_models and check that it stays inside before calling the Python
 * logs service.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.KernelLogStatusUtils;
import com.daltetra.dip.server.services.LockablePythonLogsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractGenAISavedModelService {
    @Autowired protected TransactionService transactionService;
    @Autowired protected SavedModelsDAO savedModelsDAO;
    @Autowired protected SavedModelsCRUDService savedModelsCRUDService;
    @Autowired protected PubSubService pubSub;
    @Autowired protected LockablePythonLogsService pythonLogsService;
    @Autowired private FlowZonesService flowZonesService;

    /**
     * JSON body given to versions that lack a quick-test query: one user message with placeholder
     * text and an empty context object.
     */
    private static final String DEFAULT_QUICKTEST_QUERY = "{\n" +
        "  \"messages\": [\n" +
        "    {\n" +
        "      \"role\": \"user\",\n" +
        "      \"content\": \"Put your query here\"\n" +
        "    }\n" +
        "  ],\n" +
        "  \"context\": {}\n" +
        "}";

    /**
     * Nothing happens when versionId is already active. Otherwise a blank id is rejected before
     * the lookup, and an id not among the inline versions throws, so this method only ever points
     * activeVersion at an existing version.
     */
    public void setVersionActive(SavedModel sm, String versionId) throws Exception {
        if (sm.activeVersion == null || !StringUtils.equals(sm.activeVersion, versionId)) {
            if (StringUtils.isBlank(versionId)) {
                throw ErrorContext.iaef("The new active version to set (%s) is not valid", versionId);
            }

            if (sm.getVersion(versionId).isEmpty()) {
                throw new IllegalArgumentException("Can't find model version: " + versionId);
            }
            sm.activeVersion = versionId;
            savedModelsCRUDService.save(sm, false, false);
        }
    }

    public void deleteVersion(SavedModel sm, String versionId) throws Exception {
        // When both activeVersion and versionId are null, this check also fires.
        if (StringUtils.equals(sm.activeVersion, versionId)) {
            throw new IllegalArgumentException("Cannot delete the active version");
        }

        int nbVersions = sm.inlineVersions.size();

        // Removal is detected by comparing sizes. If the filter removed nothing, the id is unknown
        // and the model is left unchanged. A null id keeps every version and so ends in that
        // error, and duplicate ids would all be removed together.
        List<SavedModel.SavedModelInlineVersion> filteredVersions = sm.inlineVersions.stream()
            .filter(v -> versionId == null || !versionId.equals(v.versionId))
            .toList();

        if (filteredVersions.size() == nbVersions) {
            throw new IllegalArgumentException("Can't find model version: " + versionId);
        }

        // Wrapped in an ArrayList because toList returns an unmodifiable list, and
        // duplicateVersion and createVersion later add to inlineVersions.
        sm.inlineVersions = new ArrayList<>(filteredVersions);
        savedModelsCRUDService.save(sm, false, false);

        // The event names the removed version by the string form of its FullModelId.
        pubSub.publishAfterTransaction(new ModelVersionDeletedEvent(new FullModelId(sm.getProjectKey(), sm.getId(), versionId).toString()));
    }

    public FullModelId duplicateVersion(AuthCtx authCtx, SavedModel sm, String versionIdToCopy, String newVersionId) throws Exception {
        // The source version is copied with the copy constructor, then gets a unique id and new
        // tags. Here creationTag and versionTag end up as the same object.
        SavedModel.SavedModelInlineVersion targetVersion = sm.getVersion(versionIdToCopy)
            .orElseThrow(() -> new IllegalArgumentException("Can't find model version: " + versionIdToCopy));

        newVersionId = generateUniqueVersionId(sm, newVersionId);
        SavedModel.SavedModelInlineVersion duplicatedVersion = new SavedModel.SavedModelInlineVersion(targetVersion);
        duplicatedVersion.versionId = newVersionId;
        duplicatedVersion.creationTag = new VersionTag(authCtx.getIdentifier());
        duplicatedVersion.versionTag = duplicatedVersion.creationTag;

        // default the quick test query when the copied version has none
        if (duplicatedVersion.quickTestQueryStr == null) {
            duplicatedVersion.quickTestQueryStr = DEFAULT_QUICKTEST_QUERY;
        }

        sm.inlineVersions.add(duplicatedVersion);

        // Unlike the other version edits, this save passes true plus a map from the new id to the
        // source version. This method opens and commits no transaction itself.
        savedModelsCRUDService.save(sm, true, false, Map.of(newVersionId, targetVersion));
        return new FullModelId(sm.projectKey, sm.id, newVersionId);
    }

    public FullModelId createVersion(AuthCtx authCtx,
                                     SavedModel sm,
                                     String versionId,
                                     SavedModel.SavedModelInlineVersion smiv,
                                     String type
    ) throws Exception {
        // The id is made unique first, so asking for an existing id gives a different one, and the
        // returned FullModelId carries that adjusted id.
        versionId = generateUniqueVersionId(sm, versionId);
        smiv.versionId = versionId;
        smiv.creationTag = new VersionTag(authCtx.getIdentifier());
        smiv.versionTag = new VersionTag(authCtx.getIdentifier());

        if (smiv.quickTestQueryStr == null || StringUtils.isBlank(smiv.quickTestQueryStr)) {
            smiv.quickTestQueryStr = DEFAULT_QUICKTEST_QUERY;
        }

        sm.inlineVersions.add(smiv);


        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The model must already be stored. The check runs in the same write transaction as
            // the save.
            if (savedModelsDAO.getOrNull(sm.projectKey, sm.id) == null) {
                throw new IllegalArgumentException(String.format("%s %s does not exist", type, sm.id));
            }

            // A version that is the only one becomes active automatically; otherwise the active
            // version is left as it was.
            if (sm.inlineVersions.size() == 1) {
                sm.activeVersion = smiv.versionId;
            }

            savedModelsCRUDService.save(sm, false, false);

            t.commit(String.format("Added %s version: %s / %s", type, sm.id, smiv.versionId));
        }

        return new FullModelId(sm.projectKey, sm.id, smiv.versionId);
    }

    /**
     * Makes the suggested id unique among the existing version ids.
     */
    private String generateUniqueVersionId(SavedModel sm, String suggestedId) {
        // Every current id is registered first, with duplicates accepted, and only then is the
        // suggested id transformed against them.
        StringTransmogrifier transmogrifier = new StringTransmogrifier("_");
        List<String> usedIds = sm.inlineVersions.stream().map(v -> v.versionId).toList();

        transmogrifier.addAllAlreadyTransmogrifiedAcceptDupes(usedIds);

        return transmogrifier.transmogrify(suggestedId);
    }

    protected SavedModel initialiseSavedModelNoVersion(AuthCtx authCtx, String projectKey, String name, SavedModel.SavedModelType type) throws Exception {
        SavedModel sm = new SavedModel();
        sm.projectKey = projectKey;
        // The id comes from SecretKeyGenerator with length argument 8. Collisions are only caught
        // later, when persistNewModel_NT throws if the id is already stored.
        sm.id = SecretKeyGenerator.generate(8);
        sm.name = name;
        sm.savedModelType = type;

        // The folder is created on disk here, before the model is persisted and before it has any
        // version.
        createGenAISavedModelFolder(authCtx, sm);

        return sm;
    }

    // Creates the SavedModel subfolder in the projectFolder
    // The folder is restricted to DSS if impersonation is enabled, then made readable for the logged-in user
    protected static void createGenAISavedModelFolder(AuthCtx authCtx, SavedModel sm) throws IOException, InterruptedException, DKUSecurityException {
        File targetSMFolder = MLPaths.savedModelBaseFolder(sm.projectKey, sm.id);

        DKUFileUtils.mkdirs(targetSMFolder);
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(targetSMFolder);
        FilesystemACLUtils.grantFSReadACLs(authCtx, sm.projectKey, targetSMFolder);
    }

    protected SavedModel.SavedModelInlineVersion addFirstVersion(AuthCtx authCtx, SavedModel sm) {
        SavedModel.SavedModelInlineVersion smiv = new SavedModel.SavedModelInlineVersion();

        // The first version becomes active, but nothing is saved here; the caller persists the
        // model.
        smiv.versionId = "v1";
        smiv.creationTag = new VersionTag(authCtx.getIdentifier());
        smiv.versionTag = new VersionTag(authCtx.getIdentifier());
        smiv.quickTestQueryStr = DEFAULT_QUICKTEST_QUERY;

        sm.inlineVersions.add(smiv);
        sm.activeVersion = smiv.versionId;

        return smiv;
    }

    protected void reinitializeCopiedSavedModel(AuthCtx authCtx, SavedModel copy, String projectKey, String newName) {
        copy.projectKey = projectKey;
        copy.id = SecretKeyGenerator.generate(8);
        copy.name = newName;
        // Model-level tags are cleared and each version gets fresh tags for the current user.
        // versionTag is a deep copy, so the two tags are separate objects, unlike in
        // duplicateVersion.
        copy.creationTag = null;
        copy.versionTag = null;
        copy.cobuildTags = null;

        for (SavedModel.SavedModelInlineVersion version : copy.inlineVersions) {
            version.creationTag = new VersionTag(authCtx.getIdentifier());
            version.versionTag = JSON.deepCopy(version.creationTag);
        }
    }

    /**
     * The two save helpers differ only in commit message and source id: null for a new model, the
     * original's id for a duplicate.
     */
    protected void saveNewModel_NT(AuthCtx authCtx, String projectKey, String name, String zoneId, SavedModel sm, String type) throws Exception {
        String message = String.format("Created %s: %s: %s", type, name, sm.id);
        persistNewModel_NT(authCtx, projectKey, zoneId, sm, null, type, message);
    }

    protected void saveDuplicatedModel_NT(AuthCtx authCtx, String projectKey, String sourceId, String zoneId, SavedModel copy, String type) throws Exception {
        String message = String.format("Duplicated %s %s.%s to %s.%s", type, projectKey, sourceId, projectKey, copy.id);
        persistNewModel_NT(authCtx, projectKey, zoneId, copy, sourceId, type, message);
    }

    private void persistNewModel_NT(AuthCtx authCtx,
                                    String projectKey,
                                    String zoneId,
                                    SavedModel sm,
                                    @Nullable String sourceId,
                                    String type,
                                    String commitMessage) throws Exception {
        // The transaction runs as the logged-in user. If any step throws, t.commit is never
        // reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Rejects an id already in use, such as a generated id matching a stored model.
            if (savedModelsDAO.getOrNull(sm.projectKey, sm.id) != null) {
                throw new IllegalArgumentException(String.format("%s %s already exists", type, sm.id));
            }

            savedModelsCRUDService.save(sm, true, false, sourceId);

            // Zone attachment is skipped for a null or blank zoneId. Otherwise it runs in the same
            // transaction as the save.
            if (StringUtils.isNotBlank(zoneId)) {
                flowZonesService.attachObjectToZone(zoneId, projectKey, sm, true);
            }

            t.commit(commitMessage);
        }
    }

    public List<LogsService.LogDesc> listLogs(String projectKey, String smId, String versionId) throws IOException {
        // The path is saved_models/projectKey/smId/versions/versionId/logs. The check stops ids
        // containing ".." from resolving outside saved_models.
        File logsDir = DKUApp.getFile("saved_models", projectKey, smId, "versions", versionId, "logs");
        checkInsideFolder(DKUApp.getFile("saved_models"), logsDir);
        return pythonLogsService.listLogs(logsDir);
    }

    private static void checkInsideFolder(File baseFolder, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison. The base gets a
        // trailing separator so a sibling such as saved_models_old fails the prefix test, and so
        // does the base folder itself.
        String basePath = baseFolder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IllegalArgumentException("Invalid log path: " + file.getName());
        }
    }

    private static File resolveLogFile(String projectKey, String smId, String versionId, String logName) throws IOException {
        // There are two checks: the logs folder must lie under saved_models, and the file must lie
        // under that logs folder. So a logName such as ../x cannot reach other files of the
        // version.
        File logsDir = DKUApp.getFile("saved_models", projectKey, smId, "versions", versionId, "logs");
        checkInsideFolder(DKUApp.getFile("saved_models"), logsDir);
        File logFile = DKUApp.getFile("saved_models", projectKey, smId, "versions", versionId, "logs", logName);
        checkInsideFolder(logsDir, logFile);
        return logFile;
    }

    public List<KernelLogStatusUtils.LogDescWithKernelStatus> listLogsWithKernelStatus(String projectKey, String smId, String versionId, Map<String, KernelPool.PoolDump.KernelDump> kernelsById) throws IOException {
        // Applies the same path check as listLogs, then pairs each log with its status from the
        // given kernel map.
        return KernelLogStatusUtils.toLogDescsWithKernelStatus(listLogs(projectKey, smId, versionId), kernelsById);
    }

    public SmartLogTail getLog(String projectKey, String smId, String versionId, String logName) throws IOException {
        File logFile = resolveLogFile(projectKey, smId, versionId, logName);
        return pythonLogsService.getLog(logFile);
    }

    public void deleteLog(String projectKey, String smId, String versionId, String logName) throws IOException {
        File logFile = resolveLogFile(projectKey, smId, versionId, logName);
        pythonLogsService.deleteLog(logFile);
    }

    public void clearLogs(String projectKey, String smId, String versionId) throws IOException {
        // Only the folder is checked, as in listLogs, because no file name is given.
        File logDir = DKUApp.getFile("saved_models", projectKey, smId, "versions", versionId, "logs");
        checkInsideFolder(DKUApp.getFile("saved_models"), logDir);
        pythonLogsService.clearLogs(logDir);
    }

    public void streamLog(String projectKey, String smId, String versionId, String logName, OutputStream os) throws IOException {
        File logFile = resolveLogFile(projectKey, smId, versionId, logName);
        pythonLogsService.streamLog(logFile, os);
    }
}
