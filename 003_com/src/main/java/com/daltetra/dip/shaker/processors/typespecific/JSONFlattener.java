/*
 * Flattens a column holding JSON text into one output column per leaf value, named by joining the
 * input column name and the key path with a separator. processRow parses the cell with a lenient
 * Jackson mapper and hands the tree to the recursive flatten, which writes leaves as text and
 * writes containers at the depth limit as JSON text. Output columns are placed one after another
 * through previouslyWroteColumn, a field that init seeds and flatten updates. Cells that are null,
 * empty or fail to parse are left as they are.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

public class JSONFlattener extends SingleRowProcessor implements Processor {

    /**
     * Step settings read by flatten and processRow. maxDepth has no initializer, so it is 0 unless
     * the step sets it; the others default to keeping arrays whole, prefixing outputs with the
     * input name, "_" as separator and null turned into an empty cell.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        String inCol;
        /**
         * Compared with the recursion depth, where the parsed top-level value is depth 0 and each
         * object key or array index adds one.
         */
        int maxDepth;
        boolean flattenArrays = false;
        boolean prefixOutputs = true;
        /**
         * Placed between path levels in output names; flatten treats null as an empty string.
         */
        String separator = "_";
        boolean nullAsEmpty = true;


        @Override
        public void validate() throws IllegalArgumentException {

        }
    }

    public static final ProcessorMeta<JSONFlattener, Parameter> META = new ProcessorMeta<JSONFlattener, Parameter>() {
        public String getName() {
            return "JSONFlattener";
        }

        public String getDocPage() {
            return "object-unnest-json";
        }

        public Category getCategory() {
            return Category.WEB;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.RESHAPING, ProcessorTag.SPLIT, ProcessorTag.COMPLEX);
        }

        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.JSONFlattener.HELP", "Unnest, or flatten, JSON objects or arrays. By default, arrays are kept untouched. \n"
                    + "\n"
                    + "# Example\n"
                    + "\n"
                    + "The following JSON, *jsoncol = {\"firstname\": \"a\", \"lastname\": \"b\", \"details\": { \"uid\": 237, \"comment\": \" a comment\"}*,  unnested to 1 level of depth yields: \n"
                    + "\n"
                    + "* *jsoncol_firstname = a*\n"
                    + "\n"
                    + "* *jsoncol_lastname = b*\n"
                    + "\n"
                    + "* *jsoncol_details = {\"uid\": 237, “comment”: “a comment”}*\n"
                    + "\n"
                    + "# Options\n"
                    + "\n"
                    + "**Input column**\n"
                    + "\n"
                    + "Column containing a JSON object or array.\n"
                    + "\n"
                    + "**Maximum depth**\n"
                    + "\n"
                    + "Limit the depth at which the processor stops unnesting the JSON object or array. \n"
                    + "\n"
                    + "**Flatten arrays** \n"
                    + "\n"
                    + "By default, this processor does not flatten arrays when unnesting JSON. If the column contains a JSON array nested *within* a JSON object, the JSON array will be preserved as a single column. If the column contains a JSON array at the top level, the processor will do nothing. \n"
                    + "\n"
                    + "<u>*Note:*</u> \n"
                    + "   Be aware that unnesting large arrays by selecting this option can lead to high memory and CPU consumption. \n"
                    + "\n"
                    + "**Convert null to empty cell**\n"
                    + "\n"
                    + "Convert a null value in a JSON property — flattened as a cell with the string \"null\" in it — to an empty cell. \n"
                    + "\n"
                    + "**Prefix output columns**\n"
                    + "\n"
                    + "Prefix output column names with the input column name.\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
            // maxDepth is the only mandatory setting here and defaults to 10 in the form; the
            // separator defaults to "_", matching the field default.
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION", actionVerb("Unnest") + " object (flatten JSON)"), true)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Input column"))
                    .withParam(ParamDesc.intP("maxDepth", translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION.MAX_DEPTH", "Maximum depth"), "Maximum depth", 10)
                            .withMandatory(true))
                    .withParam(ParamDesc.booleanP("flattenArrays", translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION.FLATTEN_ARRAYS", "Flatten arrays"))
                            .withMandatory(false))
                    .withParam(ParamDesc.booleanP("nullAsEmpty", translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION.NULL_AS_EMPTY", "Convert null to empty cell"))
                            .withMandatory(false))
                    .withParam(ParamDesc.booleanP("prefixOutputs", translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION.PREFIX_OUTPUTS", "Prefix output columns"))
                            .withMandatory(false))
                    .withParam(ParamDesc.string("separator", translate(language, "SHAKER.PROCESSOR.JSONFlattener.DESCRIPTION.SEPARATOR", "Separator"), "Separator between hierarchical levels in output column names", "_")
                            .withMandatory(false));
        }

        // The report copy leaves out the input column name.
        public Object selfReport(Parameter p) {
            return JSON.deepCopyExcept(p, "inCol");
        }

        @Override
        public JSONFlattener build(Parameter parameter) {
            return new JSONFlattener(parameter);
        }
    };

    private Parameter params;
    private ObjectMapper mapper;

    public JSONFlattener(Parameter params) {
        this.params = params;
        this.mapper = new ObjectMapper();
        this.mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    }

    private Column inCol;
    /**
     * Name of the last column written, used as the anchor for the next output so columns keep
     * document order. Only init resets it, so on a later row it still holds the last path written
     * by the row before.
     */
    private String previouslyWroteColumn;

    @Override
    public void init() throws Exception {
        // Outputs are first anchored just after the input column itself.
        inCol = getColumnFactory().column(params.inCol, ProcessorRole.INPUT_COLUMN);
        previouslyWroteColumn = params.inCol;
    }

    /**
     * Walks the tree depth first, building path as the output column name; depth counts levels
     * from the parsed root.
     */
    private void flatten(Row row, JsonNode node, String path, int depth) throws JsonProcessingException {
        String separator = params.separator == null ? "" : params.separator;
        if (node.isValueNode()) {
            Column col = getColumnFactory().columnAfter(previouslyWroteColumn, path, ProcessorRole.OUTPUT_COLUMN);
            // With nullAsEmpty off, a JSON null goes through asText and lands as the string
            // "null".
            if (params.nullAsEmpty && node.isNull()) {
                row.put(col, null);
            } else {
                row.put(col, node.asText());
            }
            previouslyWroteColumn = path;
        } else if (depth == params.maxDepth) {
            Column col = getColumnFactory().columnAfter(previouslyWroteColumn, path, ProcessorRole.OUTPUT_COLUMN);
            row.put(col, mapper.writeValueAsString(node));
            previouslyWroteColumn = path;
        } else {
            // No separator goes after an empty path, so without prefixOutputs the top-level keys
            // become bare column names, e.g. "a" rather than "_a".
            String prefix = path + ("".equals(path) ? "" : separator);
            if (node.isArray()) {
                if (params.flattenArrays) {
                    for (int i = 0; i < node.size(); i++) {
                        // Places column prefix+i right after prefix+(i-1) before recursing, so
                        // tags_0, tags_1, tags_2 stay in index order even if some elements are
                        // containers.
                        if (i > 0) {
                            // Keep element columns ordered by index
                            getColumnFactory().columnAfter(prefix + (i - 1), prefix + i, ProcessorRole.OUTPUT_COLUMN);
                        }
                        flatten(row, node.get(i), prefix + i, depth + 1);
                    }
                } else if (depth > 0) {
                    Column col = getColumnFactory().column(path, ProcessorRole.OUTPUT_COLUMN);
                    row.put(col, mapper.writeValueAsString(node));
                }
            } else if (node.isObject()) {
                // Keys are visited in the order Jackson kept from the parsed text, which sets the
                // order of the output columns.
                Iterator<String> fields = node.fieldNames();
                while (fields.hasNext()) {
                    String name = fields.next();
                    flatten(row, node.get(name), prefix + name, depth + 1);
                }
            }
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        String val = row.get(inCol);
        // Null and empty cells are skipped, so no output column is filled for them.
        if (val != null && !val.isEmpty()) {
            try {
                JsonNode node = mapper.readTree(val);
                // Starting the path at the input column name gives names like jsoncol_firstname;
                // an empty start gives just firstname.
                flatten(row, node, params.prefixOutputs ? params.inCol : "", 0);
            } catch (JsonProcessingException e) {
            }
        }
    }

    @Override
    public void postProcess() throws Exception {

    }
}
