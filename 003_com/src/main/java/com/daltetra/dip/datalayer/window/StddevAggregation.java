/*
 * Maintains a running sample standard deviation for a sliding window, adding values on expand and
 * removing them on shrink without revisiting the rest of the window. Numeric, boolean and three
 * date input types are mapped to doubles, with true as 1 and dates as milliseconds since the
 * epoch, then fed through Welford's update or its inverse. The result is always a DOUBLE and is
 * null until the window holds at least two non-null values.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;

public class StddevAggregation extends WindowAggregation {
    private static final Date dateMeaning = new Date();
    private static final DateOnly dateOnlyMeaning = new DateOnly();
    private static final DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();

    // Running mean and sum of squared deviations, updated incrementally (Welford's method)

    private double meanHatD;
    /**
     * Holds the unnormalised sum; it is divided by cnt - 1 only when a value is produced.
     */
    private double varianceHatD;
    /**
     * Number of non-null values currently in the window, since expand and shrink both ignore
     * nulls.
     */
    private long cnt;
    /**
     * Input category fixed by the constructor, which decides how each value is turned into a
     * double.
     */
    private final Type type;

    /**
     * The output is DOUBLE whatever the input type, because a deviation of integers, booleans or
     * dates is fractional.
     */
    public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn){
        return new SchemaColumn(name, Type.DOUBLE);
    }

    public StddevAggregation(Column column, Column result, SchemaColumn schemaColumn){
        super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
        if (schemaColumn.getType().isNumeric()) {
            type = schemaColumn.getType().isFloatingPoint() ? Type.DOUBLE : Type.BIGINT;
        } else if (schemaColumn.getType() == Type.BOOLEAN) {
            type = Type.BOOLEAN;
        } else if (schemaColumn.getType() == Type.DATE ||  schemaColumn.getType() == Type.DATEONLY || schemaColumn.getType() == Type.DATETIMENOTZ) {
            type = schemaColumn.getType();
        } else {
            throw new RuntimeException("Cannot avg non-numeric column " + column.getName() + " of type " + schemaColumn.getType());
        }
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    @Override
    public void reset() {
        meanHatD = 0;
        varianceHatD = 0;
        cnt = 0;
    }

    @Override
    public void expandInternal(Object value) {
        if (value != null) {
            double x;
            if (type == Type.DOUBLE){
                x = (double)value;
            } else if (type == Type.BIGINT){
                x = (long)value;
            } else if (type == Type.BOOLEAN){
                x = (boolean)value ? 1 : 0;
            } else if (type == Type.DATE){
                // Date values arrive as strings and are parsed by the shared static type
                // instances.
                x = dateMeaning.msSinceEpoch((String)value);
            } else if (type == Type.DATEONLY){
                x = dateOnlyMeaning.msSinceEpoch((String)value);
            } else if (type == Type.DATETIMENOTZ){
                x = datetimeNoTzMeaning.msSinceEpoch((String)value);
            } else {
                // Not reached, since the constructor admits only the types handled above.
                x = 0;
            }
            cnt ++;
            double oldMeanHat = meanHatD;
            // Worked case for 2, 4, 6: after 2 the mean is 2 and the sum 0. Adding 4 gives mean 3
            // and sum (4-3)(4-2) = 2. Adding 6 gives mean 4 and sum 2 + (6-4)(6-3) = 8, so the
            // result is sqrt(8/2) = 2.
            meanHatD += (x - meanHatD)/cnt;
            varianceHatD += (x - meanHatD)*(x - oldMeanHat);
        }
    }

    @Override
    public void shrinkInternal(Object value) {
        if (value != null) {
            double x;
            if (type == Type.DOUBLE){
                x = (double)value;
            } else if (type == Type.BIGINT){
                x = (long)value;
            } else if (type == Type.BOOLEAN){
                x = (boolean)value ? 1 : 0;
            } else if (type == Type.DATE){
                x = dateMeaning.msSinceEpoch((String)value);
            } else if (type == Type.DATEONLY){
                x = dateOnlyMeaning.msSinceEpoch((String)value);
            } else if (type == Type.DATETIMENOTZ){
                x = datetimeNoTzMeaning.msSinceEpoch((String)value);
            } else {
                x = 0;
            }
            // Inverse update: the mean without x is recovered from cnt*mean - x, then the product
            // that expand added is subtracted. Removing 2 from 2, 4, 6 gives mean (12-2)/2 = 5 and
            // sum 8 - (2-5)(2-4) = 2, the sum for 4 and 6. With one value or none, the state is
            // zeroed rather than dividing by cnt - 1 = 0.
            if (cnt > 1){
                double oldMeanHat = meanHatD;
                meanHatD = (cnt*meanHatD - x)/(cnt - 1);
                cnt --;
                varianceHatD -= (x - meanHatD)*(x - oldMeanHat);
            } else {
                meanHatD = 0;
                cnt = 0;
                varianceHatD = 0;
            }
        }
    }

    @Override
    public Object produceValueInternal() {
        // A sample deviation needs at least two values. Math.max clamps a small negative sum that
        // floating-point rounding can leave after shrinks.
        if (cnt <= 1) return null;
        if (type == Type.DOUBLE){
            return Math.sqrt(Math.max(0,varianceHatD)/(cnt - 1));
        } else if (type == Type.BIGINT){
            return Math.sqrt(Math.max(0,varianceHatD)/(cnt - 1));
        } else if (type == Type.BOOLEAN){
            return Math.sqrt(Math.max(0,varianceHatD)/(cnt - 1));
        } else if (type == Type.DATE){
            return Math.sqrt(Math.max(0,varianceHatD)/(cnt - 1));
        } else if (type == Type.DATEONLY){
            return Math.sqrt(Math.max(0,varianceHatD)/(cnt - 1));
        } else if (type == Type.DATETIMENOTZ){
            return Math.sqrt(Math.max(0,varianceHatD)/(cnt - 1));
        } else {
            throw new RuntimeException("unreachable");
        }
    }
}
