/*
 * Registers a web-log step that adds a best-effort visitor id column built from up to four
 * optional input columns: IP address, user agent, browser language and timezone offset. META
 * describes the step to the UI, reports whether it can be run as SQL, builds the row processor and
 * updates column lineage. StreamImpl computes the id row by row with VisitorIdGeneratorAlgorithm.
 * On a connection where a Snowflake UDF can be used, SnowflakeUDFSQLTranslator instead emits a
 * call to a generated UDF backed by VisitorIdGeneratorUDF. Both paths pass the configured inputs
 * in the same fixed order: ip, user agent, language, timezone.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.connections.AbstractSQLConnection;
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
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class VisitorIdGenerator {

    /**
     * Single shared descriptor for this processor type; the outputColumn, ipColumn,
     * userAgentColumn, browserLanguageColumn and timezoneOffsetColumn names used in describe must
     * match the public fields of Parameter.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "VisitorIdGenerator";
        }

        @Override
        public String getDocPage() {
            return "visitor-id";
        }

        @Override
        public Category getCategory() {
            return Category.WEB;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.WEB, ProcessorTag.ENRICH);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.VisitorIdGenerator.HELP",
                             "This processor generates visitor identifiers for web logs that don't already have one.\n" + 
                             "\n" +
                             "When processing web logs, it is often required to have a unique identifier for each visitor.\n" +
                             "\n"+
                             " When processing logs coming from a full-featured web tracker, like [Acme's WT1](https://docs.example/display/WT1), each log line already features a unique visitor id.\n" +
                             "\n" +
                             "However, when processing more raw logs, like Apache Access logs, you generally don't have one. It is also possible to have no visitor id if the visitor disabled cookies.\n" + 
                             "\n" + 
                             "This processor will try to assign a visitor-id to each line, using as much information to identify the visitor as possible.\n" + 
                             "You need to specify a name for the output column, and to fill information about which columns are available. All input columns are optional.\n" + 
                             "\n" + 
                             "This processor will try to use:\n" + 
                             "\n" + 
                             "* The IP address\n" + 
                             "* The user-agent string\n" + 
                             "* The language of the user's browser\n" + 
                             "* The timezone offset of the user's browser\n" +
                             "# Important note\n" +
                             "Although these information will often lead to uniquely identifying each visitor (especially for home users), this is a best-effort and some collisions (two distinct visitors being assigned the same id) will happen, especially for visitors from large companies.");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {

            // The four input parameters are declared with the same flags, so the UI offers each as
            // a column picker the user may leave empty, matching the help text's statement that
            // all inputs are optional.
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.VisitorIdGenerator.DESCRIPTION", actionVerb("Generate") + " a best-effort visitor id"))
                    .withMNESParam("outputColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"))
                    .withParam("ipColumn", "column", false, true, translate(language, "SHAKER.PROCESSOR.VisitorIdGenerator.DESCRIPTION.IP_COLUMN", "IP address column"))
                    .withParam("userAgentColumn", "column", false, true, translate(language, "SHAKER.PROCESSOR.VisitorIdGenerator.DESCRIPTION.USER_AGENT_COLUMN", "User-Agent column"))
                    .withParam("browserLanguageColumn", "column", false, true, translate(language, "SHAKER.PROCESSOR.VisitorIdGenerator.DESCRIPTION.BROWSER_LANGUAGE_COLUMN", "Browser Language column"))
                    .withParam("timezoneOffsetColumn", "column", false, true, translate(language, "SHAKER.PROCESSOR.VisitorIdGenerator.DESCRIPTION.TIMEZONE_OFFSET_COLUMN", "Timezone offset column"));
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Delegates with no connection, so the answer depends entirely on how
            // canUseSnowflakeUDF treats a null connection.
            return getCapabilities(sp, report, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            // SQL translation is advertised only when a Snowflake UDF can be used, because the
            // translator below produces nothing but a UDF call; otherwise an empty summary is
            // returned.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                return new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                return new ProcessorCapabilitiesSummary();
            }
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The cast assumes the step params given here are always this processor's Parameter;
            // any other type fails with ClassCastException.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Lineage can only be derived from this processor's own Parameter, and a blank output
            // column makes the derived relations meaningless, so both cases are rejected before
            // any copy is made.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter params = (Parameter) pss.params;
            if (StringUtils.isBlank(params.outputColumn)) {
                throw new IllegalConfigurationException("Missing output column for Visitor ID Generator processor");
            }

            final RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // The output column is overwritten by this step, so any relation it had earlier is
                // dropped before new ones are added.
                updatedDatasetPairLineage.removeRelationsOnColumn(params.outputColumn);
                // Each non-blank input contributes a factorized relation to the output; for
                // example, with only ipColumn and userAgentColumn set, the output gets exactly two
                // relations, one from each.
                Stream.of(params.ipColumn, params.userAgentColumn, params.browserLanguageColumn,
                        params.timezoneOffsetColumn)
                        .filter(StringUtils::isNotBlank)
                        .forEach(inputColumn -> updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn,
                                params.outputColumn));
                // Each dataset pair gets its own updated copy, leaving previousRecipeLineage
                // unchanged.
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    @SuppressWarnings("unused")
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        /**
         * Each field holds a column name; null, empty or blank input names mean that input is not
         * used.
         */
        public String ipColumn;
        public String userAgentColumn;
        public String browserLanguageColumn;
        public String timezoneOffsetColumn;
        public String outputColumn;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        /**
         * Computed once per translator instance, so getUDFs and translate always refer to the same
         * function name.
         */
        private final String functionName = "visitorIdGenerator_" + SecretKeyGenerator.generate();
        private final Parameter parameter;

        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares one function whose handler is the process method of VisitorIdGeneratorUDF
            // and whose single argument is an array of the input values.
            SnowflakeFunctionDef def =
                    new SnowflakeFunctionDef(
                            functionName,
                            VisitorIdGeneratorUDF.class.getCanonicalName()+".process",
                            "input ARRAY",
                            "ARRAY",
                            "STRING"
                    );
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            StringJoiner joiner = new StringJoiner(", ");
            // Every column must be added to the joiner, so the call is evaluated before the flag
            boolean needSubquery = addColumnIfNotEmptyAndNeedsSubquery(chain, joiner, parameter.ipColumn);
            // The results are combined with OR, so a subquery is needed as soon as any one of the
            // referenced inputs was created or modified in the current query.
            needSubquery = addColumnIfNotEmptyAndNeedsSubquery(chain, joiner, parameter.userAgentColumn) || needSubquery;
            needSubquery = addColumnIfNotEmptyAndNeedsSubquery(chain, joiner, parameter.browserLanguageColumn) || needSubquery;
            needSubquery = addColumnIfNotEmptyAndNeedsSubquery(chain, joiner, parameter.timezoneOffsetColumn) || needSubquery;
            // A column created or modified in the same SELECT cannot be referenced there, so the
            // chain is wrapped first and the UDF call then reads the inputs from the inner query.
            if (needSubquery) {
                chain = chain.makeSubquery();
            }
            // With ipColumn and userAgentColumn set and the other two empty, the joiner holds the
            // two dialect-quoted names and the expression becomes the generated function applied
            // to ARRAY_CONSTRUCT of those two columns; with no inputs set, the array is empty.
            ExpressionBuilder expr = ebf.expr(
                    String.format("%s(ARRAY_CONSTRUCT(%s))", functionName, joiner.toString()));
            // The id is typed as STRING and written under outputColumn, either added or replacing
            // a column of that name.
            chain.addAfterOrReplaceColumn(null, expr, Type.STRING, parameter.outputColumn, false);
            return chain;
        }

        /**
         * Only null or empty names are skipped here; the name is quoted through the chain's
         * dialect before being joined, and the return value is true only for a used column that
         * the current query itself created or modified.
         */
        private boolean addColumnIfNotEmptyAndNeedsSubquery(SQLQueryWithSchema chain, StringJoiner joiner, String column) {
            SQLDialect d = chain.getDialect();
            if (!StringUtils.isEmpty(column)) {
                joiner.add(d.quoteIdentifier(column));
                return chain.isCreatedOrModifiedByCurrentQuery(column);
            }
            return false;
        }
    }

    static class StreamImpl extends SingleRowProcessor implements Processor {

        private final Parameter parameter;

        /**
         * Input columns in the fixed order ip, user agent, language, timezone, holding only the
         * inputs that were configured; filled by init.
         */
        private final List<Column> columns = new ArrayList<>();
        /**
         * Stays null until init runs, so init must be called before processRow.
         */
        private Column outputCD;

        public StreamImpl(Parameter parameter) {

            this.parameter = parameter;
        }

        @Override
        public void init() {
            // The call order here fixes the order of values handed to the algorithm, matching the
            // order the SQL path uses for its array.
            addInputColumnIfNotEmpty(parameter.ipColumn);
            addInputColumnIfNotEmpty(parameter.userAgentColumn);
            addInputColumnIfNotEmpty(parameter.browserLanguageColumn);
            addInputColumnIfNotEmpty(parameter.timezoneOffsetColumn);
            outputCD = getColumnFactory().column(parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) {
            // One value per configured input, in columns order; row.get may yield null for a cell
            // with no value, and that null goes into the list unchanged.
            List<String> input = columns.stream().map(row::get).collect(Collectors.toList());
            // A new algorithm instance is created for every row, so no state carries over from one
            // row to the next.
            row.put(outputCD, new VisitorIdGeneratorAlgorithm().generateId(input));
        }

        @Override
        public void postProcess() throws Exception {
        }

        private void addInputColumnIfNotEmpty(String column) {
            // Null, empty and whitespace-only names are all skipped, so an input left unset in the
            // form is simply not read.
            if (!StringUtils.isBlank(column)) {
                columns.add(getColumnFactory().column(column, ProcessorRole.INPUT_COLUMN));
            }
        }
    }

}
