/*
 * Turns a pivot axis definition into a SQL expression that maps each row's value to a bin key.
 * Numerical axes can keep the raw value, split a min-max range into a fixed number of bins, use a
 * fixed bin width or use custom bounds. Alphanumeric axes become non-null strings, and date axes
 * are handed to the binner of their date mode. Casts go through the shared ColumnMapper, and SQL
 * syntax follows the dialect. Only the fixed-number-of-bins mode reads the statistics argument,
 * and it needs a min-max pass over the column first.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.BinUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.sql.NetezzaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;

import java.util.List;
import java.util.Locale;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

public class BinningToSQL {

    /**
     * Supplies the type casts applied to source expressions before they are binned.
     */
    private final ColumnMapper colMapping;
    /**
     * Chooses dialect-specific SQL for the scale literal, for clamping and for date binning.
     */
    private final SQLDialect dialect;

    public BinningToSQL(SQLDialect dialect, ColumnMapper colMapping) {
        this.colMapping = colMapping;
        this.dialect = dialect;
    }

    /**
     * Wraps a date filter as a throwaway DATE axis with natural sorting and no value limit, so
     * filters share axis binning; stats are passed as null because the date branch never reads
     * them.
     */
    public ColumnMapper.TypedExpr binningExpression(ColumnMapper.TypedExpr sourceExpr, ChartFilter.DateFilterType dateFilterType, ChartFilter.DateFilterPart dateFilterPart) {
        AxisDef def = new AxisDef();
        def.type = AxisDef.Type.DATE;
        def.column = null;
        def.sortPrune = new AxisSortPrune();
        def.sortPrune.sortType = AxisSortPrune.SortType.NATURAL;
        def.sortPrune.maxValues = Long.MAX_VALUE;
        def.dateParams = new DateAxisParams();
        def.dateParams.mode = toBinningMode(dateFilterType, dateFilterPart);
        return binningExpression(sourceExpr, def, null);
    }

    /**
     * Only PART filters can be binned. A null type raises IllegalArgumentException and any other
     * type raises UnsupportedOperation; each part maps to the binning mode of the same name, and a
     * null part fails in the switch with a NullPointerException.
     */
    public static DateAxisParams.BinningMode toBinningMode(ChartFilter.DateFilterType dateFilterType, ChartFilter.DateFilterPart dateFilterPart) {
        if (dateFilterType == null) {
            throw new IllegalArgumentException("Unsupported date facet mode (dateFilterType=null)");
        }
        else if (dateFilterType != ChartFilter.DateFilterType.PART) {
            throw new UnsupportedOperation("Unsupported date facet mode (dateFilterType="+dateFilterType+")");
        }
        else {
            DateAxisParams.BinningMode mode;
            switch (dateFilterPart) {
                case DAY_OF_MONTH: mode = DateAxisParams.BinningMode.DAY_OF_MONTH; break;
                case DAY_OF_WEEK: mode = DateAxisParams.BinningMode.DAY_OF_WEEK; break;
                case HOUR_OF_DAY: mode = DateAxisParams.BinningMode.HOUR_OF_DAY; break;
                case MONTH_OF_YEAR: mode = DateAxisParams.BinningMode.MONTH_OF_YEAR; break;
                case QUARTER_OF_YEAR: mode = DateAxisParams.BinningMode.QUARTER_OF_YEAR; break;
                case WEEK_OF_YEAR: mode = DateAxisParams.BinningMode.WEEK_OF_YEAR; break;
                case YEAR: mode = DateAxisParams.BinningMode.YEAR; break;
                default: throw new UnsupportedOperation("Unsupported date facet mode (dateFilterPart="+dateFilterPart+")");
            }
            return mode;
        }
    }

    /**
     * Dispatches first on axis.type, then on numParams.mode; stats must hold an entry for
     * axis.column only when the mode is FIXED_NB.
     */
    public ColumnMapper.TypedExpr binningExpression(ColumnMapper.TypedExpr sourceExpr, AxisDef axis, BasicStatsBuilder.BasicStats stats) {
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        if (axis.type == AxisDef.Type.NUMERICAL) {
            // NONE keeps the value itself, only requested through the mapper as NON_NULL_NUMBER.
            if (axis.numParams.mode == NumericalAxisParams.BinningMode.NONE) {
                return colMapping.getAs(sourceExpr, ColumnMapper.ExprType.NON_NULL_NUMBER);
            } else if (axis.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB) {
                // FIXED_NB
                BasicStatsBuilder.ColStats minmax = stats.columnStats.get(axis.column);
                // Without min and max the bin width cannot be derived, so this mode fails rather
                // than guessing bounds.
                if (minmax == null) {
                    throw new RuntimeException("A min-max pass is required before building an axis with fixed number of bins");
                }
                // Derives the bin range from the observed min and max, the niceBounds flag and the
                // bin count.
                BinUtils.HistogramParams histogramParams = BinUtils.getHistogramParams(axis.numParams.niceBounds, axis.numParams.nbBins, minmax.minValue, minmax.maxValue);
                // A NaN bound would make the scale NaN, so the range falls back to [0, 1].
                if (Double.isNaN(histogramParams.fixedMin) || Double.isNaN(histogramParams.fixedMax)) {
                    // Weird case where a bound is NaN
                    histogramParams.fixedMin = 0.0;
                    histogramParams.fixedMax = 1.0;
                }
                // Equal bounds would divide by zero in the scale; for example min = max = 5 widens
                // to [4, 6].
                if (histogramParams.fixedMin == histogramParams.fixedMax) {
                    // Another weird case: empty range
                    histogramParams.fixedMin -= 1.0;
                    histogramParams.fixedMax += 1.0;
                }
                ColumnMapper.TypedExpr columnExpr = colMapping.getAs(sourceExpr, ColumnMapper.ExprType.NUMBER);
                // Values out of bounds are clamped to the nearest bin
                double scale = axis.numParams.nbBins / (histogramParams.fixedMax - histogramParams.fixedMin);
                String binExpr;
                if (dialect instanceof TeradataSQLDialect) {
                    // For Teradata the scale is written in scientific notation with at most 14
                    // fraction digits and cast to double precision.
                    DecimalFormat teradataSucks = (DecimalFormat) NumberFormat.getScientificInstance(Locale.ENGLISH);
                    teradataSucks.setMaximumFractionDigits(14);
                    binExpr = "FLOOR(cast(" + teradataSucks.format(scale)+" as double precision)*("+columnExpr.expr;
                } else {
                    // Other dialects get Java's default double text for the scale.
                    binExpr = "FLOOR("+scale+"*("+columnExpr.expr;
                }
                // The offset is skipped when the min is zero; the parentheses keep a negative min
                // correct, as in "-(-3.0)".
                if (histogramParams.fixedMin != 0.0) {
                    binExpr += "-("+histogramParams.fixedMin+")";
                }
                binExpr += "))";
                // Netezza output clamps with a CASE that repeats the bin expression three times
                // and keeps results in 0 to nbBins-1.
                if (dialect instanceof NetezzaSQLDialect) {
                    // Clamp with a CASE expression instead of LEAST/GREATEST
                    String nbBins = ""+(axis.numParams.nbBins-1);
                    String expr = String.format("(CASE WHEN %s < 0 THEN 0 WHEN %s < %s THEN %s ELSE %s END)", binExpr, binExpr, nbBins, binExpr, nbBins);
                    return new ColumnMapper.TypedExpr(expr, ColumnMapper.ExprType.NUMBER);
                } else {
                    // Elsewhere the bin is cast to int, capped with LEAST at nbBins-1 and floored
                    // with GREATEST at 0.
                    String clamped = ef.expr(binExpr).castToInt().least(ef.cst(axis.numParams.nbBins-1).castToInt()).greatest(ef.cst(0).castToInt()).toSQL(dialect);
                    return new ColumnMapper.TypedExpr(clamped, ColumnMapper.ExprType.NUMBER);
                }
            } else if (axis.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE) {
                // No offset and no clamping here: with binSize 10, value 37 gives bin 3 and value
                // -5 gives bin -1.
                return new ColumnMapper.TypedExpr("FLOOR(("+colMapping.getAs(sourceExpr, ColumnMapper.ExprType.NUMBER).expr+")/"+axis.numParams.binSize+")", ColumnMapper.ExprType.NUMBER);
            } else if (axis.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM) {
                // Bounds [0, 10, 20] give: NULL stays NULL, -1 falls in bin 0, 5 in bin 1, 15 in
                // bin 2, and 20 or more in bin 3 (the ELSE branch, customBins.size()).
                List<Double> customBins = PivotUtils.getValidatedCustomBins(axis);
                StringBuilder caseExpr =  new StringBuilder("CASE ");
                ColumnMapper.TypedExpr columnExpr = colMapping.getAs(sourceExpr, ColumnMapper.ExprType.NUMBER);
                String col = columnExpr.expr;
                caseExpr.append("WHEN ").append(col).append(" IS NULL THEN NULL ");
                caseExpr.append("WHEN ").append(col).append(" < ").append(customBins.get(0)).append(" THEN 0 ");
                for (int i = 0; i < customBins.size()-1; i++) {
                    caseExpr.append("WHEN ").append(col).append(" >= ").append(customBins.get(i)).append(" AND ").append(col).append(" < ").append(customBins.get(i+1)).append(" THEN ").append(i+1).append(" ");
                }
                caseExpr.append("ELSE ").append(customBins.size()).append(" END");
                return new ColumnMapper.TypedExpr(caseExpr.toString(), ColumnMapper.ExprType.NUMBER);
            } else {
                throw new UnsupportedOperation("Unsupported binning mode");
            }
        } else if (axis.type == AxisDef.Type.ALPHANUM) {
            // Alphanumeric values are used as they are, cast to NON_NULL_STRING.
            return colMapping.getAs(sourceExpr, ColumnMapper.ExprType.NON_NULL_STRING);
        } else if (axis.type == AxisDef.Type.DATE) {
            // Date binning uses the raw source SQL text with no cast through the mapper.
            return axis.dateParams.mode.getDateBinner().binningSqlExpression(sourceExpr.expr, dialect);
        } else {
            throw new UnsupportedOperation("Unsupported axis type");
        }
    }

    public String sortingExpression(String sourceExpr, AxisDef axis) {
        return null;
    }
}
