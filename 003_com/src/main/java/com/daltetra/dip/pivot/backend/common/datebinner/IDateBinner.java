package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.pivot.backend.common.automaticbin.TimeInterval;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.sql.SQLDialect;

import gnu.trove.set.TLongSet;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Allowing two types of transformations:
 * - transform raw data into data bins, by associating timestamp to intervals, thus reducing the number
 *   of entries,
 * - facilitating plot generation by minimizing the number of (finite and discrete) plotted elements.
 *
 * In order to define a DateBinner, one must define:
 * - a bin id for every timestamp.
 * - a bin start timestamp for every bin id.
 *
 * Which may be summarized by:
 * - F:timestamp->binId
 * - G:binId->timestamp
 *
 * In order for F and G functions to work properly, we impose the following constraints:
 * - F and G functions are all increasing,
 * - F(timestamp) = binId can be computed very quickly,
 * - G(binId) is equal to the first timestamp for which F(timestamp) = binId,
 * - for every binId, G(binId) is always defined.
 *
 */
public interface IDateBinner {

    /**
     * @param timestamp The timestamp in ms.
     * @return The corresponding bin Id.
     */
    public long getBinId(long timestamp);

    /**
     * @param binId The bin id.
     * @return The timestamp of the first entry associated to this bin id.
     * @see IDateBinner#getBinId(long).
     */
    public long getBinStartTimestamp(long binId);

    /**
     * @param binId The bin id.
     * @return The timestamp of the last entry associated to this bin id.
     * @see IDateBinner#getBinId(long).
     */
    public long getBinEndTimestamp(long binId);

    /**
     * @param binId The bin id.
     * @return The label associated to this bin id.
     */
    public String getLabel(long binId);

    /**
     * @return The fixed number of bins if there is one, DYNAMIC_NB_BINS otherwise.
     */
    public int getFixedNbBins();

    /**
     * @param binIdRange The binIdRange.
     * @return The BinInterval associated to this binIdRange.
     */
    public BinInterval getBinIntervalFromBinIds(TLongSet binIdRange);

    /**
     * @param timeInterval The timeInterval.
     * @return The number of bins that will be contained in a binInterval created from timeInterval.
     */
    public int getNbBinsFromTimeInterval(TimeInterval timeInterval);

    public DateAxisElt buildDateAxisElt(@Nullable Long binId, @Nullable Long timestamp, int index);

    public List<AxisElt> getNaturallyOrderedAxisElementsFromBinIdRange(TLongSet binIdRange);

    public long getBinIdFromSqlValue(long sqlValue);

    public long getSqlValueFromBinId(long binId);

    public ColumnMapper.TypedExpr binningSqlExpression(String input, SQLDialect dialect);

    public boolean requireMaterializationForSqlEngine(boolean naturallyOrdered);

    public boolean requireJoinForSqlEngine();
}
