/*
 * Assigns each value of one or more columns a tile number from 1 to n by its rank among the
 * values, either in place or, for a single column, into a separate output column. MemTableImpl
 * does this in memory by ranking every non-deleted row, while SQLTranslator emits an ntile(n)
 * window over the whole dataset, cast to BIGINT. META registers the processor, offers SQL
 * translation only when the dialect supplies an NTILE operator, names a native Spark class, and
 * changes lineage only when a separate output column is written. The shared Parameter decides
 * which columns are affected through its appliesTo settings.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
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
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ComputeNTile
{
    /**
     * n is the number of tiles (100 gives percentiles); outCol is used only when appliesTo is
     * SINGLE_COLUMN and outCol is not blank, and otherwise the columns are overwritten.
     */
    public static class Parameter extends AppliesToProcessor.AppliesToParams
    {
        private static final long serialVersionUID = -1L;

        public int n = 100;
        public String outCol; // only for single column
    }

    public static class MemTableImpl implements MemTableProcessor, Processor
    {
        private final Parameter param;

        public MemTableImpl(Parameter param)
        {
            this.param = param;
        }

        /**
         * For each selected column, ranks the non-deleted rows and writes the tile numbers as
         * strings. pos numbers the non-deleted rows in table order in both row loops, so the two
         * loops must skip exactly the same rows for the indices to line up.
         */
        @Override
        public void process(MemTable table) throws InterruptedException {
            List<Column> consideredColumns = AppliesToUtils.getColumnsForMemTable(param, table);
            for (Column col : consideredColumns)
            {
                Column outCol = col;
                // With a separate output column, one is created after the source column; otherwise
                // the source values are overwritten with tile numbers.
                if (param.appliesTo == AppliesToProcessor.AppliesTo.SINGLE_COLUMN && StringUtils.isNotBlank(param.outCol)) {
                    outCol = table.columnAfter(col.getName(), param.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
                }
                // Interruption is checked once per column, not once per row.
                FutureProgressState.checkInterrupt();

                List<Pair<Object, Integer>> values = Lists.newArrayList();
                int pos = 0;
                for (MemRow row : table.rows) {
                    if (row.isDeleted()) continue;

                    // Values that parse as doubles rank numerically; anything else, including an
                    // empty string, which parseDouble rejects, is kept as a String.
                    String v = row.get(col, "");
                    try {
                        values.add(new Pair<>(Double.parseDouble(v), pos));
                    } catch (Exception e) {
                        values.add(new Pair<>(v, pos));
                    }
                    pos++;
                }
                // Doubles compare numerically and Strings lexically; mixed types are ordered by
                // class name, and since java.lang.Double sorts before java.lang.String, every
                // numeric value ranks below every non-numeric one. Collections.sort is stable, so
                // equal values keep their table order and may get different ranks.
                Collections.sort(values, new Comparator<Pair<Object, Integer>>() {
                    @Override
                    public int compare(Pair<Object, Integer> a, Pair<Object, Integer> b) {
                        Object va =a.first;
                        Object vb =b.first;
                        if (va.getClass() == vb.getClass()) {
                            if (va instanceof String) {
                                return ((String) va).compareTo((String) vb);
                            } else if (va instanceof Double) {
                                return Double.compare((Double) va, (Double) vb);
                            }
                            return 0;
                        } else {
                            return va.getClass().getCanonicalName().compareTo(vb.getClass().getCanonicalName());
                        }
                    }
                });
                // Maps each row's position to its 0-based rank in the sorted order.
                Map<Integer, Integer> indices = Maps.newHashMap();
                pos = 0;
                for (Pair<Object, Integer> indexedValue: values) {
                    indices.put(indexedValue.second, pos);
                    pos++;
                }
                pos = 0;
                for (MemRow row : table.rows) {
                    if (row.isDeleted()) continue;

                    // The tile is 1 + n*rank/count with integer division. E.g. n=4 over 10 rows:
                    // ranks 0-2 give 1, 3-4 give 2, 5-7 give 3 and 8-9 give 4, so tiles stay
                    // within 1..n and their sizes can differ by one.
                    int index = indices.get(pos);
                    row.put(outCol, Integer.toString(1 + (param.n * index) / indices.size()));
                    pos++;
                }
            }
            table.compact();
        }
    }


    public static final ProcessorMeta<MemTableImpl, Parameter> META = new ProcessorMeta<MemTableImpl, Parameter>()
    {
        @Override
        public String getName()
        {
            return "ComputeNTile";
        }

        @Override
        public String getDocPage() { return "compute-ntile"; }

        @Override
        public Category getCategory() { return Category.TRANSFORMATION; }

        @Override
        public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.MATH); }

        @Override
        public String getHelp(String language) { return translate(language, "SHAKER.PROCESSOR.ComputeNTile.HELP", "This processor computes quantile of a column"); }

        @Override
        public Class<Parameter> stepParamClass() { return Parameter.class; }

        // Reports the applies-to settings without outCol.
        @Override
        public Object selfReport(Parameter parameter) {
            JsonObject obj = AppliesToProcessor.selfReport(parameter);
            obj.remove("outCol");
            return obj;
        }

        // The in-memory path has no stream implementation; SQL translation is listed as available
        // only when the dialect has an NTILE operator, and otherwise it goes under withCould with
        // an explanatory message.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.NO_STREAM_IMPL, ProcessorCapabilities.NATIVE_SPARK_IMPL);
            if (dialect.getOperator(QueryUtils.OperatorType.NTILE) == null) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine : database doesn't have ntile()");
            } else {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        @Override
        public String getNativeSparkClassname() { return "com.daltetra.dip.shaker.processors.transform.ComputeNTileNS"; }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.ComputeNTile.DESCRIPTION", "Compute quantile"))
                    .withParam(        ParamDesc.intP("n", translate(language, "SHAKER.PROCESSOR.ComputeNTile.DESCRIPTION.N",  "Number of quantiles")))
                    .withParam( "outCol", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)")));
        }

        @Override
        public MemTableImpl build(Parameter parameter)
        {
            return new MemTableImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) throws IOException
        {
            return new SQLTranslator((Parameter)parameter);
        }

        // Throws when no columns are configured. Lineage changes only for a single-column step
        // writing to a non-blank outCol that differs from the input: earlier relations on outCol
        // are dropped and the input feeds it. In-place runs leave every relation as it was, since
        // each column is derived from itself.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            Parameter computeNTileParam = (Parameter)pss.params;
            if(computeNTileParam.columns == null || computeNTileParam.columns.isEmpty()) throw new IllegalConfigurationException("Missing columns information for lineage on the mean processor.");
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                if(AppliesToProcessor.AppliesTo.SINGLE_COLUMN.equals(computeNTileParam.appliesTo) && StringUtils.isNotBlank(computeNTileParam.outCol) && !computeNTileParam.columns.get(0).equals(computeNTileParam.outCol)) {
                    updatedDatasetPairLineage.removeRelationsOnColumn(computeNTileParam.outCol);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(computeNTileParam.columns.get(0), computeNTileParam.outCol);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }

    };

    private static class SQLTranslator implements ProcessorSQLTranslator
    {
        private final Parameter parameter;
        private ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        /**
         * Chooses the name under which each affected column is ordered, then adds one ntile window
         * per column through handle.
         */
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            final List<String> appliesToColumns = chain.getAppliesToColumns(parameter);
            // Clearing outCol changes the Parameter object itself, so later uses of the same
            // parameter see an in-place setup.
            if (parameter.appliesTo == AppliesToProcessor.AppliesTo.SINGLE_COLUMN && parameter.columns.size() > 0 && StringUtils.equals(parameter.outCol, parameter.columns.get(0))) {
                // Normalize the output to avoid unnecessary code
                parameter.outCol = null;
            }

            Map<String, String> columnNameToAggregateds = Maps.newHashMap();
            // True for every in-place run, where the window orders by the very column whose select
            // expression is being replaced.
            boolean mysqlWouldNeedNameShuffling = (parameter.appliesTo != AppliesToProcessor.AppliesTo.SINGLE_COLUMN || StringUtils.isBlank(parameter.outCol));
            // On MySQL each affected column is copied under a random c_ name through two nested
            // subqueries: the inner one aliases the originals to temp names, and the outer one
            // selects the temp names back under the original names. This lets handle order the
            // window by the temp column while it replaces the column with the original name.
            // schema is read before the subqueries so every original column is selected again, in
            // its order.
            if (mysqlWouldNeedNameShuffling && chain.getDialect() instanceof MySQLDialect) {
                // MySQL: rename to a temp name, do a subquery, and then do another select to revert
                Schema schema = chain.getCurrentSchema();
                for (String n : appliesToColumns) {
                    final String nn = "c_" + SecretKeyGenerator.generate(8);
                    columnNameToAggregateds.put(n, nn);
                }

                chain = chain.makeSubquery();
                chain.clearSelected();
                for (SchemaColumn c : schema.getColumns()) {
                    String n = c.getName();
                    if (columnNameToAggregateds.containsKey(n)) {
                        chain.select(chain.col(n), columnNameToAggregateds.get(n));
                    } else {
                        chain.select(n);
                    }
                }
                chain = chain.makeSubquery();
                chain.clearSelected();
                for (SchemaColumn c : schema.getColumns()) {
                    String n = c.getName();
                    if (columnNameToAggregateds.containsKey(n)) {
                        chain.select(chain.col(columnNameToAggregateds.get(n)), n);
                    } else {
                        chain.select(n);
                    }
                }
            } else {
                // Otherwise a subquery is opened only if an affected column, or the separate
                // output column, was produced or changed at the current query level, and each
                // column then orders by its own name.
                boolean needsSubquery = chain.isAnyCreatedOrModifiedByCurrentQuery(appliesToColumns);
                if (parameter.appliesTo == AppliesToProcessor.AppliesTo.SINGLE_COLUMN && StringUtils.isNotBlank(parameter.outCol)) {
                    needsSubquery |= chain.isCreatedOrModifiedByCurrentQuery(parameter.outCol);
                }
                if (needsSubquery) {
                    chain = chain.makeSubquery();
                }
                for (String n : appliesToColumns) {
                    columnNameToAggregateds.put(n, n);
                }
            }

            // HashMap iteration order is unspecified, so columns are not handled in schema order.
            for (Map.Entry<String, String> column : columnNameToAggregateds.entrySet()) {
                chain = handle(chain, column.getKey(), column.getValue());
            }

            return chain;
        }

        /**
         * Builds an ntile(n) window with no partition, ordered ascending by the aggregated name
         * and with an unbounded frame, so tiles span the whole dataset. With a separate outCol, a
         * new BIGINT column is added after the source column, or the select of an existing outCol
         * is replaced; otherwise the source column's own select is replaced by the cast ntile and
         * the column is marked as modified.
         */
        private SQLQueryWithSchema handle(SQLQueryWithSchema chain, String column, String aggregated) {
            QueryAst.Window windowUnbounded = SelectQueryBuilder.window(new ArrayList<>(),   // aka partition
                    Lists.newArrayList(chain.col(aggregated)),  // order by
                    Lists.newArrayList(QueryAst.OrderType.ASC) // ascending/descending
            );
            windowUnbounded = SelectQueryBuilder.unboundedWindow(windowUnbounded);

            if (parameter.appliesTo == AppliesToProcessor.AppliesTo.SINGLE_COLUMN && StringUtils.isNotBlank(parameter.outCol)) {
                SchemaColumn existing = chain.getCurrentColumn(parameter.outCol);
                if (existing == null) {
                    chain.select(ebf.ntile(parameter.n).over(windowUnbounded).castToBigint(), parameter.outCol);
                    chain.addColumnAfter(column, new SchemaColumn(parameter.outCol, Type.BIGINT));
                } else {
                    chain.replaceSelect(parameter.outCol, ebf.ntile(parameter.n).over(windowUnbounded).castToBigint(), parameter.outCol);
                    chain.markColumnModified(parameter.outCol);
                }
            } else {
                chain.replaceSelect(column, ebf.ntile(parameter.n).over(windowUnbounded).castToBigint(), column);
                chain.markColumnModified(column);
            }
            return chain;
        }
    }
}
