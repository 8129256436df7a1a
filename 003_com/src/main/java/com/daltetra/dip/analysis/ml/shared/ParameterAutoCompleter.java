/*
 * Resolves AUTO choices in a preprocessing set's per-feature categorical parameters and returns
 * them in a deep copy, leaving the input set untouched. Subclasses only decide what AUTO dummy
 * dropping becomes: the default variant yields NONE and the dummy-drop variant yields DROP.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.utils.JSON;

import java.util.Map;

public abstract class ParameterAutoCompleter {
    public static class DefaultParameterAutoCompleter extends ParameterAutoCompleter {
        @Override
        public CatFeaturePreprocessingParams.DummyDroppingMethod getDummyDroppingMethod() {
            return CatFeaturePreprocessingParams.DummyDroppingMethod.NONE;
        }
    }

    public static class DummyDropAutoCompleter extends ParameterAutoCompleter {
        @Override
        public CatFeaturePreprocessingParams.DummyDroppingMethod getDummyDroppingMethod() {
            return CatFeaturePreprocessingParams.DummyDroppingMethod.DROP;
        }
    }

    public abstract CatFeaturePreprocessingParams.DummyDroppingMethod getDummyDroppingMethod();

    /**
     * Only categorical features change. AUTO dummy_drop takes the subclass's method and other
     * values stay. Frequency-encoded features with frequency normalization get categorical
     * rescaling NONE, overriding any earlier rescaling. Features of other types pass through as
     * copied.
     */
    public WorkSet.PreprocessingSet autocomplete(WorkSet.PreprocessingSet pps) {
        WorkSet.PreprocessingSet copy = JSON.deepCopy(pps);
        Map<String, FeaturePreprocessingParams> perFeature = copy.preprocessing_params.per_feature;
        for (FeaturePreprocessingParams par : perFeature.values()) {
            if (par instanceof CatFeaturePreprocessingParams) {
                CatFeaturePreprocessingParams cat = (CatFeaturePreprocessingParams) par;
                if (cat.dummy_drop == CatFeaturePreprocessingParams.DummyDroppingMethod.AUTO) {
                    cat.dummy_drop = getDummyDroppingMethod();
                }
                
                if (cat.frequency_normalized && cat.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.FREQUENCY) {
                    cat.categorical_rescaling = NumFeaturePreprocessingParams.RescalingMethod.NONE;
                }
            }
        }
        return copy;
    }
}
