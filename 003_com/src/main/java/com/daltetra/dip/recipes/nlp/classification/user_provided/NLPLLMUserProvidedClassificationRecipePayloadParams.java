package com.daltetra.dip.recipes.nlp.classification.user_provided;

import com.daltetra.dip.recipes.nlp.common.NLPRecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

/**
 * In a default payload, the class and example lists are empty rather than null, and explainOutput
 * is false.
 */
public class NLPLLMUserProvidedClassificationRecipePayloadParams extends NLPRecipePayloadParams {

    /**
     * The column in the input dataset that gets classified
     */
    public String inputColumn;

    /**
     * Meant to allow the user to describe the expected output.
     * E.g. "restaurant reviews"
     */
    public String outputDescription;

    /**
     * Whether or not to include the prediction explanation as a column
     */
    public boolean explainOutput;

    /**
     * EXISTING CLASSES
     */
    public List<ClassificationClass> possibleClasses = new ArrayList<>();

    // advanced options

    /**
     * Few shot configuration
     */
    public List<FewShotClassificationExample> examples = new ArrayList<>();

    /**
     * A custom one-shot prompt, e.g. `This example is {class}`
     */
    public String hypothesisTemplate = "This example is {class}.";

    /**
     * A class is identified only by its name.
     */
    public static class ClassificationClass {
        public String name;
    }

    /**
     * Used during few-shot or many-shot classification to explicitly 'teach' the model how to classify inputs
     */
    public static class FewShotClassificationExample {
        /**
         * Text given as a sample input.
         */
        public String input;
        /**
         * The class this input should be assigned.
         */
        public String outputClass;
        /**
         * Optional reasoning shown alongside the sample.
         */
        public String explanation;
    }
}
