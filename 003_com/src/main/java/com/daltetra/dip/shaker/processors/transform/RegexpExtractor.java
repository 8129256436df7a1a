/*
 * Defines a data-preparation step that copies regular-expression capture-group matches from one
 * input column into new output columns. Optionally it adds a boolean "found" column or collects
 * every occurrence into arrays. META describes the step, reports its capabilities and builds
 * StreamImpl, which runs row by row and hands matching to RegexpExtractorAlgorithm. For SQL, META
 * picks SQLTranslator when checkSQLCapability returns null and otherwise picks a Snowflake UDF
 * call whose array result is split into columns. Output names follow one scheme everywhere: prefix
 * plus group name for named groups, prefix plus index for unnamed ones, then prefix plus "found".
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorAdapter;
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorProcessor;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Extract chunks from a column using regular expressions. If using "extract
 * many occurrences", the extracted occurrences are put in a single column using
 * simple array.
 */
public class RegexpExtractor {
    /**
     * Settings for one step; validate normalises the prefix before the checks run, and
     * extractAllOccurrences has package access while the other fields are public.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        public String column;
        public String pattern;
        public String prefix = "";
        public boolean found_col;
        boolean extractAllOccurrences;

        @Override
        public void validate() throws IllegalArgumentException {
            // A null prefix becomes empty so that every later concatenation such as prefix + i
            // yields "1" rather than "null1".
            prefix = prefix == null ? "" : prefix;
            // isBlank rejects null, empty and whitespace-only values alike, so a pattern of "  "
            // is refused here.
            if (StringUtils.isBlank(column))
                throw new IllegalArgumentException("Empty column name");
            if (StringUtils.isBlank(pattern))
                throw new IllegalArgumentException("Empty pattern");
        }
    }

    /**
     * Returns null when the plain SQL translation can express these settings, otherwise the reason
     * from the first failing check. The order of checks therefore decides which message the user
     * sees. An invalid pattern makes Pattern.compile throw rather than return a reason.
     */
    private static String checkSQLCapability(Parameter params, SQLDialect dialect) {
        if (dialect.regexSupport() == SQLDialect.RegexSupport.NONE)
            return "Cannot use SQL engine: regular expressions not available in this DB";
        if (params.extractAllOccurrences)
            return "Cannot use SQL engine: can only extract one occurrence";
        if (params.found_col)
            return "Cannot use SQL engine: cannot output match flag";
        if (RegexpExtractorAlgorithm.hasNamedGroups(params.pattern))
            return "Cannot use SQL engine: cannot handle named regex groups";
        // groupCount depends only on the compiled pattern, so "x" is just a throwaway input. The
        // limit matters because SQLTranslator refers to groups through the dialect's
        // captureGroup(i) in replacements: a pattern with 10 groups would need group 10.
        if (Pattern.compile(params.pattern).matcher("x").groupCount() >= 10)
            return "Cannot use SQL engine: too many capture groups (backreferences are limited to 1-9)";
        if (!dialect.supportsNonCapturingGroups() && RegexpExtractorAlgorithm.hasNonCapturingGroups(params.pattern))
            return "Cannot use SQL engine: non-capturing groups are not available in this DB";
        if (!dialect.supportsLookAroundExpressions() && RegexpExtractorAlgorithm.hasLookAroundExpressions(params.pattern))
            return "Cannot use SQL engine: look around expressions are not available in this DB";

        return null;
    }
    

    /**
     * Entry point that ties the step together: description and help for the UI, capability
     * reporting, the streaming processor and the choice of SQL translator.
     */
    public static final ProcessorMeta<StaticColumnsCreatorAdapter<StreamImpl>, Parameter> META = new ProcessorMeta<StaticColumnsCreatorAdapter<StreamImpl>, Parameter>() {

        @Override
        public String getName() {
            return "RegexpExtractor";
        }
        
        @Override
        public String getDocPage() {
            return "pattern-extract";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.STRING, ProcessorTag.SPLIT);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
        	return translate(language, "SHAKER.PROCESSOR.RegexpExtractor.HELP", 
        			"Extract chunks from a column using a regular expression. " 
        			+ "Note that regular expressions are not anchored: `([0-9]*)` will capture `232` in `val-232`.\n"
        			+ "# Options\n"
        			+ "**Regular expression**\n"
        			+ "Once the input column is filled, use **Find with Smart Pattern** to help generate a regular expression.\n"
					+ "**Capture groups**\n"
					+ "Use named or unnamed capture groups to extract distinct chunks into several output columns. "
					+ "Unnamed capture groups use the `(pattern)` syntax and place matches into numbered columns. "
					+ "Named capture groups use the `((?<groupname>pattern)` syntax and place matches into named columns using the group name. \n"
					+ "Example, unnamed group: \n"
					+ "* Cell value: `id-37-X234`\n"
					+ "* Pattern: `id-([0-9]*)-([0-9A-Z]*)`\n"
					+ "* Output column prefix: `extracted_`\n"
					+ "* Result: `extracted_1=37 extracted_2=X234`\n"
					+ "\n"
					+ "Example, named group:\n"
					+ "* Cell value: `id-37-X234`\n"
					+ "* Pattern: `id-(?<numidentifier>[0-9]*)-(?<identifier2>[0-9A-Z]*)`\n"
					+ "* Output column prefix: `extracted_`\n"
					+ "* Result: `extracted_numidentifier=37 extracted_identifier2=X234`\n"
					+ "\n"
					+ "**Found column**\n"
					+ "Enable this option to create a column name *found* containing a boolean to indicate whether or not the pattern matched.\n"
        			+ "**Extract all occurrences**\n"
        			+ "Enable this option to extract multiple matches of a group into one array. \n"
        			+ "# Related resources\n"
        			+ "See [How-To: Extract Patterns With the Smart Pattern Builder](https://knowledge.example/latest/courses/advanced-data-prep/prepare-recipe/smart-pattern-builder.html) "
        			+ "for a detailed example of working with the Smart Pattern Builder."
        			);
        };
        
        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.RegexpExtractor.DESCRIPTION",actionVerb("Extract")+" with regular expression"), false)
            .withHiddenDescription("regexp extract pattern regex")
                    .withParam("column", "column", true, false, translate(language, "SHAKER.PROCESSOR.RegexpExtractor.DESCRIPTION.COLUMN","Input column"))
                    .withParam("prefix", "generic", true, true, translate(language, "SHAKER.PROCESSOR.RegexpExtractor.DESCRIPTION.PREFIX","Prefix for output column(s)"))
                    .withParam("pattern", "generic", true, false, translate(language, "SHAKER.PROCESSOR.RegexpExtractor.DESCRIPTION.PATTERN","Regular expression"), "(pattern)")
                    .withBool("found_col", translate(language, "SHAKER.PROCESSOR.RegexpExtractor.DESCRIPTION.FOUND_COL","Create a special 'found' column"))
                    .withBool("extractAllOccurrences", translate(language, "SHAKER.PROCESSOR.RegexpExtractor.DESCRIPTION.EXTRACT_ALL_OCCURRENCES","Extract all occurrences"));
        }

        @Override
        public Object selfReport(Parameter p) {
            // The self report is built from the parameters with the column, prefix and pattern
            // fields left out.
            return JSON.deepCopyExcept(p, "column", "prefix", "pattern");
        }
        
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Delegates to the four-argument form with no connection, so only the dialect checks
            // can grant SQL translation unless canUseSnowflakeUDF accepts a null connection.
            return getCapabilities(sp, report, dialect, null);
        }
        
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            Parameter p = (Parameter) sp;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            // The reason is computed first but only used when the Snowflake UDF route is
            // unavailable.
            String sqlCouldReason = checkSQLCapability(p, dialect);
            // If the connection can run the UDF, SQL translation is declared possible even for
            // settings the plain SQL path rejects, such as found_col or extractAllOccurrences.
            // Otherwise it is "can" only when checkSQLCapability returned null, and "could" with
            // that reason attached.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else if (sqlCouldReason == null) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, sqlCouldReason);
            }
            
            // The remaining capabilities do not depend on the parameters or the dialect and are
            // declared for every configuration.
            ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            ret.withCan(ProcessorCapabilities.STATIC_COLUMNS_CREATOR);
            ret.withCan(ProcessorCapabilities.KNOWN_INPUTS);
            ret.withCan(ProcessorCapabilities.KNOWN_OUTPUTS);
            ret.withCan(ProcessorCapabilities.TYPE_FIXED_COLUMNS_CREATOR);
            return ret;
        }

        @Override
        public StaticColumnsCreatorAdapter<StreamImpl> build(Parameter parameter) {
            return new StaticColumnsCreatorAdapter<>(new StreamImpl(parameter));
        }

        @Override
        public StaticColumnsCreatorProcessor buildStaticColumnsCreator(StepParams params) {
            return new StreamImpl((Parameter)params);
        }
        
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report, 
                AbstractSQLConnection conn) {
            Parameter params = (Parameter) parameter;
            // The same check as in getCapabilities selects the plain SQL translator; any failing
            // configuration falls through to the UDF translator.
            if (checkSQLCapability(params, conn.getDialect()) == null) {
                return new SQLTranslator(params);
            }
            return new SnowflakeUDFSQLTranslator(params);
        }
        
        @Override
        public RecipeLineage getUpdatedRecipeLineage(final ProcessorScriptStep pss, final RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            final Parameter regexpExtractorParam = (Parameter) pss.params;
            
            final List<String> outputColumns = new ArrayList<>();
            
            // The algorithm is built here only to learn the named group names and the unnamed
            // group count of the pattern.
            final RegexpExtractorAlgorithm algo = new RegexpExtractorAlgorithm(regexpExtractorParam.found_col,
                    regexpExtractorParam.extractAllOccurrences, regexpExtractorParam.pattern);
            
            // The order is named groups, then unnamed groups numbered from 1, then "found",
            // matching StreamImpl and SnowflakeUDFSQLTranslator.prepareOutputs. Example: prefix
            // "ex_" and pattern "(a)(?<n>b)" give ex_n, then ex_1.
            for (final String groupName : algo.getNamedGroupNames()) {
               outputColumns.add(regexpExtractorParam.prefix + groupName); 
            }
            
            for (int i = 1; i <= algo.getUnnamedGroupCount(); i++) {
               outputColumns.add(regexpExtractorParam.prefix + i); 
            }
            
            if (regexpExtractorParam.found_col) {
                outputColumns.add(regexpExtractorParam.prefix + "found");
            }
            
            final RecipeLineage updatedRecipeLineage = new RecipeLineage();
            
            // A new DatasetPairLineage is built from each previous one, and every output column is
            // recorded as factorized from the single input column. The new pairs go into a fresh
            // RecipeLineage returned to the caller.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                
                for (final String column : outputColumns) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(regexpExtractorParam.column, column);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            
            return updatedRecipeLineage;
        }
    };
    
    /**
     * Pure SQL translation, used only after checkSQLCapability passed: one occurrence, no found
     * column, no named groups and at most 9 capture groups.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(final Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
            // The input column and every prefix+i output are listed. If any of them is created or
            // modified in the current SELECT, the query is wrapped so that the new expressions
            // refer to settled values.
            List<String> affectedColumns = Lists.newArrayList(this.parameter.column);
            // This counts every capturing group; named groups are already excluded by
            // checkSQLCapability.
            int groupCount = Pattern.compile(parameter.pattern).matcher("x").groupCount();
            for (int i = 1; i <= groupCount; i++) {
                String newColumnName = parameter.prefix + i;
                affectedColumns.add(newColumnName);
            }
            boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
            
            if(needsSubquery) {
                input = input.makeSubquery();
            }
            
            /*
             * Generates SQL using a pattern similar to:
             * CASE WHEN REGEXP_REPLACE(column, $(parameter.pattern), '') = column THEN NULL
             *      ELSE SUBSTR(column, LENGTH(REGEXP_REPLACE(column, $(parameter.pattern), '__dku_match__'))+1)
             *  END
             */
            
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            // Tracks the column that the next output is placed after, so the outputs come out as
            // input, prefix1, prefix2 and so on.
            String prevColumn = this.parameter.column;
            for (int i = 1; i <= groupCount; i++) {
                String newColumnName = parameter.prefix + i;
                
                // The first match is isolated in steps. Example: value "val-232-45", pattern
                // "([0-9]+)". Marking every match gives "val-__dku_match__-__dku_match__".
                ExpressionBuilder col = input.col(this.parameter.column);
                ExpressionBuilder captured = col.regexpReplace(this.parameter.pattern, "__dku_match__");
                // Cutting from the first marker to the end keeps the text before the first match:
                // "val-".
                captured = captured.regexpReplace("__dku_match__.*$", "");
                // Its length 4 plus 1 gives the 1-based start of the first match, so substr yields
                // "232-45". The coalesce turns a NULL length into 0, so the substring then starts
                // at 1.
                captured = col.substr(captured.length().coalesce(ebf.cst(0)).plus(ebf.cst(1)));
                // Wrapping the pattern in an extra group makes group 1 the whole first match, and
                // the anchored ".*$" drops the rest: "^(([0-9]+)).*$" leaves "232".
                captured = captured.regexpReplace("^(" + this.parameter.pattern + ").*$", input.getDialect().captureGroup(1));
                // Applying the original pattern to the isolated match and keeping group i yields
                // that group's text; here group 1 gives "232".
                captured = captured.regexpReplace(this.parameter.pattern, input.getDialect().captureGroup(i));
                // A match exists when deleting all matches shortens the value; otherwise the
                // output is a NULL string. A pattern that matches only empty text never shortens
                // the value, so it yields NULL.
                ExpressionBuilder expr = ebf.caseWhen(col.regexpReplace(this.parameter.pattern, "").
                                length().
                                coalesce(ebf.cst(0)).
                                lt(col.length()),
                        captured, 
                        ebf.nullValue(Type.STRING, 10));
                // Each new column is placed after the previous output, or replaces a column of the
                // same name.
                input.addAfterOrReplaceColumn (input.getCurrentColumn(prevColumn), expr, Type.STRING, newColumnName, true);
                // The next group's column is placed after this one.
                prevColumn = newColumnName;
            }
            return input;
        }
    }

    /**
     * Translation through a Snowflake Java UDF. It covers settings the pure SQL path rejects by
     * running the extraction in the UDF and splitting its ARRAY result into columns.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final String functionName;
        private final Parameter parameter;
        private final List<String> columnsNames = new ArrayList<>();
        private final List<Type> columnsTypes = new ArrayList<>();

        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            // The SecretKeyGenerator suffix gives each translator instance its own function name.
            this.functionName = "REGEXP_EXTRACTOR_" + SecretKeyGenerator.generate();
            this.parameter = parameter;
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // The UDF needs the core jar and the org.json jar staged as resources, and the same
            // two are imported in getUDFs.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.DKU_CORE_JAR, StandardResource.ORGJSON_JAR);
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // The UDF takes the input value, both flags and the pattern, and returns one ARRAY
            // holding every output value.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(
                    functionName,
                    "com.daltetra.dip.shaker.processors.transform.RegexpExtractorUDF.process",
                    "input STRING, found_col BOOLEAN, extractAllOccurrences BOOLEAN, pattern STRING",
                    "STRING, BOOLEAN, BOOLEAN, STRING",
                    "ARRAY");
            def.importStandardResources(
                    StandardResource.DKU_CORE_JAR,
                    StandardResource.ORGJSON_JAR);
            return Lists.newArrayList(def);
        }

        /**
         * Fills columnsNames and columnsTypes in the same order as StreamImpl, with "found" last
         * as BOOLEAN. Group columns are typed STRING here whatever extractAllOccurrences says. The
         * lists are only appended to, and translate calls this once as its first step.
         */
        private void prepareOutputs() {
            Type groupType = Type.STRING;
            final RegexpExtractorAlgorithm algo = new RegexpExtractorAlgorithm(parameter.found_col,
                    parameter.extractAllOccurrences, parameter.pattern);
            for (final String groupName : algo.getNamedGroupNames()) {
                String newColumnName = parameter.prefix + groupName;
                columnsNames.add(newColumnName);
                columnsTypes.add(groupType);
            }
            for (int i = 1; i <= algo.getUnnamedGroupCount(); i++) {
                String newColumnName = parameter.prefix + i;
                columnsNames.add(newColumnName);
                columnsTypes.add(groupType);
            }
            if (parameter.found_col) {
                columnsNames.add(parameter.prefix + "found");
                columnsTypes.add(Type.BOOLEAN);
            }
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // Must run before the subquery check below, which reads columnsNames.
            prepareOutputs();
            // Temporary column holding the whole UDF array; it is removed again before returning.
            String tmpColumnName = "REGEXP_EXTRACTOR_" + SecretKeyGenerator.generate(16);
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            SQLDialect d = chain.getDialect();
            // Wraps the query when an output name already exists as a column produced by the
            // current query.
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(columnsNames)) {
                chain = chain.makeSubquery();
            }

            /* Generates SQL similar to:
             *   SELECT REGEXP_EXTRACTOR_<key>(input, found_col, extractAllOccurrences, pattern) ...
             */
            String functionCall = String.format("%s(%s, %s, %s, %s)",
                    functionName, d.quoteIdentifier(parameter.column),
                    parameter.found_col, parameter.extractAllOccurrences, d.quoteString(parameter.pattern));
            // The format writes the flags as true/false literals, quotes the column as an
            // identifier and quotes the pattern as a string literal.
            chain.select(ebf.expr(functionCall), tmpColumnName);

            // A second level is needed so that the array column can be indexed by its alias.
            SQLQueryWithSchema outer = chain.makeSubquery();

            /* Generates SQL similar to:
             *   SELECT 
             *      RESULT[0] as column1,
             *      RESULT[1] as column2,
             *      ...
             *   FROM (...)
             * and drops the temporary full result column.
             */
            SchemaColumn inputSchemaColumn = outer.getCurrentColumn(parameter.column);
            // Array index i maps to columnsNames[i], so the UDF must return values in
            // prepareOutputs order. Each output is inserted relative to the input column.
            for (int i = 0; i < columnsNames.size(); i++) {
                ExpressionBuilder expr = ebf.expr(d.quoteIdentifier(tmpColumnName) + "[" + i + "]");
                outer.addAfterOrReplaceColumn(inputSchemaColumn, expr, columnsTypes.get(i), columnsNames.get(i), false);
            }
            // The temporary column is removed from both the schema and the select list, leaving
            // only the split outputs.
            outer.deleteColumn(tmpColumnName);
            outer.deleteSelect(tmpColumnName);
            return outer;
        }
    }
    
    /**
     * Streaming implementation: the output schema is fixed when the object is built, and each row
     * is passed through one shared RegexpExtractorAlgorithm.
     */
    static class StreamImpl implements StaticColumnsCreatorProcessor {
        private static final long serialVersionUID = 1L;
        private final String inputColumn;
        private final List<SchemaColumn> producedOutputs = new ArrayList<>();
        private final RegexpExtractorAlgorithm algo;
        
        StreamImpl(Parameter parameter) {
            this.inputColumn = parameter.column;
            this.algo = new RegexpExtractorAlgorithm(parameter.found_col,
                    parameter.extractAllOccurrences, parameter.pattern);
            
            // With extractAllOccurrences every group column becomes an ARRAY of STRING content;
            // otherwise each is a single STRING.
            Type groupType = parameter.extractAllOccurrences ? Type.ARRAY : Type.STRING;
                
            // Named groups first, then unnamed ones numbered from 1, the same order used for
            // lineage and the UDF.
            for (final String groupName : algo.getNamedGroupNames()) {
                String newColumnName = parameter.prefix + groupName;
                final SchemaColumn sc = new SchemaColumn(newColumnName, groupType);
                if (sc.getType() == Type.ARRAY) {
                    sc.arrayContent = new SchemaColumn("content", Type.STRING);
                }
                producedOutputs.add(sc);
            }
            
            for (int i = 1; i <= algo.getUnnamedGroupCount(); i++) {
                String newColumnName = parameter.prefix + i;
                final SchemaColumn sc = new SchemaColumn(newColumnName, groupType);
                if (sc.getType() == Type.ARRAY) {
                    sc.arrayContent = new SchemaColumn("content", Type.STRING);
                }
                producedOutputs.add(sc);
            }
            
            if (parameter.found_col) {
                // The found flag is appended last as a BOOLEAN column.
                producedOutputs.add(new SchemaColumn(parameter.prefix + "found", Type.BOOLEAN));
            }
        }

        @Override
        public void init(Map<String,File> resources) {}
        
        @Override
        public List<String> getRequiredInputs() {
            return Lists.newArrayList(inputColumn);
        }

        @Override
        public List<SchemaColumn> getProducedOutputs() {
            return producedOutputs;
        }

        @Override
        public Output produceRow(Input input) {
            Output res = new Output();
            // The only required input is the input column, so values.get(0) is its cell. Null
            // stays null; any other value is passed on as text.
            final String v = input.values.get(0) != null ? input.values.get(0).toString() : null;
            // The row values come straight from the algorithm, built with the same flags and
            // pattern that determined getProducedOutputs.
            res.values = algo.process(v);
            return res;
        }
    }
}
