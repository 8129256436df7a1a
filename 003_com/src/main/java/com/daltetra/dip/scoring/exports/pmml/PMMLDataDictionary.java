/*
 * Turns the per-feature preprocessing parameters and a preprocessing pipeline into a PMML data
 * dictionary. build walks the features, skips any whose role is not INPUT, and emits one field per
 * remaining feature in the map's iteration order. Numeric features become continuous double
 * fields. Categorical features become string fields that list the levels the pipeline holds for
 * that feature. Only the public fields marked XML.Attribute or XML.Element form the serialized
 * output.
 */
package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PMMLDataDictionary {

	public static class PMMLDataField{

		PMMLDataField() {
		}
		
		@XML.Attribute public String name;
		@XML.Attribute public String optype;
		@XML.Attribute public String dataType;

	     @XML.Element public List<Value> Value;
	     
	     public static class Value {
	    	 Value(String value) {
	    		 this.value = value;
	    	 }
	    	 @XML.Attribute public String value;
	     }
	    
	    /**
	     * Numeric fields get no Value list, so Value stays null and no level elements are emitted.
	     */
	    public static PMMLDataField numerical(String name){
	        PMMLDataField dataField=new PMMLDataField();

			dataField.name=name;

			dataField.optype="continuous";
	        dataField.dataType="double";
			return dataField;
	    }

		/**
		 * Each level becomes one Value element, in the list's order; an empty list yields a
		 * categorical field with no values.
		 */
		public static PMMLDataField categorical(String name, List<String> levels) {
			List<Value> values = new ArrayList<>();
			for (String level : levels) values.add(new Value(level));
			PMMLDataField dataField=new PMMLDataField();
			dataField.dataType="string";
			dataField.optype="categorical";
			dataField.name=name;
			dataField.Value=values;
			return dataField;
		}
	}
	
	private PMMLDataDictionary(List<PMMLDataField> dataField){
		this.DataField=dataField;
		// The count is taken once here, so later changes to the DataField list would not update
		// numberOfFields.
		this.numberOfFields=dataField.size();
	}

	public static PMMLDataDictionary build(PreprocessingPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
		// The levels are looked up by feature name, so the pipeline's names must match the keys of
		// per_feature.
		Map<String, List<String>> catLevels = PMMLPreprocessing.extractCategoryLevels(pipe);

		List<PMMLDataField> fields=new ArrayList<>();

		// go over all input features
		for (Map.Entry<String, FeaturePreprocessingParams> e: rppp.per_feature.entrySet()) {
			FeaturePreprocessingParams par = e.getValue();

			// skip non-inputs
			if(par.role != FeaturePreprocessingParams.Role.INPUT) continue;

			if(par instanceof NumFeaturePreprocessingParams) {
				fields.add(PMMLDataField.numerical(e.getKey()));
			} else if(par instanceof CatFeaturePreprocessingParams) {
				List<String> levels = catLevels.get(e.getKey());
				// Only a missing entry fails here; an empty level list still produces a field.
				if(levels == null) {
					throw new IllegalStateException("Failed to find any levels for a categorical feature inside the pipeline.");
				}
				fields.add(PMMLDataField.categorical(e.getKey(), levels));
			}
			else throw new IllegalArgumentException("Text features not supported with pmml");
		}

		return new PMMLDataDictionary(fields);
	}

	@XML.Attribute public int numberOfFields;	
     @XML.Element public List<PMMLDataField> DataField;
}
