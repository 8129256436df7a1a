package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Adapts the byte-stream formatter calls to Writer-based abstract methods. The header wraps the
 * stream in a charset-encoding BufferedWriter and stores it, and format and footer then write to
 * that stored writer while ignoring their OutputStream argument. Cancel and setOutputSchema are
 * left to subclasses.
 */
public abstract class StringOutputFormatter implements OutputFormatter {
    public StringOutputFormatter(String charset) {
        this.charset = charset;
    }

    /**
     * Starts as a fresh context so subclasses can record warnings before setWarningsContext
     * replaces it.
     */
    protected WarningsContext warningsContext = new WarningsContext();
    private String charset;
    private BufferedWriter bwr;

    @Override
    public void header(ColumnFactory cf, OutputStream os) throws Exception {
        assert charset != null;
        assert os != null;

        // The header must run before format, because format relies on this writer rather than on
        // the stream it is given.
        bwr = new BufferedWriter(new OutputStreamWriter(os, charset));
        header(cf, bwr);
    }

    public abstract void header(ColumnFactory cf, Writer wr) throws Exception;

    @Override
    public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception {
        // If header was never called, bwr is still null here and the subclass receives a null
        // Writer.
        format(row, cf, bwr);
    }

    public abstract void format(Row row, ColumnFactory cf, Writer wr) throws Exception;

    @Override
    public void footer(ColumnFactory cf, OutputStream os) throws Exception {
        // Without a header there is nothing to flush, so the footer is skipped. Closing the
        // BufferedWriter flushes buffered text and closes the wrapped OutputStreamWriter and
        // stream.
        if (bwr != null) {
            footer(cf, bwr);
            bwr.close();
        }
    }

    public abstract void footer(ColumnFactory cf, Writer wr) throws Exception;

    @Override
    public void setWarningsContext(WarningsContext warningsContext) {
        this.warningsContext = warningsContext;
    }
}
