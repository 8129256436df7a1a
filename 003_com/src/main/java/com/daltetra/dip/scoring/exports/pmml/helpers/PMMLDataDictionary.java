/*
 * Assembles the PMML data dictionary: one data field per input feature of the resolved
 * preprocessing params, followed by the given target field. Numeric inputs become continuous
 * double fields, and categorical inputs become string fields listing their levels. Those levels
 * are looked up by feature name in the levels extracted from the preprocessing pipeline.
 * numberOfFields is taken from the list size when the dictionary is built, so it matches only
 * while that list is left unchanged.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PMMLDataDictionary {

    @XML.Attribute
    public int numberOfFields;

    @XML.Element
    public List<PMMLDataField> DataField;

    /**
     * Private, so instances come only from build, which always appends the target field.
     */
    private PMMLDataDictionary(List<PMMLDataField> dataField) {
        DataField = dataField;
        numberOfFields = dataField.size();
    }

    public static PMMLDataDictionary build(PreprocessingPipeline pipe, ResolvedPredictionPreprocessingParams rppp, PMMLDataField targetField) {
        final Map<String, List<String>> catLevels = PMMLPreprocessing.extractCategoryLevels(pipe);
        final List<PMMLDataField> fields = new ArrayList<>();
        // Output field order is the order in which per_feature's entry set yields its entries.
        for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
            final FeaturePreprocessingParams par = e.getValue();
            // we skip non-input features entirely
            if (par.role != FeaturePreprocessingParams.Role.INPUT) continue;
            // Only numeric and categorical params are exported; any other params type, such as
            // text, throws and aborts the dictionary.
            if (par instanceof NumFeaturePreprocessingParams) {
                fields.add(PMMLDataField.numerical(e.getKey()));
            } else if (par instanceof CatFeaturePreprocessingParams) {
                final List<String> levels = catLevels.get(e.getKey());
                // A categorical input with no levels in the pipeline is an error rather than a
                // field emitted without values.
                if (levels == null) {
                    throw new IllegalStateException("Failed to find any levels for a categorical feature inside the pipeline.");
                }
                fields.add(PMMLDataField.categorical(e.getKey(), levels));
            } else {
                throw new IllegalArgumentException("Text features not supported with pmml");
            }
        }
        // The target is appended after all inputs, so it is always the last field and is included
        // in numberOfFields.
        fields.add(targetField);
        return new PMMLDataDictionary(fields);
    }

    public static class PMMLDataField {
        @XML.Attribute
        public String name;
        @XML.Attribute
        public String optype;
        @XML.Attribute
        public String dataType;

        /**
         * Left null for numerical fields; only categorical fields fill it.
         */
        @XML.Element
        public List<Value> Value;

        PMMLDataField() {}

        public static class Value {
            @XML.Attribute
            public String value;

            Value(String value) {
                this.value = value;
            }
        }

        public static PMMLDataField numerical(String name) {
            final PMMLDataField dataField = new PMMLDataField();
            dataField.name = name;
            dataField.optype = "continuous";
            dataField.dataType = "double";
            return dataField;

        }

        /**
         * One Value is made per level, in the order of the level list; an empty list yields a
         * categorical field with no values.
         */
        public static PMMLDataField categorical(String name, List<String> levels) {
            final List<PMMLDataField.Value> values = new ArrayList<>();
            for (String level: levels) {
                values.add(new PMMLDataField.Value(level));
            }
            final PMMLDataField dataField = new PMMLDataField();
            dataField.dataType = "string";
            dataField.optype = "categorical";
            dataField.name = name;
            dataField.Value = values;
            return dataField;
        }
    }

}
