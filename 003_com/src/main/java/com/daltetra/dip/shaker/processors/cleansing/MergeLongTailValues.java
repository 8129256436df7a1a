/*
 * Replaces the less frequent values of the selected columns with one replacement value. It keeps
 * either a fixed number of values or the values whose running share of rows stays within a ratio,
 * both taken from values ordered by count. META describes the step, its form and its capabilities.
 * It builds either an in-memory implementation or an SQL translator from the same Parameter.
 * MemTableImpl counts each column's values in memory, picks the kept set and rewrites the other
 * cells. SQLTranslator builds, per column, a grouped count query over the rows as they were before
 * the step, ranks it, and left-joins the kept values back onto the main query.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.shaker.facet.FacetUtils;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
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
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;

public class MergeLongTailValues {
    /**
     * The defaults offered in describe (10 and 0.8) match the field defaults in Parameter, and
     * thresholdMode decides which of the two thresholds is read.
     */
    public static final ProcessorMeta<MemTableImpl, Parameter> META = new ProcessorMeta<MemTableImpl, Parameter>() {

        @Override
        public String getName() {
            return "MergeLongTailValues";
        }

        @Override
        public String getDocPage() {
            return "merge-long-tail-values";
        }

        @Override
        public Category getCategory() {
            return Category.FILTER;
        }


        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.FILTER);
        }

        @Override
        public String getHelp(String language) {
            return translate(language,
                    "SHAKER.PROCESSOR.MergeLongTailValues.HELP",
                    "This processor merges values below a certain appearance threshold");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // The report is built from the applies-to parameters, and then replacementValue is
            // removed from the JSON so it does not appear in the report.
            JsonObject obj = AppliesToProcessor.selfReport(parameter);
            obj.remove("replacementValue");

            return obj;
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Declares no streaming implementation, so the step runs on a whole MemTable, natively
            // on Spark through the class named below, or as SQL.
            return new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.NO_STREAM_IMPL, ProcessorCapabilities.NATIVE_SPARK_IMPL, ProcessorCapabilities.SQL_TRANSLATABLE);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.cleansing.MergeLongTailValuesNS";
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(),
                    translate(language,
                            "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION",
                            "Merge long-tail values"))
                    .withParam(ParamDesc.advancedSelect(
                            "thresholdMode",
                            translate(language,
                                    "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.MODE",
                                    "Mode"),
                            translate(language,
                                    "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.MODE.TOOLTIP",
                                    "Threshold mode"),
                            new String[] {
                                    LongTailThresholdMode.COUNT.name(),
                                    LongTailThresholdMode.CUM_RATIO.name(),
                            },
                            new String[] {
                                    translate(language,
                                            "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.MODE.COUNT", "Count"),
                                    translate(language,
                                            "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.MODE.CUMULATIVE_RATIO", "Cumulative ratio"),
                                    }))
                    .withParam(ParamDesc.intP(
                            "countThreshold",
                            translate(language,
                                    "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.COUNT", "Count"),
                            translate(language,
                                    "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.COUNT.TOOLTIP", "Max count"),
                            10))
                    .withParam(ParamDesc.doubleP(
                            "cumRatioThreshold",
                            translate(language,
                                    "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.CUMULATIVE_RATIO", "Cumulative ratio"),
                            translate(language,
                                    "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.CUMULATIVE_RATIO.TOOLTIP", "Max cumulative ratio"),
                            0.8))
                   .withMNESParam(
                            "replacementValue",
                             translate(language,
                            "SHAKER.PROCESSOR.MergeLongTailValues.DESCRIPTION.REPLACEMENT_VALUE", "Replacement value"));
        }

        @Override
        public MemTableImpl build(Parameter parameter) {
            return new MemTableImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter,
                ProcessorWithRecordedReport.ProcessorRecordedReport report) throws IOException {
            // The cast relies on the engine passing this step's own Parameter; any other
            // StepParams type fails here with a ClassCastException.
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Lineage passes through unchanged, because values are rewritten in place and no
            // column is added, removed or renamed.
            return previousRecipeLineage;
        }
    };

    /**
     * Both implementations read only the threshold that matches thresholdMode; the other one is
     * ignored.
     */
    public static class Parameter extends AppliesToProcessor.AppliesToParams {
        private static final long serialVersionUID = -1;

        public LongTailThresholdMode thresholdMode = LongTailThresholdMode.COUNT;

        /**
         * countThreshold is the number of distinct values kept, and cumRatioThreshold is compared
         * against a running share of rows that lies between 0 and 1.
         */
        public int countThreshold = 10;
        public double cumRatioThreshold = 0.8;

        /**
         * Written into every cell whose value is not kept; there is no default, so it is null
         * unless configured.
         */
        public String replacementValue;
    }

    public static enum LongTailThresholdMode {
        COUNT,
        CUM_RATIO
    }

    /**
     * Turns the step into SQL: for each selected column, a ranked pick of kept values is
     * left-joined onto the query chain, and the column's select is replaced with either the joined
     * value or the replacement.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {

        private final Parameter parameter;
        private ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            List<String> appliesToColumns = chain.getAppliesToColumns(parameter);

            // If at least one column was already modified by the current query chain, then we need to insert a subquery
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(appliesToColumns)) {
                chain = chain.makeSubquery();
            }

            // Copy the state just before the processor, to access the values before they are modified
            SQLQueryWithSchema queryBeforeStep = chain.getCopy("values");

            // Each column gets its own counts, picks and join, all read from the same pre-step
            // copy, so a column rewritten earlier in this loop does not change the counts of the
            // next one.
            for (String column: appliesToColumns) {
                chain = handle(chain, column, queryBeforeStep);
            }

            return chain;
        }

        private SQLQueryWithSchema handle(SQLQueryWithSchema chain, String column, SQLQueryWithSchema queryBeforeStep) {

            // q1: compute counts for each column value
            // select col, <count> from <values> group by col
            final SelectQueryBuilder countsQuery = queryBeforeStep.subQuery("values");

            // A random six-character suffix keeps this column's subquery alias and computed column
            // names distinct from those of other columns joined onto the same chain.
            final String randomness = SecretKeyGenerator.generate(6);

            final String valuesSubQueryName = "values_" + randomness;
            final String countColumnName = "cnt_" + randomness;
            final String rankColumnName = "rank_" + randomness;
            final String isnullColumnName = "isnull_" + randomness;

            // Grouping on the column gives one row per distinct value, with all nulls forming one
            // group; the count expression is added in the mode branch below.
            countsQuery.group(queryBeforeStep.col(column));
            countsQuery.select(queryBeforeStep.col(column));

            final SelectQueryBuilder valuePickingQuery = new SelectQueryBuilder();
            valuePickingQuery.select(queryBeforeStep.col(column));
            // The null flag is carried as the text 'true' or 'false'. After the join, a matched
            // null value and a row with no match both leave the joined column null, and this flag
            // lets the two be told apart.
            valuePickingQuery.select(ebf.caseWhen(queryBeforeStep.col(column).isnull(), ebf.cst("true"), ebf.cst("false")), isnullColumnName);

            switch(parameter.thresholdMode) {
            case COUNT:
                // q1: compute counts for each column value
                // select col, <count> from <values> group by col
                countsQuery.select(ebf.count("*"), countColumnName);

                // q2: compute rank of each count
                // select col, <rank> from (i.e. <row_number> over (order by count desc) from q1
                QueryAst.Window windowUnbounded = SelectQueryBuilder.window(new ArrayList<ExpressionBuilder>(),
                                                                   Lists.newArrayList(ebf.col(countColumnName)),
                                                                   Lists.newArrayList(QueryAst.OrderType.DESC));
                // Widens the ordered window to the whole partition; with no partition columns,
                // row_number then numbers all distinct values 1, 2, 3 and so on by descending
                // count.
                windowUnbounded  = SelectQueryBuilder.unboundedWindow(windowUnbounded);

                final SelectQueryBuilder rankQuery = new SelectQueryBuilder();
                rankQuery.from(countsQuery, "counts");
                rankQuery.select(queryBeforeStep.col(column));
                rankQuery.select(ebf.rowNumber().over(windowUnbounded), rankColumnName);

                // q3: select the values that have the highest ranks
                // select col from q2 where rank <= threshold
                valuePickingQuery.from(rankQuery, "picks");
                // row_number gives distinct ranks even to equal counts, so ties at the cut are
                // split arbitrarily. For example, counts 9, 7, 7, 2 with countThreshold 2 get
                // ranks 1 to 4, and only one of the two 7s is kept.
                valuePickingQuery.where(ebf.col(rankColumnName).lte(ebf.cst(parameter.countThreshold)));
                break;

            // Here the count is cast to float so that the running sum divided by the total is a
            // fractional ratio and not an integer division.
            case CUM_RATIO:
                // q1: compute counts for each column value
                // select col, <count> from <values> group by col
                countsQuery.select(ebf.count("*").castToFloat(), countColumnName);

                // q2: compute the cumulative ratio of each count
                // select col, <running sum of count> / <total count> (ordered by count desc) from q1
                windowUnbounded = SelectQueryBuilder.window(new ArrayList<ExpressionBuilder>(),
                                                                   Lists.newArrayList(ebf.col(countColumnName)),
                                                                   Lists.newArrayList(QueryAst.OrderType.DESC));
                // This frame runs from the first row to the last, so a sum over it gives the total
                // count of all values.
                windowUnbounded.withFrame(QueryAst.WindowFrameMode.ROWS, null, QueryAst.WindowFrameDirection.PRECEDING, null, QueryAst.WindowFrameDirection.FOLLOWING, null);
                final QueryAst.Window windowFromCurrent = SelectQueryBuilder.window(new ArrayList<ExpressionBuilder>(),
                                                            Lists.newArrayList(ebf.col(countColumnName)),
                                                            Lists.newArrayList(QueryAst.OrderType.DESC));
                // This frame ends at the current row, so a sum over it gives the running count up
                // to and including that value.
                windowFromCurrent.withFrame(QueryAst.WindowFrameMode.ROWS, null, QueryAst.WindowFrameDirection.PRECEDING, "0", QueryAst.WindowFrameDirection.FOLLOWING, null);

                final SelectQueryBuilder rankQuery2 = new SelectQueryBuilder();
                rankQuery2.from(countsQuery, "counts");
                rankQuery2.select(queryBeforeStep.col(column));
                // Worked example: counts 50, 30, 15, 5 give ratios 0.5, 0.8, 0.95 and 1.0. With
                // cumRatioThreshold 0.8 the first two values are kept, because the test below is
                // lte.
                rankQuery2.select(ebf.col(countColumnName).sum().over(windowFromCurrent)
                         .div(ebf.col(countColumnName).sum().over(windowUnbounded)), rankColumnName);

                // q3: select the values whose cumulative ratio is within the threshold
                // select col from q2 where ratio <= threshold
                valuePickingQuery.from(rankQuery2, "picks");
                valuePickingQuery.where(ebf.col(rankColumnName).lte(ebf.cst(parameter.cumRatioThreshold)));
                break;
            }

            // now join main query with q3
            // select (case when p.col is null then null else v.col) ... from main m left join (q3) p on m.col
            final SchemaColumn schemaColumn = chain.getMandatoryCurrentColumn(column);
            // joinOnCol reads the column from the current main query, and joinedCol reads the same
            // column from the picks subquery under this column's alias.
            final ExpressionBuilder joinOnCol = chain.col(chain.getCurrentMainAlias(), column);
            final ExpressionBuilder joinedCol = queryBeforeStep.col(valuesSubQueryName, column);

            // Non-string columns are cast to strings of length 200, and nulls are coalesced to a
            // fixed placeholder on both sides. This lets a null cell match a picked null value,
            // which a plain equality on null never would.
            final ExpressionBuilder nullTweakedJoinOnColumn   = (schemaColumn.getType() == Type.STRING ? joinOnCol : joinOnCol.castToString(200))
                                                                   .coalesce(ebf.cst("__dku_null__").castToString(200));
            final ExpressionBuilder nullTweakedJoinedColumn   = (schemaColumn.getType() == Type.STRING ? joinedCol : joinedCol.castToString(200))
                                                                   .coalesce(ebf.cst("__dku_null__").castToString(200));
            // The left join keeps every main row; a row whose value is not among the picks gets
            // null in every picks column.
            chain.join(valuePickingQuery, QueryAst.JoinType.LEFT, valuesSubQueryName)
                 .on(nullTweakedJoinOnColumn.nullUnsafeEq(nullTweakedJoinedColumn));

            ExpressionBuilder replacement = ebf.cst(parameter.replacementValue);
            // The replacement constant is cast to the column's type and length, so the merged
            // expression keeps the column's schema.
            replacement = replacement.cast(schemaColumn.getType(), schemaColumn.maxLength);

            // Kept values match and pass through unchanged; unmatched rows have a null joinedCol
            // and fall back to the replacement.
            ExpressionBuilder mergedCol = joinedCol.coalesce(replacement).cast(schemaColumn.getType(), schemaColumn.maxLength);
            // A matched null is flagged 'true' and stays null instead of becoming the replacement.
            // For unmatched rows the flag itself is null, the comparison is not true, and
            // mergedCol is used.
            ExpressionBuilder nullJoinedCol = ebf.caseWhen(ebf.col(valuesSubQueryName, isnullColumnName).nullUnsafeEq(ebf.cst("true")), ebf.nullValue(schemaColumn.getType(), schemaColumn.maxLength), mergedCol);

            chain.replaceSelect(
                    column,
                    nullJoinedCol
                        .cast(schemaColumn.getType(), schemaColumn.maxLength),
                    column);
            // Marking the column lets later steps see that it changed in this query and insert a
            // subquery before reading it.
            chain.markColumnModified(column);

            return chain;
        }
    }

    /**
     * Works on a fully loaded MemTable column by column, making two passes over the rows for each
     * column: one to count values and one to overwrite the values that are not kept.
     */
    public static class MemTableImpl implements MemTableProcessor, Processor {
        private final Parameter param;

        public MemTableImpl(Parameter param) {
            this.param = param;
        }

        @Override
        public void process(MemTable table) throws InterruptedException {
            // take the columns selected by the parameters
            List<Column> consideredColumns = AppliesToUtils.getColumnsForMemTable(param, table);
            for(Column col : consideredColumns) {
                // Checked once per column, so a cancelled task stops between columns rather than
                // partway through a row pass.
                FutureProgressState.checkInterrupt();

                CountMap<String> counts = new CountMap<>();

                for(MemRow row : table.rows) {
                    // Rows already marked deleted are left out of the counts, so the CUM_RATIO
                    // share is computed over live rows only.
                    if(row.isDeleted()) {
                        continue;
                    }
                    // Missing cells are read as the empty string, so they are counted, kept or
                    // replaced together with cells that hold an empty string.
                    String v = row.get(col, "");

                    counts.inc(v);
                }

                List<FacetUtils.FacetValue> values = new ArrayList<FacetUtils.FacetValue>();
                for (Map.Entry<String, MutableInt> e : counts) {
                    FacetUtils.FacetValue fv = new FacetUtils.FacetValue();
                    fv.key = e.getKey();
                    fv.value = e.getValue().intValue();
                    values.add(fv);
                }

                // Both modes below cut the list to a prefix, so the kept values are the leading
                // entries of this count order.
                Collections.sort(values, FacetUtils.Sort.COUNT_FAST);

                switch(param.thresholdMode) {
                case COUNT:
                    // With countThreshold 10 and 15 distinct values, the first 10 are kept; with
                    // 10 or fewer distinct values, every value is kept and nothing is replaced.
                    if(values.size() > param.countThreshold) {
                        // we'll delete upto a position
                        values = values.subList(0, param.countThreshold);
                    }
                    break;

                case CUM_RATIO:
                    // liveRows is the sum of all counts, which equals the number of non-deleted
                    // rows.
                    double liveRows = 0;
                    for(FacetUtils.FacetValue fv : values) {
                        liveRows += fv.value;
                    }
                    double total = 0;
                    // lastKept is the index of the last value whose running total stays at or
                    // below the threshold share, and -1 means none. Example: counts 50, 30, 15, 5
                    // with ratio 0.8 give totals 50 and 80, which are not above 80 and so are
                    // kept, then 95, which breaks the loop; lastKept is 1 and two values are kept.
                    int lastKept = -1;
                    for(FacetUtils.FacetValue fv : values) {
                        total += fv.value;
                        if (total > liveRows * param.cumRatioThreshold) {
                            break;
                        }
                        lastKept++;
                    }

                    // If even the first value's count exceeds the share, lastKept stays -1 and the
                    // list becomes empty, so every live cell of the column is replaced. An empty
                    // values list skips the cut.
                    if(values.size() > lastKept + 1) {
                        values = values.subList(0, lastKept + 1);
                    }
                    break;
                }

                // Holding the kept keys in a set makes the rewrite pass a single lookup per row.
                Set<String> keptValues = new HashSet<>();
                for(FacetUtils.FacetValue fv : values) {
                    keptValues.add(fv.key);
                }

                for(MemRow row : table.rows) {
                    if(row.isDeleted()) {
                        continue;
                    }
                    String v = row.get(col, "");

                    // Only this column's cell is overwritten, and deleted rows are skipped just as
                    // in the counting pass.
                    if(!keptValues.contains(v)) {
                        row.put(col, param.replacementValue);
                    }
                }
            }
            table.compact();
        }
    }
}
