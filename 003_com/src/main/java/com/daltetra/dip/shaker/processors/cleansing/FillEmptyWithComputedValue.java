/*
 * Replaces missing values in the selected columns with a statistic of that column's present
 * values: the mean, the median or the most frequent value. The in-memory implementation scans a
 * MemTable twice per column, first collecting non-empty values and computing the statistic, then
 * writing it into empty cells. The SQL translator builds, for each column, a subquery that
 * computes the statistic over the query as it was before the step. It joins that subquery onto
 * every row and wraps the column in a coalesce. META declares the capabilities, including SQL
 * translation for MEDIAN only when the dialect has an approximate percentile operator, names a
 * native Spark class, and marks the processor deprecated and hidden from the library.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.AppliesToUtils;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.MemTableProcessor;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FillEmptyWithComputedValue {
    static public enum ComputedValueMode {
        MEAN,
        MEDIAN,
        MODE
    }

    static public class Parameter extends AppliesToProcessor.AppliesToParams {
        private static final long serialVersionUID = -1L;

        /**
         * Defaults to MEAN when the step does not set a mode.
         */
        public ComputedValueMode mode = ComputedValueMode.MEAN;
    }

    public static final ProcessorMeta<MemTableImpl, Parameter> META = new ProcessorMeta<MemTableImpl, Parameter>() {

        @Override
        public String getName() {
            return "FillEmptyWithComputedValue";
        }

        @Override
        public String getDocPage() {
            return "fill-empty-with-computed-value";
        }


        @Override
        public Category getCategory() {
            return Category.CLEANSING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.HELP",
                    "This processor imputes missing values with mean or median");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            Parameter params = (Parameter) sp;
            // NO_STREAM_IMPL and NATIVE_SPARK_IMPL are declared for every mode; only SQL
            // translation varies below.
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.NO_STREAM_IMPL,
                    ProcessorCapabilities.NATIVE_SPARK_IMPL);
            // MEAN and MODE need no special operator. MEDIAN with no known dialect is also
            // declared translatable, because no operator can be checked.
            if (params.mode != ComputedValueMode.MEDIAN || dialect == null) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else if (dialect.getOperator(QueryUtils.OperatorType.PERCENTILE_APPROX_AGG) == null &&
                    dialect.getOperator(QueryUtils.OperatorType.PERCENTILE_APPROX_WIN) == null) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE,
                        "Cannot use SQL engine, the database doesn't support percentile function");
            } else {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.cleansing.FillEmptyWithComputedValueNS";
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc
                    .withGenericForm(getName(),
                            translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.DESCRIPTION", "Impute with computed value"))
                    .withParam(ParamDesc.advancedSelect("mode",
                                    translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.DESCRIPTION.COMPUTED_VALUE", "Computed value"),
                                    translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.DESCRIPTION.COMPUTED_VALUE.TOOLTIP", "Computation mode for the replacement value"),
                                    new String[]{"MEAN", "MEDIAN", "MODE"},
                                    new String[]{
                                            translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.DESCRIPTION.COMPUTED_VALUE.MEAN", "Mean"),
                                            translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.DESCRIPTION.COMPUTED_VALUE.MEDIAN", "Median"),
                                            translate(language, "SHAKER.PROCESSOR.FillEmptyWithComputedValue.DESCRIPTION.COMPUTED_VALUE.MODE", "Mode")}))
                    .deprecate()
                    .doNotDisplayInLibrary();
        }

        @Override
        public MemTableImpl build(Parameter parameter) {
            return new MemTableImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) throws IOException {
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public Object selfReport(Parameter parameter) {
            return AppliesToProcessor.selfReport(parameter);
        }

    };

    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;
        private ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            List<String> appliesToColumns = chain.getAppliesToColumns(parameter);

            // if any existing optimization has selected columns that will be
            // added/modified, make subquery
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(appliesToColumns)) {
                chain = chain.makeSubquery();
            }

            // Taken once before the loop, so each column's statistic is computed over values
            // before the step, never over values filled by an earlier column.
            SQLQueryWithSchema queryBeforeStep = chain.getCopy("values");
            for (String column : appliesToColumns) {
                chain = handle(chain, column, queryBeforeStep);
            }
            return chain;
        }

        /**
         * String columns drop both nulls and empty strings from the statistic; other types drop
         * only nulls.
         */
        private void filterOutNullOrEmpty(SelectQueryBuilder query, SQLQueryWithSchema queryBeforeStep, String column) {
            if (queryBeforeStep.getMandatoryCurrentColumn(column).getType() == Type.STRING) {
                query.where(queryBeforeStep.col(column).isNullOrEmptyString().not());
            } else {
                query.where(queryBeforeStep.col(column).isnotnull());
            }
        }

        /**
         * Non-numeric columns, such as strings holding numbers, are cast to float so AVG and
         * percentile can run on them.
         */
        private ExpressionBuilder castToNumberIfNeeded(SQLQueryWithSchema queryBeforeStep, String column) {
            ExpressionBuilder colExpr = queryBeforeStep.col(column);
            if (!queryBeforeStep.getMandatoryCurrentColumn(column).getType().isNumeric()) {
                colExpr = colExpr.castToFloat();
            }
            return colExpr;
        }

        private SQLQueryWithSchema handle(SQLQueryWithSchema chain, String column, SQLQueryWithSchema queryBeforeStep) {
            // A random suffix keeps subquery and column names distinct when several columns are
            // joined into the same chain.
            String randomness = SecretKeyGenerator.generate(6);
            String valuesSubQueryName = "value_" + randomness;
            // Characters outside [A-Za-z0-9_] become underscores and the result is cut to 40
            // characters, so "unit price" gives "computed_unit_price_" plus the suffix.
            String safeColumnFragment = StringUtils.left(column.replaceAll("[^A-Za-z0-9_]", "_"), 40);
            String computedValueColumnName = "computed_" + safeColumnFragment + "_" + randomness;
            String countColumnName = "cnt_" + randomness;
            String rankColumnName = "rank_" + randomness;
            SelectQueryBuilder valuePickingQuery;
            SchemaColumn schemaColumn = chain.getMandatoryCurrentColumn(column);
            // Stays the column's own type except for MEAN, which switches it to DOUBLE.
            Type outputType = schemaColumn.getType();
            String valueColumnToRead = column;
            switch (this.parameter.mode) {
                // AVG over the present values yields a DOUBLE even for integer columns, and the
                // column is cast to DOUBLE at the end.
                case MEAN:
                    valuePickingQuery = queryBeforeStep.subQuery("values");
                    filterOutNullOrEmpty(valuePickingQuery, queryBeforeStep, column);
                    valuePickingQuery.select(castToNumberIfNeeded(queryBeforeStep, column).avg(), computedValueColumnName);
                    valueColumnToRead = computedValueColumnName;
                    outputType = Type.DOUBLE;
                    break;
                // Approximate 50th percentile, cast back to the column's type and length so it can
                // replace its values.
                case MEDIAN:
                    valuePickingQuery = queryBeforeStep.subQuery("values");
                    filterOutNullOrEmpty(valuePickingQuery, queryBeforeStep, column);
                    // The aggregate form is preferred because it returns one row directly.
                    if (chain.getDialect().getOperator(QueryUtils.OperatorType.PERCENTILE_APPROX_AGG) != null) {
                        valuePickingQuery.select(
                                castToNumberIfNeeded(queryBeforeStep, column).percentileApproxAgg(0.5)
                                    .cast(schemaColumn.getType(), schemaColumn.getMaxLength()), computedValueColumnName);
                    } else {
                        valuePickingQuery.select(
                                castToNumberIfNeeded(queryBeforeStep, column).percentileApproxWin(0.5)
                                    .cast(schemaColumn.getType(), schemaColumn.getMaxLength()), computedValueColumnName);
                        // The window form computes a value on each row, so DISTINCT is added to
                        // collapse repeated values before the join.
                        valuePickingQuery.selectDistinct();
                    }
                    valueColumnToRead = computedValueColumnName;
                    break;
                // Counts each present value, numbers the groups by count descending and keeps row
                // number 1. On ties the database picks one, and the output type stays that of the
                // column.
                case MODE: {
                        // A GROUP BY query giving each present value with its occurrence count.
                        SelectQueryBuilder countsQuery = queryBeforeStep.subQuery("values");
                        countsQuery.select(queryBeforeStep.col(column));
                        countsQuery.select(ebf.count("*"), countColumnName);
                        countsQuery.group(queryBeforeStep.col(column));
                        filterOutNullOrEmpty(countsQuery, queryBeforeStep, column);
                        
                        // No partition columns, so ranking runs over all value groups ordered by
                        // count descending.
                        QueryAst.Window windowUnbounded = SelectQueryBuilder.window(
                                new ArrayList<ExpressionBuilder>(),
                                Lists.newArrayList(ebf.col(countColumnName)),
                                Lists.newArrayList(QueryAst.OrderType.DESC));

                        windowUnbounded = SelectQueryBuilder.unboundedWindow(windowUnbounded);

                        SelectQueryBuilder rankQuery = new SelectQueryBuilder();
                        rankQuery.from(countsQuery, "counts");
                        rankQuery.select(queryBeforeStep.col(column));
                        rankQuery.select(ebf.rowNumber().over(windowUnbounded), rankColumnName);

                        valuePickingQuery = new SelectQueryBuilder();
                        valuePickingQuery.select(queryBeforeStep.col(column));
                        valuePickingQuery.from(rankQuery, "ranks");
                        // row_number keeps exactly one row even when several values share the top
                        // count.
                        valuePickingQuery.where(ebf.col(rankColumnName).eq(ebf.cst(1)));
                    }
                    break;
                default: throw new Error("unreachable");
            }

            // Taken from the chain's current alias, so the column read here is the one in the
            // query being built, not the pre-step copy.
            ExpressionBuilder c = chain.col(chain.getCurrentMainAlias(), column);
            // The LEFT JOIN on 1 = 1 attaches the single statistic row to every row and keeps all
            // rows even if the subquery returns none, in which case the computed value is null.
            chain.join(valuePickingQuery, QueryAst.JoinType.LEFT,valuesSubQueryName).on(ebf.cst(1).eq(ebf.cst(1)));

            ExpressionBuilder coalescedValue;
            // For strings, empty strings count as missing as well as nulls. A mean is a number, so it
            // is made text of the dialect's default length to stand beside the column's strings.
            if (schemaColumn.getType() == Type.STRING) {
                ExpressionBuilder computedValue = queryBeforeStep.col(valuesSubQueryName, valueColumnToRead);
                coalescedValue = c.coalesceNullOrEmptyString(outputType == Type.STRING ? computedValue : computedValue.castToString(chain.getDialect().getDefaultVarcharLen()));
            } else if (chain.getDialect() != null && chain.getDialect().requiresCommonNumericTypeAncestorForComparison() && (parameter.mode == ComputedValueMode.MEAN || parameter.mode == ComputedValueMode.MEDIAN)) {
                coalescedValue = c.cast(Type.DOUBLE).coalesce(queryBeforeStep.col(valuesSubQueryName, valueColumnToRead).cast(Type.DOUBLE));
            } else {
                coalescedValue = c.coalesce(queryBeforeStep.col(valuesSubQueryName, valueColumnToRead));
            }
            // The final cast gives every mode one output type; for MEAN on a non-string column it
            // changes the column to DOUBLE.
            chain.replaceSelect(column, coalescedValue.cast(outputType, schemaColumn.maxLength), column);
            // Marks the column so a later step's isAnyCreatedOrModifiedByCurrentQuery check sees
            // it and starts a subquery.
            chain.markColumnModified(column);
            return chain;
        }
    };

    public static class MemTableImpl implements MemTableProcessor, Processor {

        private final Parameter param;

        public MemTableImpl(Parameter param) {
            this.param = param;
        }

        @Override
        public void process(MemTable table) throws InterruptedException {
            // Resolves the step's applies-to settings to the concrete columns of this table.
            List<Column> consideredColumns = AppliesToUtils.getColumnsForMemTable(param, table);


            for (Column col : consideredColumns) {
                // Checked once per column, so cancellation takes effect between columns.
                FutureProgressState.checkInterrupt();
                List<String> values = Lists.newArrayList();
                for (MemRow row : table.rows) {
                    if (row.isDeleted()) {
                        continue;
                    }
                    // A missing cell reads as "", so nulls and empty strings are both treated as
                    // missing.
                    String v = row.get(col, "");
                    if (StringUtils.isNotEmpty(v)) {
                        values.add(v);
                    }
                }


                // With no present values, MEAN and MEDIAN give "", so empty cells stay empty,
                // while MODE gives null.
                String replacementValue;
                switch (this.param.mode) {
                    case MEAN:
                        replacementValue = getMean(values);
                        break;
                    case MEDIAN:
                        replacementValue = getMedian(values);
                        break;
                    case MODE:
                        replacementValue = getMode(values);
                        break;
                    default:
                        throw new Error("unreachable");
                }

                // The second pass writes only into empty cells; deleted rows are skipped here as
                // in the first pass.
                for (MemRow row : table.rows) {
                    if (row.isDeleted()) {
                        continue;
                    }

                    String v = row.get(col, "");
                    if (StringUtils.isEmpty(v)) {
                        row.put(col, replacementValue);
                    }
                }
            }
            table.compact();
        }

        /**
         * Counts identical strings, so "1" and "1.0" are separate values. Collections.max returns
         * the entry with the highest count, and a tie goes to whichever such entry the map
         * iterates first.
         */
        private String getMode(List<String> values) {
            if (values.size() == 0) {
                return null;
            }

            CountMap<String> counts = new CountMap<String>();
            for (String v : values) {
                counts.inc(v);
            }

            // For ["a","b","a"], the counts are a=2 and b=1, so "a" is returned.
            return Collections.max(counts.getMap().entrySet(), Comparator.comparingInt(a -> a.getValue().intValue())).getKey();
        }

        /**
         * Every value is parsed as a double, so a non-numeric value throws NumberFormatException.
         * For ["1","2","4"], 7/3 gives "2.3333333333333335".
         */
        private String getMean(List<String> values) {
            if (values.size() == 0) {
                return "";
            }

            double sum = 0;
            for (String v : values) {
                sum += Double.parseDouble(v);
            }
            return Double.toString(sum / values.size());
        }

        /**
         * Sorts by numeric value but returns the original string, so formatting such as "007" is
         * kept.
         */
        private String getMedian(List<String> values) {
            if (values.size() == 0) {
                return "";
            }

            List<Pair<String, Double>> comparables = Lists.newArrayList();
            for (String v : values) {
                comparables.add(new Pair<String, Double>(v, Double.parseDouble(v)));
            }

            Collections.sort(comparables, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> a, Pair<String, Double> b) {
                    double d = a.second - b.second;
                    return d < 0 ? -1 : d > 0 ? 1 : 0;
                }
            });

            // Index size/2 gives the middle for odd counts and the upper middle for even ones:
            // ["10","2","3","7"] sorts to 2,3,7,10 and index 2 returns "7".
            return comparables.get(values.size() / 2).first;
        }


    }
}
