/*
 * Removes the rows in which at least one selected column is empty, or, with keep set, keeps only
 * those rows. META declares the step, its form, its capabilities and how it updates column
 * lineage. StreamImpl decides row by row and treats null and the empty string as empty.
 * FilterSQLTranslator expresses the same test as a WHERE clause, where only string columns can
 * match an empty string.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnDeletionSensitiveProcessor;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RemoveRowsOnEmpty {

    public static final ProcessorMeta<StreamImpl, Parameter> META = new AppliesToProcessor.AppliesToProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "RemoveRowsOnEmpty";
        }

        @Override
        public String getDocPage() {
            return "remove-empty";
        }

        @Override
        public Category getCategory() {
            return Category.CLEANSING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING, ProcessorTag.FILTER);
        }

        @Override
        public String getHelp(String language) {
            return translate(language,
                    "SHAKER.PROCESSOR.RemoveRowsOnEmpty.HELP",
                    "Remove (or keep) rows for which cells in the selected column are empty. When using multiple columns, a row is considered matching if at least one of the selected columns is empty. \n\n"
                    + "# Options\n"
                    + "**Column**\n"
                    + "Apply check to the following: \n"
                    + "* A single column\n"
                    + "* An explicit list of columns\n"
                    + "* All columns matching a regex pattern\n"
                    + "* All columns"
                    );
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(),
                    translate(language,
                            "SHAKER.PROCESSOR.RemoveRowsOnEmpty.DESCRIPTION",
                            actionVerb("Remove") + "/" + actionVerb("Keep") + " rows where cell is empty"))
                    .withBool("keep", "",
                            translate(language,
                                    "SHAKER.PROCESSOR.RemoveRowsOnEmpty.DESCRIPTION.KEEP.TRUE", "Keep rows"),
                            translate(language,
                                    "SHAKER.PROCESSOR.RemoveRowsOnEmpty.DESCRIPTION.KEEP.FALSE", "Remove rows"));
        }

        @Override
        public Object selfReport(Parameter parameter) {
            return AppliesToProcessor.selfReport(parameter);
        }

        @Override
        public StreamImpl build(Parameter parameter) throws Exception {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The cast relies on the engine passing this step's own Parameter; any other
            // StepParams type fails here with a ClassCastException.
            return new FilterSQLTranslator((Parameter) parameter);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.cleansing.RemoveRowsOnEmptyNS";
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp,
                ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Streaming goes through StreamImpl from build, and SQL translation and native Spark
            // are declared alongside it.
            return new ProcessorMeta.ProcessorCapabilitiesSummary()
                    .withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            // Each dataset pair gets a new DatasetPairLineage built from the previous one. Every
            // output column is then run through the applies-to lineage update in the TO direction,
            // and the result of each update is passed on to the next column.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // all columns from previous lineage are output columns

                for (String outputColumn: updatedDatasetPairLineage.getOutputColumns()) {
                    updatedDatasetPairLineage = getUpdatedDatasetPairLineage(pss.params, updatedDatasetPairLineage, outputColumn, AppliesToProcessor.AppliesToProcessorMeta.RelationDirection.TO, false, true);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    public static class Parameter extends AppliesToProcessor.AppliesToParams {
        private static final long serialVersionUID = -1;
        /**
         * With keep false (the default), rows that have an empty selected cell are deleted; with
         * keep true, the rows without one are deleted.
         */
        public boolean keep;
    }

    /**
     * Column selection comes from the applies-to base class through getParams, and
     * processRowForColumns receives the selected columns together with each row.
     */
    private static class StreamImpl extends AppliesToProcessor implements Processor, ColumnDeletionSensitiveProcessor {
        private final Parameter parameter;

        public StreamImpl(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void postProcess() {
        }

        @Override
        public AppliesToParams getParams() {
            return parameter;
        }

        @Override
        public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
            // Example with columns A and B and a row where A is "x" and B is empty: the loop stops
            // at B. Without keep the row is deleted; with keep it stays.
            for (Column cd: columns) {
                // row is deleted on first empty cell of one of the selected column
                String v = row.get(cd);
                if (v == null || v.isEmpty()) {
                    if (!parameter.keep) {
                        row.delete();
                    }
                    return;
                }
            }

            // reach here only if there's no empty cell in this row
            if (parameter.keep) {
                // With keep set, the rows removed are those in which every selected cell is
                // filled.
                row.delete();
            }
        }

        @Override
        public InfoMessage getDeletedColumnsWarningMessage() {
            // Only the ALL and PATTERN modes produce the warning; every other mode returns null,
            // meaning no message.
            if (getParams().appliesTo != AppliesTo.ALL && getParams().appliesTo != AppliesTo.PATTERN) {
                return null;
            }
            return InfoMessage.warning(
                    ScriptStep.StepCodes.WARN_DELETED_COLUMN_MAY_BE_USED,
                    "This processor may produce unexpected results when used after a delete or rename processor"
                    + " on the DSS engine. It is recommended to split the steps into two separate recipes.");
        }
    }

    private static class FilterSQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private FilterSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
            List<String> appliesToColumns = input.getAppliesToColumns(parameter);

            // A selected column that was already created or modified in the current query forces a
            // subquery, so the filter reads its computed value.
            if (input.isAnyCreatedOrModifiedByCurrentQuery(appliesToColumns)) {
                input = input.makeSubquery();
            }

            List<ExpressionBuilder> nullConds = new ArrayList<>();
            for (String column: appliesToColumns) {
                Optional<SchemaColumn> inputColumnOptional = input.getInputColumn(column);
                if(!inputColumnOptional.isPresent()) {
                    // A selected column missing from the input schema makes translation fail with
                    // an IllegalArgumentException, and no query is returned.
                    throw new IllegalArgumentException("There is no column name or alias with the name '" + column + "'");
                }

                ExpressionBuilder isEmptyExpr;
                // String columns count as empty when they are null or the empty string; other
                // types count as empty only when null.
                if(inputColumnOptional.get().getType() == Type.STRING) {
                    isEmptyExpr = input.col(column).isNullOrEmptyString();
                } else {
                    isEmptyExpr = input.col(column).isnull();
                }

                nullConds.add(isEmptyExpr);
            }

            // apply the filter

            if (parameter.keep) {
                // Keeping builds WHERE (c1 empty OR c2 empty ...), the same rule as the stream
                // version: at least one empty cell.
                ExpressionBuilder eb = nullConds.get(0); // assume there will be at least one but maybe not
                for (int i=1; i<nullConds.size(); i++) {
                    eb = eb.or(nullConds.get(i));
                }
                input.where(eb);
            } else {
                // Removing negates the whole disjunction, so only rows in which every selected
                // column is filled pass.
                ExpressionBuilder eb = nullConds.get(0); // assume there will be at least one but maybe not
                for (int i=1; i<nullConds.size(); i++) {
                    eb = eb.or(nullConds.get(i));
                }
                input.where(eb.not());
            }

            return input;
        }
    }
}
