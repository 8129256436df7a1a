/*
 * Unfolds a JSON object held in one column into one row per key, writing each key and its value
 * into two new columns named after the folded column with _key and _val suffixes. init creates
 * those columns. processRow parses each cell and calls emit once per key; for blank, unparsable or
 * empty input it emits one row with no key or value if the matching flag allows, and otherwise
 * drops the row. emit copies the other cells and sends the new row to the output. postProcess then
 * removes the folded column and signals the end of rows, and META maps the column lineage onto the
 * same two names.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFoldProcessor extends SingleInputSingleOutputRowProcessor implements Processor {

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String column;
        /**
         * When false, rows whose cell parses to {} produce no output row.
         */
        public boolean emitEmptyObject;
        /**
         * When false, rows whose cell is blank or is not JSON object text produce no output row.
         */
        public boolean emitNonObject;

        /**
         * Accepts any values, including a blank column name.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<ObjectFoldProcessor, Parameter> META = new ProcessorMeta<ObjectFoldProcessor, Parameter>() {

        @Override
        public String getName() {
            return "ObjectFoldProcessor";
        }

        @Override
        public String getDocPage() {
            return "fold-object";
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
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.ObjectFoldProcessor.DESCRIPTION", actionVerb("Fold") + " object keys"))
                    .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
                    .withBool("emitEmptyObject", translate(language, "SHAKER.PROCESSOR.ObjectFoldProcessor.DESCRIPTION.EMIT_EMPTY_OBJECT", "Produce a row for empty object {}"))
                    .withBool("emitNonObject", translate(language, "SHAKER.PROCESSOR.ObjectFoldProcessor.DESCRIPTION.EMIT_NON_OBJECT", "Produce a row for non-object"));
        }

        @Override
        public Object selfReport(Parameter p) {
            // Reports both emit flags but not the folded column name.
            return JSON.deepCopyExcept(p, "column");
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ObjectFoldProcessor.HELP", "This processor splits a JSON Object column and transforms them into several rows with key and value in new columns.");
        }

        @Override
        public ObjectFoldProcessor build(Parameter parameter) throws Exception {
            return new ObjectFoldProcessor(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter objectFoldParams = (Parameter) pss.params;

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // With no column name, the lineage passes through as an unchanged copy of the
                // previous one.
                if (StringUtils.isNotBlank(objectFoldParams.column)) {
                    // These names must match the suffixes that init uses, or the lineage would
                    // point at columns that never exist.
                    String outputKey = objectFoldParams.column + "_key";
                    String outputVal = objectFoldParams.column + "_val";
                    updatedDatasetPairLineage.addFactorizedColumnRelations(objectFoldParams.column, outputKey);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(objectFoldParams.column, outputVal);
                    Set<String> directRelationColumns = new HashSet<>();
                    directRelationColumns.add(objectFoldParams.column);
                    directRelationColumns.add(outputKey);
                    directRelationColumns.add(outputVal);

                    if (!objectFoldParams.emitEmptyObject || !objectFoldParams.emitNonObject) {
                        // Some rows may be dropped, so the other output columns also depend on the folded column
                        for (String outputColumn : updatedDatasetPairLineage.getOutputColumns()) {
                            // The folded column and its two outputs already have direct relations,
                            // so only the remaining output columns are marked.
                            if (directRelationColumns.contains(outputColumn)) {
                                continue;
                            }

                            updatedDatasetPairLineage.addFactorizedColumnRelations(objectFoldParams.column, outputColumn, true);
                        }
                    }
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    private final Parameter parameter;
    private Column foldC;
    private Column keyC;
    private Column valC;

    public ObjectFoldProcessor(Parameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void init() {
        foldC = getCf().column(parameter.column, ProcessorRole.INPUT_COLUMN);
        // Both outputs are anchored after the folded column. That column must still exist while
        // rows are emitted, so it is deleted only in postProcess.
        valC = getCf().columnAfter(parameter.column, parameter.column + "_val", ProcessorRole.OUTPUT_COLUMN);
        keyC = getCf().columnAfter(parameter.column, parameter.column + "_key", ProcessorRole.OUTPUT_COLUMN);
    }

    @Override
    public void processRow(Row row)  throws Exception {
        String c = row.get(foldC);
        // A blank cell is treated as a non-object, the same as text that fails to parse below.
        if (StringUtils.isBlank(c)) {
            if (parameter.emitNonObject) {
                emit(row, null, null);
            }
            return;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(c);
        } catch (JSONException e) {
            if (parameter.emitNonObject) {
                emit(row, null, null);
            }
            return;
        }
        // Only {} is governed by emitEmptyObject, and the key and value cells stay empty in that
        // row.
        if (obj.length() == 0) {
            if (parameter.emitEmptyObject) {
                emit(row, null, null);
            }
            return;
        }
        // Each key gives its own row. For example, {"a":1,"b":"x"} yields (a, 1) and (b, x), with
        // the other cells repeated in both rows. Values become text through toString, so nested
        // objects and arrays are written as their JSON text, and row order follows the keys()
        // iteration.
        Iterator<?> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next().toString();
            emit(row, k, obj.get(k).toString());
        }
    }

    /**
     * Builds the new row from the column factory's column list, which at this point still includes
     * the folded column. At that column's position, the key and value are written instead of its
     * JSON text.
     */
    private void emit(Row in, String k, String v) throws Exception {
        Row out = getRf().row();
        for (Column c: getCf().columns()) {
            if (c.equals(foldC)) {
                // Null or blank keys and values are left unset. So a row emitted for empty or
                // non-object input has empty key and value cells, and a key whose value is "" gets
                // no value cell.
                if (!StringUtils.isBlank(k)) {
                    out.put(keyC, k);
                }
                if (!StringUtils.isBlank(v)) {
                    out.put(valC, v);
                }
            } else {
                String cp = in.get(c);
                // Blank cells are not copied, so the output row holds only non-blank values.
                if (!StringUtils.isBlank(cp)) {
                    out.put(c, cp);
                }
            }
        }
        getProcessorOutput().emitRow(out);
    }

    @Override
    public void postProcess() throws Exception {
        // Deletion waits until every row is processed, because emit relies on the folded column
        // being in the column list. The end of output is signalled only after that.
        getCf().deleteColumn(parameter.column);
        getProcessorOutput().lastRowEmitted();
    }

}
