/*
 * Acts as a placeholder ExportOutput whose real target is supplied later through bind, and
 * forwards calls to that delegate once it is present. initialize blocks, polling until a delegate
 * is bound or the timeout passes, so an export can begin before the producing side attaches. An
 * export context set before binding is kept and handed over at bind time; one set afterwards is
 * forwarded at once. Streaming is refused up front for selections that need more than one pass.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportUtils;

/**
 * Export output that will forward input to a real export output once it is bound.
 */
public class BindableExportOutput implements ExportOutput {

    /**
     * Written by bind and read by the polling loop on another thread, hence volatile; it is set at
     * most once.
     */
    private volatile ExportOutput exportable;
    private volatile long msBindTimeout;

    public BindableExportOutput(long msBindTimeout) {
        this.msBindTimeout = msBindTimeout;
    }

    public ExportOutput getExportable() throws Exception {
        if (exportable == null) {
            throw new Exception("Not ready to stream");
        }
        return exportable;
    }

    /**
     * A second bind throws RuntimeException, so the delegate never changes once set; a context
     * stored earlier is replayed so the delegate receives it whichever call came first.
     */
    public synchronized void bind(ExportOutput exportable) {
        if (this.exportable != null) {
            throw new RuntimeException("Export is already bound");
        }
        this.exportable = exportable;
        if (exportContext != null) {
            this.exportable.setExportContext(exportContext);
        }
    }

    /**
     * Checks every 500 ms for up to msBindTimeout plus 1000 ms; for example a 2000 ms timeout
     * polls for 3000 ms, about six or seven checks counting the final one, before throwing
     * RuntimeException.
     */
    private void waitUntilBound() throws InterruptedException {
        long start = System.currentTimeMillis();
        long current = start;
        // Waits for the bind timeout plus one extra second
        while (current - start < msBindTimeout + 1000) {
            if (exportable != null) {
                return;
            } else {
                Thread.sleep(500);
            }
            current = System.currentTimeMillis();
        }
        if (exportable == null) {
            throw new RuntimeException("No data has been received (timeout expired)");
        }
    }

    // -----------------------------------------
    // Pass thru methods
    // -----------------------------------------

    @Override
    public long getWrittenBytes() throws Exception {
        // Returns -1 rather than failing while nothing is bound.
        if (exportable != null) {
            return exportable.getWrittenBytes();
        } else {
            return -1L;
        }
    }

    @Override
    public void close() {
        if (exportable != null) {
            exportable.close();
        }
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        waitUntilBound();
        exportable.initialize(job, schema, cf);
    }

    @Override
    public void stream(RowInputStream stream) throws Exception {
        // There is no wait here: initialize must already have run and found a bound delegate,
        // otherwise this dereferences a null delegate.
        exportable.stream(stream);
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) throws Exception {
        // Checked on the wrapper itself, before any delegate may exist; the selection must be
        // exportable in a single pass.
        if (!ExportUtils.canExportToStream(job.status.params.selection)) {
            throw new Exception("Sampling method uses more than 1 pass, cannot be streamed (use a temporary file).");
        }
    }

    /**
     * Held so that bind can pass it on when the context arrives before the delegate.
     */
    private ExportContext exportContext;

    @Override
    public void setExportContext(ExportContext exportContext) {
        this.exportContext = exportContext;
        if (exportable != null) {
            exportable.setExportContext(exportContext);
        }
    }
}
