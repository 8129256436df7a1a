package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

import java.io.IOException;

/** Base class for slider which traverses window partition along with normal window slides. */
public abstract class WindowInteriorSlider extends WindowSlider {
	/**
	 * Package-private, so only sliders in this package can extend it.
	 */
	WindowInteriorSlider(SortedRowsIterator it) {
		super(it);
	}
	
	/**
	 * @param to Where this slider should go.
	 * @throws IOException
	 */
	public abstract void slide(RowAndSortMark from, RowAndSortMark to) throws IOException;
}
