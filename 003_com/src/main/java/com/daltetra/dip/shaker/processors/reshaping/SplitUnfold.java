/*
 * Turns each value of one column into per-chunk count columns: the value is split on a separator,
 * and for each distinct chunk a column named prefix plus chunk receives how many times that chunk
 * occurs in the row. The row engine in processRow creates columns as chunks appear, keeps their
 * names in first-seen order and publishes the unprefixed chunks as "unfoldedValues" in the
 * recorded report. The metadata reads that report back: only with recorded values does it offer
 * SQL translation or the native Spark class, build the SQL translator over a fixed column list, or
 * link lineage from the input column to each produced column.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Splits the values of a column on a separator and unfolds each chunk into its own column,
 * holding the number of occurrences of that chunk.
 */
public class SplitUnfold extends UnfoldProcessor implements Processor, ProcessorWithRecordedReport {

    /**
     * Parameters of the unfold processor
     */
    public static class Parameter extends UnfoldParameter implements StepParams {
        private static final long serialVersionUID = -1L;
        /** Name of the column to unfold -- may NOT be null */
        public String column;
        /** By which string should we split **/
        String separator;
        /** How the unfolded columns should be prefixed. Use empty String for no prefix */
        public String prefix;

        /** Setting this to false allow to skip empty chunks (ex: "a,b," would produce only 2 chunks instead of 3) **/
        boolean keepEmptyChunks;

        /**
         * Checks nothing, so any combination of parameter values is accepted at this point.
         */
        @Override
        public void validate() {
        }
    }

    public static final ProcessorMeta<SplitUnfold, Parameter> META = new ProcessorMeta<SplitUnfold, SplitUnfold.Parameter>() {
        @Override
        public String getName() {
            return "SplitUnfold";
        }

        @Override
        public String getDocPage() {
            return "split-unfold";
        }

        @Override
        public Category getCategory() {
            return Category.RESHAPING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.RESHAPING);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.SplitUnfold.HELP",
                    "This processor splits the values of a column based on a separator and transforms them into several binary columns. "
                    + "Also called 'dummification'.\n\nYou can prefix new columns by filling the \"Prefix\" option.\n\n"
                    + "You can choose the maximum number of columns to create with the \"Max nb. columns to create\" option.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return addColumnLimitationsDesc(language, new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.SplitUnfold.DESCRIPTION", actionVerb("Split") + " and " + actionVerb("unfold"))
                    , false
            )
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
                    .withParam("prefix", "String", false, true, translate(language, "SHAKER.PROCESSOR.SplitUnfold.DESCRIPTION.PREFIX", "Prefix (empty for no prefix)"))
                    .withMNESParam("separator", translate(language, "SHAKER.PROCESSOR.SplitUnfold.DESCRIPTION.SEPARATOR", "Separator"))
                    .withBool("keepEmptyChunks", translate(language, "SHAKER.PROCESSOR.SplitUnfold.DESCRIPTION.KEEP_EMPTY_CHUNKS", "Keep empty chunks")));
        }

        // Reports a deep copy of the parameters with the column and prefix fields left out.
        @Override
        public Object selfReport(Parameter p) {
            return JSON.deepCopyExcept(p, "column", "prefix");
        }

        @Override
        public SplitUnfold build(Parameter parameter) throws Exception {
            return new SplitUnfold(parameter);
        }

        // SQL translation and the native Spark engine both need the list of output columns, which
        // only a recorded report gives; without it both are reported as possible but unavailable,
        // each with a reason. With recorded values, SQL is offered only when keepEmptyChunks is
        // false, while the native Spark class is offered either way.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorRecordedReport report, SQLDialect dialect) {
            Parameter p = (Parameter) params;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            if (report != null && report.report.has("unfoldedValues")) {
                if (!p.keepEmptyChunks) {
                    ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                } else {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: cannot keep empty chunks to SQL");
                }
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            } else {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: no unfoldedValues were recorded");
                ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: no unfoldedValues were recorded");
            }
            return ret;
        }

        // Expects a report holding unfoldedValues, which getCapabilities requires before it offers
        // SQL translation.
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorRecordedReport report) throws IOException {
            List<String> unfoldedValues = JSON.parse(report.report.get("unfoldedValues"), new TypeToken<List<String>>() {
            });
            return new SQLTranslator((Parameter) parameter, unfoldedValues);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.reshaping.SplitUnfoldNS";
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Any other parameter type is rejected with an exception instead of producing lineage.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            final Parameter splitUnfoldParams = (Parameter) pss.params;

            final RecipeLineage updatedRecipeLineage = new RecipeLineage();

            // first, copy all the input datasets in updatedRecipeLineage
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                // Each dataset pair starts as a copy of its previous lineage before relations are
                // added.
                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // if unfolded values were recorded, link the unfolded column to each produced column
                if (pss.designTimeReport != null && pss.designTimeReport.report != null && pss.designTimeReport.report.has("unfoldedValues")) {
                    final JsonArray producedColumns = (JsonArray) pss.designTimeReport.report.get("unfoldedValues");
                    for (final JsonElement outputColumn : producedColumns) {
                        // Output names are rebuilt as prefix plus recorded value, with a blank
                        // prefix treated as none, the same naming the SQL translator uses.
                        updatedDatasetPairLineage.addFactorizedColumnRelations(splitUnfoldParams.column, StringUtils.defaultIfBlank(splitUnfoldParams.prefix, "") + outputColumn.getAsString());
                    }
                } else {
                    // otherwise, the produced columns are unknown
                    updatedRecipeLineage.setUncertain(true);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }

    };

    /**
     * Builds one BIGINT count column per recorded value, so the SQL output has exactly the columns
     * seen in the recorded run, whatever chunks the data holds now.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;
        private final List<String> unfoldedValues;

        private SQLTranslator(Parameter parameter, List<String> unfoldedValues) {
            this.parameter = parameter;
            this.unfoldedValues = unfoldedValues;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // Count occurrences of each value by removing it (bracketed by separators) and
            // measuring the length difference:
            // (length(expanded) - length(replace(expanded, sep + value + sep, ''))) / length(sep + value + sep)

            List<String> affectedColumns = Lists.newArrayList(parameter.column);

            // If the input column is created or modified by the query being built, a subquery is
            // started first, so the new expressions refer to the column as that query outputs it.
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)) {
                chain = chain.makeSubquery();
            }

            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            
            // Double the separators and wrap the value with separators so that every chunk,
            // including the first and the last one, is bracketed by its own pair of separators
            ExpressionBuilder expanded = ebf.cst(parameter.separator)
                    .concat(chain.col(parameter.column).replace(parameter.separator, parameter.separator + parameter.separator), ebf.cst(parameter.separator+"_"));
            // Example with separator "," and value "a,b,a": the inner replace gives "a,,b,,a" and
            // the concatenation ",a,,b,,a,_", of length 10; this one length is shared by every
            // count below.
            ExpressionBuilder lengthBefore = expanded.length();
            
            for (String unfoldedValue: unfoldedValues) {
                String unfoldedColumn = StringUtils.defaultIfBlank(parameter.prefix, "") + unfoldedValue;
                // Target value includes bracketing separator
                String bracketed = parameter.separator + unfoldedValue + parameter.separator;

                ExpressionBuilder shortened = expanded.replace(bracketed, "");
                // For "a" the bracketed text ",a," has length 3; removing both copies leaves
                // ",b,_" of length 4, so (10 - 4) / 3 = 2. When the length difference is null,
                // coalesce turns it into 0 before the division.
                ExpressionBuilder occurrences = lengthBefore.minus(shortened.length()).coalesce(ebf.cst(0)).div(ebf.cst(bracketed.length())).castToBigint();
                
                // Declares the BIGINT column in the schema next to the input column, then selects
                // the count expression under that name.
                chain.addColumnAfter(parameter.column, new SchemaColumn(unfoldedColumn, Type.BIGINT));
                chain.select(occurrences, unfoldedColumn);
            }
            return chain;
        }
    }

    private final Parameter parameter;

    public SplitUnfold(Parameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Input column handle resolved in init; processRow relies on init having run first.
     */
    private Column unfoldCD;


    @Override
    public void init() {
        this.unfoldCD = getColumnFactory().column(parameter.column, Processor.ProcessorRole.INPUT_COLUMN);
    }

    /**
     * Chunk counts for one row, reused across rows and cleared before each non-empty row is
     * counted.
     */
    private Map<String, MutableInt> rowCache = new HashMap<>();

    @Override
    public void processRow(Row row) throws Exception {
        String v = row.get(unfoldCD);
        // Null or empty values yield no output columns, and the row is left as it is.
        if (v == null || v.isEmpty()) {
            return;
        }
        // Adjacent separators or separators at either end give empty chunks: "a,,b," splits into
        // "a", "", "b", "".
        String[] chunks = StringUtils.splitByWholeSeparatorPreserveAllTokens(v, parameter.separator);

        rowCache.clear();

        for (String chunk : chunks) {
            // With keepEmptyChunks false those empty chunks are not counted, so "a,,b," counts a=1
            // and b=1 only.
            if (parameter.keepEmptyChunks || chunk.length() > 0) {
                MutableInt mi = rowCache.get(chunk);
                if (mi == null) {
                    mi = new MutableInt(0);
                    rowCache.put(chunk, mi);
                }
                mi.increment();
            }
        }

        // Hands this row's distinct chunks to the base class's enrichCreatedColumns before
        // createdColumns is consulted below.
        enrichCreatedColumns(rowCache.keySet(), parameter);

        for (Map.Entry<String, MutableInt> entry : rowCache.entrySet()) {
            // With KEEP every chunk gets a column; otherwise only chunks in createdColumns do, and
            // this row's other counts are dropped.
            if (parameter.overflowAction == OverflowAction.KEEP || createdColumns.contains(entry.getKey())) {

                // Only a null prefix is dropped here; an empty prefix gives the bare chunk name as
                // well.
                String columnName = parameter.prefix == null ? entry.getKey() : parameter.prefix + entry.getKey();
                Column c = getColumnFactory().columnAfter(parameter.column, columnName, Processor.ProcessorRole.OUTPUT_COLUMN);

                row.put(c, entry.getValue().intValue());
                // The set stops duplicates, while the list keeps the order in which names first
                // received a value, which becomes the order of the recorded report.
                if (actuallyCreatedColumnsSet.add(columnName)) {
                    actuallyCreatedColumns.add(columnName);
                }
            }
        }
    }
    
    /**
     * Prefixed names of columns that received a value in some row, in first-seen order; the set
     * mirrors the list for duplicate checks.
     */
    private List<String> actuallyCreatedColumns = new ArrayList<String>();
    private Set<String> actuallyCreatedColumnsSet = new HashSet<String>();

    @Override
    public void postProcess() throws Exception {
    }

    @Override
    public ProcessorRecordedReport getRecordedReport() {
        ProcessorRecordedReport ret = new ProcessorRecordedReport();
        
        JsonArray arr = new JsonArray();
        for (String acc: actuallyCreatedColumns) {
            if (parameter.prefix != null) {
                // Names were stored with the prefix, so cutting off its length restores the raw
                // chunk: prefix "tag_" and column "tag_red" give "red". The SQL translator and
                // lineage add the prefix back.
                acc = acc.substring(parameter.prefix.length());
            }
            arr.add(new JsonPrimitive(acc));
        }
        ret.report.add("unfoldedValues", arr);
        return ret;
    }

}
