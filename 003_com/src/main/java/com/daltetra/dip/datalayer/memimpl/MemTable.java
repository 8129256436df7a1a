/*
 * In-memory table that stores rows and named columns, creates both itself, and tracks which rows
 * and columns each nested processing context created, changed or deleted. Column order lives in
 * columnsList, and the columns map is kept in the same order by name lookup; move operations
 * rebuild the map through reorderColumns. Callers open a context with increaseImpactDepth, run
 * steps, read the counts into a MemTableChange with getChangeNoModify or getAndResetChanges, then
 * close it with decDepth. Names of missing input columns are gathered while steps run and turned
 * into one warning by addAndResetMessages. The table can also be loaded from CSV, compacted in
 * memory, and exported as tab-separated text plus an HTML table within a byte budget.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.InputFormatsDetector;
import com.daltetra.dip.input.formats.LineOrientedInputSample;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVInputFormatDetector;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.StringBuilderWriter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gnu.trove.list.array.TIntArrayList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class MemTable implements ColumnFactory, RowFactory, Serializable {
        
    private static final long serialVersionUID = -1;

    public static final byte STATE_UNCHANGED = 0; // normal ColumnDefinition
    public static final byte STATE_NEW = 1; // created ColumnDefinition en cours d'edition
    public static final byte STATE_CHANGED = 2; // ColumnDefinition en cours d'edition
    public static final byte STATE_DELETED = 3; // ColumnDefinition marqu√©e pour suppression

    /**
     * Set by trackChanges and cleared by resetChanges; while true, deleteColumn only marks a
     * column STATE_DELETED instead of removing it, and new rows get the change-tracking flag 2.
     */
    public boolean changeTracking;

    // TODO make both private
    public List<MemColumn> columnsList = new ArrayList<MemColumn>();
    /**
     * Keyed by column name with the same entries as columnsList; reorderColumns rebuilds it so its
     * iteration order follows columnsList after a move.
     */
    public Map<String, MemColumn> columns = new LinkedHashMap<String, MemColumn>();

    // Rows are held by this table
    public List<MemRow> rows = new ArrayList<MemRow>();

    /**
     * Index of the innermost open impact context; -1 means none is open. Row and column flag masks
     * are derived from it as 4, 64 and 1024 shifted left by this depth, so depth 0 uses bits 4, 64
     * and 1024, and depth 2 uses 16, 256 and 4096. The three ranges stay apart only for depths 0
     * through 3.
     */
    int resetableImpactDepth = -1;

    /**
     * Names of columns that steps referred to but that did not exist, without duplicates, in
     * first-seen order; emptied by addAndResetMessages.
     */
    private List<String> unknownInputColumnsBuffer = new ArrayList<>();
    
    /**
     * Next value for MemColumn.index; it only grows, except that compact resets it to the column
     * count when it renumbers columns.
     */
    private int nextColIndex;

    // For each depth, the number of columns that have been deleted
    private TIntArrayList colsDeletedInCurrentContextByDepth = new TIntArrayList();

    /**
     * Sequential reader over the table's rows, deleted rows included. It reads the table's current
     * rows list on each call, and returns null once idx passes the end.
     */
    public class MTRowInputStream implements RowInputStream {

        int idx = 0;

        @Override
        public Row next() {
            if (idx >= rows.size())
                return null;
            return rows.get(idx++);
        }

    }

    public RowInputStream stream() {
        return new MTRowInputStream();
    }

    /**
     * The entry is removed under the old name before the MemColumn's name changes, so the map
     * stays keyed by current names. Putting it back places it last in the map's iteration order
     * while its columnsList position is kept. If newName already names another column, that entry
     * is replaced in the map.
     */
    void renameColumn(MemColumn c, String newName) {
        columns.remove(c.getName());
        c.name = newName;
        columns.put(newName, c);
    }
    
    public int nrows() {
        return rows.size();
    }

    public int ncols() {
        return columns.size();
    }

    /**
     * Counts rows not flagged deleted, whereas nrows counts every stored row, deleted ones
     * included.
     */
    public int nrowsNotDeleted() {
        int nnd = 0;
        for (MemRow row: rows) {
            if (!row.isDeleted())
                nnd++;
        }
        return nnd;
    }
    
    /**
     * Counts distinct non-null, non-empty values over all stored rows, deleted ones included; for
     * values "a", "", "a", "b" it returns 2.
     */
    public long nbDistinctValues(MemColumn col) {
        Set<String> vals = new HashSet<>();        
        for (MemRow row: rows) {
            String v = row.get(col);
            if (v != null && !v.isEmpty())
                vals.add(v);
        }
        return vals.size();
    }

    @Override
    public Iterable<com.daltetra.dip.datalayer.Column> columns() {

        List<com.daltetra.dip.datalayer.Column> l = new ArrayList<com.daltetra.dip.datalayer.Column>();

        l.addAll(columnsList);

        return l;
    }

    public void appendRow(Row row) {
        rows.add((MemRow) row);
    }

    /**
     * resetChanges runs first and clears changeTracking, so the flag is set again only afterwards.
     * Every existing row then gets flag 2.
     */
    public void trackChanges() {
        resetChanges();
        changeTracking = true;
        for (MemRow row : rows) {
            // Change-tracking flag
            row.flags |= 2;
        }
    }

    /**
     * Opens a nested context: from -1 the first call gives depth 0, and a fresh zero deletion
     * counter is pushed for that depth.
     */
    public void increaseImpactDepth() {
        resetableImpactDepth++;

        colsDeletedInCurrentContextByDepth.add(0);

    }

    public boolean hasNonDeletedColumn(String name) {
        MemColumn mc = columns.get(name);
        return mc != null && mc.state != MemTable.STATE_DELETED;
    }

    /**
     * Returns every column and row to STATE_UNCHANGED, drops per-cell states and the
     * change-tracking flag 2, and turns tracking off. The depth impact bits are left alone.
     */
    public void resetChanges() {
        for (MemColumn ecd : columns.values())
            ecd.state = MemTable.STATE_UNCHANGED;
        for (MemRow row : rows) {
            row.flags &= ~2;
            row.cellStates = null;
            row.rowState = MemTable.STATE_UNCHANGED;
        }
        changeTracking = false;
    }

    /**
     * Takes a snapshot before a step: column names in display order, deleted-state columns
     * included, plus the raw row count, deleted rows included.
     */
    public MemTableChange createMemTableChange() {
        List<String> columnsBeforeStep = new ArrayList<>();
        for (com.daltetra.dip.datalayer.Column column : columns()){
            String columnName = column.getName();
            columnsBeforeStep.add(columnName);
        }
        MemTableChange mtc = new MemTableChange(columnsBeforeStep);
        mtc.rowsBefore = rows.size();
        mtc.colsBefore = columnsBeforeStep.size();
        return mtc;
    }

    /**
     * When no column exists at all, a placeholder column is created and every row gets a
     * placeholder value. A table whose rows carry no cells still ends up with one column to show.
     */
    public void addDumbRowsIfEmpty(){
        if (columns.size() == 0){
            MemColumn mc = column("__dku_no_data_col__");
            for (MemRow row: rows){
                row.put(mc, "__no_data__");
            }
        }
    }

    /**
     * Each non-null JSON member becomes a cell, and its column is created on demand through
     * column(name). JSON nulls are skipped, so those cells stay unset. The row is built through
     * row(), so it gets the new-row state and the creation flags of the current depth.
     */
    public void addRowFromJsonObject(JsonObject jsonObject){
        Row row = row();
        for (Map.Entry<String, JsonElement> feat : jsonObject.getAsJsonObject().entrySet()) {
            if(!feat.getValue().isJsonNull()){
                row.with(column(feat.getKey()), feat.getValue().getAsString());
            }
        }
        appendRow(row);
    }

    /**
     * Counts for one step: the before values come from createMemTableChange, and the after,
     * created, modified and deleted values are added by getChangeNoModify or getAndResetChanges.
     * Those methods add to the row counters with ++ instead of assigning them, so each instance
     * should be filled once.
     */
    public static class MemTableChange {

        MemTableChange(Collection<String> colummnsBeforeStep) {
            this.columnsBeforeStep = colummnsBeforeStep;
        }

        public int rowsBefore = 0;
        public int colsBefore = 0;
        public int rowsAfter = 0;
        public int colsAfter = 0;

        public int createdRows = 0;
        public int modifiedRows = 0;
        public int deletedRows = 0;

        public int createdCols = 0;
        public int modifiedCols = 0;
        public int deletedCols = 0;
        final Collection<String> columnsBeforeStep;

        public List<InfoMessage> messages = new ArrayList<InfoMessage>();

        public ProcessorWithRecordedReport.ProcessorRecordedReport recordedReport;

        // each MemTableChange contains the list of its child groups if it is a module's step of a group
        public List<MemTableChange> groupStepsChanges = new ArrayList<>();
    }

    /**
     * Keeps only rows impacted, created or deleted in the current context and discards the rest
     * from the table itself. At depth 1 a row survives if any of bits 8, 128 or 2048 is set.
     */
    public void keepOnlyImpactedRows() {

        int depthImpactedMask = 4 << resetableImpactDepth;
        int depthCreatedMask = 64 << resetableImpactDepth;
        int depthDeletedMask = 1024 << resetableImpactDepth;

        List<MemRow> newList = new ArrayList<>();

        for (MemRow row : rows) {

            if (row.hasFlag(depthImpactedMask) || row.hasFlag(depthCreatedMask) || row.hasFlag(depthDeletedMask)) {
                newList.add(row);
            }
        }


        rows = newList;

    }

    /**
     * Counts row and column impacts at the current depth without clearing the bits, so it can be
     * called repeatedly. A row counts toward rowsAfter and modifiedRows only when it is not
     * deleted. Created and deleted counts include deleted rows. A column created in this context
     * counts as created only, never also as modified, because of the else-if. deletedCols comes
     * from the per-depth counter, which also includes deletions made in deeper contexts.
     */
    public void getChangeNoModify(MemTableChange change) {
        assert resetableImpactDepth >= 0;

        int depthImpactedMask = 4 << resetableImpactDepth;
        int depthCreatedMask = 64 << resetableImpactDepth;
        int depthDeletedMask = 1024 << resetableImpactDepth;

        for (MemRow row : rows) {

            if (!row.isDeleted()) { // TODO exclude deleted after creation
                change.rowsAfter++;
                if (row.hasFlag(depthImpactedMask)) {
                    change.modifiedRows++;
                }
            }

            if (row.hasFlag(depthCreatedMask)) {
                change.createdRows++;
            }
            if (row.hasFlag(depthDeletedMask)) {
                change.deletedRows++;
            }
        }

        change.colsAfter = 0;

        for (MemColumn col : columns.values()) {
            if (col.state != STATE_DELETED) {
                change.colsAfter++;
            }

            if ((col.flags & depthCreatedMask) == depthCreatedMask) {
                change.createdCols++;
            } else if ((col.flags & depthImpactedMask) == depthImpactedMask) {
                change.modifiedCols++;
            }

        }

        change.deletedCols = colsDeletedInCurrentContextByDepth.get(resetableImpactDepth);

    }

    /**
     * Clears the three bits of the current depth on rows only; column flags and the deletion
     * counter keep their values.
     */
    public void resetImpacts() {
        assert resetableImpactDepth >= 0;
        int depthImpactedMask = 4 << resetableImpactDepth;
        int depthCreatedMask = 64 << resetableImpactDepth;
        int depthDeletedMask = 1024 << resetableImpactDepth;
        for (MemRow row : rows) {
            row.flags &= ~depthImpactedMask;
            row.flags &= ~depthCreatedMask;
            row.flags &= ~depthDeletedMask;
        }
    }

    /**
     * Pops the counter of the innermost depth before decrementing, so the list size stays one more
     * than the depth.
     */
    public void decDepth() {
        colsDeletedInCurrentContextByDepth.remove(resetableImpactDepth, 1);

        resetableImpactDepth--;
    }

    /**
     * Same counting as getChangeNoModify, but it also clears each row's three bits for this depth
     * as it goes. A second call then finds no row impacts, while the column counts and deletedCols
     * are reported again.
     */
    public void getAndResetChanges(MemTableChange change) {
        assert resetableImpactDepth >= 0;

        int depthImpactedMask = 4 << resetableImpactDepth;
        int depthCreatedMask = 64 << resetableImpactDepth;
        int depthDeletedMask = 1024 << resetableImpactDepth;

        for (MemRow row : rows) {

            if (!row.isDeleted()) { // TODO exclude deleted after creation
                change.rowsAfter++;
                if (row.hasFlag(depthImpactedMask)) {
                    change.modifiedRows++;
                }
            }

            if (row.hasFlag(depthCreatedMask)) {
                change.createdRows++;
            }
            if (row.hasFlag(depthDeletedMask)) {
                change.deletedRows++;
            }

            row.flags &= ~depthImpactedMask;
            row.flags &= ~depthCreatedMask;
            row.flags &= ~depthDeletedMask;
        }

        change.colsAfter = 0;

        for (MemColumn col : columns.values()) {
            if (col.state != STATE_DELETED) {
                change.colsAfter++;
            }

            if ((col.flags & depthCreatedMask) == depthCreatedMask) {
                change.createdCols++;
            } else if ((col.flags & depthImpactedMask) == depthImpactedMask) {
                change.modifiedCols++;
            }

        }

        change.deletedCols = colsDeletedInCurrentContextByDepth.get(resetableImpactDepth);

    }
    
    /**
     * Checks the outermost counter; deleteColumn raises every open depth's counter, so a deletion
     * at any depth since depth 0 opened makes this true.
     */
    public boolean hasAnyPreviouslyDeletedColumns() {
        return !colsDeletedInCurrentContextByDepth.isEmpty() && colsDeletedInCurrentContextByDepth.getQuick(0) > 0;
    }

    /**
     * Turns the buffered unknown-column names into at most one warning on the change, then starts
     * a new buffer. Names are reported only once per call.
     */
    public void addAndResetMessages(MemTableChange change) {
        if (change.messages == null) {
            change.messages = new ArrayList<>();
        }
        InfoMessage unknownInputColumnInfoMessage = getUnknownInputColumnInfoMessage();
        if (unknownInputColumnInfoMessage != null) {
            change.messages.add(unknownInputColumnInfoMessage);
        }

        unknownInputColumnsBuffer = new ArrayList<>();
    }

    /**
     * The new column's flags are passed through MemTableTracking.addCreationFlags with the current
     * depth; its index is unique and increasing until compact renumbers.
     */
    private MemColumn newCol(String name) {
        MemColumn cd = new MemColumn();
        cd.name = name;
        cd.table = this;
        cd.index = nextColIndex++;
        cd.state = STATE_NEW;

        cd.flags = MemTableTracking.addCreationFlags(cd.flags, resetableImpactDepth);

        return cd;
    }

    @Override
    public MemColumn column(String name) {
        return column(name, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public MemColumn column(String name, Processor.ProcessorRole role) {
        if (name == null) {
            throw new IllegalArgumentException("Empty column name");
        }

        MemColumn cd = columns.get(name);

        if (cd == null) {

            cd = newCol(name);

            columnsList.add(cd);

            columns.put(name, cd);

            if (role == Processor.ProcessorRole.INPUT_COLUMN) {
                bufferUnknownInputColumn(name);
            }
        }

        return cd;
    }

    @Override
    public MemColumn getColumn(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Empty column name");
        }

        // Lookup only: unlike column(name), a missing name gives null and nothing is created.
        return columns.get(name);
    }

    @Override
    public MemColumn columnAfter(String before, String after) {
        return columnAfter(before, after, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public MemColumn columnAfter(String before, String after, Processor.ProcessorRole role) {
        MemColumn cd = columns.get(after);

        if (cd == null) {

            cd = newCol(after);

            MemColumn beforeCD = columns.get(before);
            if (beforeCD != null) {
                int index = columnsList.indexOf(beforeCD);
                columnsList.add(index + 1, cd);
            } else {
                columnsList.add(cd);
            }

            columns.put(after, cd);

            if (role == Processor.ProcessorRole.INPUT_COLUMN) {
                bufferUnknownInputColumn(after);
            }
        }

        return cd;
    }

    @Override
    public MemColumn columnBefore(String after, String newCol) {
        return columnBefore(after, newCol, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public MemColumn columnBefore(String after, String newCol, Processor.ProcessorRole role) {
        if (after == null) {
            return column(newCol);
        }

        MemColumn cd = columns.get(newCol);

        if (cd == null) {

            cd = newCol(newCol);

            MemColumn afterCD = columns.get(after);
            if (afterCD != null) {
                int index = columnsList.indexOf(afterCD);
                columnsList.add(index, cd);
            } else {
                columnsList.add(cd);
            }

            columns.put(newCol, cd);

            if (role == Processor.ProcessorRole.INPUT_COLUMN) {
                bufferUnknownInputColumn(newCol);
            }
        }

        return cd;
    }

    @Override
    public void moveAtStart(String name) {

        MemColumn column = columns.get(name);
        if (column == null) {
            bufferUnknownInputColumn(name);
            return;
        }
        int index = columnsList.indexOf(column);
        if (index > 0) {
            columnsList.remove(index);
            columnsList.add(0, column);
            reorderColumns();
        }

    }

    @Override
    public void moveAtEnd(String name) {

        MemColumn column = columns.get(name);
        if (column == null) {
            bufferUnknownInputColumn(name);
            return;
        }
        int index = columnsList.indexOf(column);
        if (index < columnsList.size() - 1) {
            columnsList.remove(index);
            columnsList.add(column);
            reorderColumns();
        }

    }

    @Override
    public void moveBefore(String after, String name) {

        MemColumn column = columns.get(name);
        if (column == null) {
            bufferUnknownInputColumn(name);
            return;
        }
        MemColumn afterColumn = columns.get(after);
        if (afterColumn == null) {
            bufferUnknownInputColumn(after);
            return;
        }

        int columnIndex = columnsList.indexOf(column);
        int afterColumnIndex = columnsList.indexOf(afterColumn);

        if (columnIndex != afterColumnIndex - 1) {
            columnsList.remove(columnIndex);

            if (columnIndex < afterColumnIndex) {
                afterColumnIndex--;
            }

            columnsList.add(afterColumnIndex, column);
            reorderColumns();
        }
    }

    @Override
    public void moveAfter(String before, String name) {
        MemColumn column = columns.get(name);
        if (column == null) {
            bufferUnknownInputColumn(name);
            return;
        }
        MemColumn beforeColumn = columns.get(before);
        if (beforeColumn == null) {
            bufferUnknownInputColumn(before);
            return;
        }

        int columnIndex = columnsList.indexOf(column);
        int beforeColumnIndex = columnsList.indexOf(beforeColumn);

        if (columnIndex != beforeColumnIndex + 1) {
            columnsList.remove(columnIndex);

            if (columnIndex < beforeColumnIndex) {
                beforeColumnIndex--;
            }

            if (beforeColumnIndex < columnsList.size() - 1) {
                columnsList.add(beforeColumnIndex + 1, column);
            } else {
                columnsList.add(column);
            }
            reorderColumns();
        }
    }

    @Override
    public MemColumn getColumnAfter(String before) {
        MemColumn beforeCD = columns.get(before);
        if (beforeCD != null) {
            int index = columnsList.indexOf(beforeCD);
            if (index + 1 < columnsList.size()) {
                return (MemColumn) columnsList.get(index + 1);
            }
        }
        return null;
    }

    @Override
    public void deleteColumn(String name) {
        if (changeTracking && columns.containsKey(name)) {
            MemColumn cd = (MemColumn) columns.get(name);
            cd.state = STATE_DELETED;
        } else {
            columnsList.remove(columns.get(name));
            columns.remove(name);
        }

        for (int i = 0; i <= resetableImpactDepth; i++) {
            colsDeletedInCurrentContextByDepth.set(i, colsDeletedInCurrentContextByDepth.get(i) + 1);
        }

    }

    private void bufferUnknownInputColumn(String col) {
        if (!unknownInputColumnsBuffer.contains(col)) {
            unknownInputColumnsBuffer.add(col);
        }
    }

    /**
     * creates a message to warn about unknown columns if any
     *
     * @return the awaited warning if any, null otherwise
     */
    private InfoMessage getUnknownInputColumnInfoMessage() {
        if (unknownInputColumnsBuffer.isEmpty()) {
            return null;
        }

        StringBuilder detailsBuilder = new StringBuilder();
        detailsBuilder.append(unknownInputColumnsBuffer.size() > 1 ? "Input columns ":"Input column ");
        detailsBuilder.append("<b>").append(HtmlEscapers.htmlEscaper().escape(unknownInputColumnsBuffer.get(0))).append("</b>");;
        if (unknownInputColumnsBuffer.size() > 1) {
            for (int i = 1; i < unknownInputColumnsBuffer.size(); i++) {
                detailsBuilder.append(", <b>").append(HtmlEscapers.htmlEscaper().escape(unknownInputColumnsBuffer.get(i))).append("</b>");
            }
            detailsBuilder.append(",");
        }
        detailsBuilder.append(unknownInputColumnsBuffer.size() > 1 ? " do not exist, this might lead to erratic outcome." : " does not exist, this might lead to erratic outcome.");
        return InfoMessage.warning(ScriptStep.StepCodes.WARN_SCRIPTSTEP_UNKNOWN_INPUT_COLUMN, detailsBuilder.toString());
    }

    /**
     * Every new row starts as STATE_NEW and goes through addCreationFlags for the current depth;
     * flag 2 is added only while change tracking is on.
     */
    protected MemRow initNewRow(MemRow mr) {
        mr.rowState = STATE_NEW;
        if (changeTracking) {
            mr.flags |= 2;
        }
        mr.flags = MemTableTracking.addCreationFlags(mr.flags, resetableImpactDepth);

        return mr;
    }
    @Override
    public Row row() {
        return initNewRow(new MemRow(this));
    }

    /**
     * Builds the row from a caller-supplied buffer and cell lengths instead of an empty one, with
     * the same new-row setup as row().
     */
    public Row row(int[] cellLengths, char [] buffer) {
        return initNewRow(new MemRow(this, cellLengths, buffer));
    }

    /**
     * Deleted rows are always dropped first; buffer rewriting only happens when waste is high.
     * Chars count 2 bytes each in the memory estimates. Rewriting happens when the estimated waste
     * exceeds 30,000,000 bytes, or when useful over allocated memory falls below 0.7. For example,
     * 1,000,000 allocated chars with 600,000 useful gives 2,000,000 against 1,200,000 bytes, a
     * ratio of 0.6, so the table is compacted.
     */
    public void compact() {

        long totalWritePos = 0;
        long totalLost = 0;
        long totalAllocated = 0;
        long allocatedColumnRelatedMemory = 0;
        long usefulColumnRelatedMemory = 0;        
        int columnsListLength = columnsList.size();
        
        List<MemRow> newList = new ArrayList<>();
        for (MemRow r : rows) {
            if (r.isDeleted()) {
                continue;
            }

            newList.add(r);
            totalWritePos += r.bufferWritePos;
            totalLost += r.lostChars;
            totalAllocated += r.buffer.length;
            
            long allocatedCMem = r.getAllocatedColumnRelatedMemory();
            allocatedColumnRelatedMemory += allocatedCMem;
            // The useful per-row column memory is capped at what the row has allocated, so a row
            // never adds negative waste.
            usefulColumnRelatedMemory += Math.min(r.getNewColumnRelatedMemory(columnsListLength), allocatedCMem);
        }

        rows = newList;

        long usefulChars = totalWritePos - totalLost;        
        long allocatedMemory = 2*totalAllocated + allocatedColumnRelatedMemory;
        long usefulMemory = 2*usefulChars + usefulColumnRelatedMemory;
        
        long absoluteTotalGain = allocatedMemory - usefulMemory;
        
        logger.info("MemTable stats nrows=" + nrows() + " ncols=" + ncols() + " allocChars=" + totalAllocated + " usefulChars=" + usefulChars 
                + " allocColMem=" + allocatedColumnRelatedMemory + " usefulColMem=" + usefulColumnRelatedMemory + " estimatedMem=" + approximateMemUsage());
        
        // The && binds tighter than ||, so the ratio is only computed when allocatedMemory is
        // positive, which avoids dividing by zero on an empty table.
        if (absoluteTotalGain > 30000000L 
                || 1.0 * allocatedMemory > 0 && 1.0 * usefulMemory / allocatedMemory < 0.7) {
            logger.info("Compacting table: allocChars=" + totalAllocated + " usefulChars=" + usefulChars 
                    + " allocColMem=" + allocatedColumnRelatedMemory + " usefulColMem=" + usefulColumnRelatedMemory);
            totalAllocated = 0;
                        
            // Only remove columns if significant gain
            boolean withColumnCompaction = (allocatedColumnRelatedMemory - usefulColumnRelatedMemory > absoluteTotalGain/3);
            
            if (withColumnCompaction) {                
                // Old indexes are captured before columns are renumbered 0..n-1 in display order,
                // so each row can map its cells from the old layout to the new one.
                int [] oldColumnIndexes = columnsList.stream().mapToInt(c -> c.index).toArray();
                for (int i = 0; i < columnsListLength; i++) {
                    columnsList.get(i).index = i;
                }
                nextColIndex = columnsListLength;
                for (MemRow r : rows) {
                    totalAllocated += r.rewrite(oldColumnIndexes);                
                }
            } else {
                for (MemRow r : rows) {
                    totalAllocated += r.compact();                
                }
            }
            
            logger.info("After compact, allocChars=" + totalAllocated + " estimatedMem=" + approximateMemUsage());
        }

    }

    /**
     * Same totals as the start of compact, but in int and over all rows, deleted ones included,
     * and without changing anything.
     */
    public String getStats() {
        int totalWritePos = 0;
        int totalLost = 0;
        int totalAllocated = 0;

        for (MemRow r : rows) {
            totalWritePos += r.bufferWritePos;
            totalLost += r.lostChars;
            totalAllocated += r.buffer.length;
        }

        int usefulChars = totalWritePos - totalLost;

        return "MemTable stats nrows=" + nrows() + " ncols=" + ncols() + " allocChars=" + totalAllocated + " usefulChars=" + usefulChars + " estimatedMem=" + approximateMemUsage();
    }
    
    public long approximateMemUsage() {
        long total = 0;
        for (MemRow r : rows) {
            total += r.getMemoryUsed();
        }
        return total;
   }
    
    public void dump() {
        dump(System.out);
    }

    /**
     * The bytes are written and decoded with the platform default charset.
     */
    public String dumpToString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dump(new PrintStream(out));
        return new String(out.toByteArray());
    }

    /**
     * Prints a tab-separated header prefixed with #, then each row with **D** marking deleted rows
     * and EMPTY for null cells. After that it lists each column's candidate types with parse, fail
     * and empty counts.
     */
    private void dump(PrintStream stream) {

        stream.print("#");
        for (com.daltetra.dip.datalayer.Column cd : columnsList) {
            stream.print(cd.getName() + "\t");
        }
        stream.println("");

        for (MemRow r : rows) {
            if (r.isDeleted())
                stream.print("**D**");
            for (com.daltetra.dip.datalayer.Column cd : columnsList) {
                String v = r.get(cd);
                if (v == null) {
                    v = "EMPTY";
                }
                stream.print(v + "\t");
            }
            stream.println("");
        }

        for (MemColumn cd : columnsList) {
            stream.println("COLUMN " + cd.getName());
            for (DataTypeMatch dtm : cd.candidateTypes) {
                stream.println("  TYPE " + ((Object) dtm.type).getClass() + " ok=" + dtm.nbParses + " nok="
                                + dtm.nbFails + " e=" + dtm.nbEmpty + " trust=" + dtm.trustScore());
            }
        }
    }

    public record TableString(String table, String htmlTable, int nRows, boolean isComplete) {}
    /**
     * Builds the tab-separated text and an HTML table side by side over the exported columns,
     * skipping deleted rows and rows filtered out. filters is indexed by position in rows, deleted
     * rows included, and a row past its end counts as filtered out. The budget counts UTF-8 bytes
     * of both outputs plus the closing HTML. A row that would go past maxOutputBytes ends the
     * export with isComplete false. The header is never checked: with a budget of 100, a header
     * costing 90 and a first row costing 15, the result has the header only and nRows 0.
     */
    public TableString toCSV(int maxOutputBytes, SerializedShakerScript.@Nullable DisplayedColumnsSelection columnsSelection, boolean @Nullable [] filters) throws IOException {

        CSVFormatConfig formatConfig = CSVFormatConfig.getStandardTabExcelFormat();
        CSVOutputFormatter outputFormatter = new CSVOutputFormatter(formatConfig);

        final char lineSeparator = '\n';
        List<MemColumn> columns = getColumnsToExport(columnsSelection);

        try (StringBuilderWriter tableWriter = new StringBuilderWriter();
                StringBuilderWriter htmlTableWriter = new StringBuilderWriter()) {
            htmlTableWriter.append(HTML_TABLE_PREFIX);

            for (int j = 0; j < columns.size(); j++) {
                if (j != 0) {
                    tableWriter.append(formatConfig.getSeparatorChar());
                }
                outputFormatter.appendFieldToLine(tableWriter, columns.get(j).getName());
                htmlTableWriter.append(toHTMLCell("th", columns.get(j).getName()));
            }

            htmlTableWriter.append(HTML_TABLE_HEADER_END);

            // The closing HTML is counted from the start because buildTableString always appends
            // it, even when output stops early.
            long combinedOutputBytes = utf8Size(tableWriter.toString()) + utf8Size(htmlTableWriter.toString()) + utf8Size(HTML_TABLE_SUFFIX);
            int lineSeparatorBytes = Character.toString(lineSeparator).getBytes(StandardCharsets.UTF_8).length;
            int nRows = 0;

            for (int i = 0; i < rows.size(); i++) {
                
                if (rows.get(i).isDeleted()) {
                    continue;
                }                

                if (filters != null && (i >= filters.length || !filters[i])) {
                    continue;
                }

                try (StringBuilderWriter rowWriter = new StringBuilderWriter();
                        StringBuilderWriter htmlRowWriter = new StringBuilderWriter()) {

                    htmlRowWriter.append(HTML_ROW_PREFIX);
                    for (int j = 0; j < columns.size(); j++) {
                        if (j != 0) {
                            rowWriter.append(formatConfig.getSeparatorChar());
                        }

                        String value = rows.get(i).get(columns.get(j));
                        outputFormatter.appendFieldToLine(rowWriter, value);
                        htmlRowWriter.append(toHTMLCell("td", value));
                    }
                    htmlRowWriter.append(HTML_ROW_SUFFIX);
                    

                    long rowBytes = lineSeparatorBytes + utf8Size(rowWriter.toString()) + utf8Size(htmlRowWriter.toString());

                    if (combinedOutputBytes + rowBytes > maxOutputBytes) {
                        return buildTableString(tableWriter, htmlTableWriter, nRows, false);
                    }

                    // The row is appended only after the budget check, so a rejected row leaves no
                    // partial output.
                    tableWriter.append(lineSeparator).append(rowWriter.getBuilder());
                    htmlTableWriter.append(htmlRowWriter.getBuilder());

                    combinedOutputBytes += rowBytes;
                    nRows++;
                }
            }

            return buildTableString(tableWriter, htmlTableWriter, nRows, true);
        }
    }

    /**
     * Adds the closing table tags to the HTML; the text output needs no terminator.
     */
    private static TableString buildTableString(StringBuilderWriter tableWriter, StringBuilderWriter htmlTableWriter, int nRows, boolean isComplete) throws IOException {
        htmlTableWriter.append(HTML_TABLE_SUFFIX);
        return new TableString(tableWriter.toString(), htmlTableWriter.toString(), nRows, isComplete);
    }

    /**
     * Counts bytes rather than chars: "é" has length 1 but 2 UTF-8 bytes.
     */
    private static int utf8Size(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }
    /**
     * A null value gives an empty cell. Escaping runs before the line-break replacement, so the
     * inserted <br> tags stay markup. "a\r\nb" becomes a<br>b.
     */
    private static String toHTMLCell(String tagName, @Nullable String value) {
        String escapedValue = HtmlEscapers.htmlEscaper().escape(value == null ? "" : value);
        // Normalize \r\n and \r to \n, then render line breaks as <br>
        return "<" + tagName + ">" + escapedValue.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br>") + "</" + tagName + ">";
    }
    
    private static final String HTML_TABLE_PREFIX = "<meta charset=\"utf-8\"><table border=\"1\" cellspacing=\"0\" cellpadding=\"3\" style=\"border-collapse:collapse;white-space:pre-wrap\"><thead><tr>";
    private static final String HTML_TABLE_HEADER_END="</tr></thead><tbody>";
    private static final String HTML_TABLE_SUFFIX = "</tbody></table>";
    private static final String HTML_ROW_PREFIX = "<tr>";
    private static final String HTML_ROW_SUFFIX = "</tr>";

    /**
     * With a selection that is not ALL and has a list, the order follows the list and keeps only
     * entries with d set whose column exists and is not deleted. column(name) therefore never
     * creates a column here. In every other case all non-deleted columns are used in display
     * order.
     */
    private List<MemColumn> getColumnsToExport(SerializedShakerScript.@Nullable DisplayedColumnsSelection columnsSelection) {
        List<MemColumn> nonDeletedColumns = (List<MemColumn>) columnsList.stream().filter(c -> c.state != STATE_DELETED).toList();
        if (columnsSelection != null && columnsSelection.mode != SerializedShakerScript.DisplayedColumnsMode.ALL && columnsSelection.list != null) {
            List<MemColumn> selectedColumns = new ArrayList<>();
            for (SerializedShakerScript.DisplayedColumn displayedColumn : columnsSelection.list) {
                if (displayedColumn.d && hasNonDeletedColumn(displayedColumn.name)) {
                    selectedColumns.add(column(displayedColumn.name));
                }
            }
            return selectedColumns;
        }
        return nonDeletedColumns;
    }

    /**
     * The stream must support mark. The sample is read through a close-shielding wrapper, so
     * sampling cannot close the real stream, then reset rewinds it for the full extraction with
     * the detected CSV settings. The new table serves as both column and row factory. The observer
     * returns true from checkLimit for every count and ignores progress. The input is closed in
     * the finally block whether extraction succeeds or throws.
     */
    public static MemTable fromCSV(InputStream input, String charset) throws Exception {
        assert input.markSupported();
        try {
            input.mark((int)(300000 * Charset.forName(charset).newDecoder().averageCharsPerByte())); // Limit reading to 300kB
            // Keep the input open while sampling it
            CloseShieldInputStream csis = new CloseShieldInputStream(input);
            LineOrientedInputSample sample = InputFormatsDetector.getLinesSampleWithCharset(csis, charset);
            input.reset();
            CSVFormatConfig config = CSVInputFormatDetector.detectConf(sample);
            CSVFormatExtractor extractor = new CSVFormatExtractor(config);
            MemTable mt = new MemTable();
            extractor.doExtractStream(null, new InputStreamLineReader(input, charset), new MemTableAppendingOutput(mt), mt, mt, new ArchiveCapableFormatExtractor.ArchiveCapableObserver() {

                @Override
                public boolean checkLimit(long streamRecords) {
                    return true;
                }

                @Override
                public void onInterval(long streamRecords) throws InterruptedException {
                }

                @Override
                public void onEnd(long streamRecords) throws InterruptedException {
                }
            });
            return mt;
        } finally {
            input.close();
        }
    }
    
    /**
     * Plain iterator over the rows, plus hasNextInterruptible, which checks the thread's interrupt
     * status only every so often instead of on every call.
     */
    public class RowsIterator implements Iterator<MemRow> {
        int checkInterrupt = 0;
        private Iterator<MemRow> actualIterator;
        RowsIterator(Iterator<MemRow> actualIterator) {
            this.actualIterator = actualIterator;
        }
        /**
         * The counter starts at 0, so the first call checks. It is then set to 500 and counts
         * down, so the next check comes on call 502. Thread.interrupted clears the thread's flag
         * before the InterruptedException is thrown.
         */
        public boolean hasNextInterruptible() throws InterruptedException {
            
            if (checkInterrupt-- <= 0) {
                
                if(Thread.interrupted()){
                    throw new InterruptedException();
                }

                checkInterrupt = 500;
            }
            return hasNext();
        }
        @Override
        public boolean hasNext() {
            return actualIterator.hasNext();
        }
        @Override
        public MemRow next() {
            return actualIterator.next();
        }
        @Override
        public void remove() {
            actualIterator.remove();
        }
    }
    
    /**
     * Wraps the current rows list; replacing the list afterwards, as compact and
     * keepOnlyImpactedRows do, does not change what this iterator walks.
     */
    public RowsIterator getInterruptibleRows() {
        return new RowsIterator(rows.iterator());
    }

    /**
     * Rebuilds the name map in columnsList order so that LinkedHashMap iteration matches display
     * order. The same MemColumn objects are reused.
     */
    private void reorderColumns() {
        Map<String, MemColumn> existingColumns = new HashMap<>(columns);
        columns.clear();
        for (MemColumn column : columnsList) {
            columns.put(column.name, existingColumns.get(column.name));
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.table");
}
