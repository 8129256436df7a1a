package com.daltetra.dip.partitioning;

/**
 * The kind of a dimension as exposed to other components: an exact value dimension is DISCRETE,
 * a time dimension is its period.
 */
public enum DimensionType {
    DISCRETE,
    YEAR,
    MONTH,
    DAY,
    HOUR;

    public static DimensionType of(Dimension dimension) {
        if (dimension instanceof TimeDimension) {
            return valueOf(((TimeDimension) dimension).mappedPeriod.name());
        }
        return DISCRETE;
    }
}
