/*
 * Gathers helpers shared by split generators. It names the train, test and full files for ML tasks
 * and saved models, and builds a writer that produces a counted tab-separated CSV file. It also
 * pushes a filtered dataset selection through the script into one file, and provides splitters
 * that send each row to a train or test output.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.SingleFileOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.Random;

public class SplitUtils {
    /**
     * Read once at class load; turning it off drops the .gz suffix from every name built below.
     */
    static boolean gzipSplits = ApplicationConfigurator.getParams().getBoolParam("dku.ml.splits.gzip", true);
    private static String gzExt = gzipSplits ? ".gz" : "" ;

    

    public static File getMlTaskTrainSetFile(MLTaskLoc taskLoc, String instanceId) {
        // With gzip on and instance id abc, this gives train-abc.csv.gz in the task's splits
        // folder.
        return new File(taskLoc.getSplitsFolder(), "train-" + instanceId + ".csv" + gzExt);
    }

    public static File getMlTaskTestSetFile(MLTaskLoc taskLoc, String instanceId) {
        return new File(taskLoc.getSplitsFolder(), "test-" + instanceId + ".csv" + gzExt);
    }
    
    public static File getMlTaskFullSetFile(MLTaskLoc taskLoc, String instanceId) {
        return new File(taskLoc.getSplitsFolder(), "full-" + instanceId + ".csv" + gzExt);
    }
    
    /**
     * Saved-model files use fixed names inside the given folder, with no instance id.
     */
    public static File getSavedModelTrainSetFile(File splitFolder) {
        return new File(splitFolder, "train.csv" + gzExt);
    }
    
    public static File getSavedModelTestSetFile(File splitFolder) {
        return new File(splitFolder, "test.csv" + gzExt);
    }
    
    public static File getSavedModelFullSetFile(File splitFolder) {
        return new File(splitFolder, "full.csv" + gzExt);
    }

    public static CountingProcessorOutput getWriterToSingleFile(File outputFile, Schema schema, ColumnFactory factory) throws Exception {
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        CSVOutputFormatter testFormatter = new CSVOutputFormatter(config);
        testFormatter.setOutputSchema(schema);
        // A filesystem rooted at / lets the file's absolute path be used as is.
        SingleFileOutputWriter testWriter = new SingleFileOutputWriter(LocalFSProvider.makeFSProviderOnRoot("/"), outputFile.getAbsolutePath(), testFormatter);
        testWriter.init(factory);
        // The counting wrapper tallies rows written, so callers can record row counts in the
        // descriptor.
        return new CountingProcessorOutput(testWriter);
    }

    public static long pushEFD(AuthCtx authCtx, File splitPath, SplitParams.EFDSplit split, Dataset dataset, Schema outputSchema, SerializedShakerScript script,
            ShakerStreamService shakerStreamService) throws Exception {
        StreamColumnFactory cf = new StreamColumnFactory();
        StreamRowFactory rf = new StreamRowFactory();
        CountingProcessorOutput splitWriter = SplitUtils.getWriterToSingleFile(splitPath, outputSchema, cf);
        ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), script, splitWriter, cf, rf);
        // The selection is copied before its filter is replaced, so split.selection is left as it
        // was.
        StreamableDatasetSelection sel = JSON.deepCopy(split.selection);
        sel.filter = split.filter;
        UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, trainPipeline, cf, rf); // Don't shake here, shaking is done by the processor output
        ustp.setDatasetSelection(sel);
        try {
            // Rows flow from the pusher into the script pipeline and then into the writer; end of
            // input is signalled only after a complete push.
            ustp.push();
            trainPipeline.lastRowEmitted();
        } catch (Exception e) {
            // If cancelling also fails, that error is attached as suppressed so the original cause
            // is what gets rethrown.
            try {
                trainPipeline.cancel();
            } catch (Exception ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }

        // Returns the number of rows written after the script, not the number read.
        return splitWriter.getCount();
    }

    /**
     * Lifecycle calls are passed on to train and then test; subclasses only decide where each row
     * goes.
     */
    public static abstract class AbstractSplitter implements ProcessorOutput {
        protected double ratio;

        ProcessorOutput train;
        ProcessorOutput test;

        @Override
        public void lastRowEmitted() throws Exception {
            train.lastRowEmitted();
            test.lastRowEmitted();
        }

        @Override
        public void cancel() throws Exception {
            train.cancel();
            test.cancel();
        }

        @Override
        public void setMaxMemoryUsed(long size) {
            train.setMaxMemoryUsed(size);
            test.setMaxMemoryUsed(size);
        }
    }

    public static class RandomSplitter extends AbstractSplitter {

        RandomSplitter(ProcessorOutput train, ProcessorOutput test, long seed, double ratio) {
            this.train = train;
            this.test = test;
            this.ratio = ratio;
            // The Random field initializer runs before this body, so the seed takes effect; the
            // same seed and row order give the same split.
            this.random.setSeed(seed);
        }

        Random random = new Random();

        @Override
        public void emitRow(Row row) throws Exception {
            // nextDouble lies in [0, 1), so ratio 0.8 sends about 80% of rows to train, ratio 0
            // sends all rows to test, and ratio 1 sends all to train.
            double rnd = random.nextDouble();
            if (rnd < ratio) {
                train.emitRow(row);
            } else {
                test.emitRow(row);
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.ml.splits.utils");
}
