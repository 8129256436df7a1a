/*
 * Writes a train set and a test set for one source dataset and returns a SplitDesc that describes
 * them. The constructor stores its inputs, and compute() calls SplitUtils.pushEFSD twice on the
 * same dataset: first with params.efsdTrain, then with params.efsdTest. The descriptor records the
 * format, a timestamp, a copy of params, the schema, both file names and the row counts that
 * pushEFSD returns. The train push runs first, so if it throws, no test file is requested and no
 * descriptor is returned.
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

public class EFSDForcedSplitGenerator implements ForcedSplitGenerator {
    @Autowired private ShakerStreamService shakerStreamService;

    private final AuthCtx authCtx;
    private Dataset dataset;
    private SplitParams params;
    private File targetFolder;
    private List<ScriptStep> scriptSteps;
    private Schema preparationOutputSchema;

    public EFSDForcedSplitGenerator(AuthCtx authCtx, Dataset dataset, SplitParams params, List<ScriptStep> scriptSteps, Schema preparationOutputSchema, File targetFolder) {
        // Runs first so that shakerStreamService is set before compute() passes it to both pushes.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        // Java evaluates this only when assertions are enabled (-ea), so otherwise a different
        // ttPolicy goes unchecked.
        assert params.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET;

        this.preparationOutputSchema = preparationOutputSchema;
        this.dataset = dataset;
        this.params = params;
        this.scriptSteps = scriptSteps;
        this.targetFolder = targetFolder;
    }

    @Override
    public SplitDesc compute() throws Exception {
        SplitDesc newDesc = new SplitDesc();
        newDesc.format = "csv1";
        newDesc.generationDate = System.currentTimeMillis();
        // The descriptor gets a JSON.deepCopy of params instead of the same object the generator
        // keeps.
        newDesc.params = JSON.deepCopy(params);
        newDesc.schema = preparationOutputSchema;

        File trainPath = SplitUtils.getSavedModelTrainSetFile(targetFolder);
        long trainRows = SplitUtils.pushEFSD(authCtx, trainPath, params.efsdTrain, dataset, newDesc.schema, scriptSteps, shakerStreamService);
        // File.getName() keeps only the last path element, so the descriptor stores a name
        // relative to targetFolder, not a full path.
        newDesc.trainPath = trainPath.getName();
        newDesc.trainRows = trainRows;

        File testPath = SplitUtils.getSavedModelTestSetFile(targetFolder);
        // Uses the same dataset, schema and script steps as the train push; only the filter in
        // params.efsdTest differs.
        long testRows = SplitUtils.pushEFSD(authCtx, testPath, params.efsdTest, dataset, newDesc.schema, scriptSteps, shakerStreamService);
        newDesc.testPath = testPath.getName();
        newDesc.testRows = testRows;
        return newDesc;
    }
}
