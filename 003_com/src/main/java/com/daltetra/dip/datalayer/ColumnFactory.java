package com.daltetra.dip.datalayer;

/**
 * Creates, finds and orders the columns of a row set. Columns come back in display order from
 * columns().
 */
public interface ColumnFactory {

    /** The column of that name, created (at the end) if it does not exist yet. */
    Column column(String name);

    Column column(String name, Processor.ProcessorRole role);

    /** The column of that name, or null if it does not exist. */
    Column getColumn(String name);

    /** The column newCol, created just after the column before if it does not exist yet. */
    Column columnAfter(String before, String newCol);

    Column columnAfter(String before, String newCol, Processor.ProcessorRole role);

    /** The column newCol, created just before the column after if it does not exist yet. */
    Column columnBefore(String after, String newCol);

    Column columnBefore(String after, String newCol, Processor.ProcessorRole role);

    /** The column following current in display order, or null. */
    Column getColumnAfter(String current);

    void deleteColumn(String name);

    void moveAtStart(String name);

    void moveAtEnd(String name);

    void moveBefore(String after, String name);

    void moveAfter(String before, String name);

    Iterable<Column> columns();
}
