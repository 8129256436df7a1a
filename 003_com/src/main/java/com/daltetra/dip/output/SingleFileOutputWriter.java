package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.fs.FSProvider;

import java.io.IOException;

/**
 * Formats rows into one file of a provider. The file is opened (and replaced) by init, and closed
 * when the last row is emitted or the write is cancelled.
 */
public class SingleFileOutputWriter extends OutputWriter {

    private final FSProvider provider;
    private final String path;
    private final OutputFormatter formatter;
    private StreamOutputWriter writer;

    public SingleFileOutputWriter(FSProvider provider, String path, OutputFormatter formatter) {
        this.provider = provider;
        this.path = path;
        this.formatter = formatter;
    }

    @Override
    public void init(ColumnFactory cf) throws Exception {
        writer = new StreamOutputWriter(provider.write(path), formatter);
        writer.init(cf);
    }

    @Override
    public void emitRow(Row row) throws Exception {
        writer.emitRow(row);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        writer.lastRowEmitted();
    }

    @Override
    public void cancel() throws Exception {
        // Nothing to close when the file was never opened.
        if (writer != null) {
            writer.cancel();
        }
    }

    @Override
    public long writtenBytes() throws IOException {
        return -1;
    }
}
