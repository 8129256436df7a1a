/*
 * Replaces cell values through the value mapping of a user-defined meaning that is fetched from a
 * meanings service. META declares the processor's name, help, parameters and report, and can only
 * build an instance when a pipeline context supplies that service. Calls must go in order: the
 * constructor stores the parameters, init loads the mapping, the normalization mode and any output
 * column, and only then can processRowForColumns normalize each value, look it up and write the
 * result. META also updates lineage by linking the input column to the output column when a
 * separate output is set.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.meanings.AbstractBasicMeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MeaningTranslate extends AppliesToProcessor {

    /**
     * meaningId names the meaning to load in init; outCol names a new column, and a blank value
     * means in-place replacement. outCol is honoured only when appliesTo is SINGLE_COLUMN.
     */
    public static class Parameter extends AppliesToParams {
        private static final long serialVersionUID = -1L;

        public String meaningId;
        public String outCol;
    }

    public static final ProcessorMeta<MeaningTranslate, Parameter> META = new ProcessorMeta<MeaningTranslate, Parameter>() {
        @Override
        public String getName() {
            return "MeaningTranslate";
        }

        @Override
        public String getDocPage() {
            return "meaning-translate";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.MeaningTranslate.HELP", "This processor replaces values according to the chosen meaning's mapping definitions. It requires a 'Value mapping' meaning.");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.MeaningTranslate.DESCRIPTION", actionVerb("Translate") + " values using meaning"), null, false)
                    .withParam("meaningId", "type", true, false, translate(language, "SHAKER.PROCESSOR.MeaningTranslate.DESCRIPTION.MEANING_ID", "Meaning to use"))
                    .withParam("outCol", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"));
        }

        @Override
        public Object selfReport(MeaningTranslate.Parameter parameter) {
            // The base report of the applies-to parameters is kept, but the outCD and meaningId
            // keys are dropped from it.
            JsonObject obj = AppliesToProcessor.selfReport(parameter);

            obj.remove("outCD");
            obj.remove("meaningId");

            return obj;
        }

        @Override
        public MeaningTranslate build(Parameter parameter) throws Exception {
            // Building without a context always fails, so instances can only come from the
            // overload below that takes a PipelineContext.
            throw new UnsupportedOperationException("This processor requires a PipelineContext");
        }

        @Override
        public MeaningTranslate build(Parameter parameter, BaseProcessorsFactory.PipelineContext context) throws Exception {
            // A null context falls through to the one-argument build, so it also ends in
            // UnsupportedOperationException.
            if (context == null) {
                return build(parameter);
            }
            return new MeaningTranslate(parameter, context.basicMeaningsService);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(final ProcessorScriptStep pss,
                                                     final RecipeLineage previousRecipeLineage)
        {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            final Parameter meaningTranslateParams = (Parameter) pss.params;

            // The lineage code below reads columns.get(0) in single-column mode, so an empty list
            // is rejected here as a configuration error.
            if (AppliesTo.SINGLE_COLUMN.equals(meaningTranslateParams.appliesTo)
                    && meaningTranslateParams.columns.isEmpty())
            {
                throw new IllegalConfigurationException("Missing input column information for lineage " +
                        "on the meaning translate processor.");
            }

            final RecipeLineage updatedRecipeLineage = new RecipeLineage();

            // Each dataset pair's lineage is copied. A relation is added only in single-column
            // mode with a non-blank outCol, running from the first input column to outCol.
            // In-place or multi-column use leaves the copy unchanged.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {

                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                 if (AppliesTo.SINGLE_COLUMN.equals(meaningTranslateParams.appliesTo)
                         && StringUtils.isNotBlank(meaningTranslateParams.outCol)) {
                     updatedDatasetPairLineage.addFactorizedColumnRelations(
                             meaningTranslateParams.columns.get(0),
                             meaningTranslateParams.outCol);
                 }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    /**
     * Passed in by the constructor. It is read only in init to resolve meaningId.
     */
    private final AbstractBasicMeaningsService meaningsService;
    private Parameter parameter;
    /**
     * Stays null unless init creates a separate output column. processRowForColumns uses that null
     * to choose in-place writing.
     */
    private Column outCD;
    /**
     * Both this field and normalizationMode stay null until init runs, so rows must not be
     * processed before init.
     */
    private Map<String, String> mapping;
    private StringNormalizationMode normalizationMode;

    @Override
    public void init() throws Exception {
        super.init();

        // The meaning must exist and be of type VALUES_MAPPING. Otherwise init throws an error
        // that includes the meaning id.
        UserDefinedMeaning udm = meaningsService.getUDM(parameter.meaningId);
        if (udm == null) {
            throw ErrorContext.iaef("Unknown meaning: %s", parameter.meaningId);
        }
        if (udm.type != UserDefinedMeaning.Type.VALUES_MAPPING) {
            throw ErrorContext.iaef("Meaning %s has no value mapping", parameter.meaningId);
        }

        // Lookups compare this map's keys with cell values after normalizationMode has been
        // applied to them, so the keys must already be in that normalized form.
        this.mapping = udm.getNormalizedValueMap();
        this.normalizationMode = udm.normalizationMode;

        // The new column is placed after the first listed column, matching the lineage relation
        // that META records.
        if (parameter.appliesTo == AppliesTo.SINGLE_COLUMN && StringUtils.isNotBlank(parameter.outCol)) {
            this.outCD = getColumnFactory().columnAfter(parameter.columns.get(0), parameter.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
        }
    }

    /**
     * The constructor only stores its arguments. Loading the meaning is left to init, which
     * reports an unknown or wrong-type meaning as an error.
     */
    public MeaningTranslate(Parameter parameter, AbstractBasicMeaningsService basicMeaningsService) throws Exception {
        this.parameter = parameter;
        this.meaningsService = basicMeaningsService;
    }

    /**
     * No state is kept across rows, so there is nothing to finish here.
     */
    @Override
    public void postProcess() {
    }


    @Override
    public AppliesToParams getParams() {
        return parameter;
    }

    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
        for (Column cd : columns) {
            // A null cell skips normalization and is looked up as null directly.
            String v = row.get(cd);
            if (v != null) {
                v = normalizationMode.apply(v);
            }
            // For example, if a value normalizes to "fr" and the mapping holds "fr" → "France",
            // output is "France". An unmapped value gives null, which is written as-is into a
            // separate output column.
            String output = mapping.get(v);
            // outCD is only set for a single column with a non-blank output name; otherwise every
            // column is overwritten in place, where an unmapped value is kept as it is.
            if (outCD != null) {
                row.put(outCD, output);
            } else if (output != null) {
                row.put(cd, output);
            }
        }
    }

}
