package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.scoring.exports.pmml.XML.Element;
import com.daltetra.scoring.pipelines.Normalization.Action;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;

import java.util.List;
import java.util.Map;

/**
 *<xs:element name="TransformationDictionary">
 */
public class PMMLTransformationDictionary {

    @Element
    List<PMMLDerivedField> DerivedField;
    /**
     * Create a new transformation dictionary 
     *  that adds the feature engineering steps before modeling
     * @param pipe the preprocessing pipeline
     * @param actions the normalization actions per column
     * @return the transformation dictionary
     */
    public static PMMLTransformationDictionary fromPreprocessing(PreprocessingPipeline pipe, Map<String, Action> actions){
        PMMLTransformationDictionary dict = new PMMLTransformationDictionary();
        dict.DerivedField = PMMLPreprocessing.getDerivedFields(pipe, actions);
        return dict;
    }




}
