/*
 * Feeds rows through an OutputFormatter onto a caller-supplied OutputStream. The order is init
 * first (header), then emitRow for each row, then exactly one of lastRowEmitted or cancel, and
 * both of those close the stream.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;

import java.io.IOException;
import java.io.OutputStream;

public class StreamOutputWriter extends OutputWriter {

    private OutputStream os;

    private ColumnFactory cf;
    private OutputFormatter formatter;

    public StreamOutputWriter(OutputStream os, OutputFormatter formatter) {
        this.os = os;
        this.formatter = formatter;
    }

    @Override
    public void init(ColumnFactory cf) throws Exception {
        // Kept so that emitRow and the footer pass the same ColumnFactory the header saw.
        this.cf = cf;
        formatter.header(cf, os);
    }

    @Override
    public void emitRow(Row row) throws Exception {
        formatter.format(row, cf, os);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        // The finally block closes the stream even when footer throws, so a formatting failure
        // does not leak it.
        try {
            formatter.footer(cf, os);
        } finally {
            os.close();
        }
    }

    @Override
    public void cancel() throws Exception {
        // Same pattern as lastRowEmitted: the formatter cleans up, and the stream is closed
        // regardless.
        try {
            formatter.cancel(os);
        } finally {
            os.close();
        }
    }

    @Override
    public long writtenBytes() throws IOException {
        // Hard to tell
        return -1;
    }
}
