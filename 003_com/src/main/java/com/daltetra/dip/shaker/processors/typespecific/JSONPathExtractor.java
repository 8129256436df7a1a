/*
 * Extracts part of a JSON cell with a JSONPath expression and writes the result as text into an
 * output column placed right after the input. init compiles the expression once and builds a
 * json-smart parse context, and processRow reuses both on every row. With singleValue set, an
 * array result is reduced to its first element, while objects and scalars pass through.
 * printJSONValue turns the result into a string, and the lineage hook records the output column as
 * derived from the input column.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ParseContext;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;

import org.apache.log4j.Logger;

public class JSONPathExtractor extends SingleRowProcessor implements Processor {
    private static Logger logger = Logger.getLogger("dku.processors.json");

    /**
     * Step settings passed to the constructor by build; expression is JSONPath text compiled in
     * init.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String inCol;
        public String outCol;
        String expression;
        /**
         * When true, an array result is cut down to its first element rather than written whole.
         */
        boolean singleValue;

        @Override
        public void validate() throws IllegalArgumentException {

        }
    }

    public static final ProcessorMeta<JSONPathExtractor, Parameter> META = new ProcessorMeta<JSONPathExtractor, Parameter>() {
        public String getName() {
            return "JSONPathExtractor";
        }

        public String getDocPage() {
            return "jsonpath";
        }

        public Category getCategory() {
            return Category.WEB;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.SPLIT, ProcessorTag.COMPLEX);
        }

        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.JSONPathExtractor.HELP", "Extract data from a column containing JSON using the JSONPath syntax, and create a new column containing the extracted data.\n"
                    + "\n"
                    + "# Example\n"
                    + "\n"
                    + "JSON object from input column: `{\"person\":\"John\",\"age\":24}`\n"
                    + "JSONPath expression: `$.age`\n"
                    + "Extracted data: `24`\n"
                    + "\n"
                    + "# Options\n"
                    + "\n"
                    + "**Input column**\n"
                    + "Column containing the JSON to extract.\n"
                    + "\n"
                    + "**Output column**\n"
                    + "Create a new column for output.\n"
                    + "**JSONPath expression**\n"
                    + "Expression following the syntax in the [JSONPath documentation](http://goessner.net/articles/JsonPath/).\n"
                    + "**Single value**\n"
                    + "Check if the path represents a single value and not an array.\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.JSONPathExtractor.DESCRIPTION", actionVerb("Extract") + " with JSONPath"))
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Input column"))
                    .withMNEColParam("outCol", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"))
                    .withMNESParam("expression", translate(language, "SHAKER.PROCESSOR.JSONPathExtractor.DESCRIPTION.EXPRESSION", "JSONPath expression"))
                    .withParam(ParamDesc.booleanP("singleValue", translate(language, "SHAKER.PROCESSOR.JSONPathExtractor.DESCRIPTION.SINGLE_VALUE", "Single value"), translate(language, "SHAKER.PROCESSOR.JSONPathExtractor.DESCRIPTION.SINGLE_VALUE.TOOLTIP", "Path represents a single value (and not an array)"), true));
        }

        // The report copy leaves out the two column names and the expression.
        public Object selfReport(Parameter p) {
            return JSON.deepCopyExcept(p, "inCol", "outCol", "expression");
        }

        @Override
        public JSONPathExtractor build(Parameter parameter) throws Exception {
            return new JSONPathExtractor(parameter.inCol, parameter.outCol, parameter.expression, parameter.singleValue);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter jsonPathParam = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                updatedDatasetPairLineage.addFactorizedColumnRelations(jsonPathParam.inCol, jsonPathParam.outCol);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    private String inColumn, outColumn, expression;
    private Column inCD, outCD;
    private JsonPath compiled;
    private ParseContext context;
    private boolean singleValue;

    public JSONPathExtractor(String inColumn, String outColumn, String expression, boolean singleValue) {
        this.inColumn = inColumn;
        this.outColumn = outColumn;
        this.expression = expression;
        this.singleValue = singleValue;
    }

    /**
     * Must run before processRow, which reads inCD, outCD, compiled and context.
     */
    @Override
    public void init() {
        inCD = getColumnFactory().column(inColumn, ProcessorRole.INPUT_COLUMN);
        // Creates or finds the output column and places it right after the input column.
        outCD = getColumnFactory().columnAfter(inColumn, outColumn, ProcessorRole.OUTPUT_COLUMN);
        // Compiling here means a malformed expression fails at init rather than on every row.
        compiled = JsonPath.compile(expression);
        // The json-smart providers make parsed objects JSONObject and arrays JSONArray, the types
        // that processRow and printJSONValue check for.
        context = JsonPath.using(Configuration.builder().mappingProvider(new JsonSmartMappingProvider()).jsonProvider(new JsonSmartJsonProvider()).build());
    }

    @Override
    public void processRow(Row row) throws Exception {
        String v = row.get(inCD);
        // A null cell leaves the output column untouched for this row.
        if (v == null) return;
        try {
            // Parses the cell on every row and reads the compiled path against it.
            Object out = context.parse(v).read(compiled);
            if (out == null) {
                return;
            } else if (singleValue) {
                if (out instanceof JSONObject || out instanceof Map) {
                    row.put(outCD, printJSONValue(out));
                    return;
                } else if (out instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) out;
                    if (jsonArray.size() > 0) {
                        row.put(outCD, printJSONValue(jsonArray.get(0)));
                    }
                    return;
                } else if (out instanceof List<?>) {
                    final List<?> list = (List<?>) out;
                    if (list.size() > 0) {
                        row.put(outCD, printJSONValue(list.get(0)));
                    }
                    return;
                }
            }
            // Without singleValue, a list is written whole, e.g. "[3,4]", and $.age on
            // {"person":"John","age":24} gives "24".
            row.put(outCD, printJSONValue(out));
        } catch (PathNotFoundException e) {
        } catch (Exception e) {
            // Any other failure, such as unparseable text, is logged at info level, and the output
            // for this row stays unset.
            logger.info("Matching failed", e);
        }
    }

    /**
     * Maps and lists become compact JSON text; anything else uses its toString, so a number 24
     * becomes "24" and a string is written without quotes.
     */
    public static String printJSONValue(Object out) {
        String value;
        if (out instanceof Map) {
            value = JSONObject.toJSONString((Map) out, JSONStyle.LT_COMPRESS);
        } else if (out instanceof List) {
            value = JSONArray.toJSONString((List) out, JSONStyle.LT_COMPRESS);
        } else {
            value = out.toString();
        }
        return value;
    }

    @Override
    public void postProcess() {

    }
}
