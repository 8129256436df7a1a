package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.OutputStream;

/**
 * Writes formatted output on a stream.
 **/
public interface OutputFormatter {
    /**
     * The order is header once, format for each row, then footer or cancel. Each call gets the
     * same stream.
     */
    public void header(ColumnFactory cf, OutputStream os) throws Exception;

    public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception;

    public void footer(ColumnFactory cf, OutputStream os) throws Exception;

    public void cancel(OutputStream os) throws Exception;

    public void setOutputSchema(Schema outSchema);

    /**
     * Pass a new warnings context, for when the output formatter is reused,
     * the new warnings will be stored in this context
     * @param warnings
     */
    public void setWarningsContext(WarningsContext warnings);

    /** Cell coloring to render; formatters without colors ignore it */
    public default void setColoring(TableColoring coloring) {
    }

    /** The in-memory table the coloring is computed on; formatters without colors ignore it */
    public default void setMemTable(Object table) {
    }
}
