/*
 * Keeps one spill file in its own folder, where sorted rows are written in batches and later read
 * back. The constructor opens a writing channel and a separate read-only channel on that file, and
 * registers both for cleanup. spill appends a batch and numbers its rows from a running total.
 * newReader hands out readers that all share the read channel, and doneWriting closes the writer.
 * close releases every registered resource and then deletes the whole folder.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.utils.SpilledRowsWithPositions;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/***
 * Spill file storage shared by all SortingRows of a Sorter.
 */
public class SpilledRowsStorage implements AutoCloseable {
    /**
     * Owned by this storage: close deletes it along with everything inside it.
     */
    private final File folder;

    private final SimpleRowsFileWriter spills;
    private final Path spillsPath;
    /**
     * Every closeable this storage opens, including each reader from newReader; close walks them
     * in insertion order.
     */
    private final List<AutoCloseable> mess = Lists.newArrayList();
    private final BufferFiller bufferFiller;
    private final Sorter.MergeSortParams mergeSortParams;
    private final List<Column> columns;
    /**
     * Maps each column name to its position in columns; if a name appears twice, the later
     * position wins while both columns stay in the list.
     */
    private final Map<String, Integer> columnIndices;

    /**
     * Running total of rows spilled across all batches, used as the starting number of the next
     * batch.
     */
    private long spilledCount = 0;
    /**
     * Resolves each schema column to its factory column, in schema order, giving the column list
     * the constructor expects.
     */
    public static List<Column> factoryColumnsOfSchema(ColumnFactory cf, Schema schema) {
        List<Column> columns = Lists.newArrayList();
        for (SchemaColumn column : schema.getColumns()) {
            columns.add(cf.column(column.getName()));
        }
        return columns;
    }

    public SpilledRowsStorage(File folder, List<Column> spilledColumns, Sorter.MergeSortParams mergeSortParams) throws IOException {
        this.folder = folder;
        this.mergeSortParams = mergeSortParams;
        columns = Lists.newArrayList();
        columnIndices = Maps.newHashMap();
        for (Column column: spilledColumns) {
            columnIndices.put(column.getName(), columns.size());
            columns.add(column);
        }

        if (!folder.exists()) {
            DKUFileUtils.mkdirs(folder);
        }

        // Any earlier content of the spills file is truncated; a second, read-only channel on the
        // same path backs every reader.
        spillsPath = new File(folder, "spills").toPath();
        FileChannel fc = FileChannel.open(spillsPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        spills = new SimpleRowsFileWriter(fc, columns);
        mess.add(spills);

        bufferFiller = new BufferFiller(FileChannel.open(spillsPath, StandardOpenOption.READ));
        mess.add(bufferFiller);
    }

    /**
     * Gives the row the same column list and name-to-position map used for the spill file.
     */
    public SortingRow handle(Row row) {
        return new SortingRow(row, columns, columnIndices);
    }

    /**
     * Writes rows into the spill file
     * @param rows the rows to spill
     * @return the SpilledRows metadata to be able to retrieve the rows again
     * @throws Exception in case of IO failures
     */
    public SpilledRows spill(List<NumberedRow> rows) throws Exception{
        return spill(rows, false).spilledRows;
    }

    public SpilledRowsWithPositions spillWithPositions(List<NumberedRow> rows) throws Exception {
        return spill(rows, true);
    }

    /**
     * Batches are numbered consecutively: a first batch of 3 rows starts at 0, so the next batch
     * starts at 3.
     */
    private SpilledRowsWithPositions spill(List<NumberedRow> rows, boolean saveRowsPositions) throws Exception {
        SpilledRows spilledRows = new SpilledRows();
        Map<Long, Long> rowsPositions = spilledRows.spill(spills, rows, spilledCount, saveRowsPositions);
        spilledCount += rows.size();
        return new SpilledRowsWithPositions(spilledRows, rowsPositions);
    }

    /**
     * Returns a reader that allows to iterate over rows spilled to this file.
     * @param rfOutput output Rows are extracted in this factory
     * @param cfOutput output Columns are extracted in this factory
     * @return SimpleRowsFileReader
     * @throws IOException in case of IO failures
     */
    public SimpleRowsFileReader newReader(RowFactory rfOutput, ColumnFactory cfOutput) throws IOException {
        // Every reader shares the single bufferFiller, and each is registered so that close shuts
        // it.
        SimpleRowsFileReader reader = new SimpleRowsFileReader(bufferFiller, columns, cfOutput, rfOutput, mergeSortParams);
        mess.add(reader);
        return reader;
    }

    /**
     * Closes only the writer; the read channel and any readers stay open until close.
     */
    public void doneWriting() throws IOException {
        spills.close();
    }

    @Override
    public void close() throws IOException {
        // A failing close is logged and skipped, so the remaining resources are still closed and
        // the folder is still deleted.
        for (AutoCloseable item : mess) {
            try { item.close(); } catch (Exception e) { logger.error("Failed to cleanup", e); }
        }

        // Removes the folder and all its contents, including the spills file.
        if (folder.exists()) {
            DKUFileUtils.forceDelete(folder);
        }
    }

    private static Logger logger = Logger.getLogger("dku.sorter.storage");
}
