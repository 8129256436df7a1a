package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.stream.EnrichedInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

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
        OutputStream os = provider.write(path);
        // Gzipped when the file's name says so, as readers tell its compression
        if (EnrichedInputStream.Compression.getCompression(path) == EnrichedInputStream.Compression.GZIP) {
            os = new GZIPOutputStream(os);
        }
        writer = new StreamOutputWriter(os, formatter);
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
