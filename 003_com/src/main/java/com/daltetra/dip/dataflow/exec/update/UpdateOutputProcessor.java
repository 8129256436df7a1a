/*
 * Merges incoming rows into a previous table, matching them on a composite unique key. Merged rows
 * go to the main output, and a parallel changes table goes to a second output. The constructor
 * opens both writers in overwrite mode and indexes the old rows by key. emitRow looks up each
 * incoming row, keeps the old value wherever the matching old changes cell is "true", and drops
 * rows that have a blank or duplicate key. When deleteMissingRows is false, lastRowEmitted
 * re-emits the old rows that were never matched and then closes both writers, so it must follow
 * every emitRow call.
 */
package com.daltetra.dip.dataflow.exec.update;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.RowNumberAwareOutput;
import com.daltetra.dip.output.RowNumberAwareOutputWriter;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UpdateOutputProcessor implements ProcessorOutput {
    
    private RowNumberAwareOutputWriter mainOutputWriter;
    private RowNumberAwareOutputWriter changesOutputWriter;

    private MemTable oldContent;
    private MemTable oldChanges;
    private ColumnFactory cf;
    private RowFactory rf;
    private UpdateRecipeParams params;
    
    /**
     * Maps each old row's key to its position in oldContent; if two old rows share a key, the
     * later position wins.
     */
    private HashMap<String, Integer> index = new HashMap<>();
    /**
     * Created only when deleteMissingRows is false, and stays null otherwise.
     */
    private Set<Integer> emmitedRowsIndexes;
    /**
     * Keys already written; a second incoming row with the same key is dropped.
     */
    private Set<String> emmitedKeys;
    
    public UpdateOutputProcessor(RowNumberAwareOutput dataOut, RowNumberAwareOutput changesOut,
                                 MemTable previousContent, MemTable previousChanges, ColumnFactory cf, RowFactory rf, UpdateRecipeParams params) throws Exception {
        oldContent = previousContent;
        oldChanges = previousChanges;
        this.cf = cf;
        this.rf = rf;
        this.params = params;
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(params.uniqueKey);
        // An empty key list is rejected too.
        if (params.uniqueKey == null || params.uniqueKey.size() == 0)
            throw new IllegalArgumentException("Recipe requires a unique key");
        if (! params.deleteMissingRows)
            emmitedRowsIndexes = new HashSet<>();
        emmitedKeys = new HashSet<>();
        mainOutputWriter = dataOut.getWriter(Output.WriteMode.OVERWRITE);
        mainOutputWriter.init(cf);
        changesOutputWriter = changesOut.getWriter(Output.WriteMode.OVERWRITE);
        changesOutputWriter.init(cf);
        buildIndex();
    }

    private void buildIndex() {
        for (int i = 0 ; i < oldContent.nrows() ; i++) {
            String key = getKey(oldContent.rows.get(i), oldContent );
            index.put(key, i);
        }
    }

    /**
     * Null parts are kept in place, so the list holds one entry per uniqueKey column.
     */
    private List<String> getKeyParts(Row row, ColumnFactory cf) {
        List<String> keyParts = new ArrayList<>();
        for (String subKeyName : params.uniqueKey) {
            String keyPart = row.get(cf.column(subKeyName));
            keyParts.add(keyPart);
        }
        return keyParts;
    }

    private String getKey(Row row, ColumnFactory cf) {
        List<String> keyParts = getKeyParts(row, cf);
        // Example: with key columns a and b holding "x" and null, the key is "x_DKU_KEY_SEP_".
        return Joiner.on("_DKU_KEY_SEP_").useForNull("").join(keyParts);
    }

    /**
     * Lays out a row by the current columns, reading each value from the oldContent column of the
     * same name; old changes rows are read through that same column lookup.
     */
    private Row copyOldRow(Row oldRow) {
        Row newRow = rf.row();
        for (Column newCol : cf.columns()) {
            Column oldCol = oldContent.column(newCol.getName());
            newRow.put(newCol, oldRow.get(oldCol));
        }
        return newRow;
    }

    /**
     * True when at least one key part is non-blank; keys whose parts are all null or whitespace
     * count as missing.
     */
    private boolean hasKey(Row row, ColumnFactory cf) {
        for (String keyPart : getKeyParts(row, cf)) {
            if (StringUtils.isNotBlank(keyPart))
                return true;
        }
        return false;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        if (! hasKey(row, cf)) {
            logger.warn("Drop row with empty key");
            return;
        }
        Row changesRow;
        String key = getKey(row, cf);
        if (emmitedKeys.contains(key)) {
            logger.warn("Row with duplicate key dropped");
            return;
        }

        int idx = -1;
        if (index.containsKey(key)) {
            idx = index.get(key);
            Row newRow = row;
            Row oldRow = oldContent.rows.get(idx);
            // From here, row starts as a copy of the old values and newRow holds the incoming
            // ones.
            row = copyOldRow(oldRow);
            
            // Old changes rows are matched by position, not by key; when no such row exists, an
            // empty changes row lets every column take its new value.
            if (oldChanges != null && oldChanges.rows.size() > idx) {
                changesRow = copyOldRow(oldChanges.rows.get(idx));
            } else {
                changesRow = rf.row();
            }
            
            for (Column newCol : cf.columns()) {
                // Only a changes cell exactly equal to "true" keeps the old value; for example, if
                // price is flagged, the old price stays and the other columns come from the
                // incoming row.
                if (! StringUtils.equals(changesRow.get(newCol), "true"))
                    row.put(newCol, newRow.get(newCol));
            }
            
            if (! params.deleteMissingRows)
                emmitedRowsIndexes.add(idx);
        } else {
            if (! params.addMissingRows) {
                logger.warn("New row dropped");
                return;
            }
            changesRow = rf.row();
        }
        emmitedKeys.add(key);
        // idx is -1 for a new row, otherwise the old row's position.
        mainOutputWriter.emitRow(row, idx);
        changesOutputWriter.emitRow(changesRow);
    }
    

    @Override
    public void lastRowEmitted() throws Exception {
        if (! params.deleteMissingRows) {
            for (int idx = 0 ; idx < oldContent.nrows() ; idx++ ) {
                Row row = oldContent.rows.get(idx);
                String key = getKey(row, oldContent);
                // Each re-emitted row passes through emitRow, which matches it to its own old row
                // and still applies the blank-key and duplicate checks.
                if (StringUtils.isNotBlank(key) && ! emmitedKeys.contains(key)) {
                    row = copyOldRow(row);
                    emitRow(row);
                }
            }
        }
        // The writers close only after the unmatched old rows have been written.
        mainOutputWriter.lastRowEmitted();
        changesOutputWriter.lastRowEmitted();
    }
    
    @Override
    public void cancel() throws Exception {
        mainOutputWriter.cancel();
        changesOutputWriter.cancel();
    }
    
    @Override
    public void setMaxMemoryUsed(long size) {
        // The same limit is given to each writer separately.
        mainOutputWriter.setMaxMemoryUsed(size);
        changesOutputWriter.setMaxMemoryUsed(size);
    }

    
    final static DKULogger logger = DKULogger.getLogger("dku.output.update");
}
