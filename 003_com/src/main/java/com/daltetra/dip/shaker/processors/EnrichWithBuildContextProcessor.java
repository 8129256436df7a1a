/*
 * Adds up to two constant columns to every row: one holds the build start time and one holds the
 * job id, both read from the current job context. META describes the step, builds the
 * row-streaming StreamImpl, declares the step SQL-translatable and supplies SQLTranslator, which
 * adds the same two columns to a SQL query instead. Both paths read the context the same way. The
 * time is the current activity's start time, or the clock when there is no activity. The id is the
 * job id, or a fixed placeholder text when there is no job context. Lineage is rebuilt so that
 * neither output column keeps relations from earlier steps.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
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
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.opengis.referencing.FactoryException;

public class EnrichWithBuildContextProcessor {
    
    /**
     * Step metadata and factories: the form exposes two string fields whose keys match the Params
     * field names, and build/getSQLTranslator create the two execution paths from the same Params.
     */
    public static final ProcessorMeta<StreamImpl, Params> META = new ProcessorMeta<StreamImpl, EnrichWithBuildContextProcessor.Params>() {

        @Override
        public String getName() {
            return "EnrichWithBuildContextProcessor";
        }

        @Override
        public String getDocPage() {
            return "enrich-with-build-context";
        }

        @Override
        public Category getCategory() {
            return Category.MISC;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC);
        }

        @Override
        public Class<Params> stepParamClass() {
            return Params.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.EnrichWithBuildContextProcessor.HELP", "This processor add columns containing information about the current build (date, job ID)");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(
                getName(), 
                translate(language, "SHAKER.PROCESSOR.EnrichWithBuildContextProcessor.DESCRIPTION", actionVerb("Enrich") + " record with build information")
            )
            .withParam("buildDateColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithBuildContextProcessor.DESCRIPTION.BUILD_DATE_COLUMN", "Build date column"))
            .withParam("jobIdColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithBuildContextProcessor.DESCRIPTION.JOB_ID_COLUMN", "Job ID column"))
            ;
        }

        @Override
        public StreamImpl build(Params parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // SQL_TRANSLATABLE is declared whatever the params or dialect, so a SQL engine may use
            // getSQLTranslator instead of StreamImpl.
            return new ProcessorCapabilitiesSummary()
                .withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The cast assumes the step carries this processor's Params; any other StepParams type
            // fails here with ClassCastException.
            return new SQLTranslator((Params)parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Foreign parameter types are rejected before any lineage is built, with a message
            // naming the unexpected class.
            if (!(pss.params instanceof Params)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each dataset pair gets a new DatasetPairLineage built from the previous one, with
            // relations on both output columns removed, since their values come from the build
            // context and not from any input column.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                Params enrichParams = (Params) pss.params;
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.buildDateColumn);
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.jobIdColumn);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Both column names are optional; a null or blank name turns that output off in StreamImpl and
     * in SQLTranslator alike, and validate accepts any combination.
     */
    public static class Params implements StepParams {

        private static final long serialVersionUID = -1L;
        
        public String buildDateColumn;
        
        public String jobIdColumn;
                
        public Params() {
        }
        
        @Override
        public void validate() throws IllegalArgumentException {
            
        }
    }
    
    private static class StreamImpl extends SingleRowProcessor {

        private final Params params;
        private Column buildDateColumn;
        /**
         * Epoch milliseconds captured once in init, so every row of one run carries the same build
         * date.
         */
        private long buildDate;
        private Column jobIdColumn;
        private String jobId;
        
        public StreamImpl(Params params) {
            this.params = params;
        }

        @Override
        public void init() throws FactoryException {
            // Output columns are created only for non-blank names; processRow uses the null Column
            // fields to skip disabled outputs, so init must run before processRow.
            if (StringUtils.isNotBlank(params.buildDateColumn)) {
                this.buildDateColumn = cf.column(params.buildDateColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
                JobActivity activity = JobContext.getCurrentActivityObj();
                // With no current activity, the wall clock at init time stands in for the
                // activity's start time.
                this.buildDate = activity != null ? activity.startTime : System.currentTimeMillis();
            }
            if (StringUtils.isNotBlank(params.jobIdColumn)) {
                this.jobIdColumn = cf.column(params.jobIdColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
                JobContext jobContext = JobContext.getCurrentJobContext();
                // Without a job context the column still gets a value: the fixed placeholder text
                // instead of a job id.
                this.jobId = jobContext != null ? jobContext.jobId : "This column will only be valued at build time";
            }
        }

        @Override
        public void processRow(Row row) throws Exception {
            if (buildDateColumn != null) {
                // The stored millis are formatted per row as an ISO UTC string, so the value is
                // text in the row even though it is a date.
                row.put(buildDateColumn, DKUDateUtils.isoFormatUTC(buildDate));
            }
            if (jobIdColumn != null) {
                row.put(jobIdColumn, jobId);
            }
        }

        @Override
        public void postProcess() {
            
        }

    }
    
    private static class SQLTranslator implements ProcessorSQLTranslator {

        /**
         * Second-precision UTC text with no zone suffix, converted by STRING_TO_TIMESTAMPTZ in
         * SQL; for example, millis 0 prints "1970-01-01 00:00:00".
         */
        private static final DateTimeFormatter SQL_TIMESTAMP_FORMATTER = DKUtils.getDateFormatter("yyyy-MM-dd HH:mm:ss").withZoneUTC();

        private final Params params;
        
        private SQLTranslator(Params params) {
            this.params = params;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // Each enabled column is first added to the schema and then selected as a constant
            // expression, so the build context is read once at translate time and not per row.
            if (StringUtils.isNotBlank(params.buildDateColumn)) {
                JobActivity activity = JobContext.getCurrentActivityObj();
                String buildTimestamp = SQL_TIMESTAMP_FORMATTER.print(activity != null ? activity.startTime : System.currentTimeMillis());
                chain.addColumn(new SchemaColumn(params.buildDateColumn, Type.DATE));
                chain.select(new ExpressionBuilder.ExpressionBuilderFactory().op(QueryUtils.OperatorType.STRING_TO_TIMESTAMPTZ, buildTimestamp), params.buildDateColumn);
            }
            if (StringUtils.isNotBlank(params.jobIdColumn)) {
                JobContext jobContext = JobContext.getCurrentJobContext();
                String jobId = jobContext != null ? jobContext.jobId : "This column will only be valued at build time";
                chain.addColumn(new SchemaColumn(params.jobIdColumn, Type.STRING));
                chain.select(new ExpressionBuilder.ExpressionBuilderFactory().cst(jobId), params.jobIdColumn);
            }
            // The same chain object is returned after being mutated in place.
            return chain;
        }
    }
}
