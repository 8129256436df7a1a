/*
 * Checks that a saved model's active or overridden version has a folder on disk; most methods
 * throw if it does not, while hasValidActiveVersion returns false instead.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.ErrorContext;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public final class SavedModelVersionValidator {

    public static void checkActiveVersion(SavedModel sm) {
        if (StringUtils.isBlank(sm.activeVersion)) {
            throw ErrorContext.iae("No active version in saved model");
        }
        checkVersion(sm, sm.activeVersion);
    }

    private static void checkVersion(SavedModel sm, String versionId) {
        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, versionId);
        if (!activeModelFolder.isDirectory()) {
            throw ErrorContext.iaef("Saved model active version (%s) does not exist", activeModelFolder);
        }
    }

    /**
     * A non-blank override wins and is checked in place of the active version. A blank or null
     * override falls back to activeVersion, which must then be non-blank and have a folder.
     */
    public static String getModelVersionToUse(SavedModel sm, String versionIdOverride) {
        if (StringUtils.isNotBlank(versionIdOverride)) {
            checkVersion(sm, versionIdOverride);
            return versionIdOverride;
        } else {
            checkActiveVersion(sm);
            return sm.activeVersion;
        }
    }

    /**
     * Same conditions as checkActiveVersion, reported as a boolean instead of an error.
     */
    public static boolean hasValidActiveVersion(SavedModel sm) {
        if (StringUtils.isBlank(sm.activeVersion)) {
            return false;
        }
        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
        return activeModelFolder.isDirectory();
    }
}
