/*
 * Base for binners along a continuous time line, where the number of bins depends on the data. In
 * SQL the column is truncated to the rounding unit and turned into seconds since the epoch.
 * getBinIdFromSqlValue multiplies that value by 1000 to get milliseconds before finding the bin.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.SQLDialect;

import org.jspecify.annotations.Nullable;

abstract class AbstractTimelineBinner extends AbstractDateBinner {

    @Override
    public int getFixedNbBins() {
        return DYNAMIC_NB_BINS;
    }

    @Override
    public DateAxisElt buildDateAxisElt(@Nullable Long binId, @Nullable Long timestamp, int index) {
        // min is tsValue, so it is the raw timestamp when one was passed; max is the last
        // millisecond of the bin.
        DateAxisElt result = super.buildDateAxisElt(binId, timestamp, index);
        result.min = result.tsValue;
        long computedBinId = (long)result.sortValue;
        result.max = getBinEndTimestamp(computedBinId);
        return result;
    }

    @Override
    public long getBinIdFromSqlValue(long sqlValue) {
        return getBinId(sqlValue * 1000L);
    }

    @Override
    public long getSqlValueFromBinId(long binId) {
        return binId;
    }

    /**
     * This is one millisecond before the next bin starts, so it matches the bin's real end only
     * when consecutive ids are consecutive periods.
     */
    @Override
    public long getBinEndTimestamp(long binId) {
        return getBinStartTimestamp(binId + 1) - 1;
    }

    abstract DateRounding dateRounding();

    @Override
    DatePart datePart() {
        return DatePart.SECOND_FROM_EPOCH;
    }

    @Override
    String datePartExpression(String input, SQLDialect dialect) {
        return dialect.dateTrunc(input, dateRounding());
    }

    @Override
    public boolean requireMaterializationForSqlEngine(boolean naturallyOrdered) {
        return true;
    }

    @Override
    public boolean requireJoinForSqlEngine() {
        throw new IllegalStateException("This code is currently never supposed to be called.");
    }
}
