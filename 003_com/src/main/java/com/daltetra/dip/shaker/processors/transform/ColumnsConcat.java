/*
 * Concatenates a configured list of columns into one string output column, joined by a delimiter.
 * META registers the processor, creates StreamImpl for row-by-row evaluation or SQLTranslator for
 * pushing the step into a SQL query, and updates column lineage. Both engines read the same
 * Parameter: columns fixes the inputs and their order, join is the separator, and outputColumn
 * receives a STRING result. StreamImpl skips null and empty inputs, while SQLTranslator builds a
 * single concat expression whose declared length is estimated from the input column types.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.coremodel.SchemaColumn;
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
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorAdapter;
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorProcessor;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ColumnsConcat
{
    /**
     * Step configuration shared by the row and SQL paths; join may be empty, in which case values
     * are placed side by side with nothing between them.
     */
    public static class Parameter implements StepParams
    {
        private static final long serialVersionUID = -1L;

        public String join = "";
        public List<String> columns = new ArrayList<>();

        /** Output column name */
        public String outputColumn;

        /**
         * Performs no checks; every combination of fields is accepted at this point.
         */
        @Override
        public void validate() throws IllegalArgumentException {}
    }

    public static final ProcessorMeta<StaticColumnsCreatorAdapter<StreamImpl>, Parameter> META = new ProcessorMeta<StaticColumnsCreatorAdapter<StreamImpl>, Parameter>()
    {
        @Override
        public String getName() {
            return "ColumnsConcat";
        }

        @Override
        public String getDocPage() { return "columns-concat"; }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language)  {
            return translate(language, "SHAKER.PROCESSOR.ColumnsConcat.HELP",
                    "Concatenate values across columns using a delimiter string and produce a single output.\n"
                    + "# Example\n"
                    + "If `col1=myval`, `col2=myother`, and the delimiter is `.` , the concatenated output is `myval.myother`.\n"
                    + "# Options\n"
                    + "**Columns to concatenate** : List the columns to concatenate.\n"
                    + "**Delimiter to use** : The delimiter separates values from each input column within the output.\n"
                    + "**Output column** : Column containing the concatenated values."
            );

        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.ColumnsConcat.DESCRIPTION", actionVerb("Concatenate") + " columns"))
                    .withParam(new ParamDesc("columns", "columns").withLabel(  translate(language, "SHAKER.PROCESSOR.ColumnsConcat.DESCRIPTION.COLUMNS_TO_CONCATENATE","Columns to concatenate")).withDefaultValue(new ArrayList<>()).withMandatory(true))
                    .withMandSParam("join", translate(language, "SHAKER.PROCESSOR.ColumnsConcat.DESCRIPTION.JOIN", "Delimiter to use"))
                    .withMNESParam("outputColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"));
        }

        // Reports the delimiter and how many columns are joined, not the column names.
        @Override
        public Object selfReport(Parameter p) {
            JsonObject out = new JsonObject();
            out.addProperty("join", p.join);
            out.addProperty("nbColumns", p.columns.size());
            return out;
        }

        // Declares the same capabilities whatever the step, report or dialect, including SQL
        // translation and fixed-type column creation, since the output is always one STRING
        // column.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect)
        {
            return new ProcessorCapabilitiesSummary().withCan(
                    ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL,
                    ProcessorCapabilities.STATIC_COLUMNS_CREATOR, ProcessorCapabilities.KNOWN_INPUTS,
                    ProcessorCapabilities.KNOWN_OUTPUTS, ProcessorCapabilities.TYPE_FIXED_COLUMNS_CREATOR);
        }

        // build wraps the row processor in a StaticColumnsCreatorAdapter, whereas
        // buildStaticColumnsCreator below returns the bare StreamImpl; both use the same Parameter
        // instance.
        @Override
        public StaticColumnsCreatorAdapter<StreamImpl> build(Parameter parameter) {
            return new StaticColumnsCreatorAdapter<StreamImpl>(new StreamImpl(parameter));
        }

        @Override
        public StaticColumnsCreatorProcessor buildStaticColumnsCreator(StepParams params) {
            return new StreamImpl((Parameter)params);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        // Rebuilds lineage for each dataset pair on a copy of the previous lineage. Earlier
        // relations on the output column are removed only when it is not also an input; when it
        // is, its old value flows into the new one, so those relations stay. Then every input gets
        // a factorized relation to the output, e.g. columns [a, b] into c give a→c and b→c, with
        // c's earlier sources dropped.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            Parameter concatParams = (Parameter)pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                // Remove all input-to-outputColumn relations and capture-all input-to-output relations for the output column name
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                if (!concatParams.columns.contains(concatParams.outputColumn)) {
                    updatedDatasetPairLineage.removeRelationsOnColumn(concatParams.outputColumn);
                }
                concatParams.columns.forEach(inputColumn -> updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, concatParams.outputColumn));
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Row-level implementation: declares the inputs and the single STRING output, and computes one
     * output value per row.
     */
    static class StreamImpl implements StaticColumnsCreatorProcessor
    {
        private static final long serialVersionUID = 1L;
        private final Parameter parameter;

        StreamImpl(Parameter parameter)
        {
            this.parameter = parameter;
        }

        @Override
        public void init(Map<String, File> resources) {
            // No resources
        }

        /**
         * Returns the parameter's list itself rather than a copy.
         */
        @Override
        public List<String> getRequiredInputs() {
            return parameter.columns;
        }

        @Override
        public List<SchemaColumn> getProducedOutputs() {
            List<SchemaColumn> ret = new ArrayList<SchemaColumn>();
            ret.add(new SchemaColumn(parameter.outputColumn, Type.STRING));
            return ret;
        }

        /**
         * Joins the string forms of the row's input values with the delimiter, dropping null and
         * empty ones so no doubled delimiters appear; e.g. values ["x", null, "", 3] with join "-"
         * give "x-3". When nothing remains, the output is null rather than an empty string.
         */
        @Override
        public Output produceRow(Input input) {
            Output output = new Output();

            List<String> data = new ArrayList<String>();
            for (Object ival : input.values) {
                if (ival == null || ival.toString().isEmpty()) {
                    continue;
                }
                data.add(ival.toString());
            }

            if (!data.isEmpty()) {
                output.values.add(StringUtils.join(data, parameter.join));
            } else {
                // No non-empty value: output null
                output.values.add(null);
            }

            return output;
        }
    }

    /**
     * Pushes the concatenation into the SQL query as one concat expression, with the first column
     * as the receiver and the delimiters and remaining columns as arguments.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator
    {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter)
        {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // A subquery is opened when the output or any input column was produced or changed at
            // the current query level, so the concat refers to those columns as values of an inner
            // query rather than to expressions of the same level.
            boolean needsSubquery = chain.isCreatedOrModifiedByCurrentQuery(parameter.outputColumn) ;
            needsSubquery = needsSubquery || chain.isAnyCreatedOrModifiedByCurrentQuery(parameter.columns);
            if (needsSubquery) {
                chain = chain.makeSubquery();
            }

            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

            // Expects at least one column; get(0) throws IndexOutOfBoundsException on an empty
            // list. The first column is the base of the concat and is not cast, but it is counted
            // in the length estimate.
            String firstCol = parameter.columns.get(0);
            List<ExpressionBuilder> concatArgs = new ArrayList<>();

            // The length estimate starts from the first column: its maxLength if it is a known
            // STRING, 100 if it is known with another type, and 200 if it is absent from the input
            // schema.
            int outputColLength;
            if (chain.getInputColumn(firstCol).isPresent()) {
                outputColLength = chain.getInputColumn(firstCol).get().getType() != Type.STRING
                        ? 100 : chain.getInputColumn(firstCol).get().maxLength;
            } else {
                outputColLength = 200;
            }

            // Delimiters are placed only before columns 2..n, so n columns get n-1 delimiters; a
            // known non-STRING column is cast to a 100-character string and counted as 100. E.g. a
            // first STRING column with maxLength 50, join "-" and an INT column give 50 + 1 + 100
            // = 151.
            for (int i=1; i<parameter.columns.size(); i++) {
                if (parameter.join.length() > 0) {
                    concatArgs.add(ebf.cst(parameter.join));
                    outputColLength += parameter.join.length();
                }
                String name = parameter.columns.get(i);
                ExpressionBuilder col = chain.col(name);

                if (chain.getInputColumn(name).isPresent()) {
                    if (chain.getInputColumn(name).get().getType() != Type.STRING) {
                        col = col.castToString(100);
                        outputColLength += 100;
                    }
                    else {
                        outputColLength += chain.getInputColumn(name).get().maxLength;
                    }
                }
                else {
                    // Unknown type ? maybe the column is the result of a previous operation, let say that it is < 200 chars
                    outputColLength += 200;
                }

                concatArgs.add(col);
            }

            // outputColLength is only used to generate the SQL column type
            // But we must make sure that it does not go over the max varchar length allowed by the dialect
            outputColLength = Math.min(chain.getDialect().getDefaultVarcharLen(), outputColLength);

            // The first column is referenced as it is, so it is the only input never cast; the
            // estimate, already capped at the dialect's default varchar length, only sizes the
            // STRING column passed to addLastOrReplaceColumn for outputColumn.
            ExpressionBuilder eb = chain.col(firstCol).concat(concatArgs.toArray(new Object[0]));
            chain.addLastOrReplaceColumn(null, eb, Type.STRING, parameter.outputColumn, outputColLength);

            return chain;
        }
    }
}
