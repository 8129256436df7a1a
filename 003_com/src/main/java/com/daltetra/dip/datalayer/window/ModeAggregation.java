/*
 * Tracks a count per value in the window and returns the most frequent value, or with modeMultiple
 * all values tied for the highest count as a JSON array. Nulls are counted only when
 * modeIncludeNulls is set, and the map's comparator sorts them last. Counts rise on expand and
 * fall on shrink, and a key is removed at zero, so an emptied window yields null or an empty
 * array.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ModeAggregation extends WindowAggregation {

    private final TreeMap<Object, Integer> valueCounts;
    private final boolean modeMultiple;
    private final boolean modeIncludeNulls;

    public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn, boolean modeMultiple) {
        if (modeMultiple) {
            return SchemaColumn.simpleArray(name, schemaColumn.getType());
        } else {
            return new SchemaColumn(name, schemaColumn.getType());
        }
    }

    public ModeAggregation(Column column, Column result, SchemaColumn schemaColumn, boolean modeMultiple, boolean modeIncludeNulls) {
        super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn, modeMultiple));
        valueCounts = new TreeMap<>(RowValueAccessorFactory.getComparator(schemaColumn, column, true, RowsComparator.NullsOrdering.NULLS_LAST));
        this.modeMultiple = modeMultiple;
        this.modeIncludeNulls = modeIncludeNulls;
    }
		
	public boolean needsReset() {
		return false;
	}

	public void reset() {
		valueCounts.clear();
	}

	public void expandInternal(Object value) {
        if (modeIncludeNulls || value != null) valueCounts.merge(value, 1, Integer::sum);
	}

	public void shrinkInternal(Object value) {
        if (modeIncludeNulls || value != null) {
            Integer count = valueCounts.get(value);
            // A value absent from the map is ignored instead of driving a count negative.
            if (count == null) return;
            if (count <= 1) {
                valueCounts.remove(value);
            } else {
                valueCounts.put(value, count - 1);
            }
        }
	}

	public Object produceValueInternal() {
		if (valueCounts.isEmpty()) {
            return modeMultiple ? "[]" : null;
        }

        // Starting from Integer.MIN_VALUE makes the first entry become the initial mode.
        int maxCount = Integer.MIN_VALUE;
        Object firstMode = null;
        List<Object> modes = new ArrayList<>();

        // Entries come in comparator order, so among tied values firstMode is the smallest and
        // modes is sorted; for example, counts a:2, b:3, c:3 give firstMode b and modes [b, c].
        for (Map.Entry<Object, Integer> entry : valueCounts.entrySet()) {
            int currentCount = entry.getValue();
            if (currentCount > maxCount) {
                maxCount = currentCount;
                firstMode = entry.getKey();
                modes.clear();
            }
            if (currentCount == maxCount) modes.add(entry.getKey());
        }
        return modeMultiple ? JSON.json(modes) : firstMode;
	}
}
