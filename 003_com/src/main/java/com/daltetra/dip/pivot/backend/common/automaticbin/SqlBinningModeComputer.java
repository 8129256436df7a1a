/*
 * Narrows the aggregation levels of BinningModeComputer to those whose date binner can produce a
 * SQL expression in the given dialect. Each level in VALID_AGGREGATION_LEVELS is probed on every
 * call, and the order of the levels is kept.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.sql.SQLDialect;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.List;

public class SqlBinningModeComputer extends BinningModeComputer {
    private final SQLDialect dialect;

    SqlBinningModeComputer(int maxBinNumberForAutomaticMode, SQLDialect dialect) {
        super(maxBinNumberForAutomaticMode);
        this.dialect = dialect;
    }

    @Override
    protected List<DateAxisParams.BinningMode> computeValidAggregationLevels() {
        // FluentIterable keeps the order of VALID_AGGREGATION_LEVELS, and toList returns an
        // immutable list.
        return FluentIterable.from(VALID_AGGREGATION_LEVELS)
                .filter(new Predicate<DateAxisParams.BinningMode>() {
                    @Override
                    public boolean apply(DateAxisParams.BinningMode mode) {
                        return isSupportedByDialect(mode.getDateBinner());
                    }
                })
                .toList();
    }

    /**
     * Probes the dialect by building an expression over a placeholder column name. Any exception
     * is logged as a warning and, like a null result, counts as unsupported.
     */
    private boolean isSupportedByDialect(IDateBinner dateBinner) {
        ColumnMapper.TypedExpr binningSqlExpression = null;
        try {
            binningSqlExpression = dateBinner.binningSqlExpression("foo", dialect);
        } catch (Exception e) {
            logger.warnV(e, "Dialect %s can't handle date binner mode '%s'", dialect.getClass().getSimpleName(), dateBinner.getClass().getSimpleName());
        }
        return binningSqlExpression != null;
    }
}
