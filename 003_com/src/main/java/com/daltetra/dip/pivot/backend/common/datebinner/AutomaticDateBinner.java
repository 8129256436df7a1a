/*
 * Placeholder binner for automatic mode: every IDateBinner method throws IllegalStateException. It
 * must therefore be replaced by a concrete binner before any bin id, label, range, count or SQL
 * expression is requested from it. Reaching any method here means that replacement did not happen
 * on that path.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.pivot.backend.common.automaticbin.TimeInterval;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.sql.SQLDialect;

import gnu.trove.set.TLongSet;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class AutomaticDateBinner implements IDateBinner{

    /**
     * Builds a new exception on each call, so its stack trace includes the method that was
     * reached, and every method reports the same message.
     */
    private IllegalStateException buildIllegalStateException(){
        return new IllegalStateException("Automatic date binner is a placeholder and therefore should already have been replaced by a valid IDateBinner.");
    }

    @Override
    public long getBinId(long timestamp) {
        throw buildIllegalStateException();
    }

    @Override
    public long getBinStartTimestamp(long binId) {
        throw buildIllegalStateException();
    }

    @Override
    public long getBinEndTimestamp(long binId) {
        throw buildIllegalStateException();
    }

    @Override
    public String getLabel(long binId) {
        throw buildIllegalStateException();
    }

    /**
     * Even the fixed bin count throws rather than returning DYNAMIC_NB_BINS, so the placeholder is
     * never treated as a dynamic binner.
     */
    @Override
    public int getFixedNbBins() {
        throw buildIllegalStateException();
    }

    @Override
    public BinInterval getBinIntervalFromBinIds(TLongSet binIdRange) {
        throw buildIllegalStateException();
    }

    @Override
    public int getNbBinsFromTimeInterval(TimeInterval timeInterval) {
        throw buildIllegalStateException();
    }

    @Override
    public DateAxisElt buildDateAxisElt(@Nullable Long binId, @Nullable Long timestamp, int index) {
        throw buildIllegalStateException();
    }

    @Override
    public List<AxisElt> getNaturallyOrderedAxisElementsFromBinIdRange(TLongSet binIdRange){
        throw buildIllegalStateException();
    }

    @Override
    public long getBinIdFromSqlValue(long sqlValue) {
        throw buildIllegalStateException();
    }

    @Override
    public long getSqlValueFromBinId(long binId) {
        throw buildIllegalStateException();
    }

    /**
     * The SQL hooks throw too, so no query can be built against this binner.
     */
    @Override
    public ColumnMapper.TypedExpr binningSqlExpression(String input, SQLDialect dialect) {
        throw buildIllegalStateException();
    }

    @Override
    public boolean requireMaterializationForSqlEngine(boolean naturallyOrdered) {
        throw buildIllegalStateException();
    }

    @Override
    public boolean requireJoinForSqlEngine() {
        throw buildIllegalStateException();
    }

}
