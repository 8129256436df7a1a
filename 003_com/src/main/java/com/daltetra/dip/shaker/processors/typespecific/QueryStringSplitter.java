/*
 * Row processor that splits a URL query string held in one column into one output column per
 * decoded key, named with the optional prefix plus the key. Every output column name it writes is
 * collected in producedColumns and exposed through getRecordedReport. META reads that recorded
 * list in three places: to declare SQL translation possible, to build the Snowflake UDF
 * translator, and to compute column lineage. init must run before processRow, because it captures
 * the column that follows the input, and every output column is inserted before that column. The
 * SQL path calls a Java UDF that returns an object keyed by column name, then projects each
 * recorded name as a STRING column.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ColumnOnly;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryStringSplitter extends SingleRowProcessor implements Processor, ProcessorWithRecordedReport {

    /**
     * prefix is optional; when null, output columns are named by the decoded key alone.
     */
    public static class Parameter extends ColumnOnly {
        private static final long serialVersionUID = -1L;

        public String prefix;
    }

    public static final ProcessorMeta<QueryStringSplitter, Parameter> META = new ProcessorMeta<QueryStringSplitter, Parameter>() {

        @Override
        public String getName() {
            return "QueryStringSplitter";
        }

        @Override
        public String getDocPage() {
            return "querystring-split";
        }

        @Override
        public Category getCategory() {
            return Category.WEB;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.WEB);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.QueryStringSplitter.HELP",
                "This processor splits the elements of an HTTP query string.\n\n" +
                "The query string is the part coming after the `?` in the string. For example: `product_id=234&step=3`\n" +
                "# Output\n" +
                "This processor outputs one column for each chunk of the query string. Columns are named with the prefix and the key of the HTTP Query string chunk.\n" +
                "# Example\n" +
                "For input:\n" +
                "<table><tr><th>qs</th></tr><tr><td>product_id=234&step=3</td></tr><tr><td>customer_id=FDZ&action=cart&step=2</td></tr></table>\n" +
                "With prefix : 'qs_', result would be:\n" +
                "<table><tr><th>qs</th><th>qs_product_id</th><th>qs_step</th><th>qs_customer_id</th><th>qs_action</th></tr>" +
                "<tr><td>product_id=234&step=3</td><td>234</td><td>3</td><td>&nbsp;</td><td>&nbsp;</td></tr>" +
                "<tr><td>customer_id=FDZ&action=cart&step=3</td><td>&nbsp;</td><td>2</td><td>FDZ</td><td>cart</td></tr></table>\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.QueryStringSplitter.DESCRIPTION", actionVerb("Split") + " HTTP Query String"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
                    .withParam("prefix", "string", false, true, translate(language, "SHAKER.PROCESSOR.QueryStringSplitter.DESCRIPTION.PREFIX", "Output columns prefix"));
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorRecordedReport report, SQLDialect dialect) {
            // Passes no connection, so the outcome rests on what canUseSnowflakeUDF answers for
            // null.
            return getCapabilities(params, report, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            final ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            // SQL translation needs the recorded column list, because the projection must name
            // every output column in advance; without a report only a "could" with a reason is
            // returned.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                if (report != null && report.report.has("producedColumns")) {
                    ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                } else {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: producedColumns was not recorded");
                }
            }

            return ret;
        }

        @Override
        public QueryStringSplitter build(Parameter parameter) throws Exception {
            return new QueryStringSplitter(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorRecordedReport report) throws IOException {
            // Casts the recorded producedColumns entry to an array, so it depends on the same
            // report content that getCapabilities checks before declaring SQL_TRANSLATABLE.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter, (JsonArray) report.report.get("producedColumns"));
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            final Parameter queryStringSplitterParam = (Parameter)pss.params;

            // Output columns are only known from the recorded design-time report
            final RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // Each recorded output column is linked to the input column in every dataset pair;
                // the pairs are copied even when no report exists.
                if (pss.designTimeReport != null && pss.designTimeReport.report != null && pss.designTimeReport.report.has("producedColumns")) {
                    final JsonArray outputProducedColumns = (JsonArray) pss.designTimeReport.report.get("producedColumns");
                    for (JsonElement outputColumn : outputProducedColumns) {
                        updatedDatasetPairLineage.addFactorizedColumnRelations(queryStringSplitterParam.column, outputColumn.getAsString());
                    }
                } else {
                    // Runs once per dataset pair, but any single pair without a report is enough
                    // to mark the whole lineage uncertain.
                    updatedRecipeLineage.setUncertain(true);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }

    };

    Parameter param;
    private String inCol;

    Column inColCD;
    /**
     * Name of the column right after the input, captured in init before any outputs exist, so new
     * columns land between the input and its original neighbour.
     */
    String nextColName;

    public QueryStringSplitter(Parameter param) {
        this.param = param;
        this.inCol = param.column;
    }

    @Override
    public void init() {
        inColCD = getColumnFactory().column(inCol, Processor.ProcessorRole.INPUT_COLUMN);
        Column nextColCD = getColumnFactory().getColumnAfter(inCol);
        nextColName = nextColCD == null ? null : nextColCD.getName();
    }

    @Override
    public void processRow(Row row) throws Exception {
        Column inColDesc = getColumnFactory().column(inCol, Processor.ProcessorRole.INPUT_COLUMN);
        String rawValue = row.get(inColDesc);
        // Null or empty input leaves the row unchanged and records no columns.
        if(rawValue == null || rawValue.isEmpty()) {
            return;
        }

        try {
            StringUtils.split(rawValue, '&', false, chunksBuffer);
            for(String chunk: chunksBuffer) {
                StringUtils.split(chunk, '=', false, subChunksBuffer);
                // Chunks that do not split into exactly two pieces are skipped, for example a bare
                // flag with no "=".
                if(subChunksBuffer.size() != 2){
                    continue;
                }

                // URLDecoder turns "+" into a space and decodes %XX escapes, so "q=a%20b+c" gives
                // key q and value "a b c". A malformed escape such as "%G1" throws, and the catch
                // below then ends processing of the rest of this row, while columns already
                // written stay.
                String key = URLDecoder.decode(subChunksBuffer.get(0), "utf8");
                String value = URLDecoder.decode(subChunksBuffer.get(1), "utf8");
                // With prefix "qs_", the chunk "product_id=234" writes "234" into column
                // qs_product_id.
                String colKey = param.prefix != null ? param.prefix + key : key;

                // The name is recorded before the value is written, so the report lists every
                // column that any row received.
                if (!producedColumns.contains(colKey)) {
                    producedColumns.add(colKey);
                }

                Column outColumn = getColumnFactory().columnBefore(nextColName, colKey, ProcessorRole.OUTPUT_COLUMN);
                row.put(outColumn, value);
            }
        } catch (Exception e){
            // Don't die on bad query string
        }
    }

    @Override
    public void postProcess() {
    }

    /**
     * These buffers are fields reused for every row and chunk; StringUtils.split fills them with
     * the pieces for the current value.
     */
    List<String> chunksBuffer = new ArrayList<>();
    List<String> subChunksBuffer = new ArrayList<>();

    /**
     * Insertion order is kept, so the report, and through it the SQL projection, lists columns in
     * the order they were first seen.
     */
    Set<String> producedColumns = new LinkedHashSet<>();


    @Override
    public ProcessorRecordedReport getRecordedReport() {
        // Lists only the columns seen in rows that this instance has processed.
        final ProcessorRecordedReport ret = new ProcessorRecordedReport();
        final JsonArray arr = new JsonArray();
        producedColumns.stream().forEach(c -> arr.add(c));
        ret.report.add("producedColumns", arr);
        return ret;
    }

    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final Parameter parameter;
        private final List<String> producedColumns = new ArrayList<>();
        private final String functionName;

        private SnowflakeUDFSQLTranslator(Parameter parameter, JsonArray producedColumnsArray) {
            this.parameter = parameter;
            for (JsonElement elt : producedColumnsArray) {
                producedColumns.add(((JsonPrimitive) elt).getAsString());
            }
            // The name built here is used both in the UDF definition and in the SQL call, so the
            // two always match; the suffix comes from SecretKeyGenerator.generate.
            this.functionName = "httpQueryStringSplit_" + SecretKeyGenerator.generate();
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            final List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.SHADELIB, StandardResource.LOG4J_JAR, StandardResource.COMMONS_LANG_JAR);
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares a UDF taking the data and prefix strings and returning an OBJECT, backed by
            // the named static Java method.
            final SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName,
                    "com.daltetra.dip.shaker.processors.typespecific.QueryStringSplitterUDF.split", "data STRING, prefix STRING",
                    "STRING, STRING", "OBJECT");
            def.importStandardResources(StandardResource.SHADELIB, StandardResource.LOG4J_JAR, StandardResource.COMMONS_LANG_JAR);
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            final SQLDialect dialect = chain.getDialect();
            final ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory = new ExpressionBuilder.ExpressionBuilderFactory();

            // Step 1: produce the result of the UDF, so it can be used in the projection later on
            if (chain.isCreatedOrModifiedByCurrentQuery(parameter.column)) {
                // The input column was produced in this query layer, so read it from a subquery
                chain = chain.makeSubquery();
            }

            // A null prefix is sent as the SQL null literal rather than an empty string; the call
            // result is aliased HTTPQUERYSTRING_RESULT.
            chain.select(expressionBuilderFactory.expr(String.format("%s(%s, %s)",
                    functionName,
                    dialect.quoteIdentifier(parameter.column),
                    parameter.prefix == null ? "null" : dialect.quoteString(parameter.prefix))),
                    "HTTPQUERYSTRING_RESULT");

            // Step 2: project the result of the UDF, aliasing the various new columns in the new query layer

            final SQLQueryWithSchema outer = chain.makeSubquery();
            // The wrapping layer makes the alias readable as a column, and the input column is
            // used as the anchor after which outputs are added or replaced.
            final SchemaColumn inputSchemaColumn = outer.getCurrentColumn(parameter.column);

            for (String producedColumn : producedColumns) {
                // For the column qs_step this builds a lookup of the form
                // HTTPQUERYSTRING_RESULT:<quoted qs_step>::string, a Snowflake path read cast to
                // string, with quoting decided by the dialect.
                final String lookupExpr = "HTTPQUERYSTRING_RESULT:" + dialect.quoteIdentifier(producedColumn) + "::string";
                // Currently all generated columns in this processor are of the same STRING type
                outer.addAfterOrReplaceColumn(inputSchemaColumn, expressionBuilderFactory.expr(lookupExpr), Type.STRING, producedColumn, false);
            }

            // Removes the temporary result from both the schema and the select list, so only the
            // recorded columns stay visible downstream.
            outer.deleteColumn("HTTPQUERYSTRING_RESULT");
            outer.deleteSelect("HTTPQUERYSTRING_RESULT");

            return outer;
        }
    }
}
