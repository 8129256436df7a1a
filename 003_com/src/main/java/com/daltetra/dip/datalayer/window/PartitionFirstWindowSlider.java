/*
 * Moves the window to the first row of the current partition on every slide, reusing the inherited
 * rows-delta sliding logic.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;

public class PartitionFirstWindowSlider extends RowsDeltaWindowSlider {

    public PartitionFirstWindowSlider(SortedRowsIterator it) {
        super(it, 0, true, false);
    }
    
    @Override
    public void slide(RowAndSortMark to, SlideCallback callBefore, SlideCallback callAfter) {
        // The requested target row is ignored.
        super.slide(partition.first, callBefore, callAfter);
    }

}
