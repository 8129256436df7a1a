/*
 * Stores monitoring status per MES as JSON files under the unified monitoring base directory for
 * this node type. There is one directory per project and saved model version, named from the full
 * model id, with one file named after each MES id. getModelStatus reads such a directory back into
 * a ModelStatus, optionally filtered by MES id, and adds a display name taken from the saved
 * model. The save methods write one file per MES, and deletion finds files by MES id across the
 * whole base directory. Only design and automation nodes are supported; on any other node every
 * path lookup throws IllegalArgumentException.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringModelStatusCRUDService {

    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * Resolved from the install node type on every call, not cached.
     */
    protected @NonNull File getModelStatusBaseDir() {
        String nodeType = DKUApp.getInstallNodeType();
        if ("design".equals(nodeType)) {
            return UnifiedMonitoringPaths.getDesignBaseDir();
        }
        else if ("automation".equals(nodeType)) {
            return UnifiedMonitoringPaths.getAutomationBaseDir();
        }
        throw new IllegalArgumentException(String.format("Unsupported node type for UnifiedMonitoringModelStatusCRUDService: %s", nodeType));
    }

    public @NonNull ModelStatus getModelStatus(String projectKey, String fullModelId,
                                      @Nullable List<String> mesToFilterOn) throws NotFoundException {

        // The directory name is the full model id string; saveMesMonitoringStatus(File, ...)
        // relies on this when it parses the parent name back.
        File monitoredManagedApiEndpointsDir = UnifiedMonitoringPaths.getSavedModelVersionBaseDir(projectKey, fullModelId, getModelStatusBaseDir());

        // A missing directory leads to NotFoundException, while an existing empty one returns a
        // status with no MES entries.
        if (monitoredManagedApiEndpointsDir.exists() && monitoredManagedApiEndpointsDir.isDirectory()) {
            logger.infoV("Retrieving the model status for Saved Model Version %s in project %s", fullModelId, projectKey);
            List<MesMonitoringStatus> mesMonitoringStatuses = new ArrayList<>();
            // listFiles returns null on an I/O error, and requireNonNull turns that into
            // NullPointerException.
            for (File mesMonitoringFile : Objects.requireNonNull(monitoredManagedApiEndpointsDir.listFiles())) {
                // The MES id is the file name without its extension, e.g. "mes1.json" gives
                // "mes1". A null filter reads every file, and subdirectories are skipped.
                String mesId = FilenameUtils.removeExtension(mesMonitoringFile.getName());
                if ((mesToFilterOn == null || mesToFilterOn.contains(mesId)) && mesMonitoringFile.isFile()) {
                    try {
                        // An unreadable file is skipped, and the status is built from the
                        // remaining files.
                        mesMonitoringStatuses.add(MesMonitoringStatus.readMonitoringStatus(mesMonitoringFile));
                    } catch (Exception e) {
                        logger.warn(String.format("Error trying to read MES monitoring status %s, skipping", mesId), e);
                    }
                }
            }
            ModelStatus modelStatus = new ModelStatus(fullModelId, mesMonitoringStatuses);

            // If parsing gives null, savedModelId and savedModelName stay unset.
            FullModelId fmi = FullModelId.parse(fullModelId);
            if (fmi != null) {
                modelStatus.savedModelId = fmi.getSavedModelID();
                try {
                    NavigatorService.SavedModelFullInfo info = new NavigatorService.SavedModelFullInfo();
                    try (Transaction t = transactionService.beginRead()) {
                        info.model = savedModelsDAO.getMandatoryUnsafe(projectKey, modelStatus.savedModelId);
                    }
                    // The name is "<saved model name> / <version name>", with the saved model id
                    // used when no model came back. Example: "Churn / v2".
                    if (info.model == null) {
                        modelStatus.savedModelName = fmi.getSavedModelID() + " / " + fmi.getUserMeta().name;
                    } else {
                        modelStatus.savedModelName = info.model.name + " / " + fmi.getUserMeta().name;
                    }
                } catch (IOException e) {
                    logger.infoV("Unable to retrieve %s display name: %s", fullModelId, e.getMessage());
                }
            }
            return modelStatus;
        }
        throw new NotFoundException(String.format("No existing model status was found for project %s " +
                "and Saved Model Version %s", projectKey, fullModelId));
    }

    /**
     * Writes each MES file separately, keyed by smvSmartId. A failure part way leaves the earlier
     * files written.
     */
    public void saveModelStatus(String projectKey, ModelStatus modelStatus) throws IOException {
        for (MesMonitoringStatus mesMonitoringStatus : modelStatus.mesMonitoringStatuses) {
            saveMesMonitoringStatus(projectKey, modelStatus.smvSmartId, mesMonitoringStatus);
        }
    }

    /**
     * Deletes every file at any depth under the base directory whose base name equals mesId, which
     * covers all projects and versions. A failed delete is logged and the rest continue.
     */
    public void deleteMesMonitorings(String mesId) throws IOException {
        getMesFiles(mesId).forEach(mesFile -> {
            try {
                DKUFileUtils.delete(mesFile);
            } catch (IOException e) {
                logger.warnV(e, "Error trying to delete MES monitoring status %s, skipping it", mesId);
            }
        });
    }

    public void saveMesMonitoringStatus(String projectKey, String savedModelVersionId,
                                         MesMonitoringStatus mesMonitoringStatus) throws IOException {
        Preconditions.checkNotNull(mesMonitoringStatus.id, "Mes id can not be null");
        File savedModelVersionBaseDir = UnifiedMonitoringPaths.getSavedModelVersionBaseDir(projectKey, savedModelVersionId, getModelStatusBaseDir());
        // The version directory is created first so that the JSON file can be written on first
        // save.
        DKUFileUtils.mkdirs(savedModelVersionBaseDir);
        logger.infoV("Saving MES monitoring for project %s, Saved Model Version %s, MES %s to file", projectKey, savedModelVersionId, mesMonitoringStatus.id);
        JSON.prettyToFile(mesMonitoringStatus, new File(savedModelVersionBaseDir, mesMonitoringStatus.id + ".json"));
    }

    public void saveMesMonitoringStatus(File mesMonitoringFile, MesMonitoringStatus mesMonitoringStatus) throws IOException {
        // The parent directory name must parse as a full model id; its project key and string form
        // then rebuild the target path under the current base directory.
        FullModelId fullModelId = FullModelId.parse(mesMonitoringFile.getParentFile().getName());
        saveMesMonitoringStatus(fullModelId.getProjectKey(), fullModelId.toString(), mesMonitoringStatus);
    }

    public File getMesMonitoringFile(String projectKey, String fullModelId, String mesId) {
        return UnifiedMonitoringPaths.getMesMonitoring(projectKey, fullModelId, mesId, getModelStatusBaseDir());
    }

    /**
     * Matches by base name only, so "mes1.json" and "mes1.bak" in any version directory both match
     * "mes1".
     */
    public List<File> getMesFiles(String mesId) throws IOException {
        return DKUFileUtils.recursiveListFiles(getModelStatusBaseDir()).stream()
                .filter(file -> FilenameUtils.removeExtension(file.getName()).equals(mesId))
                .collect(Collectors.toList());
    }

    private final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringModelStatusCRUDService");
}
