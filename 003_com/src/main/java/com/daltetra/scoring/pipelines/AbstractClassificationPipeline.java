/*
 * Adds class labels to a pipeline and requires exactly one label per model class at construction.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;

import java.util.Map;

public abstract class AbstractClassificationPipeline<T extends Classifier, Y extends Result<String>> extends AbstractPipeline<T, String, Y> implements ClassificationPipeline<Y> {
    private static final long serialVersionUID = 0L;
    protected final String[] classes;

    AbstractClassificationPipeline(PreprocessingPipeline preprocessing, T model, String[] classes, OverridesLayerBase<Y> overridesLayer) {
        super(preprocessing, model, overridesLayer, String.class);
        // Checked after the super constructor has run. For example, a three-class model given
        // labels {"a","b"} throws IllegalArgumentException.
        if (classes.length != model.getNumClasses()) {
            throw new IllegalArgumentException("Class number mismatch: model required " + model.getNumClasses() + " but "
                + classes.length + " class labels were provided.");
        }
        this.classes = classes;
    }

    @Override
    public String[] getClasses() {
        return classes;
    }

    @Override
    public Map<String, Double> remapProbabilities(ClassificationResult result) {
        // Pairs the result's probabilities with this pipeline's labels by position.
        return result.remapProbabilities(classes);
    }
}
