/*
 * Wraps a PythonContrib as a single-row step. The inner PythonMeta builds the step form from the
 * contrib's parameters plus a target column, and builds processors bound to the same contrib. init
 * must run before processRow. It takes a fresh contrib instance and sets each VALUE parameter on
 * it once. It also places the target column after the last input column. For each row, processRow
 * then sets every COLUMN parameter from the row's cells, runs the instance and writes the string
 * result into the target column.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.contribs.PythonContrib;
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
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PythonContribProcessor extends SingleRowProcessor implements Processor {
    PythonContrib contrib;
    PythonContrib.PythonContribInstance instance;
    PythonContribParams params;
    
    /**
     * Keys are contrib parameter names plus "targetColumn"; values are column names or literal
     * values, all as strings, and validate accepts any content.
     */
    public static class PythonContribParams extends HashMap<String, String> implements StepParams {
        private static final long serialVersionUID = 1L;
        @Override
        public void validate() throws IllegalArgumentException {
            
        }
        
        public String getTargetColumn() {
            return get("targetColumn");
        }
    }
    
    public PythonContribProcessor(PythonContrib contrib, PythonContribParams params) {
        this.contrib = contrib;
        this.params = params;
    }
    /**
     * A non-static inner class, so each meta reads the contrib of the processor that created it.
     */
    public class PythonMeta extends ProcessorMeta<PythonContribProcessor, PythonContribParams> {
        @Override
        public Category getCategory() {
            return Category.MISC;
        }

        @Override
        public String getName() {
            return contrib.name;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CUSTOM, ProcessorTag.MISC);
        }

        @Override
        public Class<PythonContribParams> stepParamClass() {
            return PythonContribParams.class;
        }
        
        /**
         * Any type name other than "int" or "float" maps to "string"; for example "bool" maps to
         * "string", and "float" maps to "double".
         */
        public String paramDescName(String typeName) {
            if (typeName.equals("str"))
                return "string";
            if (typeName.equals("unicode"))
                return "string";
            if (typeName.equals("int"))
                return "int";
            if (typeName.equals("float"))
                return "double";
            
            return "string";
        }
        
        // fill with parameter + the target column
        @Override
        public ProcessorDesc describe(final String language) {
            ProcessorDesc desc = ProcessorDesc.withGenericForm(getName(), contrib.title);
            
            // COLUMN parameters become column pickers, VALUE parameters become typed fields with
            // their defaults; other parameter types get no form field.
            for(PythonContrib.PythonParameter param : contrib.parameters.values()) {
                if (param.type == PythonContrib.ParameterType.COLUMN)
                    desc = desc.withMNEColParam(param.name, param.name);
                else if (param.type == PythonContrib.ParameterType.VALUE)
                    desc = desc.withParam(new ParamDesc(param.name, paramDescName(param.typeName)).withDefaultValue(param.defaultValue).withLabel(param.name));
            }
            // The target column field is added after all contrib parameters.
            desc.withMNESParam("targetColumn", translate(language, "SHAKER.PROCESSOR.PythonContribProcessor.DESCRIPTION.TARGET_COLUMN", "Target Column"));
            
            return desc;
        }

        @Override
        public PythonContribProcessor build(PythonContribParams pythonContribParams) throws Exception {
            PythonContribProcessor processor = new PythonContribProcessor(contrib, pythonContribParams);
            return processor;
        }
    }
    
    /**
     * Each call creates a new meta tied to this processor's contrib.
     */
    public ProcessorMeta<PythonContribProcessor, PythonContribParams> getMeta() {
        return new PythonMeta();
    }

    @Override
    public void init() throws Exception {
        // A new instance is taken on each init, and VALUE parameters are set on it only here, not
        // per row.
        instance = contrib.getInstance();
        Set<String> columns = new HashSet<>();
        // The "targetColumn" key and keys that name no contrib parameter are skipped; COLUMN
        // entries only record the referenced column names here.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey().equals("targetColumn"))
                continue;
            PythonContrib.PythonParameter param = contrib.parameters.get(entry.getKey());
            if (param == null)
                continue;
            switch (param.type) {
            case COLUMN:
                columns.add(entry.getValue());
                break;
            // Parameter types other than COLUMN and VALUE fall through the switch and are ignored.
            case VALUE:
                instance.set(param.name, entry.getValue());
            }
            
        }
        
        // Set the new column in the column factory
        Column last = null;
        // Keeps the referenced column that comes last in factory order. For example, with columns
        // [a, b, c] and parameters referencing a and c, the target goes after c.
        for ( Column col : getColumnFactory().columns()) {
            if (columns.contains(col.getName())) {
                last = col;
            }
        }
        // When no referenced column exists in the factory, the target column is not placed here.
        if (last != null)
            getColumnFactory().columnAfter(last.getName(), params.getTargetColumn(), Processor.ProcessorRole.OUTPUT_COLUMN);
    }

    
    @Override
    public void processRow(Row row) throws Exception {
        for (PythonContrib.PythonParameter param : contrib.parameters.values()) {
            if (param.type == PythonContrib.ParameterType.COLUMN) {
                // Each COLUMN parameter's value names the input column whose cell is passed to the
                // instance under the parameter's name.
                instance.set(param.name, row.get(getColumnFactory().column(params.get(param.name), Processor.ProcessorRole.INPUT_COLUMN)));
            }
        }
        String result = instance.run();
        // The result overwrites the target cell for this row.
        row.put(getColumnFactory().column(params.getTargetColumn(), Processor.ProcessorRole.OUTPUT_COLUMN), result);
    }

    @Override
    public void postProcess() throws Exception {
    }
}
