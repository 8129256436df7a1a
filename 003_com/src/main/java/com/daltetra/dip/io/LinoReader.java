/*
 * Reads back a column store written by LinoWriter. The constructor loads the JSON metadata from
 * name.meta.json, indexes its column headers by name, and opens name.data read-only for random
 * access. Callers look up a column header by name, then call readColumnBlock with a block index.
 * That method seeks to the column's recorded byte offset for that block and lets ColumnBlock
 * decode from the file. One file handle serves all reads until close.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.PivotMissingColumnException;
import com.daltetra.dip.io.ColumnBlock.MemoryType;
import com.daltetra.dip.io.LinoMetaFile.ColumnHeader;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.model.CorruptedDataException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import java.io.RandomAccessFile;

public class LinoReader implements Closeable {

    private final LinoMetaFile meta;
    private final RandomAccessFile bfile;
    private final Map<String, ColumnHeader> columnsMapping;

    public LinoReader(File folder, String name) throws IOException {
        meta = JSON.parseFile(new File(folder, name + ".meta.json"), LinoMetaFile.class);
        // Keyed by column name; Collectors.toMap throws IllegalStateException if the metadata
        // lists the same name twice.
        columnsMapping = meta.cols.stream().collect(Collectors.toMap(val -> val.name, Function.identity()));
        File f = new File(folder, name + ".data");
        bfile = new RandomAccessFile(f, "r");
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(bfile);
    }

    public int nblocks() {
        return meta.blockIndex.length;
    }

    public long nbRecords() {
        return meta.nbRecords;
    }

    public List<ColumnHeader> getColumns() {
        return meta.cols;
    }

    /**
     * As LinoWriter fills it, each entry is the running record total at the end of block i, not
     * the block's own size. For example, with block size 50000 and 120000 rows the array is
     * [50000, 100000, 120000].
     */
    public long blockSizeAtIndex(int i) {
        return meta.blockIndex[i];
    }

    public ColumnHeader getColHeader(String colName) {
        ColumnHeader columnHeader = columnsMapping.get(colName);
        if (columnHeader == null) {
            throw new PivotMissingColumnException(colName);
        }
        return columnHeader;
    }

    public Optional<ColumnHeader> getColHeaderOptional(String colName) {
        return Optional.ofNullable(columnsMapping.get(colName));
    }

    public boolean isGeo(String colName) { // whether colName might partly have longitude/latitude, check each column to be sure of what to read
        // Only the longitude companion is probed; the latitude and raw companions are not checked
        // here.
        return columnsMapping.containsKey(colName + LinoWriter.GEO_LONGITUDE_SUFFIX);
    }

    public ColumnBlock readColumnBlock(String colName, int blockIdx) throws IOException {
        ColumnHeader col = getColHeader(colName);
        if (col.fellBack) { // fail early
            throw new UnsupportedOperation(String.format("Column %s has too many different values to be used.", colName));
        }
        // Byte position in name.data where this column's block starts; a block index outside the
        // offsets array throws ArrayIndexOutOfBoundsException.
        long offset = col.offsets[blockIdx];
        // An offset at or past the end of the data file means the metadata and the data disagree,
        // so it fails before seeking rather than reading past the end.
        if (offset >= bfile.length()) {
            logger.error("Mismatch between cached data and metadata: offset ("+ offset +") exceeds file length ("+ bfile.length() +"). Possible data corruption or stale cache.");
            throw new CorruptedDataException("Data inconsistency detected, please clear your chart cache or create a new sampling.");
        }
        bfile.seek(offset);
        // ColumnBlock reads from the file's current position, so the seek must come first.
        ColumnBlock cblock = new ColumnBlock(bfile);
        cblock.name = colName;
        cblock.fellBack = col.fellBack;
        cblock.realType = col.realType;
        // Dictionary columns get the whole-column dictionary that LinoWriter.end stored in the
        // metadata.
        if (col.memType == MemoryType.STRING_DICT) {
            cblock.stringDict = col.stringDict;
        }
        return cblock;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
