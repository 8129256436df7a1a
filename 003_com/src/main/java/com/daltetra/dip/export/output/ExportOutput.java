package com.daltetra.dip.export.output;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.warnings.WarningsContext;

import org.jspecify.annotations.Nullable;

/**
 * Interface to implement to handle exported data
 */
public interface ExportOutput extends AutoCloseable {
    /**
     * Bundle passed through setExportContext. Its fields are public and mutable.
     */
    public static class ExportContext {
        public MemTable table;
        public TableColoring tableColoring;
        public WarningsContext warningsContext;

        public ExportContext(MemTable table, TableColoring tableColoring, WarningsContext warningsContext) {
            this.table = table;
            this.tableColoring = tableColoring;
            this.warningsContext = warningsContext;
        }
    }

    /**
     * The implementations in this package do nothing here and let initialize fail instead.
     */
    void checkFeasability(ExportService.LocalExportJob job) throws Exception;

    /**
     * Optionally provides the in-memory table, coloring and warnings context used when formatting the export.
     */
    default void setExportContext(@Nullable ExportContext context) {

    }

    /**
     * Do some setup work (open a file, create a dataset...)
     */
    void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception;

    /**
     * Exports to target system
     */
    void stream(RowInputStream stream) throws Exception;

    /**
     * Return the number of bytes to set in the exportJob, or -1 if unknown
     */
    long getWrittenBytes() throws Exception;

    /**
     * Redeclared without throws Exception, so callers using try-with-resources need not catch
     * checked exceptions from close.
     */
    @Override
    void close();
}
