/*
 * Streams a dataset through a serialized preparation script and writes the result to one CSV file
 * in a target folder, returning a split descriptor that names that file and its row count. The
 * constructor stores the inputs and autowires the stream service, and compute then builds the
 * descriptor, opens a counting writer, chains the script pipeline in front of it and pushes the
 * selected rows. The writer is finalized on both success and failure, and on failure the partly
 * written file is deleted before the exception is rethrown.
 */
package com.daltetra.dip.analysis.ml.clustering.extract;

import com.daltetra.dip.analysis.ml.prediction.split.ForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitUtils;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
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

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public class ForcedSampleExtractor implements ForcedSplitGenerator{
	
    /**
     * Set by the autowire call in the constructor rather than by a parameter, so it is only usable
     * once construction has finished.
     */
    @Autowired private ShakerStreamService shakerStreamService;

    private final AuthCtx authCtx;
    
    private Dataset dataset;
    private ClusteringMLTask.ClusterSampling params;
    private File targetFolder;
    private SerializedShakerScript script;
    private Schema preparationOutputSchema;

    public ForcedSampleExtractor(AuthCtx authCtx, Dataset dataset, ClusteringMLTask.ClusterSampling params, SerializedShakerScript script, Schema preparationOutputSchema, File targetFolder) {
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.preparationOutputSchema = preparationOutputSchema;
        this.dataset = dataset;
        this.params = params;
        this.script = script;        
        this.targetFolder = targetFolder;
    }
    
    @Override
    public SplitDesc compute() throws Exception{
 
        SplitDesc newDesc = new SplitDesc();
        newDesc.format = "csv1";
        newDesc.generationDate = System.currentTimeMillis();
        newDesc.cparams = params;
        newDesc.schema = preparationOutputSchema;

        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();
        // The output location is derived from targetFolder by SplitUtils, so repeated calls on the
        // same folder target the same file.
        File fullPath = SplitUtils.getSavedModelFullSetFile(targetFolder);
        CountingProcessorOutput fullWriter =  SplitUtils.getWriterToSingleFile(fullPath, newDesc.schema, cf);
        try {
            // Rows leave the script's pipeline into fullWriter, which counts each row it writes.
            ProcessorOutput fullPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), script, fullWriter, cf, rf);
            UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, fullPipeline, cf, rf);
            // The selection from the sampling parameters limits which dataset rows are pushed.
            ustp.setDatasetSelection(params.selection);
            ustp.push();
        } catch (Exception e) {
            // The writer is finalized even on failure; any error from that is attached as
            // suppressed so the original exception is the one thrown.
            try {
                fullWriter.lastRowEmitted();
            } catch (Exception inner) {
                e.addSuppressed(inner);
            }
            fullPath.delete();
            throw e;
        }
        fullWriter.lastRowEmitted();

        // Only the file name is stored, so the descriptor is read relative to targetFolder.
        newDesc.fullPath = fullPath.getName();
        newDesc.fullRows = fullWriter.getCount();
        
        return newDesc;
    }

}
