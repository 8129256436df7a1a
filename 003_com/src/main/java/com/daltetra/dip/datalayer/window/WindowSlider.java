package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

/**
 * Base class for anything which traverses the input in sync. with the WindowPartition enclosing it.
 */
public abstract class WindowSlider {
	/**
	 * Receives the row the slider holds at the moment of the call.
	 */
	public interface SlideCallback {
		public void handle(RowAndSortMark newCurrent);
	}

	/** Iterator for the rows, which must be exclusive for this slider */
	protected final SortedRowsIterator it;
	/** Mark & row of the current row carried by the iterator, null if atEnd */
	protected RowAndSortMark current;
	/**
	 * Once true, current() returns null whatever current holds.
	 */
	protected boolean atEnd;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	WindowSlider(SortedRowsIterator it) {
		this.it = it;
	}

	/** Returns the current row's mark & row, or null if atEnd or outside the window */
	public RowAndSortMark current() {
		if (atEnd) return null;
		return current;
	}
}
