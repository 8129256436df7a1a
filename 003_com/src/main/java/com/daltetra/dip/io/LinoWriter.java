/*
 * Writes a table column by column into name.data and describes it in name.meta.json, the pair that
 * LinoReader reads. Calls must follow this order: the constructor, then addColumn once per column,
 * where the column's write index is its add order. Next comes init to open the data file, then
 * beginRow, one write per column and endRow for each row, and finally end. Values are buffered per
 * column in a ColumnBlockWriter. When a block fills, or a dictionary column falls back, endRow
 * flushes every column's block in column order and records where each one starts. end flushes the
 * remaining partial block and then writes the metadata.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.io.ColumnBlock.MemoryType;
import com.daltetra.dip.io.LinoMetaFile.ColumnHeader;
import com.daltetra.dip.utils.JSON;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class LinoWriter {

    public static final String GEO_LONGITUDE_SUFFIX = "__dku_lon";
    public static final String GEO_LATITUDE_SUFFIX = "__dku_lat";
    public static final String GEO_RAW_SUFFIX = "__dku_raw";

    private final File folder;
    private final String name;
    private final int blockSize;
    /**
     * Set when a column switched away from dictionary encoding in the current row, which forces
     * endRow to close the block early. beginRow must clear it every row, or every following row
     * would also end a block.
     */
    private boolean columnFellBackInCurrentRow;
    /**
     * Rows in the open block; reset to 0 each time a block is flushed.
     */
    private int writtenInCurBlock;
    /**
     * Rows written since the start; stored as each block's end marker in blockIndexList and
     * finally as nbRecords.
     */
    private int totalWritten;
    private final LinoMetaFile meta = new LinoMetaFile();
    private OutputStream os;
    BinaryStreamEncoder streamEncoder;

    /**
     * Rows per block, unless a column falls back first.
     */
    public static final int DEFAULT_BLOCK_SIZE = 50000;

    public LinoWriter(File folder, String name) {
        this(folder, name, DEFAULT_BLOCK_SIZE);
    }

    public LinoWriter(File folder, String name, int blockSize) {
        this.folder = folder;
        this.name = name;
        this.blockSize = blockSize;
    }

    public void addColumn(String name, MemoryType memType) {
        addColumn(name, memType, null);
    }

    public void addColumn(String name, MemoryType memType, Type realType) {
        LinoMetaFile.ColumnHeader colHeader = new LinoMetaFile.ColumnHeader();
        colHeader.name = name;
        colHeader.memType = memType;
        colHeader.realType = realType;
        colHeader.curWriter = new ColumnBlockWriter(colHeader.memType, blockSize);
        // Dictionary columns hand the header's forward and reverse maps to every block writer, so
        // a single dictionary grows across all blocks and ends up as the column's stringDict.
        if (memType == MemoryType.STRING_DICT) {
            colHeader.curWriter.stringReverse = colHeader.stringReverse;
            colHeader.curWriter.stringForward = colHeader.stringForward;
        }
        logger.info("  Add col " + name + "  " + memType + " idx " + meta.cols.size());
        meta.cols.add(colHeader);
    }

    /**
     * Must run before the first endRow or end, because both use streamEncoder;
     * Files.newOutputStream creates the data file or truncates an existing one.
     */
    public void init() throws IOException {
        os = new BufferedOutputStream(Files.newOutputStream(new File(folder, name + ".data").toPath()));
        streamEncoder = new BinaryStreamEncoder(os);
    }

    public void beginRow() {
        columnFellBackInCurrentRow = false;
    }

    public void write(int col, double val) {
        meta.cols.get(col).curWriter.append(val);
    }

    public void write(int col, int val) {
        meta.cols.get(col).curWriter.append(val);
    }

    public void write(int col, String val) throws IOException {
        ColumnHeader columnHeader = meta.cols.get(col);
        // Once a dictionary column has fallen back, its block writers are plain STRING writers, so
        // values take the append path even though memType is still STRING_DICT.
        if (columnHeader.memType == MemoryType.STRING || columnHeader.fellBack) {
            columnHeader.curWriter.append(val);
        } else if (columnHeader.memType == MemoryType.STRING_DICT) {
            columnHeader.curWriter.appendForDict(val);
        } else {
            // should not run
            logger.error("Illegal write in column " + col + " of type " + columnHeader.memType);
            assert false;
        }
        if (columnHeader.shouldFallBack()) {
            // there is too much diversity in the column, it's not good to have
            // a dictionary, switch to STRING memtype
            columnHeader.fellBack = true;
            columnFellBackInCurrentRow = true;
            logger.warn(String.format("Falling back column %s to %s encoding", columnHeader.name, MemoryType.STRING));
        }
    }

    public void endRow() throws IOException {
        writtenInCurBlock++;
        totalWritten++;
        // A block closes when it holds blockSize rows or when a column fell back during this row.
        // That way the block written so far keeps one encoding, and the next block for that column
        // starts as STRING.
        if (writtenInCurBlock == blockSize || columnFellBackInCurrentRow) {
            for (LinoMetaFile.ColumnHeader col : meta.cols) {
                // The encoder's byte count is where this column's block will start in name.data,
                // and LinoReader seeks to it. Columns are flushed one after another, so a block's
                // columns lie next to each other in column order.
                long offset = streamEncoder.getWritten();
                col.offsetsList.add(offset);
                col.curWriter.flush(streamEncoder);
                // Fresh writer for the next block, using plain STRING once the column has fallen
                // back.
                col.curWriter = new ColumnBlockWriter(col.fellBack ? MemoryType.STRING : col.memType, blockSize);
                if (col.memType == MemoryType.STRING_DICT) {
                    col.curWriter.stringReverse = col.stringReverse;
                    col.curWriter.stringForward = col.stringForward;
                }
            }
            System.err.println("End of block at " + streamEncoder.getWritten() + " written " + totalWritten + " records");
            // Running total; with the default block size it records 50000, then 100000, and so on.
            meta.blockIndexList.add(totalWritten);
            writtenInCurBlock = 0;
        }
    }

    public void end() throws IOException {
        for (LinoMetaFile.ColumnHeader col : meta.cols) {
            // Flushes only a non-empty partial block. If the last row closed a block, or no rows
            // were written, no empty block is added.
            if (writtenInCurBlock > 0) {
                long offset = streamEncoder.getWritten();
                col.offsetsList.add(offset);
                col.curWriter.flush(streamEncoder);
            }
            // One offset per block for this column, matching the entries of blockIndex.
            col.offsets = col.offsetsList.getValidDataCopy();
            if (col.memType == MemoryType.STRING_DICT) {
                // update METAdata
                col.stringDict = col.stringForward;
                logger.info(String.format("Lino end : %s stringdict=%d offsets=%d%s", col.name, col.stringDict.size(), col.offsets.length, col.fellBack ? " (fellback)" : ""));
            } else {
                logger.info("Lino end : " + col.name + " offsets=" + col.offsets.length);
            }
        }
        if (writtenInCurBlock > 0) {
            meta.blockIndexList.add(totalWritten);
        }
        meta.blockIndex = meta.blockIndexList.getValidDataCopy();
        meta.nbRecords = totalWritten;
        // The data stream is closed before the metadata is written; if closing throws, no metadata
        // file is written.
        os.close();
        JSON.prettyToFile(meta, new File(folder, name + ".meta.json"));
    }

    private static final Logger logger = Logger.getLogger("dku.lino");
}
