/*
 * Applies a chosen StringTransformation mode in place to the columns a step selects, either row by
 * row or by rewriting an SQL query. Parameter holds the mode and truncation limit. META builds the
 * row-level StreamImpl, reports capabilities and picks an SQL translator. Lower and upper case
 * become native LOWER/UPPER expressions, other modes except truncation become calls to a generated
 * Snowflake UDF when the connection allows it, and truncation stays off SQL. getSQLTranslator
 * throws for every case that getCapabilities does not mark translatable, so the two checks must
 * change together.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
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
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class StringTransformer {
    /**
     * Step parameters: mode picks the transformation and truncate_limit is used by the TRUNCATE
     * mode through StringTransformationSettings.
     */
    public static class Parameter extends AppliesToProcessor.AppliesToParams {

        private static final long serialVersionUID = -1;

        StringTransformation mode;
        /**
         * Defaults to 0 and is copied into the settings when StreamImpl is built, not read per
         * row.
         */
        Integer truncate_limit = 0;

        @Override
        public void validate() throws IllegalArgumentException {
            // Runs the inherited column-selection checks before the mode-specific clamp.
            super.validate();
            // Only in TRUNCATE mode is a negative limit clamped to 0 (for example -5 becomes 0);
            // other modes keep whatever value was set.
            if(mode == StringTransformation.TRUNCATE) {
                truncate_limit = Math.max(0, truncate_limit);
            }
        }
    }

    /**
     * Row-by-row engine: rewrites each selected column's value in place using the configured mode.
     */
    private static class StreamImpl extends AppliesToProcessor implements Processor {
        private final Parameter parameter;
        private final StringTransformationSettings transformationSettings;

        public StreamImpl(Parameter parameter) {
            this.parameter = parameter;
            // Settings are built once per processor, so changing parameter.truncate_limit after
            // construction has no effect on this instance.
            this.transformationSettings = new StringTransformationSettings();
            this.transformationSettings.truncate_limit = parameter.truncate_limit;
        }

        @Override
        public AppliesToParams getParams() {
            return parameter;
        }

        @Override
        public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
            for (Column cd : columns) {
                String v = row.get(cd);
                // Null and empty cells are left untouched, so mode.transform is never called with
                // them.
                if (v != null && !v.isEmpty()) {
                    String transformedValue = parameter.mode.transform(v, transformationSettings);
                    // Writes back to the same column, which is why the step keeps the column set
                    // unchanged.
                    row.put(cd, transformedValue);
                }
            }
        }

        /**
         * Nothing is buffered across rows, so there is nothing to flush.
         */
        @Override
        public void postProcess() {
        }
    }

    /**
     * Native SQL translator, built by getSQLTranslator only for TO_LOWER and TO_UPPER.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            List<String> affectedColumns = chain.getAppliesToColumns(parameter);
            // When an affected column was already created or modified in the current query, the
            // query is wrapped as a subquery first so the new expression applies on top of that
            // earlier result.
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)){
                chain = chain.makeSubquery();
            }

            for (String column : affectedColumns){
                ExpressionBuilder eb = null;
                switch (parameter.mode) {
                    case TO_LOWER:
                        eb = chain.col(column).lower();
                        break;
                    case TO_UPPER:
                        eb = chain.col(column).upper();
                        break;
                    // Any other mode means getSQLTranslator and this switch are out of step; the
                    // Error makes that fail loudly instead of emitting wrong SQL.
                    default:
                        throw new Error("unreachable");
                }
                // Replaces the column's select expression while keeping its name, e.g. city
                // becomes LOWER(city) AS city.
                chain.replaceSelect(column, eb, column);
                // Recording the change lets a later step on the same column detect it and wrap in
                // a subquery.
                chain.markColumnModified(column);
            }
            return chain;
        }
    }

    /**
     * Translator for modes that SQL cannot express directly: each affected column is passed
     * through a Java UDF registered in Snowflake.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final Parameter parameter;
        private final String functionName;

        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
            // The name is fixed per translator instance and shared by getUDFs and translate, so
            // the declared function and the calls in the query match.
            this.functionName = "stringTransformer_" + SecretKeyGenerator.generate();
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // Starts from the standard resource list and adds the shaded library and commons-lang
            // jar, the same two resources the function definition imports.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();

            SnowflakeUDFProcessorTranslator.addStandardResources(resources,
                    StandardResource.SHADELIB,
                    StandardResource.COMMONS_LANG_JAR);

            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares the UDF with its handler method, two STRING arguments (the cell value and
            // the mode name) and a STRING result.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName, "com.daltetra.dip.shaker.processors.transform.StringTransformerUDF.process", "data STRING, mode STRING", "STRING, STRING", "STRING");
            def.importStandardResources(StandardResource.SHADELIB,
                    StandardResource.COMMONS_LANG_JAR);
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            SQLDialect d = chain.getDialect();
            List<String> affectedColumns = chain.getAppliesToColumns(parameter);
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)){
                chain = chain.makeSubquery();
            }

            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            for (String column : affectedColumns){
                // Each column becomes a call such as stringTransformer_<key>("col", 'MODE'), with
                // the column quoted as an identifier and the enum constant's name as a string
                // literal in the query's dialect.
                ExpressionBuilder eb = ebf.expr(String.format("%s(%s, %s)", functionName, d.quoteIdentifier(column), d.quoteString(parameter.mode.name())));
                chain.replaceSelect(column, eb, column);

                chain.markColumnModified(column);
            }
            return chain;
        }
    }

    /**
     * Registration object: names the step, supplies help and description, and decides which
     * engines can run it.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new AppliesToProcessor.AppliesToProcessorMeta<StreamImpl, Parameter>() {
        @Override
        public String getName() {
            return "StringTransformer";
        }

        @Override
        public String getDocPage(){
            return "string-transform";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.STRING);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.StringTransformer.HELP",
                             "Perform a variety of encoding, decoding, and string transformations on one or several columns. Transformations are always done in-place. "
                             + "For more advanced transformations, use the <a target=\"_blank\" href=\"https://doc.daltetra.com/dss/latest/preparation/processors/formula.html\">Formula processor</a>.\n\n"

                             + "# Options\n\n"

                             + "**Column**\n\n"
                             + "Apply transformation to the following: \n\n"
                             + "* A single column\n\n"
                             + "* An explicit list of columns\n\n"
                             + "* All columns matching a regex pattern\n\n"
                             + "* All columns\n\n"

                             + "**Mode**\n\n"
                             + "Select transformation to apply:\n\n"

                             + "* **Convert to uppercase/lowercase:** convert all text to upper or lower case\n\n"
                             + "* **Encode/decode URL:** form URL escape (*nice 7%* -> *nice%207%25*) or unescape (*nice%207%25* -> *nice 7%*)\n\n"
                             + "* **Escape/unescape XML entities:** replace *'&amp;lt;'*, *'&ampgt;'*, and *'&amp;amp;'* by *<*, *>* and *&* respectively in XML strings\n\n"
                             + "* **Escape/unescape Unicode values:** replace Unicode characters by their codepoint: *\u00e9* -> *\\u00e9* or the opposite\n\n"
                             + "* **Remove leading/trailing whitespace**: trim\n\n"
                             + "* **Capitalize:** put a capital letter at the beginning of each cell\n\n"
                             + "* **Capitalize every word:** put a capital letter at the beginning of each word in the cell\n\n"
                             + "* **Normalize:** convert to lowercase, remove accents, and perform Unicode normalization (*Caf\u00e9* -> *cafe*)\n\n"
                             + "* **Truncate:** keep only the first N characters of the cell\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            // Exposes truncate_limit as an optional parameter alongside the generic description.
            return new ProcessorDesc(getName(),
                                     translate(language, "SHAKER.PROCESSOR.StringTransformer.DESCRIPTION",
                                               actionVerb("Transform") + " string"), false)
                .withParam("truncate_limit", "generic", false, true,
                           translate(language, "SHAKER.PROCESSOR.StringTransformer.DESCRIPTION.TRUNCATE_LIMIT", "Truncate limit"));
        }

        @Override
        public Object selfReport(StringTransformer.Parameter parameter){
            return AppliesToProcessor.selfReport(parameter);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // The overload without a connection delegates with a null connection.
            return getCapabilities(sp, report, dialect, null);
        }
        
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            Parameter p = (Parameter) sp;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            // Every mode is marked as having a native Spark implementation.
            ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            // Lower and upper case are always SQL-translatable, whatever the connection.
            if (p.mode == StringTransformation.TO_LOWER || p.mode == StringTransformation.TO_UPPER) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                // Other modes are only translatable through a Snowflake UDF, except truncation
                if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn) && p.mode != StringTransformation.TRUNCATE) {
                    ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                } else {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s mode is not translatable", p.mode));
                }
            }
            return ret;
        }

        @Override
        public StreamImpl build(StringTransformer.Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report, AbstractSQLConnection conn) {
            Parameter p = (Parameter) parameter;
            // Same decision as getCapabilities: native translator for case changes, UDF translator
            // for other non-truncate modes on a UDF-capable connection.
            if (p.mode == StringTransformation.TO_LOWER || p.mode == StringTransformation.TO_UPPER) {
                return new SQLTranslator(p);
            } else {
                if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn) && p.mode != StringTransformation.TRUNCATE) {
                    return new SnowflakeUDFSQLTranslator(p);
                }
                // Reached only for cases getCapabilities reports as not translatable.
                throw new Error("unreachable");
            }
        }

        @Override
        public String getNativeSparkClassname() {
            // Names the Spark implementation by string, so renaming or moving that class needs
            // this literal updated.
            return "com.daltetra.dip.shaker.processors.transform.StringTransformerNS";
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Lineage is passed through unchanged because transformations rewrite values in place
            // and add or rename no columns.
            return previousRecipeLineage;
        }
    };
}
