/*
 * Grouped binner that turns a timestamp into its unit value, then into a bin id.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

abstract class NumericLabelGroupedBinner extends AbstractGroupedBinner {
    @Override
    public long getBinId(long timestamp) {
        return getBinIdFromUnitValue(getUnitValue(timestamp));
    }

    @Override
    public String getLabel(long binId) {
        // The label is the id plus offset, e.g. with offset 1, bin 0 shows as 1.
        return String.valueOf(binId + offset());
    }
}
