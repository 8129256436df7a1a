/*
 * Writes the shared runtime model files and then, if assertion parameters were given, a copy of
 * them with each assertion's mask path pointed at the evaluation data into "_eassertions.json" in
 * the model folder. The constructor hands the folder, split and container settings to the parent
 * and keeps the assertions and operation mode for the dump.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.TrainingRecipeRuntimeModelFilesPreparator;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public class TabularPredictionTrainingRecipeRuntimeModelFilesPreparator extends TrainingRecipeRuntimeModelFilesPreparator {

    /**
     * When null, no assertions file is written.
     */
    private final MLAssertionsParams assertionsParams;
    private final AbstractPredictionTrainingRecipePayloadParams.OperationMode operationMode;

    public TabularPredictionTrainingRecipeRuntimeModelFilesPreparator(File modelFolder, SplitDesc splitDesc, File splitFolder, boolean runsInContainer, MLAssertionsParams assertionsParams, AbstractPredictionTrainingRecipePayloadParams.OperationMode operationMode) {
        super(modelFolder, splitDesc, splitFolder, runsInContainer);
        this.assertionsParams = assertionsParams;
        this.operationMode = operationMode;
    }

    @Override
    public void dumpRuntimeFiles() throws IOException {
        // The parent's files come first; if the parent throws, no assertions file is written.
        super.dumpRuntimeFiles();
        if (this.assertionsParams != null) {
            MLAssertionsParams expandedMLAssertionsParams = getExpandedAssertionsParams(this.assertionsParams, splitDesc, splitFolder, operationMode, runsInContainer);
            JSON.prettyToFile(expandedMLAssertionsParams, DKUFileUtils.getWithin(modelFolder, "_eassertions.json"));
        }
    }

    /**
     * Works on a deep copy, so the caller's assertion parameters are never altered.
     */
    private MLAssertionsParams getExpandedAssertionsParams(MLAssertionsParams assertionsParams, SplitDesc splitDesc, File splitsFolder, AbstractPredictionTrainingRecipePayloadParams.OperationMode operationMode, boolean runsInContainer) {
        MLAssertionsParams expandedAssertions = JSON.deepCopy(assertionsParams); // clone
        // use the test set in split-only mode, the full dataset otherwise
        final String testPath = operationMode == AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_ONLY ? splitDesc.testPath : splitDesc.fullPath;
        for (MLAssertionsParams.MLAssertion assertion : expandedAssertions.assertions) {
            // Inside a container, the path is set against the fixed "split" label instead of the
            // local splits folder.
            if (runsInContainer) {
                assertion.setMaskPathForContainer("split", testPath);
            } else {
                assertion.setMaskPath(splitsFolder, testPath);
            }
        }
        return expandedAssertions;
    }
}
