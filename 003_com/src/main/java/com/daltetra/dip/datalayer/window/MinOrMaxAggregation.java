package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Keeps a bounded, sorted buffer of distinct window values with their counts. The comparator is
 * built from isMin, so the first key is always the result.
 */
public class MinOrMaxAggregation extends WindowAggregation {

    public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
        return new SchemaColumn(name, schemaColumn.getType());
    }

    // How many values we will buffer in order to record events when items enter
    // or exit the "frame"
    @VisibleForTesting
    static int maxBufferSize = 100;
    /**
     * Value to restore maxBufferSize to after a test changes it.
     */
    public static final int MAX_BUFFER_SIZE_DEFAULT = 100;

    /**
     * Value -> number of times it is currently in the window.
     */
    private final TreeMap<Object,Integer> bufferContents;

    private final Comparator<Object> bufferSorter;

    /**
     * Once set, the buffer no longer holds every window value. Values ranked after the last key
     * are then ignored.
     */
    private boolean hasDiscardedValues = false;

    private boolean needsReset = false;

    public MinOrMaxAggregation(Column column, Column result, SchemaColumn schemaColumn, boolean isMin) {
        super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
        bufferSorter = RowValueAccessorFactory.getComparator(schemaColumn, column, isMin, RowsComparator.NullsOrdering.NULLS_LAST);
        bufferContents = new TreeMap<>(bufferSorter);
    }

    @Override
    public boolean needsReset() {
        return needsReset;
    }

    @Override
    public void reset() {
        bufferContents.clear();
        needsReset = false;
        hasDiscardedValues = false;
    }

    @Override
    public void expandInternal(Object value) {
        // Nulls never enter the buffer, so a window of only nulls produces null.
        if (value == null) return;

        if (bufferContents.containsKey(value)) {
            bufferContents.put(value, 1 + bufferContents.get(value));
        } else if (bufferContents.size() == 0) {
            bufferContents.put(value, 1);
        } else {
            Object last = bufferContents.lastKey();
            // Until something is discarded, every value is kept. A full buffer evicts its worst
            // key, so it always holds the best values seen. Example with size 2 and min: buffer
            // {3,5} plus 4 evicts 5, giving {3,4}. A later 7 is ignored.
            if (bufferSorter.compare(value, last) < 0
                    || (!hasDiscardedValues && bufferContents.size() < maxBufferSize)) {
                // there is some space in the buffer for the value
                // we just add it but check if we have removed something with a 
                // greater value
                if (bufferContents.size() >= maxBufferSize) {
                    // The evicted key's count is lost. Every value left out ranks after all kept
                    // keys, so the first key stays correct while the buffer is non-empty.
                    bufferContents.remove(last);
                    hasDiscardedValues = true;
                }
                bufferContents.put(value, 1);
            } else {
                hasDiscardedValues = true;
            }
            // else we don't want max or min from the value that goes out of the window
            // anyway
        }

    }

    @Override
    public void shrinkInternal(Object value) {
        // Values that were ignored or evicted are not in the buffer and are skipped here.
        if (value == null) return;

        if (bufferContents.containsKey(value)) {
            // remove from buffer, we lose track of it when the buffer is full anyway
            int c = bufferContents.get(value) - 1;
            if (c == 0) {
                bufferContents.remove(value);
                // An empty buffer with discarded values cannot give the result. needsReset() then
                // reports true, and reset() clears the buffer and both flags.
                if (bufferContents.size() == 0 && hasDiscardedValues) {
                    // we have run out of the buffer but we have discarded values
                    // we have to rebuild the value form the sort mark
                    needsReset = true;
                }
            } else {
                bufferContents.put(value,  c);
            }
        }
    }

    @Override
    public Object produceValueInternal() {
        // Empty buffer means no non-null value in the window.
        return bufferContents.size() > 0 ? bufferContents.firstKey() : null;
    }

}
