/*
 * Resolves which version of a saved model to use: either the configured active version, or the
 * usable version whose training ended last. Subclasses define which versions are usable, and
 * version folders can also be listed straight from disk.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public abstract class SMMgmtService {
    public abstract List<FullModelId> listUsableVersions(SavedModel sm);

    /**
     * Throws through ErrorContext.iae when activeVersion is blank, or when the id built from it is
     * not usable.
     */
    public FullModelId getActiveVersionFMI(SavedModel sm) {
        if (StringUtils.isBlank(sm.activeVersion)) {
            throw ErrorContext.iae(String.format("No active version for model %s", sm.getId()));
        }
        FullModelId activeFmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        if (!activeFmi.isModelUsable()) {
            throw ErrorContext.iae(String.format("Did not find active version %s for model %s", sm.activeVersion, sm.getId()));
        }
        return activeFmi;
    }

    public FullModelId getLatestVersionFMI_NT(SavedModel sm) {
        // Must be called with no transaction attached. Agents and retrieval augmented LLMs are
        // refused before any version is listed.
        TransactionContext.assertNoAttachedTransaction();
        if (sm.savedModelType.isAgent()) {
            throw new IllegalArgumentException("Getting latest fmi is not supported for Agents");
        }
        if (sm.savedModelType.isRetrievalAugmentedLlm()) {
            throw new IllegalArgumentException("Getting latest fmi is not supported for Retrieval Augmented LLMs");
        }
        FullModelId latestFmi = null;
        long lastEndTime = 0;
        for (FullModelId fmi : listUsableVersions(sm)) {
            Optional<ModelTrainInfo> trainInfo = fmi.getTrainModelInfo();
            if (trainInfo.isPresent()) {
                long fmiEndTime = trainInfo.get().endTime;
                // The strict comparison starts from 0, so versions with no train info or an
                // endTime of 0 or less are never picked, and on equal end times the first one
                // listed wins. For example, end times 100, 250, 250 select the second version.
                if (fmiEndTime > lastEndTime) {
                    latestFmi = fmi;
                    lastEndTime = fmiEndTime;
                }
            }
        }
        if (latestFmi != null) {
            return latestFmi;
        } else {
            throw ErrorContext.iae(String.format("Did not find latest version for model %s", sm.getId()));
        }
    }

    public static List<File> listVersionFolders(SavedModel savedModel) {
        File baseFolder = MLPaths.savedModelVersionsFolder(savedModel);
        if (!baseFolder.isDirectory()) {
            return Collections.emptyList();
        }

        // listFiles returns null on an I/O error. The returned list is unmodifiable, and its order
        // is not guaranteed.
        File[] versionFolders = baseFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES);
        if (versionFolders == null) {
            return Collections.emptyList();
        }

        return List.of(versionFolders);
    }
}
