/*
 * Translates chart row filters into SQL boolean expressions for a given dialect, using
 * ColumnMapper to type columns and an ExpressionBuilder factory to assemble conditions. filterExpr
 * is the dispatcher: it picks explicit, alphanumeric, numeric-value or numeric-range handling from
 * the filter type and column type, and returns null when no condition applies. The filterQuery
 * overloads add those expressions as WHERE clauses, while buildFilterExpression ANDs them into one
 * SQL string. The optional global column statistics are read only to derive a rounding precision
 * when numbers are matched as text.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.sql.DatabricksSQLDialect;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.GreenplumSQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilterToSQL {

    /**
     * Identity transform used when filter values need no conversion before comparison: non-date
     * columns, or date columns under an ALPHANUM filter.
     */
    private static final UnaryOperator<String> DEFAULT_TRANSFORMER = val -> val;
    public static final String DECIMAL_PLACES_KEY_PARAM = "decimal";

    private final ExpressionBuilder.ExpressionBuilderFactory expressionBuilder;
    private final ColumnMapper colMapping;
    private final SQLDialect dialect;
    /**
     * May be null, in which case filterAsAlphanum never derives decimal places from statistics.
     */
    private final BasicStatsBuilder.BasicStats globalStats;

    public FilterToSQL(SQLDialect dialect, ColumnMapper colMapping, BasicStatsBuilder.BasicStats globalStats) {
        this.colMapping = colMapping;

        this.dialect = dialect;
        this.globalStats = globalStats;
        this.expressionBuilder = new ExpressionBuilder.ExpressionBuilderFactory();
    }
    
    public FilterToSQL(SQLDialect dialect, ColumnMapper colMapping) {
        this(dialect, colMapping, null);
    }

    /**
     * The order of checks matters. Explicit and aggregation filters are settled first, then
     * filters that FilterUtils says can be matched as text, then numeric facet values, then
     * ranges. A numerical ALPHANUM_FACET filter reaches filterNumericalValues only if
     * canFilterAsAlphanum declines it. Aggregation filters, and anything else that yields no
     * condition, return null, and callers skip null.
     */
    public ExpressionBuilder filterExpr(RowFilter rf) {

        if(rf.filterType == ChartFilter.FilterType.EXPLICIT) {
            return filterExplicitExpr(rf);
        }

        if(rf.filterType == ChartFilter.FilterType.AGGREGATION_FILTER) {
            return null;
        }

        if (FilterUtils.canFilterAsAlphanum(rf)) {
            return filterAsAlphanum(rf);
        }

        if (rf.columnType == AxisDef.Type.NUMERICAL && rf.filterType == ChartFilter.FilterType.ALPHANUM_FACET) {
            return filterNumericalValues(rf);
        }

        // A range condition is built when a bound is set or when empty values must be excluded;
        // with neither, the filter keeps every row and the method falls through to null.
        if ((rf.minValue != null || rf.maxValue != null || !rf.getIncludeEmptyValuesOrDefault()) &&
                (rf.columnType == AxisDef.Type.NUMERICAL || rf.columnType == AxisDef.Type.DATE)) {
            return filterNumericalRangeExpr(rf);
        }

        return null;
    }

    /**
     * This overload is for the shared query builder and receives the expression object itself. The
     * overload below takes the package-local builder and receives the expression already rendered
     * to SQL with this instance's dialect.
     */
    public void filterQuery(com.daltetra.dip.sql.queries.SelectQueryBuilder query, RowFilter rf) {
        ExpressionBuilder expr = filterExpr(rf);
        if(expr != null) {
            query.where(expr);
        }
    }

    public void filterQuery(SelectQueryBuilder query, RowFilter rf) {
        ExpressionBuilder expr = filterExpr(rf);
        if(expr != null) {
            query.where(expr.toSQL(this.dialect));
        }
    }

    /**
     * Filters are first merged and ordered by FilterUtils.intersectAndSort; each remaining filter
     * then adds its own WHERE condition.
     */
    public void filterQuery(com.daltetra.dip.sql.queries.SelectQueryBuilder query, List<RowFilter> rfs) {
        List<RowFilter> simpliedFilters = FilterUtils.intersectAndSort(rfs);
        for(RowFilter rf : simpliedFilters) {
            filterQuery(query, rf);
        }
    }

    public void filterQuery(SelectQueryBuilder query, List<RowFilter> rfs) {
        List<RowFilter> simpliedFilters = FilterUtils.intersectAndSort(rfs);
        for(RowFilter rf : simpliedFilters) {
            filterQuery(query, rf);
        }
    }

    /**
     * Renders with the dialect argument rather than the one given to the constructor. Filters
     * yielding null are dropped, and null is returned when none remain. For TeradataSQLDialect the
     * boolean is wrapped in a CASE that yields 1 or 0, so the result can be used as a value.
     */
    public String buildFilterExpression(SQLDialect dialect, List<RowFilter> rfs) {
        ExpressionBuilder[] expressionFilters = rfs.stream()
                .map(this::filterExpr)
                .filter(Objects::nonNull)
                .toArray(ExpressionBuilder[]::new);

        ExpressionBuilder expression = expressionBuilder.and(expressionFilters);

        if(expressionFilters.length == 0)
            return null;

        String fullFilterExpr = expression.toSQL(dialect);
        if(dialect instanceof TeradataSQLDialect)
            return "CASE WHEN " + fullFilterExpr + " THEN 1 ELSE 0 END";
        return fullFilterExpr;
    }

    /**
     * Explicit conditions describe rows to exclude. Each condition becomes an equality, a null
     * check or a range; the conditions are ANDed and the conjunction is negated, so a row is
     * dropped only when it matches every condition. Conditions that yield no expression are
     * skipped, and an empty list returns null.
     */
    private ExpressionBuilder filterExplicitExpr(RowFilter rf) {
        if(rf.explicitConditions.isEmpty()) {
            return null;
        }

        ExpressionBuilder[] explicitConditions = rf.explicitConditions.stream()
                .map(explicitCondition -> {
                    // Alphanumeric columns, and date columns filtered by bin rather than by range,
                    // compare a single value as text.
                    if ((explicitCondition.columnType == AxisDef.Type.ALPHANUM) ||
                            (explicitCondition.columnType == AxisDef.Type.DATE && explicitCondition.dateFilterType != ChartFilter.DateFilterType.RANGE)) {
                        return filterAsAlphanum(explicitCondition);
                    }

                    if ((explicitCondition.minValue != null || explicitCondition.maxValue != null) &&
                            (explicitCondition.columnType == AxisDef.Type.NUMERICAL || explicitCondition.columnType == AxisDef.Type.DATE)) {
                        return filterNumericalRangeExpr(explicitCondition);
                    }

                    return null;
                }).filter(Objects::nonNull).toArray(ExpressionBuilder[]::new);

        return expressionBuilder.and(explicitConditions).not();
    }

    /**
     * Matches the column, converted to text, against the selected values (keep matches) or the
     * excluded values (drop matches). The matching and normalization modes come from custom
     * options, and default options are used when none are set.
     */
    private ExpressionBuilder filterAsAlphanum(RowFilter rf) {
        boolean useSelectedValues = FilterUtils.isASelectedValuesFilter(rf);
        ChartFilter.CustomOptions customOptions = Objects.requireNonNullElseGet(rf.customOptions, () -> new ChartFilter.CustomOptions());

        Integer decimalPlaces = customOptions.decimalPlaces;
        // Without explicit decimal places, numbers are rounded to about the column's average
        // spacing. For max 100, min 0 and approxCount 1000 the spacing is 0.1, -log10 gives 1, so
        // one decimal place; a count of 10000 gives 0.01 and two places. A spacing that is not
        // positive leaves rounding off. This is only done when the filter carries custom options.
        if (decimalPlaces == null && globalStats != null && rf.customOptions != null) {
            BasicStatsBuilder.ColStats colStats = globalStats.columnStats.get(rf.column);
            if (colStats != null) {
                double minPrecision = (colStats.maxValue - colStats.minValue) / colStats.approxCount;
                decimalPlaces = minPrecision > 0 ? (int) Math.ceil(-Math.log10(minPrecision)) : null;
            }
        }

        ColumnMapper.TypedExpr colExpr = getColumnExpression(rf.column, rf.columnType, rf.dateFilterType, rf.dateFilterPart, decimalPlaces);
        UnaryOperator<String> transformer = getValueTransformer(rf.columnType, rf.dateFilterType, rf.dateFilterPart, rf.filterType);

        ExpressionBuilder expr = this.expressionBuilder.expr(this.colMapping.getAs(colExpr, ColumnMapper.ExprType.STRING).expr);

        // Values are transformed (date bin ids become SQL values) and adapted to the matching
        // mode. The no-value marker becomes null, which later turns into a null check.
        List<String> values = useSelectedValues ? rf.selectedValues : rf.excludedValues;
        String[] valuesTransformed = values.stream()
                .map(val -> applyMode(customOptions.matchingMode, transformer.apply(val)))
                .toArray(String[]::new);

        // An empty selection matches no row (1 <> 1), while an empty exclusion list keeps every
        // row (1 = 1).
        if(values.isEmpty())
            return getEmptyFilter(useSelectedValues);

        return filterValues(customOptions, !useSelectedValues, expr, valuesTransformed);
    }

    /**
     * Matches numeric facet values with numeric comparisons instead of text. The no-value marker
     * is taken out of the list and later becomes a null check. The rest are parsed with
     * Double.valueOf, so any other non-numeric string raises NumberFormatException.
     */
    private ExpressionBuilder filterNumericalValues(RowFilter rf) {
        boolean useSelectedValues = FilterUtils.isASelectedValuesFilter(rf);
        ExpressionBuilder colExpr = this.expressionBuilder.expr(this.colMapping.getAs(rf.column, ColumnMapper.ExprType.NUMBER).expr);


        List<String> values = useSelectedValues ? rf.selectedValues : rf.excludedValues;
        if(values.isEmpty())
            return getEmptyFilter(useSelectedValues);

        AtomicBoolean hasNullValue = new AtomicBoolean(false);
        List<Double> numericalValues = values.stream()
                .map(nVal -> {
                    if("___dku_no_value___".equals(nVal)) {
                        hasNullValue.set(true);
                        return null;
                    }
                    return Double.valueOf(nVal);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // This single-value path is taken when the only value is the no-value marker, or when
        // exactly one number remains, possibly alongside the marker. Excluding one number keeps
        // null rows via OR IS NULL, since a SQL inequality is never true for null. Excluding the
        // marker as well replaces that with AND IS NOT NULL.
        if((values.size() == 1 && hasNullValue.get()) || numericalValues.size() == 1) {
            ExpressionBuilder expr = colExpr;
            if(numericalValues.size() == 1) {
                expr = useSelectedValues ? colExpr.eq(numericalValues.get(0)) : colExpr.ne(numericalValues.get(0));
            }
            if(hasNullValue.get()) {
                if(numericalValues.size() == 1) {
                    return useSelectedValues ? expr.or(colExpr.isnull()) : expr.and(colExpr.isnotnull());
                }
                return useSelectedValues ? colExpr.isnull() : colExpr.isnotnull();
            }
            return useSelectedValues ? expr : expr.or(colExpr.isnull());
        }

        // Several numbers use IN, with the same null handling. For a selection, the marker adds OR
        // IS NULL. For an exclusion, NOT IN keeps null rows, unless the marker was also excluded,
        // in which case it requires IS NOT NULL.
        ExpressionBuilder builder = colExpr.inList(numericalValues);
        if(hasNullValue.get()) {

            return useSelectedValues ? builder.or(colExpr.isnull()) : builder.not().and(colExpr.isnotnull());
        }
        return useSelectedValues ? builder : builder.not().or(colExpr.isnull());
    }


    /**
     * Builds one condition for an explicit exclusion condition: the column as text compared for
     * equality with the transformed value, or IS NULL for the no-value marker. No rounding is
     * applied to numbers here.
     */
    private ExpressionBuilder filterAsAlphanum(ChartFilter.ExplicitCondition explicitCondition) {
        ColumnMapper.TypedExpr colExpr = getColumnExpression(explicitCondition.column, explicitCondition.columnType, explicitCondition.dateFilterType, explicitCondition.dateFilterPart, null);
        UnaryOperator<String> transformer = getValueTransformer(explicitCondition.columnType, explicitCondition.dateFilterType, explicitCondition.dateFilterPart, ChartFilter.FilterType.EXPLICIT);

        ExpressionBuilder columnExpression = this.expressionBuilder.expr(this.colMapping.getAs(colExpr, ColumnMapper.ExprType.STRING).expr);
        String value = transformer.apply(explicitCondition.singleValue);
        if("___dku_no_value___".equals(value)) {
            return columnExpression.isnull();
        }
        return columnExpression.eq(value);
    }

    /**
     * One value gives one operator. Several values recurse per value and are combined with OR for
     * a selection, so any match keeps the row, or with AND for an exclusion, so the row must
     * differ from every value. Both the column and each value go through normalization, so case
     * and text normalization apply to both sides.
     */
    private ExpressionBuilder filterValues(ChartFilter.CustomOptions customOptions, boolean negate, ExpressionBuilder colExpr, String... values) {
        if(values.length == 1)
            return getOperator(customOptions.matchingMode, negate, normalize(customOptions, colExpr), normalize(customOptions, values[0]));

        ExpressionBuilder[] expressionBuilders = Stream.of(values)
                .map(val -> filterValues(customOptions, negate, colExpr, val))
                .toArray(ExpressionBuilder[]::new);
        return negate ? this.expressionBuilder.and(expressionBuilders) : this.expressionBuilder.or(expressionBuilders);
    }

    /**
     * Only date columns under a filter type other than ALPHANUM need conversion. Their values
     * arrive as bin ids and are mapped to the SQL value the binner emits for that bin, which
     * matches the binned column expression from getColumnExpression.
     */
    private UnaryOperator<String> getValueTransformer(AxisDef.Type columnType, ChartFilter.DateFilterType dateFilterType, ChartFilter.DateFilterPart dateFilterPart, ChartFilter.FilterType filterType) {
        if(columnType != AxisDef.Type.DATE || filterType == ChartFilter.FilterType.ALPHANUM)
            return DEFAULT_TRANSFORMER;

        IDateBinner dateBinner = BinningToSQL.toBinningMode(dateFilterType, dateFilterPart).getDateBinner();
        return buildDateBinnerTransformer(dateBinner);
    }

    /**
     * Date columns become their binned expression for the filter's date type and part. Numerical
     * columns become a text rendering, rounded when rounding is positive. All other columns are
     * read as strings.
     */
    private ColumnMapper.TypedExpr getColumnExpression(String column, AxisDef.Type columnType, ChartFilter.DateFilterType dateFilterType, ChartFilter.DateFilterPart dateFilterPart, Integer rounding) {
        if(columnType == AxisDef.Type.DATE) {
            BinningToSQL binnerToSQL = new BinningToSQL(dialect, colMapping);
            return binnerToSQL.binningExpression(colMapping.getAs(column, ColumnMapper.ExprType.DATE), dateFilterType, dateFilterPart);
        } else if(columnType == AxisDef.Type.NUMERICAL) {
            return new ColumnMapper.TypedExpr(numericalColumnAsAlphanum(expressionBuilder, column, dialect, rounding), ColumnMapper.ExprType.STRING);
        }

        return colMapping.getAs(column, ColumnMapper.ExprType.STRING);
    }

    /**
     * Public and static so other builders can render numbers as text the same way filters do. The
     * value is cast to a string of length 512.
     */
    public static String numericalColumnAsAlphanum(ExpressionBuilder.ExpressionBuilderFactory ef, String column, SQLDialect dialect, Integer rounding) {
        ExpressionBuilder expr = ef.col(column).castToString(512);
        if(Objects.requireNonNullElse(rounding, 0) > 0) {
            // Round before casting to string when decimal places are requested
            expr = ef.col(column).round(rounding).castToString(512);
        }

        // convert 1.200000 -> 1.2 and 1.000000 -> 1
        if (needToTrimTrailingZeros(dialect)) {
            // Capture group 1 keeps the digits up to the last non-zero decimal. When the fraction
            // is all zeros, the second alternative matches and group 1 is empty, so the whole
            // fraction is removed.
            expr = expr.regexpReplace("(\\.\\d*?[1-9])0+$|\\.0+$", dialect.captureGroup(1));
        }

        return expr.toSQL(dialect);
    }

    /**
     * Only these four dialect classes get the trailing-zero regex; instanceof also matches their
     * subclasses.
     */
    private static boolean needToTrimTrailingZeros(SQLDialect dialect) {
        return dialect instanceof PostgreSQLDialect ||
                dialect instanceof GreenplumSQLDialect ||
                dialect instanceof DatabricksSQLDialect ||
                dialect instanceof SparkSQLDialect;
    }

    /**
     * A constant predicate: negate gives 1 <> 1, which matches no row; otherwise 1 = 1, which
     * matches every row.
     */
    private ExpressionBuilder getEmptyFilter(boolean negate) {
        return negate ? expressionBuilder.cst(1).ne(expressionBuilder.cst(1)) : expressionBuilder.cst(1).eq(expressionBuilder.cst(1));
    }

    /**
     * Full-string and pattern values pass unchanged. Substring values are wrapped in % for LIKE,
     * so "ab" becomes "%ab%". The no-value marker returns null in every mode.
     */
    private String applyMode(StringMatchingMode matchingMode, String value) {
        if(Objects.equals(value, "___dku_no_value___")) {
            return null;
        }
        switch (matchingMode) {
            case FULL_STRING, PATTERN:
                return value;
            case SUBSTRING:
                return "%" + value + "%";
            default:
                throw new NotImplementedException("Unsupported mode");
        }
    }

    /**
     * A null value, produced from the no-value marker, becomes a null check. Otherwise the mode
     * selects equality, a regex match (rlike) or LIKE, each negated for an exclusion.
     */
    private ExpressionBuilder getOperator(StringMatchingMode matchingMode, boolean negate, ExpressionBuilder colExpr, String value) {
        if(value == null) {
            return getNull(negate, colExpr);
        }

        switch (matchingMode) {
            case FULL_STRING:
                return negate ? colExpr.ne(expressionBuilder.cst(value)) : colExpr.eq(expressionBuilder.cst(value));
            case PATTERN:
                return negate ? colExpr.rlike(expressionBuilder.cst(value)).not() : colExpr.rlike(expressionBuilder.cst(value));
            case SUBSTRING:
                return negate ? colExpr.like(expressionBuilder.cst(value)).not() : colExpr.like(expressionBuilder.cst(value));
            default:
                throw new NotImplementedException("");
        }
    }

    /**
     * Pattern values pass unchanged, while other values get the normalization mode's text
     * transform, and null stays null. The column side is still normalized in PATTERN mode by the
     * overload below.
     */
    private String normalize(ChartFilter.CustomOptions customOptions, String value) {
        if (customOptions.matchingMode == StringMatchingMode.PATTERN) {
            return value;
        }
        return value != null ? customOptions.normalizationMode.apply(value) : null;
    }

    /**
     * Applies the matching normalization to the column in SQL: lower-casing, text normalization,
     * or nothing for EXACT.
     */
    private ExpressionBuilder normalize(ChartFilter.CustomOptions customOptions, ExpressionBuilder expr) {
        switch (customOptions.normalizationMode) {
            case LOWERCASE:
                return expr.lower();
            case NORMALIZED:
                return expr.normalizeText();
            case EXACT:
                return expr;
            default:
                throw new NotImplementedException("Normalization mode not implemented");
        }
    }

    /**
     * For SparkSQLDialect, blank strings count as empty too. The null check widens to
     * null-or-blank, and its negation becomes not-null-and-non-blank.
     */
    private ExpressionBuilder getNull(boolean negate, ExpressionBuilder colExpr) {
        if(dialect instanceof SparkSQLDialect) {
            return negate ? colExpr.isnotnull().and(colExpr.isNonBlank()) : colExpr.isnull().or(colExpr.isBlank());
        }
        return negate ? colExpr.isnotnull() : colExpr.isnull();
    }

    /**
     * Row filters carry their own include-empty flag, with a default when unset.
     */
    private ExpressionBuilder filterNumericalRangeExpr(RowFilter rf) {
        return filterNumericalRangeExpr(rf.minValue, rf.maxValue, rf.columnType, rf.column, rf.getIncludeEmptyValuesOrDefault());
    }

    /**
     * For explicit conditions, empty values are included only when both bounds are set.
     */
    private ExpressionBuilder filterNumericalRangeExpr(ChartFilter.ExplicitCondition explicitCondition) {
        boolean includeEmptyValues = explicitCondition.minValue != null && explicitCondition.maxValue != null;
        return filterNumericalRangeExpr(explicitCondition.minValue, explicitCondition.maxValue, explicitCondition.columnType, explicitCondition.column, includeEmptyValues);
    }

    /**
     * Dates are compared in seconds since epoch. Bounds arrive in milliseconds and are divided by
     * 1000, so 86400000 becomes 86400, and the column is converted with the SECOND_FROM_EPOCH date
     * part. Equal bounds give equality, both bounds give an inclusive pair, and reversed bounds
     * give a predicate that is never true. With no bounds the result is IS NOT NULL, or null for
     * no filter. Otherwise, including empty values adds OR IS NULL.
     */
    private ExpressionBuilder filterNumericalRangeExpr(Double minValue, Double maxValue, AxisDef.Type columnType, String column, boolean includeEmptyValues) {
        ColumnMapper.TypedExpr colExpr;
        if(columnType == AxisDef.Type.NUMERICAL) {
            colExpr = colMapping.getAs(column, ColumnMapper.ExprType.NUMBER);
        } else if(columnType == AxisDef.Type.DATE) {
            if(minValue != null) {
                minValue = minValue / 1000;
            }
            if(maxValue != null) {
                maxValue = maxValue / 1000;
            }

            colExpr = colMapping.getAs(column, ColumnMapper.ExprType.DATE);
            colExpr = new ColumnMapper.TypedExpr(this.dialect.datePartExpression(colExpr.expr, DatePart.SECOND_FROM_EPOCH), ColumnMapper.ExprType.NUMBER);
        } else {
            throw new RuntimeException("Unreachable");
        }

        ExpressionBuilder expression = this.expressionBuilder.expr(colExpr.expr);
        if(maxValue != null && minValue != null) {
            if(maxValue.equals(minValue)) {
                expression = expression.eq(minValue);
            } else if(maxValue < minValue) {
                expression = getEmptyFilter(true);
            } else {
                expression = expression.lte(maxValue).and(expression.gte(minValue));
            }
        } else if(maxValue != null) {
            expression = expression.lte(maxValue);
        } else if(minValue != null) {
            expression = expression.gte(minValue);
        }

        if(minValue == null && maxValue == null) {
            if(!includeEmptyValues) {
                return expression.isnotnull();
            }
            return null;
        }

        if(includeEmptyValues) {
            return expression.or(expressionBuilder.expr(colExpr.expr).isnull());
        }
        return expression;
    }

    /**
     * Values arrive as bin id strings parsed with Long.parseLong, so a non-numeric string throws
     * NumberFormatException. Null and the no-value marker both map to the marker, which later
     * steps turn into a null check.
     */
    private UnaryOperator<String> buildDateBinnerTransformer(IDateBinner dateBinner) {
        return val -> {
            if(val == null || "___dku_no_value___".equals(val)) {
                return "___dku_no_value___";
            }
            return "" + dateBinner.getSqlValueFromBinId(Long.parseLong(val));
        };
    }
}
