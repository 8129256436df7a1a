package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

import java.io.IOException;

import org.jspecify.annotations.NonNull;

/**
 * To find the last value for a given window, we have to walk the partition while this window stands
 * in order to store meaningful values in `current`.
 */
public class LastNotNullSlider extends WindowInteriorSlider {
	
	private RowValueAccessorFactory.ValueReader valueReader;
	private RowAndSortMark position;

	LastNotNullSlider(SortedRowsIterator it, Column column, @NonNull SchemaColumn schemaColumn) {
		super(it);
		valueReader = RowValueAccessorFactory.getReader(schemaColumn, column);
	}

	@Override
	public void slide(RowAndSortMark windowFirst, RowAndSortMark windowLast) throws IOException {

		if (windowFirst == null || windowLast == null) {
			current = null;
			return;
		}
			
		// move position at beginning of window
		if (position == null || position.mark.index < windowFirst.mark.index) {
			it.resetToNext(windowFirst);
			position = windowFirst;
		}
		
		// current fell out of the window: restart from its first row, otherwise reuse it
		if (current == null || current.mark.index < windowFirst.mark.index) {
			// If no non-null row turns up, current stays on windowFirst whatever its value.
			current = windowFirst;
		}
		
		// move position to end of window
		while (position.mark.index < windowLast.mark.index) {
			position = it.next();
			if (valueReader.read(position.row.row) != null) {
				current = position;
			}
		}
	}

}
