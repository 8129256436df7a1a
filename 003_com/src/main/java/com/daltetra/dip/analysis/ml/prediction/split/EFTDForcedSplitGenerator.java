/*
 * Builds a train/test split from two separate datasets and returns a SplitDesc that describes the
 * files it writes. The constructor keeps both datasets and the shared inputs, and compute() calls
 * SplitUtils.pushEFTD once per dataset. The train dataset is paired with params.eftdTrain, and the
 * test dataset with params.eftdTest. Both files are written under targetFolder with the same
 * preparation schema and script steps. The descriptor takes the file names and the row counts that
 * each push returns, with train handled before test.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EFTDForcedSplitGenerator implements ForcedSplitGenerator {
    @Autowired private ShakerStreamService shakerStreamService;
    private final AuthCtx authCtx;
    private Dataset train;
    private Dataset test;
    private SplitParams params;
    private File targetFolder;
    private List<ScriptStep> scriptSteps;
    private Schema preparationOutputSchema;

    public EFTDForcedSplitGenerator(AuthCtx authCtx, Dataset train, Dataset test, SplitParams params, List<ScriptStep> scriptSteps, Schema preparationOutputSchema, File targetFolder) {
        // Must come before compute(), which hands shakerStreamService to SplitUtils.
        SpringUtils.getInstance().autowire(this);
        // Checked only with assertions enabled; the check also reads params.ttPolicy, so a null
        // params fails here only in that mode.
        assert params.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS;
        this.authCtx = authCtx;
        this.preparationOutputSchema = preparationOutputSchema;

        this.train = train;
        this.test = test;
        this.params = params;
        this.scriptSteps = scriptSteps;
        this.targetFolder = targetFolder;
    }

    @Override
    public SplitDesc compute() throws Exception {
        SplitDesc newDesc = new SplitDesc();
        newDesc.format = "csv1";
        // Wall-clock time in epoch milliseconds, taken before either file is written.
        newDesc.generationDate = System.currentTimeMillis();
        newDesc.params = JSON.deepCopy(params);
        newDesc.schema = preparationOutputSchema;

        File trainPath = SplitUtils.getSavedModelTrainSetFile(targetFolder);
        // The returned long becomes trainRows; the name of the written file goes into trainPath.
        long trainRows = SplitUtils.pushEFTD(authCtx, trainPath, params.eftdTrain, train, newDesc.schema, scriptSteps, shakerStreamService);
        newDesc.trainPath = trainPath.getName();
        newDesc.trainRows = trainRows;

        File testPath = SplitUtils.getSavedModelTestSetFile(targetFolder);
        // Reads from the separate test dataset with its own filter, but uses the same schema and
        // steps as the train push.
        long testRows = SplitUtils.pushEFTD(authCtx, testPath, params.eftdTest, test, newDesc.schema, scriptSteps, shakerStreamService);
        newDesc.testPath = testPath.getName();
        newDesc.testRows = testRows;
        return newDesc;
    }
}
