/*
 * Grouped binner whose label for each bin id is the entry at that index in labels(), with an
 * offset of 1.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import java.util.List;

abstract class LabelledGroupedBinner extends AbstractGroupedBinner {

    abstract List<String> labels();

    @Override
    int offset() {
        return 1;
    }

    @Override
    public String getLabel(long binId) {
        // The id is cast to int and used directly as the index, so an id outside the list throws
        // IndexOutOfBoundsException.
        return labels().get((int) binId);
    }
}
