/*
 * Moves the window to the last row of the current partition on every slide, reusing the inherited
 * rows-delta sliding logic.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

public class PartitionLastWindowSlider extends RowsDeltaWindowSlider {

    
    public PartitionLastWindowSlider(SortedRowsIterator it) {
        super(it, 0, false, true);
    }

    @Override
    public void slide(RowAndSortMark to, SlideCallback callBefore, SlideCallback callAfter) {
        // The requested target row is ignored.
        super.slide(partition.last, callBefore, callAfter);
    }
    
}
