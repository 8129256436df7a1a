/*
 * Writes one split of a dataset partition as RCFile data by giving the shared HiveFileOutputWriter
 * Hive's RCFileOutputFormat and the rc file extension. The writer from getWriter is an inner
 * object that reads the provider, dataset, partition, split, warnings and config of this instance.
 * list asks a live writer for the files it is still writing. recoverList rebuilds the list of
 * uncommitted paths from the provider and split alone, with no writer needed.
 */
package com.daltetra.dip.input.formats.hive.rcfile;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.hive.HiveFileOutputWriter;
import com.daltetra.dip.output.CanListFilesWrittenTo;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.hive.ql.io.RCFileOutputFormat;
import org.apache.hadoop.io.Writable;

public class RCFileOutput implements Output, CanListFilesWrittenTo {
    private final Partition targetPartition;
    private final int targetSplit;
    private final RCFileFormatConfig config;
    private final WarningsContext warningsContext;
    private final HDFSProvider provider;
    private final Dataset dataset;

    public RCFileOutput(HDFSProvider provider, Dataset dataset, Partition targetPartition, int targetSplit, RCFileFormatConfig config, WarningsContext warningsContext) {
        this.provider = provider;
        this.dataset = dataset;
        this.targetPartition = targetPartition;
        this.targetSplit = targetSplit;
        // config and warningsContext must not be null, and a null one fails here at construction.
        // The other arguments are stored without a check.
        this.config = Preconditions.checkNotNull(config);
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
    }

    public OutputWriter getWriter(Output.WriteMode mode) throws IOException, DKUSecurityException {
        // Appending is the only expected mode. The check runs only when assertions are enabled.
        assert mode == Output.WriteMode.APPEND;
        return new RCFileOutput.RCFileOutputWriter();
    }

    public class RCFileOutputWriter extends HiveFileOutputWriter {
        public RCFileOutputWriter() throws DKUSecurityException, IOException {
            super(provider, dataset, targetPartition, targetSplit, warningsContext, config);
        }

        protected String getFileExtension() {
            return "rc";
        }

        protected HiveOutputFormat<? extends Writable, ? extends Writable> getFileOutputFormat() {
            return (HiveOutputFormat) new RCFileOutputFormat();
        }
    }

    @Override
    public List<String> list(OutputWriter writer) throws IOException, InterruptedException {
        // The writer must come from getWriter, or this cast throws ClassCastException.
        return ((HiveFileOutputWriter)writer).gatherWritesInProgress();
    }

    @Override
    public List<String> recoverList() throws IOException, CodedException, DKUSecurityException {
        return HiveFileOutputWriter.gatherPathsWrittenToAndNotCommitted(provider, targetSplit);
    }
}
