/*
 * Combines the cells of the selected columns into one JSON object per row and writes that object's
 * text into a single output column. META supplies the step's name, help, form and lineage, and
 * builds the processor from its Parameter. init must run before any row arrives, because it
 * creates the output column that processRowForColumns writes to and skips. Each cell is typed by
 * typeValue, so JSON text nests as an object or array, numeric text becomes a JSON number where
 * the rules allow, and anything else stays a string.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.shaker.types.JSONObjectMeaning;
import com.daltetra.dip.util.JsonUtils;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NestProcessor extends AppliesToProcessor {

    public static class Parameter extends AppliesToProcessor.AppliesToParams {
        private static final long serialVersionUID = -1L;

        /**
         * Name of the column that receives the nested JSON text.
         */
        public String outputColumn;
    }

    public static final ProcessorMeta<NestProcessor, Parameter> META = new AppliesToProcessorMeta<NestProcessor, Parameter>() {

        @Override
        public String getName() {
            return "NestProcessor";
        }

        @Override
        public String getDocPage() {
            return "object-nest";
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
            return translate(language, "SHAKER.PROCESSOR.NestProcessor.HELP",
                    "Combine N input columns into a single JSON object column.\n\n"
                    + "# Example\n\n"
                    + "Input:\n\n"
                    + "```\n"
                    + "   a       b\n"
                    + "   1       2\n"
                    + "```\n"
                    + "Output:\n\n"
                    + "```\n"
                    + "   {\"a\": 1, \"b\": 2}\n"
                    + "```\n\n"
                    + "# Options\n\n"
                    + "**Column**\n"
                    + "Apply the nest processor to the following:\n"
                    + "- A single column\n"
                    + "- An explicit list of columns\n"
                    + "- All columns matching a regex pattern\n"
                    + "- All columns\n\n"
                    + "**Output column**\n"
                    + "Name the created output column. Cannot be left blank.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.NestProcessor.DESCRIPTION", actionVerb("Nest") + " columns"))
                    .withMNESParam("outputColumn", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"));
        }

        @Override
        public Object selfReport(Parameter p) {
            JsonObject out = AppliesToProcessor.selfReport(p);
            // The output name is dropped, so the report holds only the fields built by the shared
            // applies-to report.
            out.remove("outputColumn");
            return out;
        }

        @Override
        public NestProcessor build(Parameter parameter) throws Exception {
            return new NestProcessor(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Lineage can only be derived from this step's own Parameter type, and any other
            // params object is rejected before anything is built.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter nestParams = (Parameter) pss.params;

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each dataset pair gets a new lineage from the inherited helper, which receives the
            // output column as the target of its relations. The previous RecipeLineage is only
            // read.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = getUpdatedDatasetPairLineage(nestParams, previousDatasetPairLineage, nestParams.outputColumn, RelationDirection.TO, true);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    Parameter parameter;
    /**
     * Set by init and read for every row, so it is null until init has run.
     */
    private Column outputColumn;

    public NestProcessor(Parameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void init() throws Exception {
        super.init();
        // With a pattern or all columns there is no single last input column to anchor on, so the
        // output column is created by name alone. With an explicit list it is placed after the
        // last listed column, which needs at least one listed column: an empty list makes the
        // index -1.
        if (getParams().appliesTo == AppliesTo.PATTERN || getParams().appliesTo == AppliesTo.ALL) {
            outputColumn = getColumnFactory().column(parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
        } else {
            outputColumn = getColumnFactory().columnAfter(parameter.columns.get(parameter.columns.size() - 1), parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
        }
    }

    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
        JSONObject output = new JSONObject();
        for(Column col: columns) {
            // Matching by name keeps the output column out of its own object when a pattern or the
            // all-columns choice also selects it.
            if (col.getName().equals(outputColumn.getName())) continue;
            String value = row.get(col);
            // Null cells are left out of the object rather than written as JSON null, so a row
            // with no values yields {}.
            if (value != null) {
                output.put(col.getName(), typeValue(value));
            }
        }
        // The object is stored as its JSON text in the output cell.
        row.put(outputColumn, output.toString());
    }

    /**
     * Turns a cell value into a JSON object, JSON array, number or string for the nested output.
     */
    private Object typeValue(String s) {
        // Text that looks like an object but fails to parse falls through to the array check and
        // then to scalar typing, ending as a number or a string.
        if (new JSONObjectMeaning().detects(s) > 0) {
            try {
                return new JSONObject(s);
            } catch (JSONException e) {
            }
        }
        if (new JSONArrayMeaning().detects(s) > 0) {
            try {
                return new JSONArray(s);
            } catch (JSONException e) {
            }
        }
        Object typedValue = JsonUtils.stringToValue(s);
        if (typedValue instanceof Double) {
            // Text with any of these letters, in either case, stays a plain string even though it
            // typed as a double. For example, if 1.5e3 types as a double, it is written as "1.5e3"
            // and not as 1500.
            if (StringUtils.containsIgnoreCase(s, "E") ||
                    StringUtils.containsIgnoreCase(s, "d") ||
                    StringUtils.containsIgnoreCase(s, "o") ||
                    StringUtils.containsIgnoreCase(s, "h")) {
                typedValue = s;
            } else {
                try {
                    // BigDecimal keeps the digits as written, so 0.1 is not passed through a
                    // binary double approximation.
                    typedValue = new BigDecimal(s);
                } catch (NumberFormatException e) {
                    // return as string because it cannot be parsed as a decimal
                    typedValue = s;
                }
            }
        } else if (typedValue instanceof Integer) {
            try {
                // Re-parsing the text gives an int equal to the input; if that throws, the object
                // from stringToValue is kept.
                typedValue = Integer.parseInt(s);
            } catch (Exception e) {
                // keep the value returned by stringToValue
            }
        }
        return typedValue;
    }

    /**
     * Nothing is held across rows, so there is nothing to flush at the end.
     */
    @Override
    public void postProcess() throws Exception {
    }

    @Override
    public Parameter getParams() {
        return parameter;
    }

}
