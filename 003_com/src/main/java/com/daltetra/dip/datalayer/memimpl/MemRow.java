/*
 * Holds one table row as a single growable char buffer, with per-cell offset and length arrays
 * indexed by the column's index and a per-cell state array used only under change tracking. A
 * write overwrites a cell in place when the new text fits, or appends it at bufferWritePos, and
 * the chars left behind are counted in lostChars; compact and rewrite later pack the live cells
 * into an exactly sized buffer and reset that count. Each put and delete also records flags
 * through MemTableTracking using the owning table's resetableImpactDepth, so the row needs its
 * table before it is changed.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;

import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * An implementation of Row which stores data using a single char-buffer
 *
 * WARNING: MemTable-s of MemRows assume that:
 * - you haven't added new columns *by yourself* directly into row ArrayList,
 *   but that you have rather used proper methods of MemTable
 * - all rows are equal in size, wrt array list of stored fields
 *
 * actual implementation:
 * - lengths are set to 0 in case of removed value
 */
public class MemRow implements Row, Serializable {

    transient MemTable table;

    public MemRow(MemTable table) {
        this.table = table;
    }
    private static final long serialVersionUID = -1;
    public static final int FLAG_DELETED = 1; // row has been deleted.
    public static final int FLAG_CHANGE_TRACKING = 2; // track changes at cell level
    byte rowState;

    boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    @Override
    public boolean isDeleted() {
        return hasFlag(FLAG_DELETED);
    }

    /**
     * A null or empty value deletes the cell. A value no longer than the current cell reuses its
     * slot and the freed tail counts as lost, e.g. "hello" replaced by "hi" adds 3 to lostChars; a
     * longer value abandons the whole old slot, e.g. "hi" replaced by "hello" adds 2 and appends 5
     * chars. A never-set cell has length 0, so any non-empty value is appended.
     */
    @Override
    public void put(Column key, String value) {
        // Row and column both pick up impact flags before the value is checked, so an emptying put
        // marks them too.
        flags = MemTableTracking.addImpactFlags(flags, table.resetableImpactDepth);
        ((MemColumn) key).flags = MemTableTracking.addImpactFlags(((MemColumn) key).flags, table.resetableImpactDepth);
        if (value ==null || value.length() == 0) {
            delete(key);
        } else {
            int idx = ((MemColumn) key).index;
            // Makes idx a valid slot in the cell arrays, and in the state array when tracking,
            // before it is read or written.
            indexEnsure(idx);
            if (hasFlag(FLAG_CHANGE_TRACKING)) {
                cellStates[idx] = 2;
            }
            if (value.length() <= cellLengths[idx]) {
                lostChars += cellLengths[idx] - value.length();
                bufOverwrite(idx, value);
            } else {
                lostChars += cellLengths[idx];
                bufEnsure(bufferWritePos + value.length());
                bufAppend(idx, value);
            }
        }
    }

    @Override
    public void put(Column key, int value) {
        put(key,Integer.toString(value));
    }

    @Override
    public void put(Column key, long value) {
        put(key,Long.toString(value));
    }

    @Override
    public void put(Column key, double value) {
        put(key,Double.toString(value));
    }

    @Override
    public void put(Column key, boolean value) {
        put(key,Boolean.toString(value));
    }

    @Override
    public MemRow with(Column key, String value) {
        put(key, value);
        return this;
    }

    @Override
    public MemRow with(Column key, int value) {
        put(key, value);
        return this;
    }

    @Override
    public MemRow with(Column key, long value) {
        put(key, value);
        return this;
    }

    @Override
    public MemRow with(Column key, double value) {
        put(key, value);
        return this;
    }

    @Override
    public MemRow with(Column key, boolean value) {
        put(key, value);
        return this;
    }

    @Override
    public MemRow with(ColumnFactory cf, String key, String value) {
        put(cf.column(key), value);
        return this;
    }


    @Override
    public double getAsDoubleOrNaN(Column cd) {
        // Missing cells and text that Double.parseDouble rejects both give NaN, so callers cannot
        // tell them apart.
        String val = get(cd);
        if (val == null)
            return Double.NaN;
        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            return Double.NaN;
        }
    }



    public String get(String columnName) {
        return get(table.column(columnName));
    }

    @Override
    public String get(Column cd, String defaultValue) {
        String v = get(cd);
        if (v == null) {
            return defaultValue;
        }
        return v;
    }

    @Override
    public String get(Column key) {
        // An index past the arrays means the row never grew that far, which reads as unset just
        // like a zero length.
        int cellIndex = ((MemColumn) key).index;
        if (cellIndex >= cellOffsets.length) {
            return null; // Unset column => NULL
        }
        if (cellLengths[cellIndex] == 0)
            return null;
        return new String(buffer, cellOffsets[cellIndex], cellLengths[cellIndex]);
    }

    @Override
    public void get(Column key, CellData buf) {
        // Same lookup as get(Column), but hands the buffer slice to buf instead of building a
        // String, and resets buf for a missing cell.
        int cellIndex = ((MemColumn) key).index;
        if (cellIndex >= cellOffsets.length || cellLengths[cellIndex] == 0) {
            buf.reset();
            return;
        }
        buf.set(buffer, cellOffsets[cellIndex], cellLengths[cellIndex]);
    }
    @Override
    public boolean empty(Column cd) {
        String v = get(cd);
        return v == null || v.length() == 0;
    }

    @Override
    public void delete(Column key) {
        // Only the row gets impact flags here; the column's flags are left unchanged.
        flags = MemTableTracking.addImpactFlags(flags, table.resetableImpactDepth);
        int idx = ((MemColumn) key).index;
        indexEnsure(idx);
        // The chars stay in the buffer but count as lost until compact or rewrite drops them; the
        // zero length alone marks the cell empty for every reader.
        lostChars += cellLengths[idx];
        cellLengths[idx] = 0; // Must delete size
        if (hasFlag(FLAG_CHANGE_TRACKING)) {
            cellStates[idx] = 2;
        }
    }

    @Override
    public void delete() {
        // Marks the row deleted without clearing any cell, so its values stay readable through
        // get.
        flags |= FLAG_DELETED;
        flags = MemTableTracking.addDeleteFlags(flags, table.resetableImpactDepth);
        rowState = 2;
    }

    int flags = 0;

    @Override
    public RowContext getRowContext() {
       if (recordContext == null) {
           recordContext = new RowContext();
       }
       return recordContext;
    }

    // UTILITIES FROM THE OUTSIDE

    public String getFast(int index) {
        if (index >= cellOffsets.length || cellLengths[index] == 0)
            return null;
        return new String(buffer, cellOffsets[index], cellLengths[index]);
    }


    /**
     * Returns 3 when the column's state is 3 or the row is deleted; otherwise the cell's tracked
     * state, or 0 when there is no state array or it does not reach this column.
     */
    public byte getCellState(MemColumn c) {
        // in delete tracking, expose cell state as deleted if the row has been marked as deleted
        if (c.state == 3)
            return 3;
        if (hasFlag(FLAG_DELETED))
            return 3;
        if (cellStates != null && c.index < cellStates.length)
            return cellStates[c.index];
        else
            return 0;
    }

    private void indexEnsure(int index) {
        // New slots are zero, which readers treat as an empty cell. Size becomes (index + 1) * 1.4
        // truncated, e.g. index 4 with 4 slots gives 7, and offsets and lengths are resized
        // together so they keep one length.
        if (index >= cellOffsets.length) { // grow by 40%
            int newLen = (int)((index + 1) * 1.4);
            int[] newOffsets = new int[newLen];
            System.arraycopy(cellOffsets, 0, newOffsets, 0, cellOffsets.length);
            cellOffsets = newOffsets;
            //resize cellLengths at the same time
            int[] newLengths = new int[newLen];
            System.arraycopy(cellLengths, 0, newLengths, 0, cellLengths.length);
            cellLengths = newLengths;
        }
        // The state array is created only once tracking is on and can be shorter than the other
        // two arrays, hence its own length check.
        if (hasFlag(FLAG_CHANGE_TRACKING)) {
            int newLen = (int)((index + 1) * 1.4); // grow by 40%
            if (cellStates == null) { // lazy-create if needed
                cellStates = new byte[newLen];
            } else if (index >= cellStates.length) {
                byte[] newStates = new byte[newLen];
                System.arraycopy(cellStates, 0, newStates, 0, cellStates.length);
                cellStates = newStates;
            }
        }

    }

    private void bufEnsure(int length) {
        // Grows to 1.2 times the needed length plus one, e.g. 40 needed gives 49, keeping the old
        // contents.
        if (buffer.length < length) {
            char[] newBuf = new char[(int)(length * 1.2) + 1]; // grow by 20%
            System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
            buffer = newBuf;
        }
    }

    private void bufAppend(int cellIndex, String str) {
        // The caller must already have ensured room for bufferWritePos plus the string length; the
        // cell's old slot, if any, is simply abandoned.
        cellOffsets[cellIndex] = bufferWritePos;
        cellLengths[cellIndex] = str.length();
        char[] strArr = str.toCharArray();
        System.arraycopy(strArr, 0, buffer, bufferWritePos, strArr.length);
        bufferWritePos += strArr.length;
    }

    private void bufOverwrite(int cellIndex, String str) {
        // Writes at the cell's existing offset; chars past the new length remain as garbage that
        // the caller has already added to lostChars.
        int writePos = cellOffsets[cellIndex];
        assert(str.length() <= cellLengths[cellIndex]);
        cellLengths[cellIndex] = str.length();
        char[] strArr = str.toCharArray();
        System.arraycopy(strArr, 0, buffer, writePos, strArr.length);
    }

    // RECYCLE STUFF FROM BUFFER THAT WE DO NOT NEED ANYMORE
    public int compact() {
        // With nothing lost the buffer is kept and its capacity returned, which can exceed
        // bufferWritePos.
        if (lostChars ==0) return buffer.length;

        // Relies on lostChars counting exactly the dead chars below bufferWritePos, e.g.
        // bufferWritePos 20 with 6 lost gives a 14-char buffer; live cells are packed in index
        // order with new offsets.
        char[] newBuf = new char[ bufferWritePos - lostChars];

        int writePos = 0;
        for (int i = 0; i < cellLengths.length; i++) {
            if (cellLengths[i] == 0)
                continue;
            int prevOffset = cellOffsets[i];
            System.arraycopy(buffer, prevOffset, newBuf, writePos, cellLengths[i]);
            cellOffsets[i] = writePos;
            writePos += cellLengths[i];
        }
        buffer = newBuf;
        bufferWritePos = buffer.length;
        lostChars = 0;
        return buffer.length;
    }

    // Reorders cells following oldIndexes; trailing cells that are empty and have no state change are dropped.
    int rewrite(int[] oldIndexes) {
        // oldIndexes[i] names the old cell that moves to new slot i; old cells not named are not
        // copied, so the packed data can be shorter than this size and is trimmed below.
        char[] newBuf = new char[bufferWritePos - lostChars];

        int length = 0;
        // Scans from the end for the last slot with text or a non-zero state, e.g. oldIndexes
        // [3,1,0] where only cell 3 holds data gives length 1.
        for (int i = oldIndexes.length - 1; i > -1; i--) {
            int oldIndex = oldIndexes[i];
            boolean cellNotEmpty = oldIndex < cellLengths.length && cellLengths[oldIndex] > 0;
            boolean cellStateChanged = cellStates != null && oldIndex < cellStates.length && cellStates[oldIndex] != 0;
            if (cellNotEmpty || cellStateChanged) {
                length = i + 1;
                break;
            }
        }

        int[] newCellOffsets = new int[length];
        int[] newCellLength = new int[length];
        byte[] newCellStates = null;

        if (cellStates != null) {
            newCellStates = new byte[length];
        }

        int writePos = 0;
        for (int i = 0; i < length; i++) {
            int cellLength = 0;
            int oldIndex = oldIndexes[i];
            if (oldIndex < cellLengths.length) {
                cellLength = cellLengths[oldIndex];
                if (cellLength > 0) {
                    System.arraycopy(buffer, cellOffsets[oldIndex], newBuf, writePos, cellLength);
                }
            }
            newCellOffsets[i] = writePos;
            newCellLength[i] = cellLength;
            if (cellStates != null && oldIndex < cellStates.length) {
                newCellStates[i] = cellStates[oldIndex];
            }
            writePos += cellLength;
        }

        cellOffsets = newCellOffsets;
        cellStates = newCellStates;
        cellLengths = newCellLength;

        if (writePos != newBuf.length) {
            buffer = new char[writePos];
            System.arraycopy(newBuf, 0, buffer, 0, writePos);
        } else {
            buffer = newBuf;
        }

        bufferWritePos = buffer.length;
        lostChars = 0;
        return buffer.length;
    }

    /**
     * Capacity, not content: chars from bufferWritePos on are free space for appends, and
     * lostChars counts the dead chars before it.
     */
    public char[] buffer = new char[32];
    int bufferWritePos;
    int lostChars;
    public int[] cellLengths = new int[4];
    public int[] cellOffsets = new int[4];
    byte[] cellStates = null; // only created when change tracking is enabled

    private RowContext recordContext;
    public int origRowIdx;

    // internal utilities for the implementations from the outside

    public MemRow(MemTable table, int[] cellLengths, char[] buffer) {
        // Adopts the given arrays and expects cells packed back to back in index order, since
        // offsets are the running sum of lengths: lengths [3,0,2] give offsets [0,3,3]. The buffer
        // is taken as full, with nothing lost and no state array.
        this.table = table;
        this.buffer = buffer;
        this.bufferWritePos = buffer.length;
        this.cellLengths = cellLengths;
        // compute positions based on cell lengths
        this.cellOffsets = new int[cellLengths.length];
        int total = 0;
        for (int i = 0; i < cellLengths.length; i++) {
            this.cellOffsets[i] = total;
            total += cellLengths[i];
        }
    }


    public void dump() {
        for (int i = 0; i < cellLengths.length; i++) {
            if (cellLengths[i] > 0)
                System.out.println(i+" -> "+this.getFast(i));
        }
    }

    public String dumpToString(@NonNull List<String> columnSubset, int maxSize) {
        StringBuilder sb = new StringBuilder();
        // Each column adds " name=value", showing null for an unset cell; the first piece that
        // would pass maxSize is replaced by " ..." and ends the loop, so maxSize 10 with pieces "
        // a=1", " b=2", " c=3" gives "a=1 b=2 ..." after trimming.
        for (String column : columnSubset) {
            MemColumn memColumn = table.column(column);
            String columnSubstring = String.format(" %s=%s", memColumn.getName(), this.get(memColumn));
            if (sb.length() + columnSubstring.length() > maxSize) {
                sb.append(" ...");
                break;
            }
            sb.append(columnSubstring);
        }
        return sb.toString().trim();
    }

    public long getMemoryUsed() {
        // Rough byte estimate: 17 for the object, 2 per char of buffer capacity rather than used
        // length, plus the cell arrays.
        long size = 17; // object shallow size
        size += 2*buffer.length; // buffer direct size
        size += getAllocatedColumnRelatedMemory();
        return size;
    }


    // Should take MemColumn as parameters in order to be more accurate : depends on the type of the columns (Multi/Single/Read...)
    public long getAllocatedColumnRelatedMemory() {
        long mem = 0;
        mem += 4*cellOffsets.length; // cellOffsets array
        mem += 4*cellLengths.length; // cellLengths array
        if (cellStates != null) {
            mem += 1*cellStates.length; // array for cell states
        }
        return mem;
    }

    public long getNewColumnRelatedMemory(int newLength) {
        long mem = 0;
        // Estimate for offset and length arrays of newLength slots at 8 bytes each, plus 1 per
        // slot when a state array exists; newLength 10 gives 80 or 90.
        mem += (4+4)*(newLength);
        if (cellStates != null) {
            mem += 1*newLength;
        }
        return mem;
    }
}
