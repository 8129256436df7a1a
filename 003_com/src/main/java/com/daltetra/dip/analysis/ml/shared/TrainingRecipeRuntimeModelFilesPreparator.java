/*
 * Writes a copy of a split descriptor, with its train, test and full paths rewritten, into the
 * model folder as _esplit.json for a training recipe run. Paths become either split/-relative when
 * the run is in a container, or absolute paths under splitFolder otherwise. The deep copy leaves
 * the caller's descriptor unchanged.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public class TrainingRecipeRuntimeModelFilesPreparator {
    /**
     * Prepended to runtime file names, so "_e" + "split.json" gives "_esplit.json".
     */
    protected static final String RUNTIME_FILE_PREFIX = "_e";

    protected final File modelFolder;
    protected final SplitDesc splitDesc;
    protected final File splitFolder;
    protected final boolean runsInContainer;

    public TrainingRecipeRuntimeModelFilesPreparator(File modelFolder, SplitDesc splitDesc, File splitFolder, boolean runsInContainer) {
        this.modelFolder = modelFolder;
        this.splitDesc = splitDesc;
        this.splitFolder = splitFolder;
        this.runsInContainer = runsInContainer;
    }

    /*
     * Dump the "_esplit.json" file, with expanded split paths,
     * within the model folder.
     */
    public void dumpRuntimeFiles() throws IOException {
        SplitDesc expandedSplitDesc = getExpandedSplit(splitDesc, splitFolder, runsInContainer);
        JSON.prettyToFile(expandedSplitDesc, DKUFileUtils.getWithin(modelFolder, RUNTIME_FILE_PREFIX + "split.json"));
    }

    private SplitDesc getExpandedSplit(SplitDesc splitDesc, File splitFolder, boolean runsInContainer) {
        // Copying first keeps the caller's splitDesc paths relative.
        SplitDesc expandedSplitDesc = (SplitDesc) JSON.deepCopy(splitDesc);
        expandedSplitDesc.trainPath = expandPathIfNotNull(expandedSplitDesc.trainPath, splitFolder, runsInContainer);
        expandedSplitDesc.testPath = expandPathIfNotNull(expandedSplitDesc.testPath, splitFolder, runsInContainer);
        expandedSplitDesc.fullPath = expandPathIfNotNull(expandedSplitDesc.fullPath, splitFolder, runsInContainer);
        return expandedSplitDesc;
    }

    private String expandPathIfNotNull(String originalPath, File splitFolder, boolean runsInContainer) {
        // Absent paths stay null in the written file.
        if (originalPath == null) {
            return null;
        }
        if (runsInContainer) {
            // In a container, the split is referenced relative to the "split/" folder
            return "split/" + originalPath;
        }
        // Outside a container, the path is resolved against splitFolder and made absolute; for
        // example, train.csv becomes the absolute path of splitFolder/train.csv.
        File pathFile = DKUFileUtils.getWithin(splitFolder, originalPath);
        return pathFile.getAbsolutePath();
    }
}
