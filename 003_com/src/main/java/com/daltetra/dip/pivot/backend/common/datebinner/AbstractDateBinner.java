/*
 * Shared base for date binners: it turns timestamps or bin ids into axis elements, works out which
 * bin range to show, and builds the SQL binning expression. Subclasses supply getBinId,
 * getBinStartTimestamp, getLabel, getFixedNbBins and the two SQL hooks. getBinIntervalFromBinIds
 * is the central step, because range listing and bin counting both go through it. A binner with a
 * fixed count therefore always yields ids 0 to count minus one, whatever ids were actually seen.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.pivot.backend.common.automaticbin.TimeInterval;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.DKULogger;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractDateBinner implements IDateBinner {

    private static DKULogger logger = DKULogger.getLogger("dku.charts.datebinner");

    /**
     * Value of getFixedNbBins meaning the bin count depends on the data; getBinIntervalFromBinIds
     * then spans the smallest to the largest id seen.
     */
    public static final int DYNAMIC_NB_BINS = -1;

    /**
     * Shared factory that subclasses use to wrap SQL fragments into expressions, as the quarter
     * binner does to add a ceiling.
     */
    static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    @Override
    public DateAxisElt buildDateAxisElt(@Nullable Long binId, @Nullable Long timestamp, int index) {
        // Exactly one of binId or timestamp must be given; passing both as null or both set fails.
        if(binId == null && timestamp == null || binId != null && timestamp != null)
            throw new IllegalStateException("Specify either 'binId' or 'timestamp'");

        DateAxisElt elt = new DateAxisElt();
        long computedBinId;
        long computedTimestamp;

        // With a timestamp, tsValue keeps the raw timestamp rather than the bin start; with a bin
        // id, tsValue is the bin start. In both cases the bin id is the sort value, so elements
        // order by bin.
        if(binId == null) {
            computedBinId = getBinId(timestamp);
            computedTimestamp = timestamp;
        } else {
            computedBinId = binId;
            computedTimestamp = getBinStartTimestamp(binId);
        }

        elt.label = getLabel(computedBinId);
        elt.tsValue = computedTimestamp;
        elt.sortValue = computedBinId;
        elt.binIndex = index;
        return elt;
    }

    @Override
    public BinInterval getBinIntervalFromBinIds(TLongSet binIds) {
        BinInterval result = new BinInterval();
        int fixedNb = getFixedNbBins();
        // A fixed count ignores the input ids: for 31 bins the interval is 0 to 30 even if only
        // bin 4 occurred.
        if(fixedNb != DYNAMIC_NB_BINS){
            logger.debugV("Fixed number of bins for date binner '%s': %s", this.getClass().getSimpleName(), fixedNb);
            result.addBinId(0L).addBinId((long)fixedNb-1L);
        } else {
            // An empty set adds no ids, so the interval stays in whatever state a new BinInterval
            // starts with.
            if (!binIds.isEmpty()) {
                result.addBinId(min(binIds)).addBinId(max(binIds));
            }
            logger.traceV("Dynamic number of bins for date binner '%s' with minBin %s and maxBin %s: %s", this.getClass().getSimpleName(), result.getMinBin(), result.getMaxBin(), result.getNbBins());
        }
        return result;
    }

    /**
     * Maps each timestamp of the interval to its bin id and counts through
     * getBinIntervalFromBinIds, so duplicates collapse in the set and a fixed-count binner always
     * reports its fixed count.
     */
    @Override
    public int getNbBinsFromTimeInterval(TimeInterval timeInterval) {
        return getBinIntervalFromBinIds(toBinIds(timeInterval.toTLongArrayList())).getNbBins();
    }

    /**
     * Lists every id from the lowest to the highest bin inclusive and fills gaps: ids {2, 5} give
     * four elements, 2 to 5, indexed 0 to 3.
     */
    @Override
    public List<AxisElt> getNaturallyOrderedAxisElementsFromBinIdRange(TLongSet binIdRange){
        List<AxisElt> ret = new ArrayList<>();
        BinInterval binInterval = getBinIntervalFromBinIds(binIdRange);
        int index = 0;
        for (long binId=binInterval.getMinBin(); binId<=binInterval.getMaxBin(); binId++) {
            ret.add(buildDateAxisElt(binId, null, index++));
        }
        return ret;
    }

    @Override
    public ColumnMapper.TypedExpr binningSqlExpression(String input, SQLDialect dialect) {
        return new ColumnMapper.TypedExpr(buildExpression(input, dialect), ColumnMapper.ExprType.NUMBER);
    }

    /**
     * The inner hook prepares the column (left raw, or truncated for timelines), and the dialect
     * then extracts datePart from the result.
     */
    String buildExpression(String input, SQLDialect dialect) {
        return dialect.datePartExpression(datePartExpression(input, dialect), datePart());
    }

    abstract DatePart datePart();

    abstract String datePartExpression(String input, SQLDialect dialect);  

    private TLongSet toBinIds(TLongArrayList displayRange){
        TLongSet binIds = new TLongHashSet();
        for (int i=0; i < displayRange.size();i++){
            binIds.add(getBinId(displayRange.get(i)));
        }
        return binIds;
    }

    /**
     * Returns Long.MAX_VALUE on an empty set; getBinIntervalFromBinIds only calls it, and max, on
     * a non-empty one.
     */
    private static long min(TLongSet set) {
        long minValue = Long.MAX_VALUE;
        TLongIterator iterator = set.iterator();
        while(iterator.hasNext()){
            minValue = Math.min(minValue, iterator.next());
        }
        return minValue;
    }

    private static long max(TLongSet set) {
        long maxValue = Long.MIN_VALUE;
        TLongIterator iterator = set.iterator();
        while(iterator.hasNext()){
            maxValue = Math.max(maxValue, iterator.next());
        }
        return maxValue;
    }

}
