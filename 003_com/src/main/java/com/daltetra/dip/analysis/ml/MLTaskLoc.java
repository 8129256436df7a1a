/*
 * Identifies one ML task by analysis project key, analysis id and task id, and resolves every
 * location for that task under the "analysis-data" tree through ApplicationConfigurator.getFile,
 * so the three ids alone decide where split files, session folders and guess.json live. The path
 * methods use the ids as they are; only checkIdsValidity runs them through
 * DKUFileUtils.checkNoPossibleEscape and the optional project check. Split listing and pruning
 * read JSON descriptors and file names in the splits folder, while model listing walks session,
 * preprocessing and model folders. Equality and hashing cover all three ids, so instances can
 * serve as map or set keys.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MLTaskLoc {
    public String analysisProjectKey;
    public String analysisId;
    public String mlTaskId;

    /**
     * Leaves all three ids null; hashCode and equals accept null ids.
     */
    public MLTaskLoc() {
    }
    /**
     * Unlike the no-arg constructor, this one refuses a null id by throwing before any field is
     * set.
     */
    public MLTaskLoc(String analysisProjectKey, String analysisId, String mlTaskId) {
        Preconditions.checkNotNull(analysisProjectKey);
        Preconditions.checkNotNull(mlTaskId);
        Preconditions.checkNotNull(analysisId);
        this.analysisProjectKey = analysisProjectKey;
        this.analysisId = analysisId;
        this.mlTaskId = mlTaskId;
    }

    @Override
    public String toString() {
        return String.format("<MLTaskLoc:%s.%s.%s>", analysisProjectKey, analysisId, mlTaskId);
    }
    public File getDataFolder() {
        return ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId);
    }
    public File getSplitsFolder() {
        return ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "splits");
    }
    public File getAssertionsFolder() {
        return ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "splits", "assertions_masks");
    }
    public File getSessionsFolder() {
        return ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "sessions");
    }
    public File getSessionFolder(String sessionId) {
        return ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "sessions", sessionId);
    }
    public File getSelectionFolder() {
        return ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "selection");
    }
    public File getLastSessionFolder() {
    		return DKUtils.lastFileInSequence(getSessionsFolder(), "s");
  }
    /**
     * Any failure, such as a missing guess.json or content that does not parse as GuessStatus,
     * yields null, so callers must handle a null result.
     */
    public GuessStatus getGuessStatus() {
        try {
            File gsFile = ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "guess.json");
            return JSON.parseFile(gsFile, GuessStatus.class);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * A failed write is only logged at warn level, so the caller cannot tell whether guess.json
     * was updated.
     */
    public void writeGuessStatus(GuessStatus gs) {
        try {
            File gsFile = ApplicationConfigurator.getFile("analysis-data", analysisProjectKey, analysisId, mlTaskId, "guess.json");
            JSON.prettyToFile(gs, gsFile);
        } catch (Exception e) {
            logger.warn("Failed to write guess status", e);
        }
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each null id adds 0, which keeps the hash consistent with equals treating two null ids
        // as equal.
        result = prime * result + ((analysisId == null) ? 0 : analysisId.hashCode());
        result = prime * result + ((analysisProjectKey == null) ? 0 : analysisProjectKey.hashCode());
        result = prime * result + ((mlTaskId == null) ? 0 : mlTaskId.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass never equals a plain MLTaskLoc.
        if (getClass() != obj.getClass())
            return false;
        MLTaskLoc other = (MLTaskLoc) obj;
        if (analysisId == null) {
            if (other.analysisId != null)
                return false;
        } else if (!analysisId.equals(other.analysisId))
            return false;
        if (analysisProjectKey == null) {
            if (other.analysisProjectKey != null)
                return false;
        } else if (!analysisProjectKey.equals(other.analysisProjectKey))
            return false;
        if (mlTaskId == null) {
            if (other.mlTaskId != null)
                return false;
        } else if (!mlTaskId.equals(other.mlTaskId))
            return false;
        return true;
    }
    public void checkIdsValidity(String enforceProjectKey) throws DKUSecurityException {
        // A null enforceProjectKey skips only the project check; the three escape checks still
        // run.
        if (enforceProjectKey != null && !enforceProjectKey.equals(analysisProjectKey)) {
            throw new DKUSecurityException("Analysis must be within project " + enforceProjectKey + ", but was in " + analysisProjectKey);
        }
        DKUFileUtils.checkNoPossibleEscape(analysisProjectKey, "analysisProjectKey");
        DKUFileUtils.checkNoPossibleEscape(analysisId, "analysisId");
        DKUFileUtils.checkNoPossibleEscape(mlTaskId, "mlTaskId");
    }
    public List<String> listSplits() {
        List<String> ret = new ArrayList<>();
        // A missing splits folder gives an empty list rather than an error.
        if (!getSplitsFolder().isDirectory()){
            return ret;
        }
        for (File f: getSplitsFolder().listFiles()) {
            if (f.isFile() && f.getName().endsWith(".json")) {
                // Files that fail to parse are skipped silently, and the id added comes from the
                // descriptor's instanceId, not from the file name.
                try {
                    SplitDesc desc = JSON.parseFile(f, SplitDesc.class);
                    ret.add(desc.instanceId);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }
    public void keepOnlySplits(Set<String> instanceIds) throws IOException {
        // Each kept id protects seven names: for id "abc", train-abc.csv, test-abc.csv,
        // full-abc.csv, their .gz forms and abc.json. An empty set therefore deletes every regular
        // file in the folder.
        Set<String> keptFileNames = new HashSet<>();
        for (String instanceId : instanceIds) {
            keptFileNames.add("train-" + instanceId + ".csv");
            keptFileNames.add("test-" + instanceId + ".csv");
            keptFileNames.add("full-" + instanceId + ".csv");
            keptFileNames.add("train-" + instanceId + ".csv.gz");
            keptFileNames.add("test-" + instanceId + ".csv.gz");
            keptFileNames.add("full-" + instanceId + ".csv.gz");
            keptFileNames.add(instanceId + ".json");
        }
        if (!getSplitsFolder().isDirectory()){
            return;
        }
        for (File f: getSplitsFolder().listFiles()) {
            // Only regular files are candidates, so subfolders such as assertions_masks survive
            // whatever set is passed.
            if (f.isFile() && !keptFileNames.contains(f.getName())) {
                logger.debug("Deleting unkept split file " + f.getName());
                // A failed delete throws IOException and stops the loop, leaving the remaining
                // files in place.
                FileUtils.forceDelete(f);
            }
        }
    }
    public List<FullModelId> listModelIds(String sessionId){
        List<FullModelId> ret = new ArrayList<>();
        File sessionFolder = getSessionFolder(sessionId);
        // Unlike listSplits, a missing session folder is an error rather than an empty result.
        if (!sessionFolder.isDirectory()) {
            throw ErrorContext.iaef("Session does not exist: %s", sessionId);
        }
        for (File preprocFolder : sessionFolder.listFiles()) {
            if (preprocFolder.isDirectory()) {
                for (File modelFolder : preprocFolder.listFiles()) {
                    // Only folders named "m" followed by digits count as models, so "m3" is kept
                    // while "m" or "m3a" is skipped. The order follows listFiles and is not
                    // sorted.
                    if (modelFolder.isDirectory() && modelFolder.getName().matches("m\\d+")) {
                        FullModelId fmi = new FullModelId(this, sessionId, preprocFolder.getName(), modelFolder.getName());
                        try {
                            ret.add(fmi);
                        } catch (Exception e) {
                            logger.warn("Failed to get status for model " + fmi, e);
                        }                        
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Uses the "dku.analysis.guess" category for all of this class's log output, including split
     * deletion and model listing messages.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.guess");
}
