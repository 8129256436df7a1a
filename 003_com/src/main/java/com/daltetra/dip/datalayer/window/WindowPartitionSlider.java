package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

import java.io.IOException;

/** Base class for slider which traverses window partition along with normal window slides. */
public abstract class WindowPartitionSlider extends WindowSlider {
	protected Windower.WindowPartition partition;
	
	WindowPartitionSlider(SortedRowsIterator it) {  super(it); }
	
	/**
	 * @param at Where this slider should go, can be null, must be within the partition
	 * @param partition The partition it wanders in
	 * @param windowStart Where the Window's "originals" advancer
	 * @throws IOException
	 */
	public void position(RowAndSortMark at, Windower.WindowPartition partition, RowAndSortMark windowStart) throws IOException {
		this.partition = partition;
		// A null position marks the slider as finished and leaves the iterator untouched.
		if (at == null) {
			atEnd = true;
		} else {
			atEnd = false;
			// Reset the iterator at this row so slide() can step forward with next().
			it.resetToNext(at);
		}
		// Assigned even when null, which keeps current null whenever atEnd is set.
		current = at;
	}
	
	/**
	 * @param to Where this slider should go.
	 */
	public abstract void slide(RowAndSortMark to, SlideCallback callBefore, SlideCallback callAfter);
}
