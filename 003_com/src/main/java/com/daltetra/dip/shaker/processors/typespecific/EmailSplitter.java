/*
 * Splits an e-mail column into two string columns named after it, with the suffixes _localpart and
 * _domain. It runs either row by row through StreamImpl or, on Snowflake, in SQL through a Java
 * UDF. META reports SQL translation as possible only when the connection can use Snowflake UDFs,
 * and it supplies the UDF translator, which declares the function and rewrites the query to call
 * it. Both paths take the local part from index 0 and the domain from index 1 of the split result.
 * Lineage links the input column to both generated columns.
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
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EmailSplitter {

    public static final ProcessorMeta<EmailSplitter.StreamImpl, EmailSplitter.Parameter> META = new ProcessorMeta<EmailSplitter.StreamImpl, EmailSplitter.Parameter>() {

        @Override
        public String getName() {
            return "EmailSplitter";
        }
        @Override
        public String getDocPage() {
            return "email-split";
        }

        @Override
        public Category getCategory() { return Category.WEB; }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.WEB, ProcessorTag.SPLIT);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.EmailSplitter.HELP", "Split an e-mail address into two parts: the local part (before the @) and the domain (after the @).\n\n" +
                    "This processor generates two output columns, prefixed by the input column name. If the input doesn't contain a valid email address, the processor will not produce an output value.\n\n" +
                    "# Example\n\n" +
                    "From the input column `email` two output columns are created: `email_localpart` and `email_domain`. The `email` column also is preserved in the output dataset.\n\n" +
                    "Input `myemail@domain.com` becomes two values: `myemail` and `domain.com`.\n\n");
        }

        @Override
        public Class<EmailSplitter.Parameter> stepParamClass() {
            return EmailSplitter.Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.EmailSplitter.DESCRIPTION", actionVerb("Split") + " e-mail addresses"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"));
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // This variant has no connection, so it passes null as the connection to the
            // four-argument form below.
            return getCapabilities(sp, report, dialect, null);
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            // SQL_TRANSLATABLE is reported only when Snowflake UDFs can be used; otherwise an
            // empty summary is returned.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                return new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return new ProcessorMeta.ProcessorCapabilitiesSummary();
        }

        @Override
        public EmailSplitter.StreamImpl build(EmailSplitter.Parameter parameter) {
            return new EmailSplitter.StreamImpl(parameter.column);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameters, ProcessorWithRecordedReport.ProcessorRecordedReport processorReport) {
            // The cast requires this processor's Parameter type; any other type throws
            // ClassCastException.
            return new SnowflakeUDFSQLTranslator((Parameter) parameters);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof EmailSplitter.Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            EmailSplitter.Parameter emailSplitterParams = (EmailSplitter.Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            // Each dataset pair from the previous lineage is copied and given two relations, so a
            // previous lineage with no pairs yields an empty result.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // The check sits inside the loop, so a blank column throws only when the previous
                // lineage has at least one dataset pair.
                if (StringUtils.isBlank(emailSplitterParams.column)) {
                    throw new IllegalConfigurationException("Missing column information for lineage on the email splitter processor.");
                }

                // These names must match the ones created in init and in translate; column email
                // yields email_domain and email_localpart.
                updatedDatasetPairLineage.addFactorizedColumnRelations(emailSplitterParams.column, emailSplitterParams.column + "_domain");
                updatedDatasetPairLineage.addFactorizedColumnRelations(emailSplitterParams.column, emailSplitterParams.column + "_localpart");

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String column;

        @Override
        public void validate() throws IllegalArgumentException {}
    }

    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {

        /**
         * Built once per translator, so getUDFs and translate on the same instance refer to the
         * same function name.
         */
        private final String emailSplitterFunctionName = "emailSplitter_" + SecretKeyGenerator.generate();
        private final Parameter params;

        private SnowflakeUDFSQLTranslator(Parameter params) {
            this.params = params;
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, SnowflakeUDFProcessorTranslator.StandardResource.COMMONS_LANG_JAR);
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // The commons-lang jar imported by this definition is the same resource that
            // getUDFResources adds, so the handler class can find it.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(
                    this.emailSplitterFunctionName,
                    "com.daltetra.dip.shaker.processors.typespecific.EmailSplitterUDF.process",
                    "input STRING", "STRING", "ARRAY");
            def.importStandardResources(SnowflakeUDFProcessorTranslator.StandardResource.COMMONS_LANG_JAR);
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // The UDF result is first selected into this temporary column, then read by index in
            // an outer query, then dropped.
            String tmpColumnName = "EMAIL_SPLITTER_" + SecretKeyGenerator.generate(16);
            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

            // If the current select defines the input column, the query is wrapped first, so the
            // UDF call reads the finished column rather than an expression at the same level.
            if (chain.isCreatedOrModifiedByCurrentQuery(params.column)) {
                chain = chain.makeSubquery();
            }

            chain.select(
                    ebf.expr(String.format("%s(%s)",
                            this.emailSplitterFunctionName,
                            d.quoteIdentifier(this.params.column))),
                    tmpColumnName);

            // The temporary column is an alias in the select list. SQL does not let a select refer
            // to an alias from its own select list, so the parts are read through a new outer
            // query.
            SQLQueryWithSchema outer = chain.makeSubquery();
            SchemaColumn inputSchemaColumn = outer.getCurrentColumn(this.params.column);

            // Array position follows this order: index 0 fills column_localpart and index 1 fills
            // column_domain, the same as in StreamImpl.
            String[] outputColumns = new String[]{"localpart", "domain"};
            for (int i=0; i < outputColumns.length; i++) {
                // Each part is added after the input column as a STRING, or replaces an existing
                // column of that name.
                outer.addAfterOrReplaceColumn(
                        inputSchemaColumn,
                        ebf.expr(d.quoteIdentifier(tmpColumnName) + "[" + i + "]"),
                        Type.STRING,
                        this.params.column + "_" + outputColumns[i],
                        false);
            }
            // Removes the temporary column from both the schema and the select list, so only the
            // two parts remain.
            outer.deleteColumn(tmpColumnName);
            outer.deleteSelect(tmpColumnName);
            return outer;
        }
    }

    static class StreamImpl extends SingleRowProcessor implements Processor {

        private final String inCol;
        private Column inputColumn;
        private Column domainColumn;
        private Column localPartColumn;

        public StreamImpl(String column) {
            this.inCol = column;
        }

        @Override
        public void init() {
            // Must run before processRow; both output columns are declared after the input column.
            inputColumn = getColumnFactory().column(this.inCol, Processor.ProcessorRole.INPUT_COLUMN);
            domainColumn = getColumnFactory().columnAfter(this.inCol, this.inCol + "_domain", Processor.ProcessorRole.OUTPUT_COLUMN);
            localPartColumn = getColumnFactory().columnAfter(this.inCol, this.inCol + "_localpart", Processor.ProcessorRole.OUTPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) {
            String emailVal = row.get(inputColumn);
            // Requires splitEmail to return at least two elements for every input, including null
            // or invalid addresses. Index 0 goes to the local-part column and index 1 to the
            // domain column.
            String[] parts = EmailSplitterAlgorithm.splitEmail(emailVal);
            row.put(localPartColumn, parts[0]);
            row.put(domainColumn, parts[1]);
        }

        @Override
        public void postProcess() {}
    }
}
