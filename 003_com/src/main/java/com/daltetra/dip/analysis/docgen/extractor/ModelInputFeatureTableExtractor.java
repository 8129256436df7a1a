/*
 * Builds the feature table of a model report from the model's per-feature preprocessing settings.
 * It has a header row, then one row per feature with its name, role label, type label and
 * processing summary, all labels coming from FeaturePreprocessingParamsDescriptor. When the
 * preprocessing or its per-feature map is missing, a warning is logged and an empty table with no
 * header is returned. Features that are neither input nor profiling features get an empty summary.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.helpers.FeaturePreprocessingParamsDescriptor;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams;
import com.jayway.jsonpath.DocumentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Generate features table using a model
 */
public class ModelInputFeatureTableExtractor implements ModelExtractor<List<List<String>>> {

	private static Logger logger = Logger.getLogger("dku.analysis.docgen");
	
	@Override
	public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) {
		List<List<String>> features = new ArrayList<>();
		ResolvedPreprocessingParams preprocessingParams = model.getPreprocessing();
		if ((preprocessingParams != null) && (preprocessingParams.per_feature != null)) {
			features.add(Arrays.asList("Feature Name", "Status", "Type", "Processing"));
			// Rows follow the iteration order of the per_feature map, so the table order depends
			// on that map's type.
			for (Map.Entry<String, FeaturePreprocessingParams> e : preprocessingParams.per_feature.entrySet()) {
				features.add(extractFeatureParams(e.getKey(), e.getValue()));
			}
		} else {
			logger.warn("No feature found for model " + model.fullModelId);
		}
		return features;
	}
	
	private List<String> extractFeatureParams(String featureName, FeaturePreprocessingParams featureParams) {
		List<String> feature = new ArrayList<>();
		feature.add(featureName);
		feature.add(FeaturePreprocessingParamsDescriptor.label(featureParams.role));
		feature.add(FeaturePreprocessingParamsDescriptor.label(featureParams.type));
		feature.add(extractSummary(featureParams));
		return feature;
	}
	
	private String extractSummary(FeaturePreprocessingParams featureParams) {
		// Only input and profiling features are described; any other role falls through to the
		// empty summary.
		if (FeaturePreprocessingParams.Role.INPUT.equals(featureParams.role) || FeaturePreprocessingParams.Role.PROFILING.equals(featureParams.role)) {
			// Each case casts to the subclass that matches the declared type, so the type field
			// must agree with the object's class or the cast fails with ClassCastException.
			switch(featureParams.type) {
			case CATEGORY:
				return extractSummaryForCategoricalFeature((CatFeaturePreprocessingParams) featureParams);
			case NUMERIC:
				return FeaturePreprocessingParamsDescriptor.label((NumFeaturePreprocessingParams) featureParams);
			case TEXT:
				TextFeaturePreprocessingParams text = (TextFeaturePreprocessingParams) featureParams;
				return FeaturePreprocessingParamsDescriptor.label(text.text_handling);
			case VECTOR:
				VectorFeaturePreprocessingParams vec = (VectorFeaturePreprocessingParams) featureParams;
				return FeaturePreprocessingParamsDescriptor.label(vec.vector_handling);
			case IMAGE:
				ImageFeaturePreprocessingParams image = (ImageFeaturePreprocessingParams) featureParams;
				return FeaturePreprocessingParamsDescriptor.label(image.image_handling);
			// Unknown types are logged and given an empty summary instead of failing the report.
			default:
				logger.warn("Unsupported featureParams type : " + featureParams.type);
				break;
			}
		}
		return "";
	}

	private String extractSummaryForCategoricalFeature(CatFeaturePreprocessingParams catFeature) {
		String summary = FeaturePreprocessingParamsDescriptor.label(catFeature);
		// Flag-presence handling gets no missing-value note. Other methods append the
		// missing-handling label when it is not blank, so labels X and Y give "X, Y", and a blank
		// second label leaves "X".
		if (!CatFeaturePreprocessingParams.CategoryHandlingMethod.FLAG_PRESENCE.equals(catFeature.category_handling)) {
			String missing = FeaturePreprocessingParamsDescriptor.label(catFeature.missing_handling);
			if (StringUtils.isNotBlank(missing)) {
				summary += ", " + missing;
			}
		}
		return summary;
	}
}
