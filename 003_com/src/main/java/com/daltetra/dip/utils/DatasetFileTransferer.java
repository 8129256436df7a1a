/*
 * Moves a dataset's rows between the platform and plain files, using the same tab-separated
 * Excel-style CSV format in both directions. dumpDatasetToZip pushes every row of a
 * non-partitioned dataset through a writer that sends its files into a ReadWriteFS under a target
 * path. loadDatasetFromDir first tries to empty the target dataset and picks overwrite or append
 * mode from the outcome. It then reads the directory as a temporary filesystem dataset and streams
 * it into the target. The nested writer routes each output path to the ReadWriteFS.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.PathBasedExtensibleOutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.projects.importexport.BundleCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public class DatasetFileTransferer {
    
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.transfer");

    public void dumpDatasetToZip(AuthCtx authCtx, String projectKey, ReadWriteFS zipWriteFS, RelFile to, Dataset dataset) throws Exception{
        // Only the single non-partitioned location is written, so partitioned datasets are refused
        // up front.
        if(dataset.getPartitioningSchema().isPartitioned()) {
            throw ErrorContext.iaef("Dumping partitioned datasets to zip is not supported: %s", dataset.getFullName());
        }
        final WarningsContext wc = new WarningsContext();
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        // The output folder is computed for a null partition under an empty default scheme,
        // matching the non-partitioned check above.
        String outputDir = FilePartitioner.computePartitionRelPathAsFolder(new Partition(null), new PartitioningScheme());

        CSVFormatConfig outputFormatParams = CSVFormatConfig.getStandardTabExcelFormat();
        // This is split 0 of 1 chunk, so one writer produces all the files. Compression follows
        // the CSV format's own setting, and no read/write options are passed.
        OutputWriter wr = new ResplittableExtensibleReadWriteFSOutputWriter(authCtx, projectKey, zipWriteFS, to, outputDir, 0, 1, "csv", outputFormatParams, dataset.getSchema(),
                wc, Output.WriteMode.APPEND, outputFormatParams.compress, null);
        wr.init(scf);
        try {
            UniversalSingleThreadPusher.push(authCtx, dataset, StreamableDatasetSelection.full(), wr, scf, srf);
            // lastRowEmitted finalizes the output. On any failure the writer is cancelled instead,
            // and the same exception is rethrown.
            wr.lastRowEmitted();
        } catch(Exception e) {
            wr.cancel();
            throw e;
        }
    }

    public void loadDatasetFromDir(AuthCtx authCtx, File srcDir, Dataset dataset, Collection<InfoMessage> messages) throws Exception {
        logger.infoV("Starting to load dataset %s from %s", dataset.getFullName(), srcDir);
        // External datasets are still loaded; the caller only receives a warning in messages.
        if(!dataset.isManaged()) {
            messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_EXTERNAL, "The dataset " + dataset.getFullName() + " is not managed but used for bundled data."));
        }
        // OVERWRITE remains only when the handler reports that it clears output itself, or when
        // the step below throws before switching. Otherwise data is cleared here when the format
        // meta supports it, and the write switches to APPEND even if no clear happened.
        Output.WriteMode mode = Output.WriteMode.OVERWRITE;
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            try {
                if(!dh.outputHandlesClear()) {
                    if(dh.getMeta().handlesClearForOverwriteMode()) {
                        dh.clearAllData();
                    }
                    mode = Output.WriteMode.APPEND;
                }
            } catch(Exception e) {
                // A failed clear does not stop the load. It is logged and reported as a warning,
                // and mode keeps whatever value it had when the exception hit.
                logger.warn("Could not empty dataset first", e);
                messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_NOT_EMPTIED, "Unable to clean dataset " + dataset.getFullName()));
            }
        }
        // Parquet, orcfile, RCFile and SequenceFile datasets are loaded only in APPEND mode. In
        // OVERWRITE mode the load stops here with an exception, before any row is written.
        if((mode != Output.WriteMode.APPEND) &&
                (("parquet".equals(dataset.getFormatType())) || 
                 ("orcfile".equals(dataset.getFormatType())) || 
                 (RCFileFormatMeta.META.getType().equals(dataset.getFormatType())) || 
                 (SequenceFileFormatMeta.META.getType().equals(dataset.getFormatType()))) ) {
            throw new Exception("Unable to load data to dataset " + dataset.getFullName() + " because it couldn't be cleared");
        }
        // The handler is already closed at this point. The streamer writes into the
        // non-partitioned slot with auto-bucketing and the chosen mode.
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, dataset, new Partition(null), scf, new WarningsContext(), mode);
        ProcessorOutput out = streamer.getAsOutput();

        // This throwaway filesystem dataset describes srcDir with the target's schema and the same
        // tab-Excel CSV format that dumpDatasetToZip writes, so files it produced can be read
        // back.
        Dataset inputDataset = new Dataset()
                .withType("Filesystem")
                .withFullName("XXX.source");
        FilesystemDatasetConfig fdc = new FilesystemDatasetConfig();
        fdc.path = srcDir.getAbsolutePath();
        inputDataset.setParams(fdc);
        inputDataset.setSchema(dataset.getSchema());
        inputDataset.setFormatType("csv");
        inputDataset.setFormatParams(CSVFormatConfig.getStandardTabExcelFormat());

        // No selection is given for the source. The lastRowEmitted call below completes the target
        // write once every row from the files has been pushed.
        UniversalSingleThreadPusher.push(authCtx, inputDataset, (StreamableDatasetSelection)null, out, scf, srf);
        logger.info("done, closing output");
        out.lastRowEmitted();
    }

    /**
     * An output writer whose files go directly into a ReadWriteFS, each output path appended as a
     * child of the fixed RelFile.
     */
    public static class ResplittableExtensibleReadWriteFSOutputWriter extends PathBasedExtensibleOutputWriter {
        private final ReadWriteFS provider;
        private final RelFile to;

        public ResplittableExtensibleReadWriteFSOutputWriter(AuthCtx authCtx, String projectKey, ReadWriteFS provider,
                RelFile to, String basePath, int splitId, int nbChunks, String formatType, FormatParams formatParams,
                Schema schema, WarningsContext warningsContext, Output.WriteMode writeMode, String compress, SerializedDataset.ReadWriteOptions readWriteOptions) {
            super(authCtx, projectKey, basePath, splitId, nbChunks, formatType, formatParams, schema, warningsContext, writeMode, compress, readWriteOptions);
            this.provider = provider;
            this.to = to;
        }

        @Override
        protected boolean isTransactionalMode() {
            return false;
        }

        @Override
        protected OutputStream writeToStream(String path) throws IOException {
            return provider.writeStream(to.appendChildPath(path));
        }

        @Override
        protected boolean fileExists(String path) {
            // Every path is reported as absent, whatever the ReadWriteFS holds.
            return false;
        }
    }
}
