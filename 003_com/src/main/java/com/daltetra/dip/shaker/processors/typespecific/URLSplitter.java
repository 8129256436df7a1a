/*
 * Splits a URL held in one column into up to six derived columns named after it with the suffixes
 * _anchor, _querystring, _path, _port, _host and _scheme, each turned on by a flag in
 * URLSplitterParams. META describes the step to the UI, builds a StreamImpl for row-by-row
 * execution, supplies a SnowflakeUDFSQLTranslator for SQL execution, and reports column lineage.
 * The row path parses each value with URLSplitterAlgorithm and writes the enabled parts. The SQL
 * path calls a Java UDF that returns an array and unpacks it by position. The lineage, the row
 * path and the SQL path all build output names the same way, as input column name plus "_" plus
 * suffix.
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
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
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
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * This processor extracts the fields in an URL as new columns.
 */
public class URLSplitter {
    /**
     * Registers the step under the name "URLSplitter" and ties together its parameter class, UI
     * form, capabilities, execution engines and lineage.
     */
    public static final ProcessorMeta<URLSplitter.StreamImpl, URLSplitter.URLSplitterParams> META = new ProcessorMeta<URLSplitter.StreamImpl, URLSplitter.URLSplitterParams>() {
        @Override
        public String getName() {
            return "URLSplitter";
        }
        
        @Override public String getDocPage() {
            return "url-split";
        }
        
        @Override public Category getCategory() {
            return Category.WEB;
        }
        
        @Override public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.WEB);
        }
        
        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.URLSplitter.HELP", "This processor splits the elements of an URL into multiple columns\n\nA valid URL is in the form `scheme://hostname[:port][/path][?querystring][#anchor]`\n\nThe output values are produced in columns prefixed by the input column name.\n\nIf the input does not contain a valid URL, no output value is produced.\n# Examples\n* `http://www.google.com/search?q=query#results`\n* `ftp://ftp.server.com/pub/downloads/myfile.tar.gz`");
        }
        
        @Override
        public Class<URLSplitter.URLSplitterParams> stepParamClass() {
            return URLSplitter.URLSplitterParams.class;
        }
        
        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION", actionVerb("Split") + " URL (into protocol, host, port, ...)")).
                withMNEColParam("column", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.INPUT_URL_COLUMN", "Input URL column")).
                withBoolDefaultTrue("extractScheme", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.EXTRACT_SCHEME", "Extract scheme"), "").
                withBoolDefaultTrue("extractHost", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.EXTRACT_HOSTNAME", "Extract hostname"), "").
                withBoolDefaultTrue("extractPort", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.EXTRACT_PORT", "Extract port"), "").
                withBoolDefaultTrue("extractPath", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.EXTRACT_PATH", "Extract path"), "").
                withBoolDefaultTrue("extractQueryString", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.EXTRACT_QUERY_STRING", "Extract query string"), "").
                withBoolDefaultTrue("extractAnchor", translate(language, "SHAKER.PROCESSOR.URLSplitter.DESCRIPTION.EXTRACT_ANCHOR", "Extract anchor"), "");
        }
        
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            return getCapabilities(sp, report, dialect, null);
        }

        // SQL translation is advertised only when PrepareSnowflakeUDFUtils accepts the connection;
        // otherwise the summary has no capability flag and the step runs through StreamImpl. The
        // three-argument overload above delegates here with a null connection.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }
        
        // The report is a deep copy of the parameters without the "column" field, so only the
        // extraction flags are reported.
        @Override public Object selfReport(URLSplitterParams params) {
            return JSON.deepCopyExcept(params, "column");
        }
        
        @Override
        public URLSplitter.StreamImpl build(URLSplitter.URLSplitterParams parameter) throws Exception {
            return new URLSplitter.StreamImpl(parameter);
        }

        // Always returns the Snowflake UDF translator; whether SQL is used at all is decided by
        // getCapabilities.
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new URLSplitter.SnowflakeUDFSQLTranslator((URLSplitterParams)parameter);
        }
        

        // Rejects parameters of another type and a blank input column, then rebuilds the lineage
        // for every dataset pair of the previous recipe lineage.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof URLSplitter.URLSplitterParams)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            URLSplitter.URLSplitterParams invalidCellsSplitterParams = (URLSplitter.URLSplitterParams) pss.params;
            if (StringUtils.isBlank(invalidCellsSplitterParams.column)) {
                throw new IllegalConfigurationException("Missing columns information for lineage on the invalid cells splitter processor.");
            }

            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {

                // Starts from the pair's previous lineage and adds one relation from the input
                // column per enabled flag. For example, with column "url" and only extractHost and
                // extractPort set, it adds url -> url_host and url -> url_port.
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);


                if (invalidCellsSplitterParams.extractAnchor) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.column + "_anchor");
                }
                if (invalidCellsSplitterParams.extractHost) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.column + "_host");
                }
                if (invalidCellsSplitterParams.extractPath) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.column + "_path");
                }
                if (invalidCellsSplitterParams.extractPort) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.column + "_port");
                }
                if (invalidCellsSplitterParams.extractScheme) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.column + "_scheme");
                }
                if (invalidCellsSplitterParams.extractQueryString) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(invalidCellsSplitterParams.column, invalidCellsSplitterParams.column + "_querystring");
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };
    
    
    /**
     * Parameters are public fields; all six extraction flags default to true, matching the
     * withBoolDefaultTrue form fields in describe.
     */
    public static class URLSplitterParams implements StepParams {
        private static final long serialVersionUID = -1;
        public String column;
        public boolean extractAnchor = true, extractQueryString = true, extractPath = true, extractPort = true, extractHost = true, extractScheme = true;
        /**
         * Accepts any values; a blank column is rejected only later, by getUpdatedRecipeLineage.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * Runs the split inside Snowflake through a Java UDF, then spreads the returned array over the
     * output columns.
     */
    private static final class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        /**
         * The generated suffix gives each translator instance its own function name, so two URL
         * split steps define separate UDFs.
         */
        private final String functionName = "urlSplitter_" +  SecretKeyGenerator.generate();
        private final String inputColumn;
        private final boolean[] selectedColumns;
        private final String[] outputColumns;

        private SnowflakeUDFSQLTranslator(URLSplitterParams params) {
            this.inputColumn = params.column;
            // selectedColumns and outputColumns are parallel arrays: index i of one matches index
            // i of the other and position i in the UDF's result array (0 anchor, 1 querystring, 2
            // path, 3 port, 4 host, 5 scheme).
            this.selectedColumns = new boolean[] {
                params.extractAnchor,
                params.extractQueryString,
                params.extractPath,
                params.extractPort,
                params.extractHost,
                params.extractScheme};
            this.outputColumns = new String[] {"anchor", "querystring", "path", "port", "host", "scheme"};
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // The UDF needs only the standard resources plus the core jar that holds the UDF
            // class.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.DKU_CORE_JAR);
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares a function taking one STRING argument named data. It is handled by
            // URLSplitterUDF.process and returns an ARRAY.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(
                functionName, "com.daltetra.dip.shaker.processors.typespecific.URLSplitterUDF.process", "data STRING", "STRING", "ARRAY"
            );
            def.importStandardResources(StandardResource.DKU_CORE_JAR);
            return Lists.newArrayList(def);
        }

        /**
         * Adds a select that calls the UDF into a temporary column, then wraps it in an outer
         * query that reads the array elements into the named output columns.
         */
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // With every flag false there is nothing to add, so the query is returned unchanged
            // and no UDF call is emitted.
            if (!BooleanUtils.or(selectedColumns)) {
                return chain;
            }

            SQLDialect dialect = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory exprBuilderFactory = new ExpressionBuilder.ExpressionBuilderFactory();

            // in the intermediate query, run the UDF and store the array in a temporary column
            String tmpColumnName = "URL_SPLITTER_" + SecretKeyGenerator.generate(16);
            // If the input column is computed in the current query, it is wrapped first, so the
            // UDF call refers to the finished column rather than to an expression defined in the
            // same select list.
            if (chain.isCreatedOrModifiedByCurrentQuery(inputColumn)) {
                chain = chain.makeSubquery();
            }
            // The random suffix on the temporary column name keeps it from clashing with existing
            // columns.
            chain.select(exprBuilderFactory.expr(String.format("%s(%s)", functionName, dialect.quoteIdentifier(inputColumn))), tmpColumnName);

            // in an outer query, unpack the array into separate columns
            SQLQueryWithSchema outer = chain.makeSubquery();
            // Looked up in the outer query so the new columns are placed relative to the input
            // column as the outer query sees it.
            SchemaColumn inputSchemaColumn = outer.getCurrentColumn(inputColumn);
            for (int i=0; i<outputColumns.length; ++i) {
                if (selectedColumns[i]) {
                    // For i = 3 and input "url", this adds url_port as the temporary array's
                    // element [3], typed STRING. Any existing column of that name is replaced.
                    outer.addAfterOrReplaceColumn(
                        inputSchemaColumn,
                        exprBuilderFactory.expr(dialect.quoteIdentifier(tmpColumnName) + "[" + i + "]"),
                        Type.STRING,
                        inputColumn + "_" + outputColumns[i],
                        false
                    );
                }
            }
            // The temporary array column is removed from both the schema and the select list, so
            // only the split columns reach the output.
            outer.deleteColumn(tmpColumnName);
            outer.deleteSelect(tmpColumnName);
            return outer;
        }
    }
    
    
    /**
     * In-memory engine: init creates the column handles once, then processRow fills them for each
     * row.
     */
    static class StreamImpl extends SingleRowProcessor implements Processor {
        /**
         * A null output handle means that part is disabled; processRow relies on this instead of
         * re-reading the flags.
         */
        private Column columnDesc, anchorColDesc, queryStringColDesc, pathColDesc, portColDesc, hostColDesc, schemeColDesc;
        private final URLSplitterParams parameter;

        public StreamImpl(URLSplitterParams parameter) {
            this.parameter = parameter;
        }
        
        @Override public void init() {
            columnDesc = getColumnFactory().column(parameter.column, ProcessorRole.INPUT_COLUMN);
            // Each enabled output is requested after the input column under the same name the SQL
            // path and lineage use.
            if (parameter.extractAnchor)         anchorColDesc = getColumnFactory().columnAfter(parameter.column, parameter.column + "_anchor", ProcessorRole.OUTPUT_COLUMN);
            if (parameter.extractQueryString)    queryStringColDesc = getColumnFactory().columnAfter(parameter.column, parameter.column + "_querystring", ProcessorRole.OUTPUT_COLUMN);
            if (parameter.extractPath)           pathColDesc = getColumnFactory().columnAfter(parameter.column, parameter.column + "_path", ProcessorRole.OUTPUT_COLUMN);
            if (parameter.extractPort)           portColDesc = getColumnFactory().columnAfter(parameter.column, parameter.column + "_port", ProcessorRole.OUTPUT_COLUMN);
            if (parameter.extractHost)           hostColDesc = getColumnFactory().columnAfter(parameter.column, parameter.column + "_host", ProcessorRole.OUTPUT_COLUMN);
            if (parameter.extractScheme)         schemeColDesc = getColumnFactory().columnAfter(parameter.column, parameter.column + "_scheme", ProcessorRole.OUTPUT_COLUMN);
        }
        
        @Override public void processRow(Row row) throws Exception {
            String value = row.get(columnDesc);
            // A null result means the value was not parsed as a URL. The row is then left as it
            // is, with no output cell written.
            URLSplitterAlgorithm.URLSplitterResult parsed = URLSplitterAlgorithm.process(value);
            if (parsed != null) {
                if (anchorColDesc != null)       row.put(anchorColDesc, parsed.anchor);
                if (queryStringColDesc != null)  row.put(queryStringColDesc, parsed.queryString);
                if (pathColDesc != null)         row.put(pathColDesc, parsed.path);
                // The port is written through string concatenation.
                if (portColDesc != null)         row.put(portColDesc, "" + parsed.port);
                if (hostColDesc != null)         row.put(hostColDesc, parsed.host);
                // The scheme is written only when a protocol was parsed, unlike the other parts,
                // which are written even when null.
                if (schemeColDesc != null && parsed.protocol != null) {
                    row.put(schemeColDesc, parsed.protocol);
                }
            }
        }

        /**
         * Nothing is buffered across rows, so there is nothing to flush at the end.
         */
        @Override public void postProcess() {}
    }
}
