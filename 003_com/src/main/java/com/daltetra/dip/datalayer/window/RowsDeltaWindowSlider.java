/*
 * Follows a row that sits a fixed delta away from the window's reference row inside a sorted
 * partition. position() sets the wanted index from the window start. slide() recomputes it from
 * the new reference row and moves the iterator toward it, and current() decides whether the row
 * reached counts as inside the window.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

import java.io.IOException;

public class RowsDeltaWindowSlider extends WindowPartitionSlider {
	
	/**
	 * Signed offset added to the reference row's mark index; for example, delta -2 with reference
	 * index 5 gives wanted index 3.
	 */
	private final long delta;
	private final boolean isLowerBoundary;
	private final boolean isUpperBoundary;
	 
	// The index we want the slider to point to, which may be outside of
	// [partition.first.mark.index, partition.last.mark.index] range.
	private long wantedIndex;
	
	public RowsDeltaWindowSlider(SortedRowsIterator it, long delta, boolean isLowerBoundary, boolean isUpperBoundary) {
		super(it);
		this.delta = delta;
		this.isLowerBoundary = isLowerBoundary;
		this.isUpperBoundary = isUpperBoundary;
	}
	
	@Override
	public void position(RowAndSortMark at, Windower.WindowPartition partition, RowAndSortMark windowStart) throws IOException {
		super.position(at, partition, windowStart);
		if (windowStart == null) {
			// Make sure we won't even try to advance
			wantedIndex = partition.last.mark.index + 1;
		} else {
			wantedIndex = windowStart.mark.index + delta;
		}
	}
	
	@Override
	public void slide(RowAndSortMark to, WindowSlider.SlideCallback callBefore, WindowSlider.SlideCallback callAfter) {
		// Slide to wanted index, to: inclusive, from: inclusive
		RowAndSortMark oldCurrent = current();
		wantedIndex = to.mark.index + delta;
		
		RowAndSortMark newCurrent = current();
		
		// Fires callAfter when the new wanted index alone brings the current row into the window,
		// before the iterator moves at all.
		if (oldCurrent == null && newCurrent != null && callAfter != null && current != null) {
			callAfter.handle(current);
		}
		
		long targetIndex = wantedIndex;
		// Clamping keeps the loop inside the partition, so a wanted index past the last row stops
		// the iterator on the last row.
		targetIndex = Math.min(partition.last.mark.index, targetIndex);
		targetIndex = Math.max(partition.first.mark.index, targetIndex);
		
		while (!atEnd && current != null && current.mark.index < targetIndex) {
			if (callBefore != null && current != null) callBefore.handle(current);
			current = it.next();
			oldCurrent = newCurrent;
			newCurrent = current();
			if (callAfter != null && current != null) callAfter.handle(current);
		}
		
		// Signals that the row has left the window when advancing took it from inside to outside.
		if (oldCurrent != null && newCurrent == null && callBefore != null && current != null) {
			callBefore.handle(current);
		}
	}

	@Override
	public RowAndSortMark current() {
		if (atEnd || current == null) {
			return null;
		} else if (wantedIndex == current.mark.index) {
			return current;
		} else if (isLowerBoundary && wantedIndex < current.mark.index) {
			return current;
		} else if (isUpperBoundary && wantedIndex > current.mark.index) {
			return current;
		} else {
			// wantedIndex != current.mark.index and lower OR upper boundary
			// (not inclusive), slider is outside of the window
			return null;
		}
	}
}
