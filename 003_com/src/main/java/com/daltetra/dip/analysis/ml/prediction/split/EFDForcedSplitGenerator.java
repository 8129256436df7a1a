/*
 * Produces the train and test CSV files and their split description for the two explicit-filter
 * policies. The constructor picks the train and test split settings from the params according to
 * the policy. `compute` then records a deep copy of the params with the datasets' smart names, and
 * pushes each dataset through `SplitUtils.pushEFD` into files under the target folder. It also
 * records the file names and row counts.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public class EFDForcedSplitGenerator implements ForcedSplitGenerator {
    
    @Autowired
    private ShakerStreamService shakerStreamService;

    private final AuthCtx authCtx;
    private Dataset train;
    private SplitParams.EFDSplit trainSplit;
    private Dataset test;
    private SplitParams.EFDSplit testSplit;
    private SplitParams params;
    private File targetFolder;
    private SerializedShakerScript script;
    private Schema preparationOutputSchema;

    public EFDForcedSplitGenerator(AuthCtx authCtx, Dataset train, Dataset test, SplitParams params, SerializedShakerScript script, Schema preparationOutputSchema, File targetFolder) {
        // Not built by Spring, so injection is requested by hand here; `compute` needs
        // `shakerStreamService` set.
        SpringUtils.getInstance().autowire(this);
        assert(   params.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS
               || params.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET);
        
        this.authCtx = authCtx;
        this.preparationOutputSchema = preparationOutputSchema;
        this.train = train;
        this.test = test;
        this.params = params;
        this.script = script;
        this.targetFolder = targetFolder;

        // Any other policy leaves both split settings null; `compute` rejects such policies
        // anyway.
        switch (params.ttPolicy) {
            case EXPLICIT_FILTERING_SINGLE_DATASET:
                trainSplit = params.efsdTrain;
                testSplit = params.efsdTest;
                break;
            case EXPLICIT_FILTERING_TWO_DATASETS:
                trainSplit = params.eftdTrain;
                testSplit = params.eftdTest;
                break;
            default:
                break;
        }
    }

    @Override
    public SplitDesc compute() throws Exception {
        SplitDesc newDesc = new SplitDesc();
        newDesc.format = "csv1";
        newDesc.generationDate = System.currentTimeMillis();

        // Deep copy, so writing smart names into the descriptor leaves this generator's own params
        // untouched.
        newDesc.params = (SplitParams) JSON.deepCopy(params);
        switch (newDesc.params.ttPolicy) {
            case EXPLICIT_FILTERING_SINGLE_DATASET:
                // Single-dataset mode records only the train dataset's name, made relative to the
                // script's context project.
                newDesc.params.efsdDatasetSmartName = train.getSmartName(script.contextProjectKey);
                break;
            case EXPLICIT_FILTERING_TWO_DATASETS:
                newDesc.params.eftdTrain.datasetSmartName = train.getSmartName(script.contextProjectKey);
                newDesc.params.eftdTest.datasetSmartName = test.getSmartName(script.contextProjectKey);
                break;
            default:
                throw new NotImplementedException("Unexpected train/test policy: " + newDesc.params.ttPolicy);
        }

        // Both pushes use this schema, so the train and test files share one column layout.
        newDesc.schema = preparationOutputSchema;

        // Train is written before test; if the train push fails, no test file is written.
        File trainPath = SplitUtils.getSavedModelTrainSetFile(targetFolder);
        long trainRows = SplitUtils.pushEFD(authCtx, trainPath, trainSplit, train, newDesc.schema, script, shakerStreamService);
        // Only the file name is stored, so readers resolve it against the same target folder.
        newDesc.trainPath = trainPath.getName();
        newDesc.trainRows = trainRows;

        File testPath = SplitUtils.getSavedModelTestSetFile(targetFolder);
        long testRows = SplitUtils.pushEFD(authCtx, testPath, testSplit, test, newDesc.schema, script, shakerStreamService);
        newDesc.testPath = testPath.getName();
        newDesc.testRows = testRows;

       return newDesc;
    }
}
