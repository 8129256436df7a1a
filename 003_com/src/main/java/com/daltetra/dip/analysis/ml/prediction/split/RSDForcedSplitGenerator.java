/*
 * Produces a random single-dataset train/test split, a full set, or both, into a saved-model
 * target folder, streaming dataset rows through the preparation script. compute fills a new
 * descriptor with format, timestamp, copied params and the preparation output schema. Depending on
 * streamAll and the operation mode, it pushes the dataset through a random splitter feeding two
 * script pipelines, pushes it straight into a full-set pipeline, or does both, reading the dataset
 * once per branch. Each branch records file names and row counts from its counting writers.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionTrainingRecipePayloadParams.OperationMode;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.SplitParams.TrainTestPolicy;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.EnumSet;

import org.springframework.beans.factory.annotation.Autowired;

public class RSDForcedSplitGenerator implements ForcedSplitGenerator  {

    /**
     * Injected by the autowire call in the constructor, not by the container creating the
     * instance.
     */
    @Autowired
    private ShakerStreamService shakerStreamService;

    private final AuthCtx authCtx;

    private final Dataset dataset;
    private final SplitParams params;
    private final File targetFolder;
    private final SerializedShakerScript script;
    private final Schema preparationOutputSchema;
    /**
     * Selects which of the two output branches compute runs, together with params.streamAll.
     */
    private final OperationMode operationMode;

    public RSDForcedSplitGenerator(AuthCtx authCtx, Dataset dataset, SplitParams params,
    								SerializedShakerScript script, Schema preparationOutputSchema, 
    								File targetFolder, OperationMode operationMode) {
        // Must run before compute, which needs shakerStreamService; an instance built with new
        // gets no injection otherwise.
        SpringUtils.getInstance().autowire(this);
        // Checked only when assertions are enabled; otherwise another policy passes unnoticed.
        assert params.ttPolicy == TrainTestPolicy.SPLIT_SINGLE_DATASET;

        this.authCtx = authCtx;
        this.preparationOutputSchema = preparationOutputSchema;
        this.dataset = dataset;
        this.params = params;
        this.script = script;
        this.targetFolder = targetFolder;
        this.operationMode = operationMode;
    }

    @Override
    public SplitDesc compute() throws Exception {
        SplitDesc newDesc = new SplitDesc();

        // DOCUMENT ATTRIBUTES
        newDesc.format = "csv1";
        // Epoch milliseconds at the time compute starts.
        newDesc.generationDate = System.currentTimeMillis();
        newDesc.params = JSON.deepCopy(params);
        // Resolved relative to the script's context project and stored only in the copied params.
        newDesc.params.ssdDatasetSmartName = dataset.getSmartName(script.contextProjectKey);
        // The files hold rows after the script ran, so they are described by the preparation
        // output schema.
        newDesc.schema = preparationOutputSchema;

        // OPERATION
        if (!params.streamAll && 
        			EnumSet.of(OperationMode.TRAIN_SPLITTED_AND_FULL, OperationMode.TRAIN_SPLITTED_ONLY).contains(operationMode)) {
        
            ColumnFactory cf = new StreamColumnFactory();
            // Example: TRAIN_SPLITTED_AND_FULL with streamAll false runs this branch and the
            // full-set branch below, so the dataset is pushed twice.
            RowFactory rf = new StreamRowFactory();

            File trainPath = SplitUtils.getSavedModelTrainSetFile(targetFolder);
			CountingProcessorOutput trainWriter = SplitUtils.getWriterToSingleFile(trainPath, newDesc.schema, cf);
            // Train and test each get their own script pipeline, so rows are split first and
            // prepared afterwards on each side.
            ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(
                    authCtx, dataset.getProjectKey(), script, trainWriter, cf, rf);

            File testPath = SplitUtils.getSavedModelTestSetFile(targetFolder);
			CountingProcessorOutput testWriter = SplitUtils.getWriterToSingleFile(testPath, newDesc.schema, cf);
            ProcessorOutput testPipeline = shakerStreamService.getProcessorOutput(
                    authCtx, dataset.getProjectKey(), script, testWriter, cf, rf);

            // Takes the seed and training ratio from params and feeds the two pipelines given to
            // it.
            SplitUtils.RandomSplitter splitter = new SplitUtils.RandomSplitter(trainPipeline, testPipeline, params.ssdSeed, params.ssdTrainingRatio);
            UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, 
            		splitter, cf, rf);
            // The selection limits which dataset rows the pusher sends.
            ustp.setDatasetSelection(params.ssdSelection);
            try {
                ustp.push();
            } catch (Exception e) {
                // On a failed push both pipelines are cancelled instead of ended, and the error is
                // rethrown.
                trainPipeline.cancel();
                testPipeline.cancel();
                throw e;
            }
            // Ends the stream on the splitter, which is the push target, only after the push
            // succeeded.
            splitter.lastRowEmitted();

            // Only file names are stored; the files live in targetFolder.
            newDesc.trainPath = trainPath.getName();
            newDesc.testPath = testPath.getName();
            
            // Counts are read after the stream is ended, so they cover all rows written.
            newDesc.trainRows = trainWriter.getCount();
            newDesc.testRows = testWriter.getCount();
        }
        
        if (params.streamAll || 
        		EnumSet.of(OperationMode.TRAIN_FULL_ONLY, OperationMode.TRAIN_SPLITTED_AND_FULL,OperationMode.TRAIN_KFOLD).contains(operationMode)) {
            ColumnFactory cf = new StreamColumnFactory();
            RowFactory rf = new StreamRowFactory();

            File fullPath = SplitUtils.getSavedModelFullSetFile(targetFolder);
			CountingProcessorOutput fullWriter = SplitUtils.getWriterToSingleFile(fullPath, newDesc.schema, cf);
			ProcessorOutput fullPipeline = shakerStreamService.getProcessorOutput(
                    authCtx, dataset.getProjectKey(), script, fullWriter, cf, rf);
            
            // No splitter here: every selected row goes into the single full-set pipeline.
            UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, 
            		fullPipeline, cf, rf);
            ustp.setDatasetSelection(params.ssdSelection);
            try {
                ustp.push();
            } catch (Exception e) {
                fullPipeline.cancel();
                throw e;
            }
            // Ends the full pipeline directly, since it is the push target.
            fullPipeline.lastRowEmitted();

            newDesc.fullPath = fullPath.getName();
            newDesc.fullRows = fullWriter.getCount();
        }
        

        // Fields of a branch that did not run keep the defaults of a new SplitDesc.
        return newDesc;
    }
}
