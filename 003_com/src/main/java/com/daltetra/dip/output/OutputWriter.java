package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;

import java.io.IOException;

/**
 * Writes to a resource defined by a concrete {@link Output}
 * Delegates the formatting to an internal {@link OutputFormatter}
 **/
public abstract class OutputWriter implements ProcessorOutput {

    /**
     * Must run before any row is emitted. StreamOutputWriter keeps the column factory here for the
     * later rows.
     */
    public abstract void init(ColumnFactory cf) throws Exception;

    @Override
    public void setMaxMemoryUsed(long maxMemoryUsed) {
        // Does nothing by default currently
    }

    /**
     * @return the number of bytes written. -1 if not computable
     */
    public abstract long writtenBytes() throws IOException;
}
