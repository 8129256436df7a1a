/*
 * Turns a prediction reply into the Vertex AI response shape, a list with one entry per result, in
 * order. A classification result becomes an Item holding either just the predicted class or
 * parallel class and score lists when probabilities exist. A regression result becomes an Item
 * holding its number, and any other item type is passed through unchanged. The other constructor
 * takes an already built list.
 */
package com.daltetra.lambda.model.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Response body for Vertex AI.
 * This structure is not a well-structured POST query like ours, but very specific to VertexAI.
 */
public class VertexAIResponse {
    /**
     * Wildcard type, since entries mix Item objects with unconverted response items.
     */
    public List<?> predictions; // The content is either an object, or a float.

    public VertexAIResponse(List<?> predictions) {
        this.predictions = predictions;
    }

    public VertexAIResponse(PredictionResponse presp) {
        this.predictions = presp.results.stream().map(this::convertResponseItemToVertexFormat).collect(Collectors.toList());
    }

    private Object convertResponseItemToVertexFormat(PredictionResponse.PredictionResponseItem item) {
        if (item instanceof PredictionResponse.ClassificationResponseItem) {
            PredictionResponse.ClassificationResponseItem classifItem = (PredictionResponse.ClassificationResponseItem) item;
            if (classifItem.probas == null) {
                // No probabilities: only the predicted class
                return new Item(classifItem.prediction);
            } else {
                // With probabilities: classes and their scores
                List<String> classes = new ArrayList<>();
                List<Double> scores = new ArrayList<>();
                // Classes and scores are filled in the same pass, so position i in both lists
                // refers to one class; for example, probas {"yes":0.8, "no":0.2} iterated in that
                // order gives classes [yes, no] and scores [0.8, 0.2].
                for (Map.Entry<String, Double> entry : classifItem.probas.entrySet()) {
                    classes.add(entry.getKey());
                    scores.add(entry.getValue());
                }

                return new Item(classes, scores);
            }

        } else if (item instanceof PredictionResponse.RegressionResponseItem) {
            PredictionResponse.RegressionResponseItem regItem = (PredictionResponse.RegressionResponseItem) item;
            // The primitive prediction is boxed, which selects the Double constructor.
            return new Item(regItem.prediction);
        }
        return item;
    }

    /**
     * Each constructor fills one group of fields, the value, the class and score lists, or the
     * predicted class, and leaves the others null.
     */
    public static class Item {
        @Nullable Double value;

        @Nullable List<String> classes;
        @Nullable List<Double> scores;

        @Nullable String prediction;

        public Item(@NonNull Double value) {
            this.value = value;
        }

        public Item(@NonNull List<String> classes, @NonNull List<Double> scores) {
            this.classes = classes;
            this.scores = scores;
        }

        public Item(@NonNull String prediction) {
            this.prediction = prediction;
        }
    }
}
