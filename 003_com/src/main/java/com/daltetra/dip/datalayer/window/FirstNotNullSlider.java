/*
 * Moves a cursor through a window to the first row whose column value is non-null and leaves that
 * row in current for the caller. The cursor is reused across calls while it stays inside the
 * window. It is rewound to the window's first row only when it has fallen before it.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

import java.io.IOException;

import org.jspecify.annotations.NonNull;

public class FirstNotNullSlider extends WindowInteriorSlider {
	
	private RowValueAccessorFactory.ValueReader valueReader;

	FirstNotNullSlider(SortedRowsIterator it, Column column, @NonNull SchemaColumn schemaColumn) {
		super(it);
		valueReader = RowValueAccessorFactory.getReader(schemaColumn, column);
	}

	@Override
	public void slide(RowAndSortMark windowFirst, RowAndSortMark windowLast) throws IOException {

		if (windowFirst == null || windowLast == null) {
			current = null;
			return;
		}
			
		// move to first
		if (current == null || current.mark.index < windowFirst.mark.index) {
			it.resetToNext(windowFirst);
			current = windowFirst;
		}
		
		// find a non-null value
		while (current.mark.index < windowLast.mark.index) {
			if (valueReader.read(current.row.row) != null) {
				return;
			}
			current = it.next();
		}
	}

}
