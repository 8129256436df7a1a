/*
 * Exposes a LinoReader as a ColumnFactory in which only getColumn has an effect. getColumn reads
 * the column header by name and returns a new in-memory column that carries just that name and
 * real type. All other lookups and creators return null, and the delete and move methods do
 * nothing, so only getColumn takes part in the flow.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;

public class LinoColumnFactory implements ColumnFactory {
    /**
     * This reader is the only source of column metadata.
     */
    private final LinoReader linoReader;

    public LinoColumnFactory(LinoReader linoReader) {
        this.linoReader = linoReader;
    }

    @Override
    public Column column(String name) {
        return null;
    }

    @Override
    public Column column(String name, Processor.ProcessorRole role) {
        return null;
    }

    @Override
    public Column getColumn(String name) {
        // The header comes from the reader; this method adds no handling for unknown names.
        LinoMetaFile.ColumnHeader colHeader = linoReader.getColHeader(name);
        // Each call builds a fresh MemColumn and sets only its schema column. No row values are
        // loaded from the reader here.
        MemColumn memColumn = new MemColumn();
        memColumn.datasetSchemaColumn =
                new SchemaColumn(colHeader.name, colHeader.realType);
        return memColumn;
    }

    @Override
    public Column columnAfter(String before, String after) {
        return null;
    }

    @Override
    public Column columnAfter(String before, String after, Processor.ProcessorRole role) {
        return null;
    }

    @Override
    public Column columnBefore(String after, String newCol) {
        return null;
    }

    @Override
    public Column columnBefore(String after, String newCol, Processor.ProcessorRole role) {
        return null;
    }

    @Override
    public Column getColumnAfter(String current) {
        return null;
    }

    @Override
    public void deleteColumn(String name) {

    }

    @Override
    public void moveAtStart(String name) {

    }

    @Override
    public void moveAtEnd(String name) {
    }

    @Override
    public void moveBefore(String after, String name) {
    }

    @Override
    public void moveAfter(String before, String name) {
    }

    @Override
    public Iterable<Column> columns() {
        return null;
    }
}
